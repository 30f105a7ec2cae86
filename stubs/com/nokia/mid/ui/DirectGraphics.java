// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, written for this
// project as a class that draws through a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	// Draws 16-bit ARGB 4444 pixels (format 4444, the only one the game uses). Without
	// transparency every pixel is opaque. manipulation (flips, rotations) is always 0.
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int p = pixels[offset + row * scanlength + col];
				int alpha = transparency ? (p >> 12 & 15) * 0x11 : 0xFF;
				rgb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
			}
		}
		graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
	}
}
