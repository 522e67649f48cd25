package com.mitevan.skylabpro;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

/**
 * A small floating camera recorder: the camera's preview while the panel is on screen, and a
 * button that starts (录制) and finishes (停止) a recording into the app's files directory. A
 * finished recording's path goes to the listener.
 */
public class FloatView extends FrameLayout implements SurfaceHolder.Callback {

    private final SurfaceView preview;
    private final Button record;
    private FloatViewListener listener;
    private Camera camera;
    private MediaRecorder recorder;
    private File video;

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.float_record, this);
        preview = findViewById(R.id.float_preview);
        preview.getHolder().addCallback(this);
        record = findViewById(R.id.float_record);
        record.setOnClickListener(v -> {
            if (recorder == null) {
                startRecording();
            } else if (stopRecording() && listener != null) {
                listener.onVideoFinishListener(video.getAbsolutePath());
            }
        });
    }

    /** null: finished recordings go nowhere. */
    public void setListener(FloatViewListener listener) {
        this.listener = listener;
    }

    /**
     * Stops and drops the recording, if one runs, and releases the camera.
     */
    public void closeView() {
        if (recorder != null) {
            stopRecording();
            video.delete();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(0);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            ALog.e("float camera: " + e);
            closeView();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeView();
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        video = new File(getContext().getFilesDir(), "float" + System.currentTimeMillis() + ".mp4");
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(video.getAbsolutePath());
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
        try {
            recorder.prepare();
            recorder.start();
            record.setText("停止");
        } catch (IOException | RuntimeException e) {
            ALog.e("float record: " + e);
            stopRecording();
        }
    }

    /**
     * Ends the recording and gives the camera back to the preview; false when nothing usable was
     * recorded.
     */
    private boolean stopRecording() {
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no data was recorded; the file is then of no use.
            recorded = false;
            video.delete();
        }
        recorder.release();
        recorder = null;
        camera.lock();
        record.setText("录制");
        return recorded;
    }
}
