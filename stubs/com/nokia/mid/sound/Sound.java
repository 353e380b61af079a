/*
 * Stand-in for the Nokia sound API's tone player, which no registry serves. A sound is a device:
 * this one takes the tune and the calls that GameScreen makes, and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
