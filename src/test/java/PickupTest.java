import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 1 (tools/MakeData.java): the lamp at (3,4), hero 1 lying at (5,4), hero 1's ammo at (5,5),
// ammo for every found hero at (8,5), the exit item at (7,4). The player starts with hero 0.
public class PickupTest
{
	@Test
	public void pickUpsLampHeroAmmoAndExitItem() throws Exception
	{
		GameCanvas c = GameHost.newGame();
		Player2[] heroes = (Player2[]) GameHost.get(c, "lanes");
		// the lamp key (#) does nothing before the lamp is found
		GameHost.tap('#');
		assertFalse((Boolean) GameHost.get(c, "bonusFlash"));
		// the lamp (type 1): found and lit; # then turns it off and on
		WalkTest.place(c, 3, 4, 0);
		assertTrue((Boolean) GameHost.get(c, "hasBonusItem"));
		assertTrue((Boolean) GameHost.get(c, "bonusFlash"));
		GameHost.tap('#');
		assertFalse((Boolean) GameHost.get(c, "bonusFlash"));
		GameHost.tap('#');
		assertTrue((Boolean) GameHost.get(c, "bonusFlash"));
		// hero 1 lying in the maze becomes available with 20 ammo, and is played
		assertFalse(heroes[1].available);
		WalkTest.place(c, 5, 4, 0);
		assertTrue(heroes[1].available);
		assertEquals(20, heroes[1].healthPoints);
		assertEquals(1, ((Integer) GameHost.get(c, "activeIndex")).intValue());
		// hero 1's ammo: +10 for it
		WalkTest.place(c, 5, 5, 0);
		assertEquals(30, heroes[1].healthPoints);
		// ammo for every found hero (type 2): +10 each
		WalkTest.place(c, 8, 5, 0);
		assertEquals(10, heroes[0].healthPoints);
		assertEquals(40, heroes[1].healthPoints);
		assertFalse(heroes[2].available);
		assertEquals(0, heroes[2].healthPoints);
		// the exit item (type 4)
		assertFalse((Boolean) GameHost.get(c, "hasExitFlag"));
		WalkTest.place(c, 7, 4, 0);
		assertTrue((Boolean) GameHost.get(c, "hasExitFlag"));
	}
}
