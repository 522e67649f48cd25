package com.mitevan.simplevideo;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mitevan.skylabpro.ALog;
import com.mitevan.skylabpro.R;

import java.io.File;
import java.io.IOException;

/**
 * A small dialog that records the microphone into the app's files directory: 录音 starts, 停止
 * ends and returns the file as "path". Closed without a recording, it returns nothing.
 */
public class DialogActivity extends AppCompatActivity {

    private MediaRecorder recorder;
    private File audio;
    private Button button;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_record);
        button = findViewById(R.id.record_audio);
        button.setOnClickListener(v -> {
            if (recorder == null) {
                start();
            } else if (stop()) {
                setResult(RESULT_OK, new Intent().putExtra("path", audio.getAbsolutePath()));
                finish();
            }
        });
    }

    private void start() {
        audio = new File(getFilesDir(), "audio" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(audio.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
            button.setText("停止");
        } catch (IOException | RuntimeException e) {
            ALog.e("audio record: " + e);
            stop();
        }
    }

    /**
     * Ends the recording; false when nothing usable was recorded.
     */
    private boolean stop() {
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded; the file is then of no use.
            recorded = false;
            audio.delete();
        }
        recorder.release();
        recorder = null;
        button.setText("录音");
        return recorded;
    }

    @Override
    protected void onDestroy() {
        // Closed while recording: the recording is dropped.
        if (recorder != null) {
            stop();
            audio.delete();
        }
        super.onDestroy();
    }
}
