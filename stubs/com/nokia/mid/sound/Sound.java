package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound, which is not served anywhere. The emulated
 * phone has no tone generator: a sound counts as playing (state 0) from
 * play() until stop() or init().
 */
public class Sound {

	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		// This stub ignores data and type, while Nokia's init loads them.
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public void setGain(int gain) {
	}

	public int getState() {
		return state;
	}
}
