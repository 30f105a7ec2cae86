import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The sound setting (kept across a restart) and the key configuration.
public class SettingsTest
{
	@BeforeClass
	public static void home() throws Exception
	{
		// "--rms file" keeps the records in ${user.home}/.microemulator/.
		System.setProperty("user.home", Files.createTempDirectory("maze").toString());
	}

	@After
	public void stop()
	{
		GameHost.stop();
	}

	@Test
	public void soundTogglesAndStaysOffAfterARestart() throws Exception
	{
		GameCanvas canvas = settings("--rms", "file");
		assertEquals(1, frame(canvas));
		GameHost.tap(-2);
		assertEquals("sound row", 3, ((Number) GameHost.get(canvas, "settingsCursor")).intValue());
		GameHost.tap(-5);
		assertEquals(0, frame(canvas));
		assertArrayEquals(new byte[] {0}, GameCanvas.midlet.readRecord(6));
		GameHost.tap(-5);
		assertEquals(1, frame(canvas));
		GameHost.tap(-5);
		assertEquals(0, frame(canvas));
		GameHost.tap(-1);
		GameHost.tap(-5);
		assertEquals("back", 3, GameHost.waitState(canvas, 3, 3000));
		GameHost.stop();
		while (GameHost.current() instanceof GameCanvas)
		{
			Thread.sleep(20);
		}
		GameHost.start("--rms", "file");
		canvas = GameHost.canvas(10000);
		assertEquals(2, GameHost.waitState(canvas, 2, 20000));
		assertEquals("sound off after the restart", 0, frame(canvas));
		assertFalse("no intro", ((Vector) GameHost.get(canvas, "playerIds")).contains(10));
	}

	@Test
	public void keysChangeMustCoverEveryActionAreUsedInPlayAndReset() throws Exception
	{
		GameCanvas canvas = settings();
		byte[] defaults = ((byte[]) GameHost.get(canvas, "data")).clone();
		GameHost.tap(-2);
		GameHost.tap(-2);
		GameHost.tap(-5);
		assertEquals("key configuration", 11, GameHost.waitState(canvas, 11, 3000));
		// The key row starts on the right soft key (-7); 8 keys to the left (wrapping) is '2'.
		GameHost.tap(-2);
		for (int i = 0; i < 8; i++)
		{
			GameHost.tap(-3);
		}
		assertEquals('2' + 50, GameHost.get(canvas, "keyIndex"));
		GameHost.tap(-2);
		GameHost.tap(-4);
		// '2' now walks back (7) instead of forward (6, still on the up key); '1', the only "use"
		// (action 0) key, becomes fire (1): leaving is refused.
		GameHost.tap(-1);
		GameHost.tap(-3);
		GameHost.tap(-2);
		GameHost.tap(-4);
		GameHost.tap(-1);
		GameHost.tap(-1);
		GameHost.press(-5);
		assertEquals("action without a key", 10, GameHost.waitState(canvas, 10, 3000));
		assertEquals(GameCanvas.midlet.getText(224) + ":", GameHost.get(canvas, "subtitleText"));
		assertEquals(GameCanvas.midlet.getText(270), GameHost.get(canvas, "errorText"));
		long shown = System.currentTimeMillis();
		assertEquals(11, GameHost.waitState(canvas, 11, 5000));
		assertTrue("shown for 3 s", System.currentTimeMillis() - shown > 2500);
		GameHost.release(-5);
		// '1' back to "use"; then row 0, select: every action has a key, the map is saved.
		GameHost.tap(-2);
		GameHost.tap(-2);
		GameHost.tap(-3);
		GameHost.tap(-1);
		GameHost.tap(-1);
		GameHost.tap(-5);
		assertEquals("saved and back to the settings", 12, GameHost.waitState(canvas, 12, 3000));
		byte[] keys = GameCanvas.midlet.readRecord(7);
		assertEquals(7, keys['2' + 50]);
		assertEquals(0, keys['1' + 50]);
		// Back to the menu, then a new game to play with the saved keys.
		GameHost.tap(-1);
		GameHost.tap(-1);
		GameHost.tap(-5);
		assertEquals(3, GameHost.waitState(canvas, 3, 3000));
		GameHost.tap(-1);
		GameHost.startNewGame(canvas);
		GameHost.press('2');
		Thread.sleep(60);
		assertTrue("'2' walks back", (Boolean) GameHost.get(canvas, "walkBack"));
		assertFalse((Boolean) GameHost.get(canvas, "walkForward"));
		GameHost.release('2');
		// Default keys: menu key, settings (entry 2 under "continue"), row 5.
		GameHost.tap(-7);
		GameHost.waitState(canvas, 3, 3000);
		GameHost.tap(-2);
		GameHost.tap(-2);
		GameHost.tap(-5);
		assertEquals(12, GameHost.waitState(canvas, 12, 3000));
		GameHost.tap(-2);
		GameHost.tap(-2);
		GameHost.tap(-2);
		GameHost.tap(-5);
		Thread.sleep(200);
		assertArrayEquals(defaults, (byte[]) GameHost.get(canvas, "data"));
		assertArrayEquals(defaults, GameCanvas.midlet.readRecord(7));
	}

	// Starts the game and opens the settings (menu entry 2).
	private static GameCanvas settings(String... options) throws Exception
	{
		GameCanvas canvas = GameHost.toMenu(options);
		GameHost.tap(-2);
		GameHost.tap(-5);
		assertEquals(12, GameHost.waitState(canvas, 12, 3000));
		return canvas;
	}

	private static int frame(GameCanvas canvas) throws Exception
	{
		return ((Byte) GameHost.get(canvas, "frame")).intValue();
	}
}
