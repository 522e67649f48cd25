/*
 * Stand-in (stubs/) for the screen recorder's audio encoder. The real one records the microphone
 * and hands AAC packets to the collecter; this one keeps what it is given and encodes nothing.
 */
package net.yrom.screenrecorder.core;

import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;

public class RESAudioClient {

    public final RESCoreParameters parameters;
    public RESFlvDataCollecter collecter;

    public RESAudioClient(RESCoreParameters parameters) {
        this.parameters = parameters;
    }

    /** There is no encoder to set up, so it is always ready. */
    public boolean prepare() {
        return true;
    }

    public void start(RESFlvDataCollecter collecter) {
        this.collecter = collecter;
    }

    /** Ends the recording: nothing more goes to the collecter. */
    public void stop() {
        collecter = null;
    }
}
