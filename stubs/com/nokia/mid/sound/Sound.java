package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sampled sound device (com.nokia.mid.sound.Sound), which no registry
 * serves. It holds the sample and gain that App gives it and stays silent.
 */
public class Sound
{
	private final byte[] data;
	private int gain = 255;
	private boolean playing;

	/** @param type the format of data (1 is a WAV file). */
	public Sound(byte[] data, int type)
	{
		if (data == null)
			throw new IllegalArgumentException("no sound data");
		this.data = data;
	}

	public void setGain(int gain)
	{
		this.gain = Math.max(0, Math.min(255, gain));
	}

	/** @param loop 0 repeats until stopped, n plays n times. */
	public void play(int loop)
	{
		// Loop is ignored here, while the Nokia class repeats the sound as asked.
		playing = data.length > 0;
	}

	public void stop()
	{
		playing = false;
	}
}
