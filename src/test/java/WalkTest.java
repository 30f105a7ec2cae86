import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 1 (tools/MakeData.java): start at cell (1,1) facing east (heading 0), walls north and west,
// cell (1,2) south of it; the lamp lies at (3,4). Positions are 256 units a cell; the player stays
// 60 units off a wall.
public class WalkTest
{
	@Test
	public void walksTurnsAndDrawsHudMapAndView() throws Exception
	{
		GameCanvas c = GameHost.newGame();
		Point p = pos(c);
		assertEquals(384, p.x);
		assertEquals(384, p.y);
		// forward (up) goes east, back (8) returns until the west wall stops it
		hold(-1, () -> pos(c).x >= 640);
		assertEquals(384, pos(c).y);
		hold('8', () -> pos(c).x <= 316);
		assertEquals(316, pos(c).x);
		// step right (9) goes south, step left (7) north up to the wall
		hold('9', () -> pos(c).y >= 500);
		hold('7', () -> pos(c).y <= 316);
		assertEquals(316, pos(c).y);
		// turning left (4) raises the heading, faster and faster; right (6) lowers it
		int[] speed = new int[2];
		hold('4', () -> {
			speed[1] = (Integer) GameHost.get(c, "turnSpeed");
			speed[0] = speed[0] == 0 && heading(c) > 0 ? speed[1] : speed[0];
			return heading(c) >= 200;
		});
		assertTrue("accelerates " + speed[0] + " " + speed[1], speed[0] < speed[1]);
		int left = heading(c);
		assertTrue("turned left " + left, left < 600);
		hold('6', () -> heading(c) < left - 50);
		int right = heading(c);
		assertTrue("turned right " + right, right < left - 50);
		// turn around: half a turn
		GameHost.tap('0');
		Thread.sleep(200);
		assertEquals((right + 512) % 1024, heading(c));
		// HUD: the timer bar half full (red), level "01", the hand holding the sword in the hero panel
		int[] s = GameHost.screen();
		assertEquals(0xFF0000, s[15 * 176 + 87]);
		assertNotEquals(0xFF0000, s[5 * 176 + 87]);
		assertEquals("0 1", (s[17 * 176 + 145] == 0xFFFFFF ? "0" : "?") + (s[17 * 176 + 155] == 0xFFFFFF ? "?" : " ")
				+ (s[17 * 176 + 161] == 0xFFFFFF ? "1" : "?"));
		assertEquals(0xFFCC99, s[(169 + 30) * 176 + 19]);
		// the 3D view: standing at (1,4) facing east, the lamp two cells ahead shows in the view
		place(c, 1, 4, 0);
		int[] with = GameHost.screen();
		((Item[]) GameHost.get(c, "gates"))[1].area.active = false;
		Thread.sleep(150);
		int[] without = GameHost.screen();
		int differ = 0;
		for (int y = 38; y < 169; y++)
		{
			for (int x = 70; x < 106; x++)
			{
				differ += with[y * 176 + x] != without[y * 176 + x] ? 1 : 0;
			}
		}
		assertTrue("lamp pixels in view: " + differ, differ > 20);
		// the map (*): 3 pixels a cell from (73,50) of the view; the player's cell (1,4) is marked
		int cell = (38 + 50 + 4 * 3 + 1) * 176 + 73 + 3 + 1;
		int before = GameHost.screen()[cell];
		GameHost.tap('*');
		Thread.sleep(100);
		assertTrue((Boolean) GameHost.get(c, "hudDirty2"));
		assertNotEquals(before, GameHost.screen()[cell]);
		GameHost.tap('*');
		Thread.sleep(100);
		assertFalse((Boolean) GameHost.get(c, "hudDirty2"));
		assertEquals(before, GameHost.screen()[cell]);
	}

	static Point pos(GameCanvas c) throws Exception
	{
		return (Point) GameHost.get(c, "playerPos");
	}

	static int heading(GameCanvas c) throws Exception
	{
		return ((Integer) GameHost.get(c, "heading")).intValue();
	}

	interface Until
	{
		boolean done() throws Exception;
	}

	// Holds a key until done (checked every 2 ms) or for 2 s, then releases it.
	static void hold(int key, Until until) throws Exception
	{
		GameHost.press(key);
		long end = System.currentTimeMillis() + 2000;
		while (!until.done() && System.currentTimeMillis() < end)
		{
			Thread.sleep(2);
		}
		GameHost.release(key);
		Thread.sleep(60);
	}

	// Puts the player in the middle of a cell with a heading, retrying until a frame has kept both.
	static void place(GameCanvas c, int col, int row, int heading) throws Exception
	{
		for (int i = 0; i < 20; i++)
		{
			GameHost.set(c, "heading", heading);
			GameHost.set(c, "playerPos", new Point(col * 256 + 128, row * 256 + 128));
			Thread.sleep(100);
			Point p = pos(c);
			if (heading(c) == heading && p.x == col * 256 + 128 && p.y == row * 256 + 128)
			{
				return;
			}
		}
		throw new AssertionError("not placed at " + col + "," + row);
	}
}
