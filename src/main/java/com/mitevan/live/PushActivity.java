package com.mitevan.live;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mitevan.skylabpro.R;

import cn.nodemedia.NodeCameraView;
import cn.nodemedia.NodePublisher;

/**
 * The live camera: previews the back camera and publishes it to the RTMP address and with the
 * quality MainActivity saved in the default preferences ("push_stream_url", "video_resolution",
 * "video_fps", "video_bitrate", "smooth_skin_level"). The close button ends it; MainActivity
 * hears of that through its request 1012.
 */
public class PushActivity extends AppCompatActivity {

    NodePublisher nodePublisher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        getSupportActionBar().hide();
        NodeCameraView surface = findViewById(R.id.push_surface);
        findViewById(R.id.push_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a chosen quality, the settings of MainActivity's own small publisher.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int resolution = Integer.parseInt(sp.getString("video_resolution", "5"));
        int fps = Integer.parseInt(sp.getString("video_fps", "15"));
        int bitrate = Integer.parseInt(sp.getString("video_bitrate", "500000"));
        int smoothSkin = Integer.parseInt(sp.getString("smooth_skin_level", "0"));

        nodePublisher = new NodePublisher(this, "");
        nodePublisher.setOutputUrl(sp.getString("push_stream_url", ""));
        nodePublisher.setCameraPreview(surface, Camera.CameraInfo.CAMERA_FACING_BACK, true);
        nodePublisher.setVideoParam(resolution, fps, bitrate, 0, false);
        nodePublisher.setBeautyLevel(smoothSkin);
        nodePublisher.startPreview();
        nodePublisher.start();
    }

    @Override
    protected void onDestroy() {
        nodePublisher.stopPreview();
        nodePublisher.stop();
        nodePublisher.release();
        super.onDestroy();
    }
}
