import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The exit (tile code 5) loads the next level and saves progress; on level 4 it
// needs the exit item, else it blinks; after the last level the all-levels-done screen, and
// "continue" is gone from the main menu.
public class LevelTest
{
	@Test
	public void exitsLeadThroughEveryLevelToTheEnd() throws Exception
	{
		GameCanvas c = GameHost.newGame();
		GameMidlet midlet = (GameMidlet) GameHost.get(c, "midlet");
		// Level 1: forward from the start leads straight to the exit
		forward(c, 9);
		assertEquals(2, GameHost.get(c, "currentIndex"));
		assertEquals(2, midlet.readRecord(0)[0]);
		assertEquals(((Integer) GameHost.get(c, "countdown2")).byteValue(), midlet.readRecord(1)[0]);
		// Levels 2 and 3: from the cell west of the exit, which is (9, 1) on both
		for (int level = 2; level <= 3; level++)
		{
			place(c, 8, 1);
			forward(c, 9);
			assertEquals(level + 1, GameHost.get(c, "currentIndex"));
		}
		// Level 4: its exit is walled up until the giant is hit in order, which sets the tile again
		GameHost.call(c, "setExitTile", (byte) 5);
		place(c, 8, 8);
		GameHost.press(-1);
		long end = System.currentTimeMillis() + 5000;
		boolean blinks = false;
		while (!blinks && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
			blinks = (Boolean) GameHost.get(c, "showFlash") && (Integer) GameHost.get(c, "flashTimer") > 0;
		}
		GameHost.release(-1);
		assertTrue("the exit item blinks", blinks);
		assertEquals(0, state(c));
		assertEquals(4, GameHost.get(c, "currentIndex"));
		// With the exit item the exit ends the game
		place(c, 8, 8);
		GameHost.set(c, "hasExitFlag", true);
		forward(c, 6);
		assertFalse((Boolean) GameHost.get(c, "compactMenu"));
		assertEquals(1, midlet.readRecord(8)[0]);
		while ((Integer) GameHost.get(c, "countdown") > 0)
		{
			Thread.sleep(10);
		}
		GameHost.tap(-5);
		assertEquals(3, GameHost.waitState(c, 3, 5000));
		GameHost.tap(-1);
		assertEquals("continue is hidden", (byte) 1, GameHost.get(c, "mainCursor"));
	}

	private static int state(GameCanvas c) throws Exception
	{
		return ((Byte) GameHost.get(c, "state")).intValue();
	}

	// Holds forward until the state is wanted (9, the next level's intro, or 6), then waits for play
	private static void forward(GameCanvas c, int wanted) throws Exception
	{
		GameHost.press(-1);
		int reached = GameHost.waitState(c, wanted, 10000);
		GameHost.release(-1);
		assertEquals(wanted, reached);
		if (wanted == 9)
		{
			assertEquals(0, GameHost.waitState(c, 0, 10000));
		}
	}

	// Pauses (right soft key), puts the player in the middle of cell (x, y) facing east, resumes
	private static void place(GameCanvas c, int x, int y) throws Exception
	{
		GameHost.tap(-7);
		assertEquals(3, GameHost.waitState(c, 3, 5000));
		Point p = (Point) GameHost.get(c, "playerPos");
		p.x = x * 256 + 128;
		p.y = y * 256 + 128;
		GameHost.set(c, "heading", 0);
		GameHost.tap(-7);
		assertEquals(0, GameHost.waitState(c, 0, 5000));
	}
}
