/* SKELETON stand-in (stubs/) for the RTMP sender: to be written (issue 7). */
package net.yrom.screenrecorder.task;

import net.yrom.screenrecorder.rtmp.RESFlvData;

public class RtmpStreamingSender implements Runnable {

    public void sendStart(String rtmpUrl) {
    }

    public void sendFood(RESFlvData data, int type) {
    }

    public void sendStop() {
    }

    public void quit() {
    }

    @Override
    public void run() {
    }
}
