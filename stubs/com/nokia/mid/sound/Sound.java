// Stand-in for Nokia's sound API (com.nokia.mid.sound) on MicroEmulator: a silent tone player
// that keeps its state, playing after play() and stopped after stop().
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
