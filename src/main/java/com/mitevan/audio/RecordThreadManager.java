package com.mitevan.audio;

// SKELETON: to be written (issue 6).
public class RecordThreadManager {

    private static final RecordThreadManager INSTANCE = new RecordThreadManager();

    public static RecordThreadManager getRecordThread() {
        return INSTANCE;
    }

    public void startRecord(int type, String channel, RemoteListener listener) {
    }

    public void stopRecord() {
    }

    public void playRecord(String channel, RemoteListener listener) {
    }
}
