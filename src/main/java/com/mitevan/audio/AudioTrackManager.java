package com.mitevan.audio;

// SKELETON: to be written (issue 6).
public class AudioTrackManager {

    private static final AudioTrackManager INSTANCE = new AudioTrackManager();

    public static AudioTrackManager getManager() {
        return INSTANCE;
    }

    public void playFile(String assetPath, RemoteListener listener) {
    }

    public void setPlayFlag(boolean flag) {
    }

    public void playBee(int hz, double zhenfu) {
    }

    public void destroyThread() {
    }
}
