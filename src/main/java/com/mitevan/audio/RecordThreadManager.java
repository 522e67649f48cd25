package com.mitevan.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.mitevan.skylabpro.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the microphone (20000 Hz, 16-bit mono) on its own thread in 4096-sample frames and keeps
 * each channel's last recording so it can be played back. One recording or playback at a time.
 */
public class RecordThreadManager {

    private static final RecordThreadManager INSTANCE = new RecordThreadManager();
    static final int SAMPLE_RATE = 20000;
    static final int FRAME = AudioTrackManager.FRAME;

    private final Map<String, List<short[]>> recordings = new ConcurrentHashMap<>();
    private volatile Thread worker;

    public static RecordThreadManager getRecordThread() {
        return INSTANCE;
    }

    /**
     * Starts a new recording of the channel (type is the caller's): each full frame goes to
     * listener.recordOfByte(frame, 4096, the channel as a number, 0 when it is not one).
     */
    public synchronized void startRecord(int type, String channel, final RemoteListener listener) {
        stopRecord();
        final List<short[]> frames = new ArrayList<>();
        recordings.put(channel, frames);
        int number;
        try {
            number = Integer.parseInt(channel);
        } catch (NumberFormatException e) {
            number = 0;
        }
        final int channelNumber = number;
        start(new Runnable() {
            @Override
            public void run() {
                record(frames, channelNumber, listener);
            }
        }, "record");
    }

    /** Ends the recording or playback and waits for its thread to end. */
    public synchronized void stopRecord() {
        Thread t = worker;
        worker = null;
        AudioTrackManager.join(t);
    }

    /**
     * Plays the channel's last recording: each frame goes to listener.recordOfByte(frame, 20000,
     * total samples), then endRecord() unless stopped. A channel never recorded plays nothing.
     */
    public synchronized void playRecord(String channel, final RemoteListener listener) {
        stopRecord();
        List<short[]> recorded = recordings.get(channel);
        final List<short[]> frames = recorded == null ? Collections.<short[]>emptyList() : recorded;
        start(new Runnable() {
            @Override
            public void run() {
                play(frames, listener);
            }
        }, "replay");
    }

    private void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        worker = t;
        t.start();
    }

    private void record(List<short[]> frames, int channelNumber, RemoteListener listener) {
        Thread me = Thread.currentThread();
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME * 4));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            ALog.e("microphone not available");
            recorder.release();
            return;
        }
        recorder.startRecording();
        try {
            while (worker == me) {
                short[] frame = new short[FRAME];
                int got = 0;
                while (got < FRAME && worker == me) {
                    int r = recorder.read(frame, got, FRAME - got);
                    if (r < 0) {
                        ALog.e("microphone read failed: " + r);
                        return;
                    }
                    got += r;
                }
                if (got < FRAME) {
                    break;
                }
                frames.add(frame);
                listener.recordOfByte(frame, FRAME, channelNumber);
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    private void play(List<short[]> frames, RemoteListener listener) {
        Thread me = Thread.currentThread();
        int total = frames.size() * FRAME;
        AudioTrack track = AudioTrackManager.openTrack(SAMPLE_RATE, 1, AudioFormat.ENCODING_PCM_16BIT);
        try {
            for (short[] frame : frames) {
                if (worker != me) {
                    return;
                }
                listener.recordOfByte(frame, SAMPLE_RATE, total);
                AudioTrackManager.writeShorts(track, frame);
            }
        } finally {
            AudioTrackManager.closeTrack(track);
        }
        if (worker == me) {
            listener.endRecord();
        }
    }
}
