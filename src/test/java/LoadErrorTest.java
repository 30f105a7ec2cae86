import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

// A resource that cannot be read stops the loading with its error on two lines (state 10)
// for 5 s, then the MIDlet ends.
public class LoadErrorTest
{
	@Test
	public void missingGameDataShowsTheErrorThenEnds() throws Exception
	{
		// Resource 18, the game data, read by loadAll; the game's classes and data are loaded
		// from target/classes.
		File data = new File("target/classes/_12");
		File hidden = new File("target/classes/_12.hidden");
		assertTrue(data.renameTo(hidden));
		try
		{
			GameHost.start();
			GameCanvas canvas = GameHost.canvas(10000);
			assertEquals(10, GameHost.waitState(canvas, 10, 10000));
			long shown = System.currentTimeMillis();
			String message = new RuntimeException("resource /_12").toString();
			assertEquals(message.substring(0, message.length() / 2), GameHost.get(canvas, "subtitleText"));
			assertEquals(message.substring(message.length() / 2), GameHost.get(canvas, "errorText"));
			Thread.sleep(300);
			// Two lines of text, at y 103 and 123.
			int[] screen = GameHost.screen();
			assertTrue("line 1", MenuTest.textPixels(screen, 88, 106) > 0);
			assertTrue("line 2", MenuTest.textPixels(screen, 108, 126) > 0);
			long end = System.currentTimeMillis() + 8000;
			while (GameHost.current() == canvas && System.currentTimeMillis() < end)
			{
				Thread.sleep(20);
			}
			assertFalse("MIDlet ended", GameHost.current() instanceof GameCanvas);
			long time = System.currentTimeMillis() - shown;
			assertTrue("shown for 5 s, not " + time, time > 4500 && time < 7000);
		}
		finally
		{
			hidden.renameTo(data);
		}
	}
}
