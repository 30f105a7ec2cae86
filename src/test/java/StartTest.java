import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

// The loading bar over the splash (1), "press a key" with the intro sound (2), the menu (3).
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
		while (GameHost.get(canvas, "backgroundColumn") == null)
		{
			Thread.sleep(5);
		}
		short[] splash = GameCanvas.loadImage(49);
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
		// One-colour pictures as common encoders write them, with a growing LZW table: a big one
		// whose codes stand for runs of over 256 pixels, and small ones of a 256-colour table.
		short[] flat = (short[]) GameCanvas.decodeGif(new ByteArrayInputStream(flatGif(176, 208, 2)), false, null);
		assertEquals("long runs", -1, flat == null ? 0 : flat[176 * 208 - 1]);
		flat = (short[]) GameCanvas.decodeGif(new ByteArrayInputStream(flatGif(16, 16, 8)), false, null);
		assertEquals("256 colours", -1, flat == null ? 0 : flat[16 * 16 - 1]);
		assertTrue("256-colour sprite", GameCanvas.decodeMask(new ByteArrayInputStream(flatGif(16, 16, 8)), 1));
		assertEquals(1, GameCanvas.getPixels()[16 * 16 - 1]);
		// The intro's player is made on the tests' AudioDevice (sound is on).
		assertEquals(1, ((Byte) GameHost.get(canvas, "frame")).intValue());
		assertTrue("intro sound 10", ((Vector) GameHost.get(canvas, "playerIds")).contains(10));
		GameHost.tap('7');
		assertEquals(3, GameHost.waitState(canvas, 3, 5000));
		assertTrue("intro stopped and dropped", ((Vector) GameHost.get(canvas, "playerIds")).isEmpty());
	}

	// A GIF of width x height pixels of palette entry 1 (white) out of 1 << bits: the first pixel,
	// then each code one pixel longer than the last, the table's newest entry.
	private static byte[] flatGif(int width, int height, int bits)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a', (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), (byte) (0x80 | bits - 1), 0, 0}, 0, 13);
		for (int i = 0; i < 3 << bits; i++)
		{
			out.write(i >= 3 && i < 6 ? 255 : 0);
		}
		out.write(new byte[] {0x2C, 0, 0, 0, 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), 0, (byte) bits}, 0, 11);
		int clear = 1 << bits;
		int size = bits + 1;
		int maxCode = 1 << size;
		int nextCode = clear + 2;
		long buffer = clear | 1L << size;
		int count = 2 * size;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int left = width * height - 1;
		for (int run = 2, code = 0; code != clear + 1; run++)
		{
			code = left == 0 ? clear + 1 : run <= left ? nextCode : left == 1 ? 1 : clear + left;
			left -= Math.min(run, left);
			buffer |= (long) code << count;
			count += size;
			if (nextCode < maxCode)
			{
				nextCode++;
			}
			if (nextCode >= maxCode && size < 12)
			{
				maxCode <<= 1;
				size++;
			}
			while (count >= 8 || code == clear + 1 && count > 0)
			{
				data.write((int) buffer & 255);
				buffer >>>= 8;
				count -= 8;
			}
		}
		byte[] codes = data.toByteArray();
		for (int i = 0; i < codes.length; i += 255)
		{
			out.write(Math.min(255, codes.length - i));
			out.write(codes, i, Math.min(255, codes.length - i));
		}
		out.write(0);
		out.write(0x3B);
		return out.toByteArray();
	}

	// A 4444 pixel as the screen shows it.
	private static int rgb(short p)
	{
		return (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
	}
}
