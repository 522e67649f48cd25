/*
 * Plays either a WAV asset or a sine tone on a background thread, one at a time. The volatile
 * field worker names the only thread allowed to keep playing: each playing loop checks worker ==
 * its own thread. destroyThread clears that field and joins the thread, so a new playFile or
 * playBee first stops the old player. RecordThreadManager uses the static helpers openTrack,
 * writeShorts, closeTrack and join and follows the same worker pattern.
 */
package com.mitevan.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mitevan.skylabpro.ALog;
import com.mitevan.skylabpro.SkylabApplicaiton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Plays one thing at a time on its own thread: a WAV file from the assets, or a continuous sine
 * tone.
 */
public class AudioTrackManager {

    private static final AudioTrackManager INSTANCE = new AudioTrackManager();
    /** Samples a channel handed to the listener at a time. */
    static final int FRAME = 4096;
    private static final int TONE_RATE = 44100;
    private static final int TONE_CHUNK = 1024;

    private volatile Thread worker;
    /**
     * The last tone thread started; playBee compares it with worker to tell whether a tone is
     * still playing.
     */
    private Thread toneThread;
    private volatile boolean playFlag;
    private volatile int hz;
    private volatile double zhenfu;

    public static AudioTrackManager getManager() {
        return INSTANCE;
    }

    /**
     * Plays a PCM WAV (8 or 16 bit, mono or stereo) from the assets. Each frame of the first
     * channel goes to the listener (short[] for 16 bit, byte[] for 8 bit, sample rate, total
     * samples), the last one padded with silence; then endRecord() unless stopped. A missing or
     * unreadable file is only logged.
     */
    public synchronized void playFile(final String assetPath, final RemoteListener listener) {
        destroyThread();
        start(new Runnable() {
            @Override
            public void run() {
                playWav(assetPath, listener);
            }
        }, "wav");
    }

    public void setPlayFlag(boolean flag) {
        playFlag = flag;
    }

    /** Plays a sine of hz at amplitude zhenfu (0–1) while the play flag is set; a running tone takes the new values. */
    public synchronized void playBee(int hz, double zhenfu) {
        this.hz = hz;
        this.zhenfu = zhenfu;
        // A running tone is left alone: its loop rereads the volatile hz and zhenfu for every
        // chunk, so the new pitch is heard within one 1024-sample chunk, about 23 ms at 44100 Hz.
        if (toneThread != null && worker == toneThread) {
            return;
        }
        destroyThread();
        toneThread = start(new Runnable() {
            @Override
            public void run() {
                playTone();
            }
        }, "tone");
    }

    /** Stops the file or tone that plays and waits for its thread to end. */
    public synchronized void destroyThread() {
        Thread t = worker;
        worker = null;
        join(t);
    }

