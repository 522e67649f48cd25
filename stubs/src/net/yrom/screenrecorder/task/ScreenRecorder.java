/*
 * Stand-in (stubs/) for the screen video encoder. The real one is a thread that encodes the
 * projected screen and hands H.264 packets to the collecter; this one keeps what it is given,
 * holds the projection while its thread runs and stops it after quit(), encoding nothing.
 */
package net.yrom.screenrecorder.task;

import android.media.projection.MediaProjection;

import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;

import java.util.concurrent.CountDownLatch;

public class ScreenRecorder extends Thread {

    public final RESFlvDataCollecter collecter;
    public final int width;
    public final int height;
    public final int bitrate;
    public final int dpi;
    public final MediaProjection projection;
    private final CountDownLatch quit = new CountDownLatch(1);

    public ScreenRecorder(RESFlvDataCollecter collecter, int width, int height, int bitrate, int dpi,
                          MediaProjection projection) {
        this.collecter = collecter;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.dpi = dpi;
        this.projection = projection;
    }

    public void quit() {
        quit.countDown();
    }

    @Override
    public void run() {
        try {
            quit.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            projection.stop();
        }
    }
}
