package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, a device that no package registry serves. It keeps
 * the tone data it was given and whether it is playing; it makes no sound and does not decode the
 * data.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Loops ignored; Nokia repeats playback.
     */
    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
