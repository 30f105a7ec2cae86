// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, written for this project.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return new DirectGraphics(graphics);
	}

	// A MIDP mutable image is opaque, so the fill colour argb is not applied.
	public static Image createImage(int width, int height, int argb)
	{
		return Image.createImage(width, height);
	}
}
