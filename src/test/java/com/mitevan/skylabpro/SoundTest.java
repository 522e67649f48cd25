/*
 * Drives the app's recording, tone and sound-library bridge calls under Robolectric and checks
 * what reaches the page. A fake microphone feeds a sine into ShadowAudioRecord, and listeners on
 * ShadowAudioTrack capture each write or slow it down. Results are read back as the page's call
 * strings: arg extracts their JSON argument, and peakBin turns a spectrum into a frequency at
 * 20000 Hz over 4096 bins. Any exception escaping a recording or playback thread is caught by the
 * default handler set before each test and fails the test in close.
 */
package com.mitevan.skylabpro;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.mitevan.audio.AudioTrackManager;
import com.mitevan.audio.RecordThreadManager;
import com.mitevan.skylabpro.start.AppRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sound recording, tone generator, sound library. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private AppRun app;
    /** What a recording or playback thread threw: on a device that would crash the app. */
    private volatile Throwable crash;
    /**
     * Kept so close can put back the handler that was in place before watchThreads replaced it.
     */
    private final Thread.UncaughtExceptionHandler crashes = Thread.getDefaultUncaughtExceptionHandler();
    /** The last 16-bit samples written to an AudioTrack, and its sample rate. */
    private volatile short[] written;
    private volatile int writtenRate;
    /**
     * Counts listener calls; the tone test compares it before and after a pause to prove that
     * playback stopped.
     */
    private volatile int writes;
    /**
     * Decodes little-endian 16-bit PCM: the low byte is masked to 0–255 and the high byte keeps
     * its sign, so bytes 0x34,0x12 give 4660 and 0xFF,0xFF give -1.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (AudioTrack t, byte[] b, AudioFormat f) -> {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[2 * i] & 0xFF) | b[2 * i + 1] << 8);
        }
        // The rate is set before the samples, so a reader that sees the new samples also sees this
        // write's rate or a later one.
        writtenRate = f.getSampleRate();
        written = s;
        writes++;
    };
    /** Writing a frame takes time, as on a device. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pace = (t, b, f) -> {
        try {
            // Sleeps 100 ms per written frame, so a replay lasts long enough to be stopped part
            // way through.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread being stopped still sees it.
            Thread.currentThread().interrupt();
        }
    };

    /** A microphone giving a sine of hz at amplitude (0–1), 20 ms a read. */
    private static class Mic implements ShadowAudioRecord.AudioRecordSource {
        volatile double hz;
        volatile double amplitude;
        /**
         * Running sample index kept across reads, so the sine continues without a jump from one
         * buffer to the next.
         */
        volatile long at;

        @Override
        public int readInShortArray(short[] b, int offset, int size, boolean blocking) {
            try {
                // Each read takes 20 ms, which paces the recording thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Amplitude is read once so a change made by the test applies to whole buffers; it
            // starts at 0, which gives silence.
            double a = amplitude;
            for (int i = 0; i < size; i++, at++) {
                // Sample rate 20000 Hz: at 1000 Hz one period spans 20 samples, and amplitude 0.5
                // peaks near 16383.
                b[offset + i] = (short) (a * 32767 * Math.sin(2 * Math.PI * hz * at / 20000));
            }
            // Always fills the whole request.
            return size;
        }
    }

    @Before
    public void watchThreads() {
        // Records the throwable of any thread that has no handler of its own, so a background
        // crash is not lost.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
    }

    @After
    public void close() {
        // Recording and playback threads are stopped first, while the shadow source and listeners
        // are still in place.
        RecordThreadManager.getRecordThread().stopRecord();
        AudioTrackManager.getManager().destroyThread();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(track);
        ShadowAudioTrack.removeAudioDataListener(pace);
        // A test may already have closed the activity, or launch may have failed before app was
        // set.
        if (app != null && !app.activity.isDestroyed()) {
            app.close();
        }
        Thread.setDefaultUncaughtExceptionHandler(crashes);
        // Runs last, after the handler is restored, and fails with the recorded exception as its
        // message.
        assertNull(String.valueOf(crash), crash);
    }

    /**
     * Counts page entries that contain the text, not occurrences within one entry.
     */
    private int count(String call) {
        int n = 0;
        for (String c : app.page()) {
            n += c.contains(call) ? 1 : 0;
        }
        return n;
    }

    private static JSONObject arg(String call) throws Exception {
        // Takes the text between the first '(' and the last ')' as JSON, so javascript:F({"a":1})
        // gives {"a":1}; an entry without JSON there throws.
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
    }

    private static int peakBin(JSONArray spectrum) throws Exception {
        // Index of the largest value, the earliest one on ties; 0 for an array of zero or one
        // elements.
        int peak = 0;
        for (int i = 1; i < spectrum.length(); i++) {
            peak = spectrum.getDouble(i) > spectrum.getDouble(peak) ? i : peak;
        }
        return peak;
    }

    @Test
    public void recordLevelPitchThenReplay() throws Exception {
        Mic mic = new Mic();
        mic.hz = 1000;
        ShadowAudioRecord.setSource(mic);
        // The microphone is silent at first because its amplitude is still 0.
        app = AppRun.launch(null, true);

        // silence sends nothing
        app.call("webVoiceRecord", "{\"channel\":\"1\",\"sensorid\":\"s1\",\"cmd\":\"start\"}");
        // Waits until three 4096-sample frames of silence have been read, or 500 rounds (about 10
        // s) have passed.
        for (int i = 0; i < 500 && mic.at < 3 * 4096; i++) {
            app.pump(20);
        }
        app.pump(100);
        assertEquals(0, count("Record"));

        mic.amplitude = 0.5;
        assertNotNull(app.awaitPage("UpdateRecordData", 10000));
        List<String> page = app.page();
        String first = null;
        for (String c : page) {
            // Keeps the first entry that mentions Record; it must be a level report.
            first = first == null && c.contains("Record") ? c : first;
        }
        assertTrue(first, first.contains("UpdateSoundRecordState("));
        JSONObject level = arg(first);
        assertEquals("s1", level.getString("sensorid"));
        // The mean absolute value of a sine is 2/π of its peak: 0.5·32767 gives about 10430, or
        // 80.4 dB, allowed 1.5 either way.
        assertEquals(20 * Math.log10(2 / Math.PI * 0.5 * 32767), level.getInt("amplitude"), 1.5);
        // The tolerance is one bin, 20000/4096 ≈ 4.88 Hz.
        assertEquals(1000, level.getInt("frequency"), 20000.0 / 4096);
        assertEquals(4096, level.getString("data").split(",").length);

        app.call("webVoiceRecord", "{\"channel\":\"1\",\"sensorid\":\"s1\",\"cmd\":\"stop\"}");
        // Lets a report that is already under way arrive; after that, 300 ms more must add none.
        app.pump(100);
        int reports = count("Record");
        app.pump(300);
        assertEquals(reports, count("Record"));

        // type 1: signal and spectrum of each frame
        app.call("webVoiceRecord", "{\"channel\":\"2\",\"sensorid\":\"s2\",\"cmd\":\"start\",\"type\":1}");
        JSONObject tl = arg(app.awaitPage("UpdateTLRecordState", 10000));
        // Stopped directly through the manager once one frame has arrived.
        RecordThreadManager.getRecordThread().stopRecord();
        assertEquals("s2", tl.getString("sensorid"));
        assertEquals(4096, tl.getJSONArray("data").length());
        // 1000 Hz falls at bin 204.8; a peak at bin 205 maps back to 1000.98 Hz.
        assertEquals(1000, peakBin(tl.getJSONArray("spectrum")) * 20000.0 / 4096, 20000.0 / 4096);
        app.pump(100);

        // replay of channel 1: its frames, then webEndWav with the request
        int tlBefore = count("UpdateTLRecordState");
        app.call("webVoiceReplay", "{\"channel\":\"1\"}");
        String end = app.awaitPage("webEndWav", 10000);
        // webEndWav echoes the replay request unchanged.
        assertEquals("{\"channel\":\"1\"}", arg(end).toString());
        int frames = count("UpdateTLRecordState") - tlBefore;
        // The replay must send more frames than channel 1 sent reports while it was recording.
        assertTrue(frames + " frames for " + reports + " reports", frames > reports);
        List<String> all = app.page();
        // The entry just before webEndWav is the replay's last frame.
        JSONObject last = arg(all.get(all.indexOf(end) - 1));
        assertEquals(5, last.getJSONArray("spectrum_x").getInt(0));
        assertEquals(1000, peakBin(last.getJSONArray("spectrum")) * 20000.0 / 4096, 20000.0 / 4096);

        // a replay at a device's pace stops on webVoiceReplayStop
        ShadowAudioTrack.addAudioDataListener(pace);
        tlBefore = count("UpdateTLRecordState");
        app.call("webVoiceReplay", "{\"channel\":\"1\"}");
        // The stop comes after 60 ms, inside the first 100 ms write.
        app.pump(60);
        app.call("webVoiceReplayStop", "");
        app.pump(100);
        int played = count("UpdateTLRecordState");
        app.pump(300);
        assertEquals(played, count("UpdateTLRecordState"));
        // A stopped replay sends fewer frames than the full one.
        assertTrue((played - tlBefore) + " of " + frames + " frames after stop", played - tlBefore < frames);
        // The only webEndWav on the page is the full replay's; the stopped replay sends none.
        assertEquals(1, count("webEndWav"));
    }

    private void awaitTone(int hz, double zhenfu) {
        // Polls every 20 ms for up to 10 s until the latest write matches hz within 1 Hz and
        // zhenfu within 0.01; otherwise it fails with the last estimates.
        long end = System.currentTimeMillis() + 10000;
        double gotHz = 0;
        double gotAmplitude = 0;
        while (System.currentTimeMillis() < end) {
            app.pump(20);
            // Snapshot, because the listener may replace the array during the loop.
            short[] s = written;
            if (s == null) {
                continue;
            }
            // a sine satisfies s[i-1] + s[i+1] = 2·cos(ω)·s[i]
            double num = 0;
            double den = 0;
            int max = 0;
            for (int i = 1; i < s.length - 1; i++) {
                // Least-squares fit: cos(ω) = Σ s[i]·(s[i-1]+s[i+1]) / Σ 2·s[i]².
                num += (double) s[i] * (s[i - 1] + s[i + 1]);
                den += 2.0 * s[i] * s[i];
                max = Math.max(max, Math.abs(s[i]));
            }
            // ω is in radians per sample: at 20000 Hz, a 1000 Hz tone gives cos(ω) ≈ 0.951, which
            // maps back to 1000 Hz. An all-zero buffer gives 0/0 = NaN, which matches nothing, so
            // polling goes on.
            gotHz = Math.acos(num / den) * writtenRate / (2 * Math.PI);
            // Peak over the inner samples, as a fraction of full scale.
            gotAmplitude = max / 32767.0;
            if (Math.abs(gotHz - hz) < 1 && Math.abs(gotAmplitude - zhenfu) < 0.01) {
                return;
            }
        }
        throw new AssertionError("tone " + gotHz + " Hz at " + gotAmplitude + ", wanted " + hz + " Hz at " + zhenfu);
    }

    @Test
    public void toneGeneratorPlaysChangesStops() throws Exception {
        ShadowAudioTrack.addAudioDataListener(track);
        app = AppRun.launch(null, true);
        app.call("webStartAudioCreator", "{\"zhenfu\":0.5,\"hz\":440}");
        awaitTone(440, 0.5);
        app.call("webUpdateZhenfuAndHz", "{\"zhenfu\":0.25,\"hz\":1000}");
        awaitTone(1000, 0.25);
        app.call("webStopAudioCreator", null);
        // Writes must stop: no new one may arrive in the next 200 ms.
        int n = writes;
        app.pump(200);
        assertEquals(n, writes);
    }

    @Test
    public void soundLibraryListsAndPlays() throws Exception {
        app = AppRun.launch(null, true);
        app.call("webDirList", "{\"dir\":\"声音库/乐器/钟声\"}");
        JSONObject dir = arg(app.awaitPage("setDirList", 2000));
        // The directory holds exactly one file.
        assertEquals("[\"钟声1.wav\"]", dir.getJSONArray("list").toString());

        // a name that is not there plays nothing; the next one plays
        app.call("webPlayWav", "{\"dir\":\"声音库/乐器/钟声/无.wav\",\"channel\":\"3\"}");
        app.pump(300);
        // A missing file leaves the app running and sends neither a frame nor webEndWav.
        assertFalse(app.activity.isFinishing());
        assertEquals(0, count("UpdateTLRecordState") + count("webEndWav"));

        app.call("webPlayWav", "{\"dir\":\"声音库/乐器/钟声/钟声1.wav\",\"channel\":\"3\"}");
        String end = app.awaitPage("webEndWav", 10000);
        assertEquals("3", arg(end).getString("channel"));
        // 0.5 s at 20000 Hz: three 4096-sample frames of an 880 Hz tone, all before the end
        List<String> page = app.page();
        assertEquals(3, count("UpdateTLRecordState"));
        // The entry three before webEndWav is the first of the three frames.
        JSONObject frame = arg(page.get(page.indexOf(end) - 3));
        assertEquals(5, frame.getJSONArray("spectrum_x").getInt(0));
        // 880 Hz falls at bin 180.2; bin 180 maps back to 878.9 Hz.
        assertEquals(880, peakBin(frame.getJSONArray("spectrum")) * 20000.0 / 4096, 20000.0 / 4096);
    }
}
