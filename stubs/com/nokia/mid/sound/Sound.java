/*
 * Stand-in for the Nokia UI API's Sound: there is no speaker, so it keeps the playing state and
 * says on standard output that a tone of its size plays.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private final int size;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		size = (data == null) ? 0 : data.length;
	}

	public int getState() {
		return state;
	}

	public void play(int loops) {
		state = SOUND_PLAYING;
		System.out.println("sound " + size + " bytes");
	}

	public void stop() {
		state = SOUND_STOPPED;
	}
}
