/*
 * Robolectric tests drive the launched app through AppRun.call, which passes a JSON argument to a
 * named page command. Each test then checks what came back: the javascript: URLs the app loads
 * into its page, view geometry and visibility, files in app storage, and private fields read by
 * reflection. Every test launches its own AppRun. The streaming tests also start a SchoolServer
 * and save its address through webGeneralCrashData, and close tears both down after each test.
 * Time moves through idle, which steps the main looper's clock, while awaitCount polls for work
 * finished on background threads.
 */
package com.mitevan.skylabpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.mitevan.live.PushActivity;
import com.mitevan.skylabpro.start.AppRun;
import com.mitevan.util.BezierSketchView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.nodemedia.NodePublisher;
import net.yrom.screenrecorder.core.RESAudioClient;
import net.yrom.screenrecorder.task.RtmpStreamingSender;
import net.yrom.screenrecorder.task.ScreenRecorder;
import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screenshots of a rect, the annotation overlay, live camera, screen cast, keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Set by each test; close checks it for null and for an already destroyed activity.
     */
    private AppRun app;
    /**
     * Stays null unless the test called launchWithServer, so close only stops a server that was
     * started.
     */
    private SchoolServer server;

    @After
    public void close() {
        // Closing is skipped once the activity is destroyed, so teardown never closes it a second
        // time.
        if (app != null && !app.activity.isDestroyed()) {
            app.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void launchWithServer() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so the saved address below
        // always matches the running server.
        server = new SchoolServer(0, null);
        server.start();
        app = AppRun.launch(null, true);
        app.call("webGeneralCrashData", "{\"iPSet\":\"127.0.0.1:" + server.getPort() + "\"}");
    }

    @Test
    public void rectScreenshotReachesPageOneAtATime() throws Exception {
        app = AppRun.launch(null, true);
        // Rect values are in dp, and the returned image is scaled by display density: width 100 at
        // density 2 comes back 200 px wide, truncated by the int cast as in the assertions.
        String rect = "\"origin_x\":10,\"origin_y\":20,\"width\":100,\"height\":50";
        app.call("webScreenShotWithRect", "{" + rect + "}");
        // Arrives while the first capture runs: dropped.
        app.call("webScreenShotWithRect", "{" + rect + ",\"needToServer\":true}");
        // awaitPage returns the first loaded URL containing the prefix, waiting up to 10 s.
        String shot = app.awaitPage("javascript:UploadScreenShortWithRect(", 10000);
        // Settling first gives a wrongly accepted second capture time to reach the page, so the
        // count of one really shows it was dropped.
        app.settle(500, 3000);
        assertEquals(1, pageCalls("UploadScreenShortWithRect").size());
        // Cuts the text between the first '(' and the final ')' to get the JSON argument of the
        // callback.
        String img = new JSONObject(shot.substring(shot.indexOf('(') + 1, shot.length() - 1)).getString("img");
        assertTrue(img.startsWith("data:image/png;base64,"));
        byte[] image = Base64.decode(img.substring(img.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        float density = app.activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (100 * density), bitmap.getWidth());
        assertEquals((int) (50 * density), bitmap.getHeight());

        // After the first capture has finished, a needToServer request is accepted and is answered
        // through the separate ToServer callback.
        app.call("webScreenShotWithRect", "{" + rect + ",\"needToServer\":true}");
        assertNotNull(app.awaitPage("javascript:UploadScreenShortWithRectToServer({\"img\":", 10000));
    }

    @Test
    public void annotationDrawsSyncsSavesAndRestores() throws Exception {
        app = AppRun.launch(null, true);
        // Shared identity and placement fields; each call appends pageNum as a quoted string to
        // close the object.
        String ids = "\"role\":\"teacher\",\"teachingRecordId\":\"tr1\",\"groupId\":\"g1\",\"activeIndex\":\"2\","
                + "\"origin_x\":10,\"origin_y\":20,\"width\":200,\"height\":150,\"pageNum\":";
        app.call("webScreenShotWithRectForAndroid", "{" + ids + "\"0\"}");
        // idle(0) runs the main-thread work the call posted without moving the clock.
        idle(0);
        BezierSketchView sketch = app.activity.findViewById(R.id.biaozhu);
        float density = app.activity.getResources().getDisplayMetrics().density;
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.biaozhu_bg).getVisibility());
        assertEquals((int) (200 * density), sketch.getLayoutParams().width);
        assertEquals((int) (150 * density), sketch.getLayoutParams().height);
        // The overlay is placed at the rect origin scaled by density, so (10, 20) dp lands at
        // (10·d, 20·d) px.
        assertEquals((int) (10 * density), (int) sketch.getX());
        assertEquals((int) (20 * density), (int) sketch.getY());

        // The third brush button sets the stroke size checked below, 15.
        app.activity.findViewById(R.id.biaozhu_circle3).performClick();
        // Touch coordinates are local to the sketch view, and the stroke records them unchanged in
        // down, move, up order.
        touch(sketch, MotionEvent.ACTION_DOWN, 5, 5);
        touch(sketch, MotionEvent.ACTION_MOVE, 40, 30);
        touch(sketch, MotionEvent.ACTION_UP, 90, 70);
        JSONObject drawn = sketch.getLocus();
        JSONObject line = drawn.getJSONArray("lines").getJSONObject(0);
        assertEquals(1, drawn.getJSONArray("lines").length());
        assertEquals(15.0, line.getDouble("size"), 0);
        assertEquals("[5,5,40,30,90,70]", line.getJSONArray("points").toString());

        // The teacher's view is captured every 500 ms while the overlay is open.
        for (int n = 1; n <= 3; n++) {
            // Each 500 ms step must add exactly one capture, because awaitCount also fails if more
            // than n arrive.
            idle(500);
            awaitCount("UploadScreenShortWithRect(", n);
        }
        // Closing the overlay tells the page and hides the background.
        app.activity.findViewById(R.id.biaozhu_back).performClick();
        assertNotNull(app.awaitPage("javascript:webScreenShotWithRectBack()", 2000));
        assertEquals(View.GONE, app.activity.findViewById(R.id.biaozhu_bg).getVisibility());
        // Another 1500 ms, three more intervals, after closing must add no capture, so the count
        // stays at 3.
        idle(1500);
        app.settle(300, 2000);
        assertEquals(3, pageCalls("UploadScreenShortWithRect(").size());
        // The file name joins role, teachingRecordId, groupId, activeIndex and pageNum with
        // underscores, giving teacher_tr1_g1_2_0.json, and its content equals the locus JSON.
        File saved = new File(app.activity.getFilesDir(), "teacher_tr1_g1_2_0.json");
        assertEquals(drawn.toString(), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // Another page starts empty; the first one comes back with its strokes.
        app.call("webScreenShotWithRectForAndroid", "{" + ids + "\"1\"}");
        idle(0);
        // Page 1 has no saved strokes yet, so it opens empty.
        assertEquals(0, sketch.getLocus().getJSONArray("lines").length());
        app.activity.findViewById(R.id.biaozhu_back).performClick();
        idle(0);
        app.call("webScreenShotWithRectForAndroid", "{" + ids + "\"0\"}");
        idle(0);
        // Reopening page 0 reads its saved strokes back unchanged.
        assertEquals(drawn.toString(), sketch.getLocus().toString());

        // Erase removes every line from the current locus.
        app.activity.findViewById(R.id.biaozhu_erase).performClick();
        assertEquals(0, sketch.getLocus().getJSONArray("lines").length());
    }

    @Test
    public void liveCameraPublishesChosenQuality() throws Exception {
        launchWithServer();
        String id = "{\"teachingRecordId\":\"tr5\"}";
        app.call("webliveBroadcast", id);
        // Dialog choices are picked by index; picking a quality and then cancelling must start no
        // push screen (code 1012) and still tell the page the broadcast stopped.
        app.click(1); // 流畅
        app.click(3); // 取消
        assertNotNull(app.awaitPage("javascript:stopliveBroadcast()", 2000));
        assertTrue(app.started.stream().noneMatch(s -> s.requestCode == 1012));

        app.call("webliveBroadcast", id);
        app.click(0); // 高清
        app.click(2); // 确定
        idle(0);
        // The last activity started for result is the push screen, and its intent is reused to
        // build PushActivity directly.
        Intent push = app.started.get(app.started.size() - 1).intent;
        assertEquals(1012, app.started.get(app.started.size() - 1).requestCode);
        // The quality picked at index 0 gives preset 5, 30 fps and 3000000 bps, with beauty level
        // 1.
        ActivityController<PushActivity> live = Robolectric.buildActivity(PushActivity.class, push).setup();
        NodePublisher publisher = field(live.get(), "nodePublisher");
        assertEquals("rtmp://127.0.0.1:1935/videolive/tr5", publisher.outputUrl);
        assertEquals(5, publisher.videoPreset);
        assertEquals(30, publisher.videoFps);
        assertEquals(3000000, publisher.videoBitrate);
        assertEquals(1, publisher.beautyLevel);
        assertTrue(publisher.previewing && publisher.publishing);
        assertEquals(live.get().findViewById(R.id.push_surface), publisher.cameraView);

        live.get().findViewById(R.id.push_close).performClick();
        assertTrue(live.get().isFinishing());
        // Running the lifecycle through destroy releases the publisher; the close button alone
        // only finishes the activity.
        live.pause().stop().destroy();
        assertTrue(publisher.released && !publisher.publishing);
        // Returning the cancelled result to the main activity sends the page a second
        // stopliveBroadcast; the first came from the cancelled dialog.
        shadowOf(app.activity).receiveResult(push, Activity.RESULT_CANCELED, null);
        app.settle(300, 2000);
        assertEquals(2, pageCalls("javascript:stopliveBroadcast()").size());
    }

    @Test
    public void screenCastStreamsUntilStopButton() throws Exception {
        launchWithServer();
        // Starting the cast tells the page currentreturn(true), asks for capture consent with code
        // 1009 and shows the drag stop button.
        app.call("webstudentliveBroadcast", "{\"teachingRecordId\":\"tr7\"}");
        assertNotNull(app.awaitPage("javascript:currentreturn(true)", 2000));
        idle(1000);
        Intent consent = app.started.get(app.started.size() - 1).intent;
        assertEquals(1009, app.started.get(app.started.size() - 1).requestCode);
        View stop = app.activity.findViewById(R.id.drag);
        assertEquals(View.VISIBLE, stop.getVisibility());

        // The user agrees: the system answers with a projection token.
        Binder token = new Binder();
        // The Binder carries a proxy registered under the IMediaProjection descriptor, so a local
        // interface lookup gets the proxy; asBinder answers with the token and every other method
        // returns false, 0 or null.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null), IMediaProjection.Stub.DESCRIPTOR);
        Intent answer = new Intent();
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        answer.putExtras(extras);
        // Delivering OK with the token starts streaming, checked through fields read by
        // reflection.
        shadowOf(app.activity).receiveResult(consent, Activity.RESULT_OK, answer);
        RtmpStreamingSender sender = field(app.activity, "streamingSender");
        ScreenRecorder recorder = field(app.activity, "mVideoRecorder");
        RESAudioClient audio = field(app.activity, "audioClient");
        assertNotNull(audio.collecter);
        assertEquals("rtmp://127.0.0.1:1935/videolive/tr7", sender.rtmpUrl);
        assertTrue(sender.sending);
        assertNotNull(recorder.projection);
        assertTrue(recorder.isAlive());

        // Asking for the state while streaming leaves currentreturn(true) as the newest page call.
        app.call("webcurrentliveBroadcast", null);
        app.settle(200, 2000);
        List<String> page = app.page();
        assertEquals("javascript:currentreturn(true)", page.get(page.size() - 1));

        // Dragging the stop button moves it and stops nothing; a tap stops the cast.
        float x = stop.getX();
        // Pressing at x 60 and moving to x 10 shifts the button left by 50, within half a pixel,
        // and streaming continues.
        touch(stop, MotionEvent.ACTION_DOWN, 60, 10);
        touch(stop, MotionEvent.ACTION_MOVE, 10, 10);
        touch(stop, MotionEvent.ACTION_UP, 10, 10);
        idle(0);
        assertEquals(x - 50, stop.getX(), 0.5);
        assertTrue(sender.sending);
        // A down and up at the same spot counts as a tap and stops the cast.
        touch(stop, MotionEvent.ACTION_DOWN, 10, 10);
        touch(stop, MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(app.awaitPage("javascript:currentreturn(false)", 2000));
        idle(1000);
        // Stopping posts a tips report naming the record and the page "close".
        SchoolServer.Received tips = server.await("/Api/InsReport/tips", 5000);
        assertEquals("tr7", new JSONObject(tips.json).getString("teachingRecordId"));
        assertEquals("close", new JSONObject(tips.json).getString("page"));
        app.settle(300, 2000);
        assertEquals(View.GONE, stop.getVisibility());
        // Waits up to 2 s for the recorder thread to end before checking it.
        recorder.join(2000);
        assertFalse(recorder.isAlive());
        assertFalse(sender.sending);
        // Stopping also clears the activity's sender field and the audio client's collector.
        assertNull(field(app.activity, "streamingSender"));
        assertNull(audio.collecter);
    }

    @Test
    public void keyboardShownThenHiddenTellsPage() throws Exception {
        app = AppRun.launch(null, true);
        View root = app.activity.findViewById(R.id.rootView);
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        float density = app.activity.getResources().getDisplayMetrics().density;
        // Keyboard height of 200 dp in pixels; the page is told 200, so the covered pixels are
        // converted back to dp.
        int keyboard = (int) (200 * density);
        // The keyboard covers the bottom of the window: the visible frame ends above it.
        shadowOf(display).setHeight(height - keyboard);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNotNull(app.awaitPage("javascipt:softInputShow({\"height\":200,\"show\":true})", 2000));
        idle(0);
        // The root view is resized to the visible height.
        assertEquals(height - keyboard, root.getHeight());

        // Restoring the full height reports height 0 and show false.
        shadowOf(display).setHeight(height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNotNull(app.awaitPage("javascipt:softInputShow({\"height\":0,\"show\":false})", 2000));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with metaState 0; the event goes straight to the
        // view, so x and y are local to it.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Runs the main looper's clock forward by ms, running what falls due. */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.collect();
    }

    /** Lets background threads finish until the page got n calls containing text. */
    private void awaitCount(String text, int n) throws InterruptedException {
        // Wall-clock limit of 10 s; each 20 ms sleep lets background threads run, and idle(0) then
        // runs what they posted to the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (pageCalls(text).size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(0);
        }
        // Fails when fewer calls arrived in time and also when more than n did.
        assertEquals(n, pageCalls(text).size());
    }

    /**
     * Keeps matching page calls in load order; a pattern ending in '(' such as
     * "UploadScreenShortWithRect(" does not match the ToServer callback.
     */
    private List<String> pageCalls(String text) {
        List<String> found = new ArrayList<>();
        for (String call : app.page()) {
            if (call.contains(text)) {
                found.add(call);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Looks only at fields declared on the runtime class itself, not inherited ones; the
        // unchecked cast fails at the caller's assignment if the type differs.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
