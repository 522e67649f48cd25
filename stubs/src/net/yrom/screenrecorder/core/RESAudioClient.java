/* SKELETON stand-in (stubs/) for the screen recorder's audio encoder: to be written (issue 7). */
package net.yrom.screenrecorder.core;

import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;

public class RESAudioClient {

    public RESAudioClient(RESCoreParameters parameters) {
    }

    public boolean prepare() {
        return true;
    }

    public void start(RESFlvDataCollecter collecter) {
    }
}
