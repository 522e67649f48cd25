package com.mitevan.simplevideo;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.mitevan.util.CameraUtil;

import java.io.File;

/**
 * Records one video with the system camera app into the app's files directory, at most
 * "video_duration" seconds when that extra is given. Returns "video_path", or "cancel" = "cancle"
 * (the page's spelling) when nothing was recorded.
 */
public class BasicVideoActivity extends AppCompatActivity {

    private static final int CAPTURE = 1;

    private File video;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = outputFile();
        Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, CameraUtil.AUTHORITY, video));
        } catch (IllegalArgumentException e) {
            // the file lies outside the files directory (a car video name such as "../x")
            finishRecording(false);
            return;
        }
        int duration = getIntent().getIntExtra("video_duration", 0);
        if (duration > 0) {
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
        }
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(capture, CAPTURE);
    }

    /**
     * Where the camera app writes the video; ".mp4", as the thumbnail's name is made from it.
     */
    protected File outputFile() {
        return new File(getFilesDir(), "video" + System.currentTimeMillis() + ".mp4");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finishRecording(resultCode == RESULT_OK && video.length() > 0);
    }

    private void finishRecording(boolean recorded) {
        if (recorded) {
            setResult(RESULT_OK, new Intent().putExtra("video_path", video.getAbsolutePath()));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("cancel", "cancle"));
        }
        finish();
    }
}
