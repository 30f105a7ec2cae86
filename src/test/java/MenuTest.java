/*
 * Drives the main menu and the help screen by key taps, checks the canvas's fields through
 * reflection and counts black pixels on the painted screen. The first test walks the cursor across
 * the visible entries and picks exit, which ends the MIDlet. The second opens help, compares its
 * version line with the jad, checks that scrolling stops at both ends and that leaving help resets
 * the scroll, then checks that wrapText cuts an over-long word without losing characters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;

// The main menu (cursor, hidden "continue", exit) and the help screen.
public class MenuTest
{
	/**
	 * The exit test ends the MIDlet itself, so the host is stopped only while the game's canvas is
	 * still shown.
	 */
	@After
	public void stop()
	{
		if (GameHost.current() instanceof GameCanvas)
		{
			GameHost.stop();
		}
	}

	@Test
	public void cursorSkipsTheHiddenContinueAndExitEndsTheMidlet() throws Exception
	{
		GameCanvas canvas = GameHost.toMenu();
		assertFalse("no saved game", (Boolean) GameHost.get(canvas, "compactMenu"));
		assertEquals(1, cursor(canvas));
		GameHost.tap(-1);
		assertEquals("entry 0 is hidden", 1, cursor(canvas));
		// Entry i is drawn with its baseline at y = 64 + 20 * i: entry 1 is there, entry 0 is not.
		long end = System.currentTimeMillis() + 3000;
		// The menu is painted by the game thread, so the screen is polled for up to 3 s until
		// entry 1's text appears.
		while (textPixels(GameHost.screen(), 72, 88) == 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertTrue("entry 1 drawn", textPixels(GameHost.screen(), 72, 88) > 0);
		// Rows 40 to 67 hold entry 0's baseline at y 64; no black pixel there means the hidden
		// entry is not drawn.
		assertEquals("entry 0 not drawn", 0, textPixels(GameHost.screen(), 40, 68));
		// Four downs from entry 1 would reach 5, but the cursor stops at 4.
		for (int i = 0; i < 4; i++)
		{
			GameHost.tap(-2);
		}
		assertEquals("stops at the last entry", 4, cursor(canvas));
		GameHost.tap(-1);
		assertEquals(3, cursor(canvas));
		// From entry 3, one down reaches entry 4, the last one, and select opens the exit screen.
		GameHost.tap(-2);
		GameHost.tap(-5);
		assertEquals("exit screen", 8, GameHost.waitState(canvas, 8, 3000));
		end = System.currentTimeMillis() + 5000;
		while (GameHost.current() == canvas && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertFalse("MIDlet ended", GameHost.current() instanceof GameCanvas);
	}

	@Test
	public void helpScrollsAndShowsTheVersion() throws Exception
	{
		GameCanvas canvas = GameHost.toMenu();
		// Two downs from entry 1 reach entry 3; select there opens help (state 4).
		GameHost.tap(-2);
		GameHost.tap(-2);
		GameHost.tap(-5);
		assertEquals(4, GameHost.waitState(canvas, 4, 3000));
		String[] lines = (String[]) GameHost.get(canvas, "aboutLines");
		String version = null;
		for (String line : Files.readAllLines(Paths.get("target/maze.jad")))
		{
			if (line.startsWith("MIDlet-Version: "))
			{
				// 16 is the length of the "MIDlet-Version: " prefix, so only the value is kept.
				version = line.substring(16).trim();
			}
		}
		assertEquals("v " + version, lines[lines.length - 2]);
		assertEquals(0, topLine(canvas));
		GameHost.tap(-2);
		assertEquals(1, topLine(canvas));
		// Tapping down as many times as there are lines is more than enough to reach the bottom:
		// with 20 lines the scroll would stop at 14.
		for (int i = 0; i < lines.length; i++)
		{
			GameHost.tap(-2);
		}
		// Six lines are shown from topLine: the scroll stops with the last line at the bottom.
		assertEquals(lines.length - 6, topLine(canvas));
		GameHost.tap(-1);
		assertEquals(lines.length - 7, topLine(canvas));
		// Key '1' leaves help for the menu and sets topLine back to 0.
		GameHost.tap('1');
		assertEquals(3, GameHost.waitState(canvas, 3, 3000));
		assertEquals(0, topLine(canvas));
		// A word wider than a line, with no space or hyphen, is cut where it overflows.
		final String word = "Labyrinthinelabyrinthinelabyrinthine";
		final String[][] wrapped = new String[1][];
		// Wrapping runs on a daemon thread joined for at most 5 s, so a wrap that never ends fails
		// the assertion instead of hanging the test.
		Thread wrap = new Thread()
		{
			public void run()
			{
				wrapped[0] = GameCanvas.wrapText(156, new String[] {word}, GameCanvas.menuFont);
			}
		};
		wrap.setDaemon(true);
		wrap.start();
		wrap.join(5000);
		assertTrue("wrapping ends", wrapped[0] != null && wrapped[0].length > 1);
		// Joining the pieces gives back the word, so the cuts drop no character.
		assertEquals(word, String.join("", wrapped[0]));
		for (String line : wrapped[0])
		{
			assertTrue(line, GameCanvas.menuFont.stringWidth(line) < 156);
		}
	}

	private static int cursor(GameCanvas canvas) throws Exception
	{
		return ((Number) GameHost.get(canvas, "mainCursor")).intValue();
	}

	private static int topLine(GameCanvas canvas) throws Exception
	{
		return ((Number) GameHost.get(canvas, "topLine")).intValue();
	}

	// Black (text) pixels in rows top..bottom-1.
	static int textPixels(int[] screen, int top, int bottom)
	{
		int n = 0;
		// Row r starts at index r * 176, since each row is 176 pixels wide.
		for (int i = top * 176; i < bottom * 176; i++)
		{
			n += screen[i] == 0 ? 1 : 0;
		}
		return n;
	}
}
