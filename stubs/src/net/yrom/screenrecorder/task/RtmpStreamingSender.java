/*
 * Stand-in (stubs/) for the screen recorder's RTMP sender. The real one connects to the RTMP
 * server and writes each queued packet to it; this one keeps the address and, while it runs,
 * drains what sendFood queued, counting what went out while started, until quit().
 */
package net.yrom.screenrecorder.task;

import net.yrom.screenrecorder.rtmp.RESFlvData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RtmpStreamingSender implements Runnable {

    private final BlockingQueue<RESFlvData> queue = new LinkedBlockingQueue<>();
    public volatile String rtmpUrl;
    public volatile boolean sending;
    private volatile boolean quit;
    public volatile int sent;

    public void sendStart(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
        sending = true;
    }

    public void sendFood(RESFlvData data, int type) {
        queue.offer(data);
    }

    public void sendStop() {
        sending = false;
    }

    public void quit() {
        quit = true;
    }

    @Override
    public void run() {
        while (!quit) {
            try {
                RESFlvData data = queue.poll(100, TimeUnit.MILLISECONDS);
                if (data != null && sending) {
                    sent++;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
