// Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, written for this project. It is
// silent: the game plays its sounds through javax.microedition.media.
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}
