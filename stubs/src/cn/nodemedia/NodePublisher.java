/*
 * SKELETON stand-in (stubs/) for NodeMedia's camera encoder and RTMP publisher: to be written
 * (issue 7).
 */
package cn.nodemedia;

import android.content.Context;

public class NodePublisher {

    public NodePublisher(Context context, String licenseKey) {
    }

    public void setNodePublisherDelegate(NodePublisherDelegate delegate) {
    }

    public void setOutputUrl(String url) {
    }

    public void setCameraPreview(NodeCameraView view, int cameraId, boolean frontMirror) {
    }

    public void setVideoParam(int preset, int fps, int bitrate, int profile, boolean frontMirror) {
    }

    public void setKeyFrameInterval(int seconds) {
    }

    public void setAudioParam(int bitrate, int profile, int sampleRate) {
    }

    public void setAudioEnable(boolean enable) {
    }

    public void setDenoiseEnable(boolean enable) {
    }

    public void setHwEnable(boolean enable) {
    }

    public void setBeautyLevel(int level) {
    }

    public void setCryptoKey(String key) {
    }

    public void startPreview() {
    }

    public void start() {
    }

    public void stopPreview() {
    }

    public void stop() {
    }

    public void release() {
    }
}
