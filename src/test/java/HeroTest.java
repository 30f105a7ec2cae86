import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// Heroes (Player2, the canvas's `lanes`): "next hero" picks the next one found, and a ranged hero
// shoots while it has ammo, the game switching heroes once it has none.
public class HeroTest
{
	private GameCanvas c;

	@After
	public void stop()
	{
		GameHost.stop();
	}

	@Test
	public void nextHeroCyclesThroughTheHeroesFound() throws Exception
	{
		c = GameHost.newGame();
		Player2[] lanes = lanes();
		assertEquals(0, active());
		lanes[2].available = true;
		GameHost.tap('3');
		assertTrue("skips hero 1, not found", CreatureTest.until(() -> active() == 2, 2000));
		assertSame(lanes[2], GameHost.get(c, "player"));
		GameHost.tap(-6);
		assertTrue("wraps to hero 0", CreatureTest.until(() -> active() == 0, 2000));
		lanes[1].available = true;
		GameHost.tap(-6);
		assertTrue("hero 1", CreatureTest.until(() -> active() == 1, 2000));
	}

	@Test
	public void aShotFliesToTheWallAndAnEmptyHeroIsSwitched() throws Exception
	{
		c = GameHost.newGame();
		Player2[] lanes = lanes();
		lanes[1].available = true;
		lanes[1].healthPoints = 3;
		lanes[2].available = true;
		lanes[2].healthPoints = 1;
		GameHost.call(c, "selectHero", 2);
		// Level 1 starts at (1,1) facing east along a corridor whose wall is at x 9.
		Movement shot = lanes[2].movement;
		GameHost.tap('5');
		assertTrue("shoots", CreatureTest.until(() -> shot.moving, 2000));
		assertEquals("ammo spent", 0, lanes[2].healthPoints);
		assertTrue("switched to the hero with ammo", CreatureTest.until(() -> active() == 1, 2000));
		assertEquals("from the player", 1, shot.area.spawnX >> 8);
		assertTrue("stops", CreatureTest.until(() -> !shot.moving, 3000));
		assertEquals("at the wall", 8, shot.area.x >> 8);
		assertFalse(shot.area.active);
		GameHost.tap('5');
		assertTrue("hero 1 shoots", CreatureTest.until(() -> lanes[1].healthPoints == 2, 2000));
	}

	private Player2[] lanes() throws Exception
	{
		return (Player2[]) GameHost.get(c, "lanes");
	}

	private int active() throws Exception
	{
		return (Integer) GameHost.get(c, "activeIndex");
	}
}
