/*
 * Stand-in (stubs/) for NodeMedia's camera encoder and RTMP publisher. The real one encodes the
 * camera and sends it to an RTMP server; this one keeps what it is given, and preview, start, stop
 * and release change its state. No licence is checked and no key is made.
 */
package cn.nodemedia;

import android.content.Context;

/**
 * Each setter only stores its arguments in public fields, and startPreview draws nothing into
 * cameraView, unlike the real publisher, which shows the camera there; previewing and publishing
 * are set separately, and release clears both and sets released, which neither start nor
 * startPreview checks.
 */
public class NodePublisher {

    public final Context context;
    public final String licenseKey;
    public NodePublisherDelegate delegate;
    public String outputUrl;
    public NodeCameraView cameraView;
    public int cameraId;
    public boolean frontMirror;
    public int videoPreset;
    public int videoFps;
    public int videoBitrate;
    public int videoProfile;
    public boolean videoFrontMirror;
    public int keyFrameInterval;
    public int audioBitrate;
    public int audioProfile;
    public int audioSampleRate;
    public boolean audioEnable;
    public boolean denoiseEnable;
    public boolean hwEnable;
    public int beautyLevel;
    public String cryptoKey;
    public boolean previewing;
    public boolean publishing;
    public boolean released;

    public NodePublisher(Context context, String licenseKey) {
        this.context = context;
        this.licenseKey = licenseKey;
    }

    public void setNodePublisherDelegate(NodePublisherDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOutputUrl(String url) {
        outputUrl = url;
    }

    public void setCameraPreview(NodeCameraView view, int cameraId, boolean frontMirror) {
        cameraView = view;
        this.cameraId = cameraId;
        this.frontMirror = frontMirror;
    }

    public void setVideoParam(int preset, int fps, int bitrate, int profile, boolean frontMirror) {
        videoPreset = preset;
        videoFps = fps;
        videoBitrate = bitrate;
        videoProfile = profile;
        videoFrontMirror = frontMirror;
    }

    public void setKeyFrameInterval(int seconds) {
        keyFrameInterval = seconds;
    }

    public void setAudioParam(int bitrate, int profile, int sampleRate) {
        audioBitrate = bitrate;
        audioProfile = profile;
        audioSampleRate = sampleRate;
    }

    public void setAudioEnable(boolean enable) {
        audioEnable = enable;
    }

    public void setDenoiseEnable(boolean enable) {
        denoiseEnable = enable;
    }

    public void setHwEnable(boolean enable) {
        hwEnable = enable;
    }

    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    public void setCryptoKey(String key) {
        cryptoKey = key;
    }

    public void startPreview() {
        previewing = true;
    }

    public void start() {
        publishing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void stop() {
        publishing = false;
    }

    public void release() {
        previewing = false;
        publishing = false;
        released = true;
    }
}
