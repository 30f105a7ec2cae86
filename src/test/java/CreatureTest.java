import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;

// Creatures (Block, placed in the canvas's `bonuses`): they walk and turn at walls, cost time on
// contact and when an armed one's shot passes the player, are hurt and killed by attacks and
// respawn; hitting the last level's giant in the hero order of `sequence` re-opens its exit.
public class CreatureTest
{
	private GameCanvas c;

	@After
	public void stop()
	{
		GameHost.stop();
	}

	@Test
	public void walkerWalksTurnsAtWallsAndCostsTimeOnContact() throws Exception
	{
		c = GameHost.newGame();
		Area walker = area(0);
		// Level 1's walker stands in the room x 1..3, y 4..8, facing south (768) to the wall.
		place(walker, 384, 1920, 768);
		assertTrue("walks south", until(() -> walker.y > 1980, 3000));
		assertTrue("turns at the wall", until(() -> walker.angle != 768, 5000));
		assertTrue("stays in the room", walker.y < 2304 && walker.x > 256 && walker.x < 1024);
		// Now the player stands in its way: the contact costs 5 and sends it back.
		int timer = timer();
		at(384, 2150);
		place(walker, 384, 1920, 768);
		assertTrue("contact costs 5", until(() -> timer() == timer - 5, 3000));
		assertEquals("turned back", 256, walker.angle);
	}

	@Test
	public void meleeHurtsAndKillsAndTheCreatureRespawns() throws Exception
	{
		c = GameHost.newGame();
		Block walker = block(0);
		walker.speed = 0;
		place(walker.area, 384, 2080, 768);
		at(384, 2150);
		GameHost.tap('5');
		assertTrue("hurt", until(() -> walker.current == 10, 2000));
		assertFalse(walker.done);
		assertEquals("hurt action", 2, walker.area.action);
		assertTrue("killed", until(() -> {
			GameHost.tap('5');
			return walker.done;
		}, 3000));
		assertEquals("dead action", 1, walker.area.action);
		// Out of the player's sight (behind a wall, another tile) it comes back at its spawn point.
		at(6 * 256 + 128, 6 * 256 + 128);
		assertTrue("respawns", until(() -> !walker.done, 15000));
		assertEquals(20, walker.current);
		assertEquals(0, walker.area.action);
		assertEquals(walker.area.spawnX, walker.area.x);
		assertEquals(walker.area.spawnY, walker.area.y);
	}

	@Test
	public void anArmedCreaturesShotCostsTime() throws Exception
	{
		c = GameHost.newGame();
		// Level 1's armed creature at (7,8) faces west; alerted, it shoots along the row.
		Block armed = block(1);
		assertTrue(armed.armed);
		armed.speed = 0;
		at(5 * 256 + 128, 8 * 256 + 128);
		int timer = timer();
		armed.moved = true;
		assertTrue("shot flies", until(() -> armed.movement.moving, 2000));
		assertTrue("shot costs time", until(() -> timer() <= timer - 5, 3000));
	}

	@Test
	public void hittingTheGiantInHeroOrderOpensTheLastExit() throws Exception
	{
		c = GameHost.newGame();
		GameHost.tap(-7);
		GameHost.waitState(c, 3, 3000);
		Thread.sleep(100);
		GameHost.call(c, "loadLevel", 4);
		assertEquals(0, GameHost.waitState(c, 0, 10000));
		Player2[] lanes = (Player2[]) GameHost.get(c, "lanes");
		for (Player2 lane : lanes)
		{
			lane.available = true;
			lane.healthPoints = 20;
		}
		// The giant (4,6) stands still west of the player, who faces it.
		Block giant = block(0);
		assertEquals(2, giant.kind);
		giant.speed = 0;
		place(giant.area, 4 * 256 + 128, 6 * 256 + 128, 512);
		at(4 * 256 + 198, 6 * 256 + 128);
		GameHost.set(c, "heading", 512);
		assertEquals(0, GameHost.get(c, "activeIndex"));
		int layer = (Integer) GameHost.get(c, "exitLayer");
		byte[][] grid = (byte[][]) GameHost.get(c, new String[] {"cells", "leftEdges", "rightEdges", "downEdges"}[layer]);
		int row = (Integer) GameHost.get(c, "exitRow");
		int col = (Integer) GameHost.get(c, "exitCol");
		assertNotEquals("walled up", 5, grid[row][col]);
		// Hero 0 twice: the second hit is out of order and starts the sequence again.
		GameHost.tap('5');
		assertTrue(until(() -> (Integer) GameHost.get(c, "scoreValue") == 1 && giant.current == 9, 2000));
		Thread.sleep(200);
		GameHost.tap('5');
		assertTrue("order reset", until(() -> (Integer) GameHost.get(c, "scoreValue") == 0 && giant.current == 10, 2000));
		int[] order = {0, 1, 1, 2, 2, 2, 1, 0};
		for (int i = 0; i < order.length; i++)
		{
			while ((Integer) GameHost.get(c, "activeIndex") != order[i])
			{
				int hero = (Integer) GameHost.get(c, "activeIndex");
				GameHost.tap('3');
				assertTrue("next hero", until(() -> (Integer) GameHost.get(c, "activeIndex") != hero, 2000));
			}
			int hits = i;
			Callable<Boolean> hit = () -> hits == 7 ? grid[row][col] == 5 : (Integer) GameHost.get(c, "scoreValue") > hits;
			for (int tries = 0; tries < 3 && !hit.call(); tries++)
			{
				GameHost.tap('5');
				until(hit, 1500);
			}
			assertTrue("hit " + i, hit.call());
		}
		assertEquals("exit open", 5, grid[row][col]);
	}

	static boolean until(Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	private Block block(int i) throws Exception
	{
		return ((Block[]) GameHost.get(c, "bonuses"))[i];
	}

	private Area area(int i) throws Exception
	{
		return block(i).area;
	}

	private int timer() throws Exception
	{
		return (Integer) GameHost.get(c, "timerValue");
	}

	// Puts the player at (x, y).
	private void at(int x, int y) throws Exception
	{
		Point pos = (Point) GameHost.get(c, "playerPos");
		pos.x = x;
		pos.y = y;
	}

	private static void place(Area area, int x, int y, int angle)
	{
		area.x = x;
		area.y = y;
		area.angle = angle;
	}
}
