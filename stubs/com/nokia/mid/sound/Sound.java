// Stand-in for Nokia's com.nokia.mid.sound.Sound, the phone's tone player (a device): it keeps the tune and whether it plays, no audio.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    byte[] data;
    public boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
