package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player, which is not served anywhere. The host has no tone
 * hardware, so this keeps the data it was given and counts the plays instead of sounding them.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public int plays;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        // Only counts; Nokia's plays the tone.
        plays++;
    }
}
