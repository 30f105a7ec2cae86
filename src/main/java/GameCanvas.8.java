import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas: menus, settings and GIF image decoding.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	private static final byte DEFAULT_STATE = 3;

	private Thread gameThread;
	private boolean loaded;

	private Player2[] lanes;
	private Item[] items2;

	private boolean leftHeld;
	private boolean needsRedraw;
	private boolean movingForward;

	private boolean downHeld;
	private boolean fireHeld;
	private boolean downHeld2;

	private int frameCounter = 0;

	private Sprite animator;
	private Sound music;
	private String subtitleText;

	private boolean cursorBlink;

	private static final int HEIGHT = 88;
	private static final byte DEPTH_LIMIT = 9;
	private static final byte KEY_FIRE_CODE = 10;

	private boolean backgroundDrawn = false;
	public static final Font menuFont = Font.getFont(0, 1, 8);

	private boolean active = false;

	private static final int ROW_LIMIT = 14;

	private String[] helpText;
	private String[] charMenu;
	private byte[] data;
	private String[] menuItems;

	private byte symbolCount;
	private byte listWidth;

	private int labelCount = 0;

	private String selectedName = "";
	private String defaultValue = "";

	private int cursor;
	private int cursorY;

	public static GameMidlet midlet;
	private Sound sfx;

	private void drawTextLines(String[] lines, int start, int count, int extent, Graphics graphics)
	{
		int y = 38 + extent / count;
		int index = start, row = 0;
		for (; index < start + count && index < lines.length; index++, row++)
		{
			graphics.drawString(lines[index], 15, y + row * 20, Graphics.BASELINE | Graphics.LEFT);
		}
	}

	private void drawOption(int index, int selected, String text, String[] items, Graphics graphics)
	{
		int top = 38 + 131 / items.length;
		String line;
		if (index == selected)
		{
			if (cursorBlink)
			{
				// The tight markers show for one draw only, then the usual spaced form returns.
				cursorBlink = false;
				line = new StringBuffer().append(">").append(text).append("<").toString();
			}
			else
			{
				line = new StringBuffer().append("> ").append(text).append(" <").toString();
			}
		}
		else
		{
			line = new StringBuffer().append("  ").append(text).append("  ").toString();
		}
		graphics.drawString(line, 88, top + index * 20, Graphics.BASELINE | Graphics.HCENTER);
	}

	protected void hideNotify()
	{
		super.hideNotify();

		// Held-key flags are cleared so keys released while hidden do not stay pressed when shown
		// again.
		if (active)
		{
			downHeld = false;
			movingForward = false;
			downHeld2 = false;
			fireHeld = false;
			needsRedraw = false;
			leftHeld = false;

			applySound();

			backgroundDrawn = false;
			cursorBlink = false;


			setState(DEFAULT_STATE);
		}
	}

	private final void resetTables()
	{
		labelCount = 0;
		// A data value of -1 marks a row with no setting, and charMenu rows stay null until set.
		helpText = new String[symbolCount];
		charMenu = new String[listWidth];
		data = new byte[listWidth];

		for (int i = 0; i < data.length; i++)
		{
			data[i] = -1;
		}
	}

	private final void addLabel(String text)
	{
		helpText[labelCount] = text;
		labelCount++;
	}


	private final void setSettingEntry(int index, String text, int value)
	{
		// The entry with value 12 becomes selectedName. Its label becomes defaultValue, which
		// cycleValue never lands on.
		if (value == 12)
		{
			selectedName = text;
			defaultValue = helpText[value];
		}
		// Callers pass indices offset by -50, so valid index is -50 to listWidth - 51.
		data[index + 50] = (byte) value;
		charMenu[index + 50] = text;
	}

	private final void skipEmptyRows()
	{
		while (cursor < charMenu.length && charMenu[cursor] == null)
		{
			cursor++;
		}
	}

	private final String findUnusedValue()
	{
		boolean[] used = new boolean[symbolCount];
		for (int i = 0; i < data.length; i++)
		{
			byte value = data[i];
			if (value != -1)
			{
				// Every value in data must be below symbolCount. Returns null when all labels are
				// in use.
				used[value] = true;
			}
		}
		for (int i = 0; i < used.length; i++)
		{
			if (!used[i])
			{
				return helpText[i];
			}
		}
		return null;
	}

	private final byte[] getValues()
	{
		return data;
	}

	private final void setValues(byte[] data)
	{
		this.data = data;
	}

	private final int getValueAt(int index)
	{
		// Out-of-range indices read as -1, the same as an empty row.
		index += 50;
		if (index >= 0 && index < data.length)
		{
			return data[index];
		}
		return -1;
	}

	/**
	 * Only key codes 0 to 3 are accepted, and any other throws. Row 1 is never selected, row 2
	 * picks the entry with wraparound over null rows, and row 3 changes its value.
	 */
	private final void handleNavigation(int key)
	{
		switch (key)
		{
		case 0:
			cursorY--;
			if (cursorY < 0)
			{
				cursorY = 0;
			}
			else if (cursorY == 1)
			{
				cursorY = 0;
			}
			return;
		case 1:
			switch (cursorY)
			{
				case 2:
					cursor--;
					if (cursor < 0)
					{
						cursor = charMenu.length - 1;
					}

					for (; cursor >= 0 && charMenu[cursor] == null; cursor--) {}

					if (cursor < 0 || charMenu[cursor] == null)
					{
						cursor = charMenu.length - 1;
						while (cursor >= 0 && charMenu[cursor] == null)
						{
							cursor--;
						}
					}
					break;
				case 3:
					cycleValue(key);
					break;
			}
			return;
		case 2:
			switch (cursorY)
			{
				case 2:
					cursor++;
					if (cursor >= charMenu.length)
					{
						cursor = 0;
					}

					for (; cursor < charMenu.length; cursor++)
					{
						if (charMenu[cursor] != null)
						{
							break;
						}
					}

					if (cursor >= charMenu.length || charMenu[cursor] == null)
					{
						cursor = 0;
						while (cursor < charMenu.length && charMenu[cursor] == null)
						{
							cursor++;
						}
					}
					break;
				case 3:
					cycleValue(key);
					break;
			}
			return;
		case 3:
			cursorY++;

			if (cursorY >= menuItems.length)
			{
				cursorY = menuItems.length - 1;
			}
			else if (cursorY == 1)
			{
				cursorY = 2;
			}
			// Row 3 cannot be entered while the current entry is selectedName, so its value cannot
			// be changed there.
			if ((charMenu[cursor]).equals(selectedName) && cursorY == 3)
			{
				cursorY = 2;
			}

			return;
		default:
			throw new RuntimeException();
		}
	}

	private void cycleValue(int direction)
	{
		byte value = data[cursor];
		// Only rows holding a value can be cycled.
		if (value == -1)
		{
			throw new RuntimeException("mist");
		}

		int next;
		if (direction == 2)
		{
			next = value + 1;
		}
		else
		{
			next = value - 1;
		}

		if (next >= helpText.length)
		{
			next = 0;
		}
		else if (next < 0)
		{
			next = helpText.length - 1;
		}

		// Stepping onto defaultValue jumps to 0 going right, or to length - 2 going left.
		if (helpText[next].equals(defaultValue))
		{
			if (direction == 2)
			{
				next = 0;
			}
			else
			{
				next = helpText.length - 2;
			}
		}

		data[cursor] = (byte) next;
	}

	private final boolean drawSettings(Graphics graphics, boolean first)
	{
		graphics.setFont(menuFont);
		// Rows 2 and 3 are rebuilt from the current cursor on every draw.
		menuItems[2] = charMenu[cursor];
		menuItems[3] = helpText[data[cursor]];

		int top = 38 + 131 / menuItems.length;
		for (int i = 0; i < menuItems.length; i++)
		{
			String text = menuItems[i];
			String line;
			if (i == cursorY)
			{
				if (first)
				{
					line = new StringBuffer().append(">").append(text).append("<").toString();
					first = false;
				}
				else
				{
					line = new StringBuffer().append("> ").append(text).append(" <").toString();
				}
			}
			else
			{
				line = new StringBuffer().append("  ").append(text).append("  ").toString();
			}
			graphics.drawString(line, 88, top + i * 20, Graphics.BASELINE | Graphics.HCENTER);
		}
		return first;
	}

	private void playSound(Sound sound)
	{
		try
		{
			if (sfx != null)
			{
				// Only one effect plays at a time. Playback errors are dropped so sound never
				// stops the game.
				sfx.stop();
			}
			sfx = sound;
			sound.play(1);
		}
		catch (Exception e)
		{
			return;
		}
	}

	public static short[] loadPalette(int id)
	{
		return (short[]) decodeGif(GameMidlet.openResource(id), false, null);
	}


	static final int[] MASKS;
	static int codeSize;
	static int clearCode;
	static int endCode;
	static int firstCode;
	static int maxCode;
	static int nextCode;
	static int blockSize;
	static int bitCount;

	static byte[] blockBuffer = new byte[257];
	static byte[] pixelStack;
	static byte[] suffix;
	static short[] prefix;
	static int currentByte;
	static int bitBuffer;
	static int blockPos;

	static
	{
		// MASKS[n] keeps the low n bits of a code, up to the 12-bit GIF limit.
		MASKS = new int[]
		{
			0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095
		};
	}

	// Reads the next LZW code of codeSize bits from the GIF data sub-blocks.
	static int readBits(InputStream stream) throws IOException
	{
		if (bitCount == 0)
		{
			// A sub-block length of 0 or less means the buffer is used up, so the next length byte
			// and that many data bytes are read before continuing.
			if (blockSize <= 0)
			{
				blockPos = 0;
				blockSize = stream.read();
				if (blockSize > 0)
				{
					for (int i = 0; i < blockSize; i++)
					{
						blockBuffer[i] = (byte) stream.read();
					}
				}
			}
			currentByte = blockBuffer[blockPos++] & 0xFF;
			bitCount = 8;
			blockSize--;
		}

		// Leftover high bits of the current byte become the low bits of the next code, since GIF
		// packs codes least significant bit first. With codeSize 3 and byte 10110101, the first
		// call returns 101 (5) and leaves 5 bits; the next shifts by 3 and returns 110 (6).
		bitBuffer = currentByte >> 8 - bitCount;

		while (codeSize > bitCount)
		{
			if (blockSize <= 0)
			{
				blockPos = 0;
				blockSize = stream.read();
				if (blockSize > 0)
				{
					for (int i = 0; i < blockSize; i++)
					{
						blockBuffer[i] = (byte) stream.read();
					}
				}
			}

			currentByte = blockBuffer[blockPos++] & 0xFF;
			bitBuffer |= currentByte << bitCount;
			bitCount += 8;
			blockSize--;
		}

		bitCount -= codeSize;

		return bitBuffer & MASKS[codeSize];
	}

	static int readShort(InputStream stream) throws IOException
	{
		// Little-endian 16-bit value: bytes 0x40, 0x01 give 320.
		return stream.read() | stream.read() << 8;
	}

	// Decodes a GIF either into an ARGB 4444 image or into a pixel array
	// followed by width, height and a transparency flag.
	public static Object decodeGif(InputStream stream, boolean toImage, Image image)
	{
		try
		{
			int pixelIndex = 0;
			int row = 0;
			int colorCount;
			byte[] header = new byte[12];

			stream.read(header, 0, 6);

			stream.read(header, 0, 7);
			// The low 3 bits of the packed screen descriptor field give the global colour table
			// size as 2 << n, so n = 7 gives 256 entries.
			colorCount = 2 << (header[4] & 7);

			short[] palette = new short[colorCount];
			for (int i = 0; i < colorCount; i++)
			{
				// Each 8-bit channel keeps its top 4 bits under a full alpha nibble. Red FF, green
				// 80, blue 00 becomes 0xFF80.
				palette[i] = (short) (0xf000 | stream.read() >> 4 << 8 | stream.read() >> 4 << 4 | stream.read() >> 4);
			}

			boolean transparent = false;
			// One extension block before the image descriptor is expected. Its 12 bytes end with
			// the image separator and left/top position, so header[2] holds the transparency flag
			// and header[5] the transparent index. Otherwise the byte read was the separator, and
			// only the 4 position bytes remain.
			if (stream.read() == 33)
			{
				stream.read(header, 0, 12);
				if (transparent = (header[2] & 1) > 0)
				{
					// A transparent entry becomes 0 (alpha 0), and decodeMask relies on 0 to mean
					// transparent.
					palette[header[5] & 0xFF] = 0;
				}
			}
			else
			{
				stream.read(header, 0, 4);
			}

			int width = readShort(stream);
			int height = readShort(stream);

			Object result = null;
			DirectGraphics graphics = null;
			short[] out;
			if (toImage)
			{
				if (image == null)
				{
					image = DirectUtils.createImage(width, height, 4444);
				}

				graphics = DirectUtils.getDirectGraphics(image.getGraphics());
				out = new short[width];
			}
			else
			{
				// In array mode the last three slots carry width, height and the transparency
				// flag.
				out = new short[width * height + 3];
				out[out.length - 3] = (short) width;
				out[out.length - 2] = (short) height;
				out[out.length - 1] = (short) (transparent ? 1 : 0);
			}

			stream.read(header, 1, 1);

			int minCodeSize = stream.read();
			// Code sizes outside 2 to DEPTH_LIMIT end the decode with no result.
			if (minCodeSize < 2 || DEPTH_LIMIT < minCodeSize)
			{
				return null;
			}

			int maxPixels = Math.min(4096, width * height);

			// The tables are only built when null. freeDecoder clears them after every decode, so
			// each decode sizes them from its own image.
			if (pixelStack == null)
			{
				pixelStack = new byte[256];
				suffix = new byte[maxPixels + 1];
				prefix = new short[maxPixels + 1];
			}

			codeSize = minCodeSize + 1;
			maxCode = 1 << codeSize;
			// With minCodeSize 8, clear is 256, end is 257, new entries start at 258, and codes
			// start at 9 bits with maxCode 512.
			clearCode = 1 << minCodeSize;
			endCode = clearCode + 1;
			nextCode = firstCode = endCode + 1;
			bitCount = 0;
			blockSize = 0;

			int firstChar = 0;
			int prevCode = 0;

			int stackTop = 0;

			int code;
			while ((code = readBits(stream)) != endCode)
			{
				if (code == clearCode)
				{
					codeSize = minCodeSize + 1;
					nextCode = firstCode;
					maxCode = 1 << codeSize;
					do
					{
						code = readBits(stream);
					}
					while (code == clearCode);

					if (code == endCode)
					{
						break;
					}
					// The first code after a clear must be a literal, so anything above the table
					// is forced to 0.
					if (code >= nextCode)
					{
						code = 0;
					}

					prevCode = firstChar = code;
					out[pixelIndex++] = palette[code];

					// In image mode only one row is buffered, and it is drawn each time width
					// pixels are complete. A partial last row is never drawn.
					if (toImage && pixelIndex == width)
					{
						graphics.drawPixels(out, false, 0, width, 0, row, width, 1, 0, 4444);
						pixelIndex = 0;
						row++;
					}
					continue;
				}

				int c = code;

				// A code not yet in the table is the previous string plus its own first character.
				if (c >= nextCode)
				{
					c = prevCode;
					pixelStack[stackTop++] = (byte) firstChar;
				}
				while (c >= firstCode)
				{
					pixelStack[stackTop++] = suffix[c];
					c = prefix[c];
				}
				pixelStack[stackTop++] = (byte) c;

				// Once the table reaches 4096 entries at 12 bits, no more entries are added until
				// the next clear code.
				if (nextCode < maxCode)
				{
					firstChar = c;
					suffix[nextCode] = (byte) firstChar;
					prefix[nextCode++] = (short) prevCode;
					prevCode = code;
				}

				if (nextCode >= maxCode && codeSize < 12)
				{
					maxCode <<= 1;
					codeSize++;
				}

				while (stackTop > 0)
				{
					stackTop--;
					out[pixelIndex++] = palette[pixelStack[stackTop] & 0xFF];

					if (toImage && pixelIndex == width)
					{
						graphics.drawPixels(out, false, 0, width, 0, row, width, 1, 0, 4444);
						pixelIndex = 0;
						row++;
					}
				}
			}

			stream.close();

			freeDecoder();

			return toImage ? image : out;
		}
		catch (Throwable e)
		{
			Display.getDisplay(GameCanvas.midlet).setCurrent(new Alert(new StringBuffer().append("load ").append(stream).toString(), e.toString(), null, AlertType.ERROR));

			return null;
		}
	}

	private static short[][] palettes;
	private static byte[] pixels;

	public static boolean loadMask(int id, int frames)
	{
		return decodeMask(GameMidlet.openResource(id), frames);
	}

	// Decodes a GIF into palette indices and builds frameCount palettes fading towards black.
	public static boolean decodeMask(InputStream stream, int frameCount)
	{
		try
		{
			int pixelPos = 0;
			int colorCount;
			byte[] header = new byte[12];

			stream.read(header, 0, 6);

			stream.read(header, 0, 7);
			colorCount = 2 << (header[4] & 7);

			short[] palette = new short[colorCount];
			for (int i = 0; i < colorCount; i++)
			{
				palette[i] = (short) (0xf000 | stream.read() >> 4 << 8 | stream.read() >> 4 << 4 | stream.read() >> 4);
			}

			boolean transparent = false;
			if (stream.read() == 33)
			{
				stream.read(header, 0, 12);
				if (transparent = (header[2] & 1) > 0)
				{
					palette[header[5] & 0xFF] = 0;
				}
			}
			else
			{
				stream.read(header, 0, 4);
			}

			palettes = new short[frameCount][colorCount];

			for (int remaining = frameCount; remaining > 0; remaining--)
			{
				for (int colorIndex = 0; colorIndex < colorCount; colorIndex++)
				{
					short color = palette[colorIndex];
					if (color == 0)
					{
						palettes[frameCount - remaining][colorIndex] = 0;
					}
					else
					{
						// Frame f scales each nibble by (frameCount - f) / frameCount, and red and
						// blue are scaled together under mask 0xF0F. With 4 frames, 0xFF80 becomes
						// 0xFB60 in frame 1. Alpha stays F, and transparent entries stay 0.
						palettes[frameCount - remaining][colorIndex] = (short) (0xf000 | ((color & 0xF0F) * remaining / frameCount) & 0xF0F | ((color & 0xF0) * remaining / frameCount) & 0xF0);
					}
				}
			}

			int width = readShort(stream);
			int height = readShort(stream);

			pixels = null;
			pixels = new byte[width * height + 3];

			// Only the low 8 bits of width and height are kept, so readers mask with 0xFF for
			// values above 127.
			pixels[pixels.length - 3] = (byte) width;
			pixels[pixels.length - 2] = (byte) height;
			pixels[pixels.length - 1] = (byte) (transparent ? 1 : 0);

			stream.read(header, 1, 1);

			int minCodeSize = stream.read();
			if (minCodeSize < 2 || DEPTH_LIMIT < minCodeSize)
			{
				return false;
			}

			int maxPixels = Math.min(4096, width * height);

			if (pixelStack == null)
			{
				pixelStack = new byte[maxPixels + 1];
				suffix = new byte[maxPixels + 1];
				prefix = new short[maxPixels + 1];
			}

			codeSize = minCodeSize + 1;
			maxCode = 1 << codeSize;
			clearCode = 1 << minCodeSize;
			endCode = clearCode + 1;
			nextCode = firstCode = endCode + 1;
			bitCount = 0;
			blockSize = 0;

			int firstChar = 0;
			int prevCode = 0;

			int stackTop = 0;

			int code;
			while ((code = readBits(stream)) != endCode)
			{
				if (code == clearCode)
				{
					codeSize = minCodeSize + 1;
					nextCode = firstCode;
					maxCode = 1 << codeSize;
					do
					{
						code = readBits(stream);
					}
					while (code == clearCode);

					if (code == endCode)
					{
						break;
					}
					if (code >= nextCode)
					{
						code = 0;
					}

					prevCode = firstChar = code;
					pixels[pixelPos++] = (byte) code;
					continue;
				}

				int c = code;
				if (c >= nextCode)
				{
					c = prevCode;
					pixelStack[stackTop++] = (byte) firstChar;
				}
				while (c >= firstCode)
				{
					pixelStack[stackTop++] = suffix[c];
					c = prefix[c];
				}
				pixelStack[stackTop++] = (byte) c;

				if (nextCode < maxCode)
				{
					firstChar = c;
					suffix[nextCode] = (byte) firstChar;
					prefix[nextCode++] = (short) prevCode;
					prevCode = code;
				}

				if (nextCode >= maxCode && codeSize < 12)
				{
					maxCode <<= 1;
					codeSize++;
				}

				while (stackTop > 0)
				{
					stackTop--;
					pixels[pixelPos++] = (byte) (pixelStack[stackTop] & 0xFF);
				}
			}

			stream.close();

			freeDecoder();

			return true;
		}
		catch (Throwable e)
		{
			Display.getDisplay(GameCanvas.midlet).setCurrent(new Alert(new StringBuffer().append("load ").append(stream).toString(), e.toString(), null, AlertType.ERROR));

			return false;
		}
	}

	public static void releaseBuffers()
	{
		palettes = (short[][]) null;
		pixels = null;
	}

	public static short[][] getPalettes()
	{
		return palettes;
	}

	public static byte[] getPixels()
	{
		return pixels;
	}

	/**
	 * Drops the LZW tables and asks for a collection, leaving the shared palettes and pixels in
	 * place.
	 */
	public static void freeDecoder()
	{
		pixelStack = null;
		suffix = null;
		prefix = null;

		System.gc();
	}
}
