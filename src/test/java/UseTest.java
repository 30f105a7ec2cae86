import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 1 (tools/MakeData.java): the switch is used from cell (1,2) and opens the gate at (1,3);
// key 0 lies at (2,5) and opens the passage (4,6) between (3,6) and (5,6).
public class UseTest
{
	@Test
	public void useOpensTheDoorAndTheKeyedPassage() throws Exception
	{
		GameCanvas c = GameHost.newGame();
		Enemy door = ((Enemy[]) GameHost.get(c, "doors"))[0];
		byte[][] cells = (byte[][]) GameHost.get(c, "cells");
		// use (1) at the switch opens the gate: the player can walk (step right: south) through it
		WalkTest.place(c, 1, 2, 0);
		GameHost.tap('1');
		assertEquals(1, door.frame);
		assertEquals(0, cells[3][1]);
		WalkTest.hold('9', () -> WalkTest.pos(c).y >= 4 * 256);
		assertEquals(4, WalkTest.pos(c).y >> 8);
		// and closes it again: the gate's cell is back and stops the player
		WalkTest.place(c, 1, 2, 0);
		GameHost.tap('1');
		assertEquals(0, door.frame);
		assertEquals(9, cells[3][1]);
		WalkTest.hold('9', () -> WalkTest.pos(c).y >= 3 * 256 - 60);
		assertEquals(3 * 256 - 60, WalkTest.pos(c).y);
		// without its key the passage stays shut and the key it needs (0) blinks
		WalkTest.place(c, 3, 6, 0);
		boolean[] blink = new boolean[1];
		WalkTest.hold('1', () -> blink[0] = (Boolean) GameHost.get(c, "blinkKey"));
		assertTrue(blink[0]);
		assertEquals(0, ((Integer) GameHost.get(c, "blinkKeyIndex")).intValue());
		int[] link = ((int[][]) GameHost.get(c, "passageLinks"))[1];
		assertEquals(0, link[9]);
		// the key is taken where it lies, and the HUD shows it
		int[] before = GameHost.screen();
		WalkTest.place(c, 2, 5, 0);
		assertTrue(((Item[]) GameHost.get(c, "buttons"))[0].pressed);
		int[] after = GameHost.screen();
		int differ = 0;
		for (int i = 184 * 176; i < 204 * 176; i++)
		{
			differ += i % 176 >= 100 && i % 176 < 116 && before[i] != after[i] ? 1 : 0;
		}
		assertTrue("key in the HUD", differ > 10);
		// with it, use opens the passage; walking into it fades to (5,6) and play goes on
		WalkTest.place(c, 3, 6, 0);
		GameHost.tap('1');
		assertEquals(1, link[9]);
		// (only the fade of state 7 moves the player to deathX/deathY, at its dark middle)
		WalkTest.hold('2', () -> WalkTest.pos(c).x >> 8 >= 5);
		assertEquals(0, GameHost.waitState(c, 0, 2000));
		assertEquals(5 * 256 + 128, ((Integer) GameHost.get(c, "deathX")).intValue());
		assertEquals(6 * 256 + 128, ((Integer) GameHost.get(c, "deathY")).intValue());
		assertTrue(WalkTest.pos(c).x >> 8 >= 5);
		assertEquals(6, WalkTest.pos(c).y >> 8);
		assertFalse(link[9] == 1);
	}
}
