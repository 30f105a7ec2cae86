/*
 * Checks that progress saved to file-backed records survives a restart of the phone host. A fresh
 * temporary home directory makes the record store start empty for this test. A new game on
 * difficulty 2 is set up with hero 1 found (7 shots) and a timer of 77, then the player walks into
 * the level 1 exit, which loads level 2 and saves. After the host restarts, "continue" must be
 * shown and selected, and choosing it must restore the level, timer, difficulty and heroes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

// The progress saved when a level loads is continued after the phone host restarts.
public class RestartTest
{
	@After
	public void stop()
	{
		GameHost.stop();
	}

	@Test
	public void continueAfterARestartLoadsTheSavedLevelTimerHeroesAndDifficulty() throws Exception
	{
		// A temporary user.home gives the file record store a directory that no earlier run has
		// written to.
		System.setProperty("user.home", Files.createTempDirectory("maze").toString());
		GameCanvas canvas = GameHost.toMenu("--rms", "file");
		GameHost.tap(-5);
		GameHost.waitState(canvas, 13, 3000);
		// One down and select move the difficulty from 1 to 2; the next down and select start the
		// game.
		GameHost.tap(-2);
		GameHost.tap(-5);
		GameHost.tap(-2);
		GameHost.tap(-5);
		GameHost.waitState(canvas, 14, 10000);
		GameHost.tap(-5);
		assertEquals(0, GameHost.waitState(canvas, 0, 5000));
		// As if hero 1 had been found with 7 shots; '3' (next hero) picks him.
		Object[] lanes = (Object[]) GameHost.get(canvas, "lanes");
		GameHost.set(lanes[1], "healthPoints", 7);
		GameHost.set(lanes[1], "available", true);
		GameHost.tap('3');
		// The timer counts down from 77 while walking, so the saved value must lie between 61 and
		// 77.
		GameHost.set(canvas, "timerValue", 77);
		assertEquals(1, GameHost.get(canvas, "activeIndex"));
		// Level 1 starts facing the exit, 8 cells east: walking into it loads level 2, which saves.
		GameHost.press(-1);
		long end = System.currentTimeMillis() + 15000;
		// The loop polls currentIndex, which turns 2 as soon as level 2 loads, for up to 15 s.
		while ((Integer) GameHost.get(canvas, "currentIndex") != 2 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		GameHost.release(-1);
		assertEquals("level 2 intro", 9, GameHost.waitState(canvas, 9, 5000));
		byte[] timer = GameCanvas.midlet.readRecord(1);
		assertTrue("timer saved: " + timer[0], timer[0] > 60 && timer[0] <= 77);
		assertArrayEquals(new byte[] {2}, GameCanvas.midlet.readRecord(0));
		// Waits until the old canvas is gone, or the next toMenu would find it and return it.
		GameHost.stop();
		while (GameHost.current() instanceof GameCanvas)
		{
			Thread.sleep(20);
		}
		canvas = GameHost.toMenu("--rms", "file");
		assertTrue("continue shown", (Boolean) GameHost.get(canvas, "compactMenu"));
		assertEquals("on continue", 0, ((Number) GameHost.get(canvas, "mainCursor")).intValue());
		assertEquals("difficulty 2 read at start", 2, ((Number) GameHost.get(canvas, "infoLabelSource")).intValue());
		// Setting the difficulty to 1 in memory shows, at the check below, that continue reads 2
		// back from the records.
		GameHost.set(canvas, "infoLabelSource", (byte) 1);
		GameHost.tap(-5);
		assertEquals("level 2 intro", 9, GameHost.waitState(canvas, 9, 10000));
		assertEquals(2, GameHost.get(canvas, "currentIndex"));
		assertEquals(timer[0], ((Number) GameHost.get(canvas, "countdown2")).intValue());
		assertEquals(2, ((Number) GameHost.get(canvas, "infoLabelSource")).intValue());
		assertEquals(1, GameHost.get(canvas, "activeIndex"));
		lanes = (Object[]) GameHost.get(canvas, "lanes");
		assertTrue((Boolean) GameHost.get(lanes[1], "available"));
		assertEquals(7, GameHost.get(lanes[1], "healthPoints"));
		assertFalse((Boolean) GameHost.get(lanes[2], "available"));
	}
}
