// Stand-in for the Samsung sound API (com.samsung.util.AudioClip), which no registry serves:
// loads nothing and plays nothing.
package com.samsung.util;

public class AudioClip {

    public AudioClip(int type, String filename) {
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
