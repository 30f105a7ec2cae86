/*
 * Plays the new game screen through to play, and checks pause and resume. The difficulty lives in
 * the canvas's infoLabelSource: it starts at 1, each select on its row moves it to the next value,
 * and starting the game stores it in record 5. Pausing is checked both with the right soft key and
 * by hiding the canvas behind another screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

// A new game (difficulty, story, level intro, play) and pause/resume.
public class NewGameTest
{
	@After
	public void stop()
	{
		GameHost.stop();
	}

	@Test
	public void newGameCyclesAndSavesTheDifficultyThenShowsStoryIntroAndPlay() throws Exception
	{
		GameCanvas canvas = GameHost.toMenu();
		GameHost.tap(-5);
		assertEquals("new game screen", 13, GameHost.waitState(canvas, 13, 3000));
		assertEquals("normal by default", 1, difficulty(canvas));
		// One down reaches the difficulty row; the second down, before the last select, reaches
		// the start row.
		GameHost.tap(-2);
		// Starting from 1, the selects give 2, then wrap to 0, then 1 and 2 again.
		int[] cycle = {2, 0, 1, 2};
		for (int i = 0; i < cycle.length; i++)
		{
			GameHost.tap(-5);
			assertEquals(cycle[i], difficulty(canvas));
		}
		GameHost.tap(-2);
		GameHost.tap(-5);
		assertEquals("level 1's story", 14, GameHost.waitState(canvas, 14, 10000));
		// Record 5 holds the difficulty chosen last, here 2.
		assertArrayEquals(new byte[] {2}, GameCanvas.midlet.readRecord(5));
		assertEquals(1, GameHost.get(canvas, "currentIndex"));
		String[] story = (String[]) GameHost.get(canvas, "messageLines");
		// The story is wrapped into lines, so only its first line is checked, as the start of text
		// 261.
		assertTrue(GameCanvas.midlet.getText(261).startsWith(story[0]));
		GameHost.tap(-5);
		assertEquals("level intro", 9, GameHost.waitState(canvas, 9, 3000));
		assertEquals(GameCanvas.midlet.getText(301), GameHost.get(canvas, "levelName"));
		assertEquals("play", 0, GameHost.waitState(canvas, 0, 5000));
	}

	@Test
	public void menuKeyPausesAndResumesAndHidingPauses() throws Exception
	{
		GameCanvas canvas = GameHost.newGame();
		GameHost.tap(-7);
		assertEquals("paused to the menu", 3, GameHost.waitState(canvas, 3, 3000));
		GameHost.tap(-7);
		assertEquals("resumed", 0, GameHost.waitState(canvas, 0, 3000));
		Display display = Display.getDisplay(GameCanvas.midlet);
		// Showing another screen hides the canvas, which must pause the game.
		display.setCurrent(new Form("call"));
		assertEquals("hidden: paused", 3, GameHost.waitState(canvas, 3, 3000));
		display.setCurrent(canvas);
		// Waits for the canvas to be shown again, then gives it 200 ms of frames to show it does
		// not resume on its own.
		GameHost.canvas(3000);
		Thread.sleep(200);
		assertEquals("still paused when shown", 3, ((Byte) GameHost.get(canvas, "state")).intValue());
		GameHost.tap(-7);
		assertEquals("resumed", 0, GameHost.waitState(canvas, 0, 3000));
	}

	private static int difficulty(GameCanvas canvas) throws Exception
	{
		return ((Number) GameHost.get(canvas, "infoLabelSource")).intValue();
	}
}