    private Thread start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        worker = t;
        t.start();
        return t;
    }

    static void join(Thread t) {
        // A thread never joins itself, which would wait forever, so destroyThread called from a
        // listener callback on the worker thread returns without waiting.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void playTone() {
        Thread me = Thread.currentThread();
        AudioTrack track = openTrack(TONE_RATE, 1, AudioFormat.ENCODING_PCM_16BIT);
        short[] chunk = new short[TONE_CHUNK];
        double phase = 0;
        try {
            // While the flag is clear nothing is written and the phase is kept, so the tone
            // resumes where it paused.
            while (worker == me) {
                if (!playFlag) {
                    Thread.sleep(10);
                    continue;
                }
                // For 440 Hz, step = 2π·440/44100 ≈ 0.0627 radians per sample; zhenfu is clamped
                // to 0–1, so 0.5 gives a peak of about 16384.
                double step = 2 * Math.PI * hz / TONE_RATE;
                double amplitude = Math.max(0, Math.min(1, zhenfu)) * Short.MAX_VALUE;
                for (int i = 0; i < chunk.length; i++) {
                    chunk[i] = (short) Math.round(amplitude * Math.sin(phase));
                    // Wrapping the phase at 2π keeps it small, so sin stays precise however long
                    // the tone plays.
                    phase = (phase + step) % (2 * Math.PI);
                }
                writeShorts(track, chunk);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            closeTrack(track);
        }
    }

    private void playWav(String assetPath, RemoteListener listener) {
        Thread me = Thread.currentThread();
        try (InputStream in = new BufferedInputStream(SkylabApplicaiton.appContext.getAssets().open(assetPath))) {
            byte[] head = new byte[12];
            readFully(in, head, 12);
            String riff = new String(head, 0, 12, "US-ASCII");
            // Only bytes 0–3 and 8–11 are checked; the RIFF size between them is ignored.
            if (!riff.startsWith("RIFF") || !riff.endsWith("WAVE")) {
                ALog.e("not a WAV file: " + assetPath);
                return;
            }
            int format = 0, channels = 0, rate = 0, bits = 0;
            long dataSize;
            while (true) {
                if (readFully(in, head, 8) < 8) {
                    ALog.e("no data in WAV file: " + assetPath);
                    return;
                }
                String id = new String(head, 0, 4, "US-ASCII");
                // The chunk size is little-endian unsigned 32-bit; the cast to long keeps a top
                // byte of 0x80 or more from making it negative.
                long size = (head[4] & 0xFF) | (head[5] & 0xFF) << 8 | (head[6] & 0xFF) << 16 | (long) (head[7] & 0xFF) << 24;
                if (id.equals("data")) {
                    dataSize = size;
                    break;
                }
                // Chunks are padded to even length, so a 17-byte chunk takes 18 bytes; chunks
                // other than fmt are read and discarded.
                byte[] body = new byte[(int) (size + (size & 1))];
                readFully(in, body, body.length);
                // The fmt fields are format at byte 0, channels at 2, sample rate at 4 and bits
                // per sample at 14. If data comes before fmt, format stays 0 and the file is
                // rejected below.
                if (id.equals("fmt ") && size >= 16) {
                    format = (body[0] & 0xFF) | (body[1] & 0xFF) << 8;
                    channels = (body[2] & 0xFF) | (body[3] & 0xFF) << 8;
                    rate = (body[4] & 0xFF) | (body[5] & 0xFF) << 8 | (body[6] & 0xFF) << 16 | (body[7] & 0xFF) << 24;
                    bits = (body[14] & 0xFF) | (body[15] & 0xFF) << 8;
                }
            }
            if (format != 1 || (bits != 8 && bits != 16) || channels < 1 || channels > 2) {
                ALog.e("unsupported WAV (format " + format + ", " + bits + " bit, " + channels + " channels): " + assetPath);
                return;
            }
            // A block holds one sample for every channel: stereo 16 bit gives 4 bytes, so a
            // 176400-byte data chunk holds 44100 samples per channel.
            int blockAlign = channels * bits / 8;
            int total = (int) (dataSize / blockAlign);
            AudioTrack track = openTrack(rate, channels,
                    bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
            try {
                byte[] buffer = new byte[FRAME * blockAlign];
                long left = (long) total * blockAlign;
                while (worker == me && left > 0) {
                    int n = readFully(in, buffer, (int) Math.min(buffer.length, left));
                    // Drops a partial block at the end of the stream; a read with no whole block
                    // ends the loop.
                    n -= n % blockAlign;
                    if (n <= 0) {
                        break;
                    }
                    left -= n;
                    if (bits == 16) {
                        short[] frame = new short[FRAME];
                        for (int i = 0; i < n / blockAlign; i++) {
                            int at = i * blockAlign;
                            // Takes the first channel of each block, with the low byte masked and
                            // the high byte kept signed, so bytes 0x34 0xF2 give 0xF234 = -3532.
                            frame[i] = (short) ((buffer[at] & 0xFF) | buffer[at + 1] << 8);
                        }
                        listener.recordOfByte(frame, rate, total);
                    } else {
                        byte[] frame = new byte[FRAME];
                        // 8-bit PCM is unsigned with silence at 128, so the unfilled tail of the
                        // last frame is filled with 128; in the 16-bit frame, the zeros are
                        // already silence.
                        Arrays.fill(frame, (byte) 128);
                        for (int i = 0; i < n / blockAlign; i++) {
                            frame[i] = buffer[i * blockAlign];
                        }
                        listener.recordOfByte(frame, rate, total);
                    }
                    // In stream mode write blocks until the track takes the data, so this loop
                    // runs at playback speed and the listener gets frames in step with the sound.
                    track.write(buffer, 0, n);
                }
            } finally {
                closeTrack(track);
            }
            // endRecord is skipped when destroyThread or a new playback ended this one.
            if (worker == me) {
                listener.endRecord();
            }
        } catch (IOException e) {
            ALog.e("cannot play " + assetPath + ": " + e);
        }
    }

    /** Reads up to n bytes, fewer only at the end of the stream; returns how many. */
    private static int readFully(InputStream in, byte[] b, int n) throws IOException {
        int got = 0;
        // Loops because read may return fewer bytes than asked before the end of the stream.
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                break;
            }
            got += r;
        }
        return got;
    }

    /** A playing stream-mode track. */
    static AudioTrack openTrack(int rate, int channels, int encoding) {
        int mask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int min = AudioTrack.getMinBufferSize(rate, mask, encoding);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, encoding,
                Math.max(min, FRAME * 2), AudioTrack.MODE_STREAM);
        track.play();
        return track;
    }

    /** Writes 16-bit samples as little-endian bytes, the track's byte order. */
    static void writeShorts(AudioTrack track, short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Low byte first: 0x1234 becomes 0x34 0x12, and -1 becomes 0xFF 0xFF.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        track.write(bytes, 0, bytes.length);
    }

    static void closeTrack(AudioTrack track) {
        track.stop();
        track.release();
    }
}
