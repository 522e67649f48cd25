/*
 * Launches MainActivity through AppRun under Robolectric and checks start-up behaviour. It covers
 * the home page and its JSInterface bridge, how the web client routes URLs and answers camera
 * requests by origin, and that closing clears pending handler messages. It also covers both
 * buttons of the privacy dialog with the stored first-enter flag, and a QR-code bridge call that
 * opens BleScanActivity listing the given sensors. Launching with true shows no dialog; launching
 * with false shows the privacy dialog. Started activities are read from app.started through
 * AppRunStarted.
 */
package com.mitevan.skylabpro;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.mitevan.skylabpro.start.AppRun;
import com.mitevan.util.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts on its home page with the bridge, behind the privacy dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppRun app;

    @After
    public void close() {
        // A test may have closed the app itself.
        if (app != null && !app.activity.isDestroyed()) {
            app.close();
        }
    }

    @Test
    public void startOpensHomePageWithBridge() {
        app = AppRun.launch(null, true);
        // page() holds loaded URLs as well as JavaScript calls.
        assertTrue(app.page().contains("file:///android_asset/SignInWX.html"));
        assertTrue(app.bridge() instanceof MainActivity.JSInterface);
        assertNull(app.dialog());
    }

    @Test
    public void outsideSitesOpenOutsideAndGetNoCameraOrMicrophone() throws Exception {
        app = AppRun.launch(null, true);
        // Sets the server address that decides which URLs stay inside the app.
        app.call("webGeneralCrashData", "{\"iPSet\":\"127.0.0.1:9\"}");
        WebView web = app.web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client takes over both URLs instead of letting the WebView load them itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:9/lesson"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
        app.collect();
        // The server's URL loads in the page; the outside one goes to another activity through an
        // intent that carries it.
        assertTrue(app.page().contains("http://127.0.0.1:9/lesson"));
        assertFalse(app.page().contains("http://elsewhere.example/"));
        assertEquals(Uri.parse("http://elsewhere.example/"), AppRunStarted.last(app).intent.getData());

        List<String> answers = new ArrayList<>();
        // One video-capture request per origin; each anonymous request records which answer it
        // got.
        for (String origin : new String[]{"file:///", "http://elsewhere.example/"}) {
            shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + origin); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        // Local asset pages get the camera; outside sites are denied.
        assertEquals(List.of("grant file:///", "deny http://elsewhere.example/"), answers);
    }

    @Test
    public void closingStopsTheSensorTimers() throws Exception {
        app = AppRun.launch(null, true);
        // Reads the private handler by reflection so it can still be checked after the activity
        // closes.
        Field field = MainActivity.class.getDeclaredField("mHandle");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(app.activity);
        app.close();
        // Runs whatever close left on the main looper; the sleep gives other threads time to post
        // a late message.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        // Message 1002 must no longer be pending.
        assertFalse(handler.hasMessages(1002));
    }

    @Test
    public void privacyDialogAgreeIsRemembered() {
        app = AppRun.launch(null, false);
        Dialog privacy = app.dialog();
        assertNotNull(privacy);
        // Option 1 is the agree button.
        assertEquals("同意", ((TextView) AppRun.options(privacy).get(1)).getText().toString());
        app.click(1);
        assertFalse(privacy.isShowing());
        // Agreeing stores the flag, so the second launch below shows no dialog.
        assertFalse(SPUtils.isFirstEnterApp(RuntimeEnvironment.getApplication()));
        app.close();

        app = AppRun.launch(null, false);
        assertNull(app.dialog());
    }

    @Test
    public void privacyDialogCancelClosesApp() {
        app = AppRun.launch(null, false);
        app.click(0);
        // Cancelling finishes the activity and leaves the first-enter flag set.
        assertTrue(app.activity.isFinishing());
        assertTrue(SPUtils.isFirstEnterApp(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void scanQrCoderListsSensors() throws Exception {
        app = AppRun.launch(null, true);
        JSONArray sensors = new JSONArray()
                .put(sensor("温度传感器", "0001"))
                .put(sensor("光照传感器", "0002"));
        // data is the sensor array as a JSON string, not a nested array.
        app.call("webScanQrCoder", new JSONObject().put("data", sensors.toString()).toString());
        AppRunStarted scan = AppRunStarted.last(app);
        assertEquals(BleScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan screen is started for a result with request code 1004.
        assertEquals(1004, scan.requestCode);

        // Robolectric does not start the recorded activity, so the test builds it from the intent
        // the app sent.
        BleScanActivity ble = Robolectric.buildActivity(BleScanActivity.class, scan.intent).setup().get();
        ListView list = ble.findViewById(R.id.scan_list);
        assertEquals(2, list.getAdapter().getCount());
        // Creates the row views so getChildAt can read them; rows keep the order of the array.
        shadowOf(list).populateItems();
        assertEquals("温度传感器", ((TextView) list.getChildAt(0).findViewById(R.id.sensor_item_name)).getText().toString());
        assertEquals("光照传感器", ((TextView) list.getChildAt(1).findViewById(R.id.sensor_item_name)).getText().toString());
    }

    /**
     * DataS holds a JSON object serialized to a string, with enname set to the id.
     */
    private static JSONObject sensor(String name, String id) throws Exception {
        return new JSONObject().put("name", name)
                .put("DataS", new JSONObject().put("enname", id).toString())
                .put("DataSId", id);
    }

    /** The last activity the app started. */
    private static class AppRunStarted {
        Intent intent;
        int requestCode;

        /**
         * Uses the last entry of app.started; an empty list throws.
         */
        static AppRunStarted last(AppRun app) {
            AppRunStarted s = new AppRunStarted();
            s.intent = app.started.get(app.started.size() - 1).intent;
            s.requestCode = app.started.get(app.started.size() - 1).requestCode;
            return s;
        }
    }
}
