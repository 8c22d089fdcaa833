/*
 * Stand-in for the Nokia UI tone player, which no package registry serves. The phone's speaker is
 * a device, so this plays no audio: it keeps the tune's bytes and a state, 0 while playing (as the
 * callers read it) and 1 once stopped or never started. Written from its callers only.
 */
package com.nokia.mid.sound;

public class Sound {

	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
