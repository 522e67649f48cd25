/* SKELETON stand-in (stubs/) for the screen video encoder: to be written (issue 7). */
package net.yrom.screenrecorder.task;

import android.media.projection.MediaProjection;

import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;

public class ScreenRecorder {

    public ScreenRecorder(RESFlvDataCollecter collecter, int width, int height, int bitrate, int dpi,
                          MediaProjection projection) {
    }

    public void start() {
    }

    public void quit() {
    }
}
