import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

// Job 1: the loading bar over the splash (1), "press a key" with the intro sound (2), the menu (3).
public class StartTest
{
	@Test
	public void loadsOverTheSplashThenWaitsForAKeyWithTheIntro() throws Exception
	{
		GameHost.start();
		GameCanvas canvas = GameHost.canvas(10000);
		assertNotNull("game canvas shown", canvas);
		assertEquals(176, canvas.getWidth());
		assertEquals(208, canvas.getHeight());
		int[] loading = null;
		while (((Byte) GameHost.get(canvas, "state")).intValue() == 1)
		{
			Thread.sleep(5);
			if (DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() == null)
			{
				// Nothing painted yet.
				continue;
			}
			int[] s = GameHost.screen();
			int bar = 0;
			while (bar < 176 && s[207 * 176 + bar] == 0xFFFFFF)
			{
				bar++;
			}
			if (bar > 0 && bar < 170 && s[206 * 176] == 0xFFFFFF)
			{
				loading = s;
			}
		}
		assertTrue("a part-grown loading bar", loading != null);
		assertEquals(2, GameHost.waitState(canvas, 2, 20000));
		// The decoder is shared: the splash is decoded here only once the game has loaded and the
		// game thread has decoded its background column.
		while (GameHost.get(canvas, "paletteTable") == null)
		{
			Thread.sleep(5);
		}
		short[] splash = GameCanvas.loadPalette(49);
		int[] s = GameHost.screen();
		for (int i = 0; i < 176 * 206; i += 37)
		{
			assertEquals("splash pixel " + i, rgb(splash[i]), s[i]);
			assertEquals("splash under the bar " + i, rgb(splash[i]), loading[i]);
		}
		for (int i = 176 * 206; i < s.length; i++)
		{
			assertEquals("bar erased", 0, s[i]);
		}
		// No audio device here: the player is not created, but sound 10 was asked for (sound is on).
		assertEquals(1, ((Byte) GameHost.get(canvas, "frame")).intValue());
		assertTrue("intro sound 10", ((Vector) GameHost.get(canvas, "playerIds")).contains(10));
		GameHost.tap('7');
		assertEquals(3, GameHost.waitState(canvas, 3, 5000));
		assertTrue("intro stopped and dropped", ((Vector) GameHost.get(canvas, "playerIds")).isEmpty());
	}

	// A 4444 pixel as the screen shows it.
	private static int rgb(short p)
	{
		return (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
	}
}
