/*
 * Robolectric tests of the app's jobs that reach the school server. Before each test, start brings
 * up a SchoolServer on a free port and launches the app; stop closes the app unless it is already
 * destroyed, then stops the server. Tests connect by saving the server address through
 * webGeneralCrashData and waiting for the socket and the connected toast. They then check HTTP
 * bodies through server.await, socket messages, files in app storage and the javascript calls
 * loaded into the page. awaitLog keeps a cursor in the app log, so waiting twice for the same
 * toast needs two separate occurrences in order.
 */
package com.mitevan.skylabpro;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.webkit.CookieManager;

import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.ml.scan.HmsScan;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.manager.FileUtils;
import com.mitevan.skylabpro.start.AppRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the school server, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Replaced in j3 when the server restarts on the same port, so stop always stops the latest
     * one.
     */
    private SchoolServer server;
    private AppRun app;

    @Before
    public void start() throws Exception {
        server = started(0);
        app = AppRun.launch(null, true);
    }

    @After
    public void stop() {
        // j3 closes the app itself, so teardown closes only a live activity.
        if (!app.activity.isDestroyed()) {
            app.close();
        }
        server.stop();
    }

    private static SchoolServer started(int port) throws Exception {
        // Port 0 lets the server pick a free port; passing a known port reopens the same address.
        SchoolServer s = new SchoolServer(port, null);
        s.start();
        return s;
    }

    private void connect(SchoolServer s) throws Exception {
        // Saving the address makes the app connect, so the server sees a socket and the log shows
        // the connected toast.
        app.call("webGeneralCrashData", "{\"iPSet\":\"127.0.0.1:" + s.getPort() + "\"}");
        assertTrue(s.awaitSocket(5000));
        awaitLog("toast: 云端连接成功");
    }

    /**
     * Index in app.log just past the last awaited line; JUnit makes a new instance per test, so it
     * starts at 0 each time.
     */
    private int seen;

    /** Pumps until the app's log has the line after the last line awaited. */
    private void awaitLog(String line) {
        // lastIndexOf below seen means no occurrence at or after the cursor, so the loop pumps 50
        // ms at a time for up to 5 s. If the toast last matched at index 3, seen is 4 and the same
        // toast must appear again at 4 or later.
        for (long end = System.currentTimeMillis() + 5000; app.log.lastIndexOf(line) < seen; app.pump(50)) {
            assertTrue(line + " not in " + app.log, System.currentTimeMillis() < end);
        }
        seen = app.log.lastIndexOf(line) + 1;
    }

    private void awaitPage(String text) {
        assertNotNull(text + " not in " + app.page(), app.awaitPage(text, 3000));
    }

    /** Waits until no socket of the app is open on the server (a push reaches none). */
    private static void awaitClosed(SchoolServer s) throws InterruptedException {
        // An empty push reaches every open app socket, and its count is used as a probe until it
        // returns 0.
        for (long end = System.currentTimeMillis() + 5000; s.push("") > 0; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private void awaitMessages(int n) {
        // Pumps the app while waiting so the messages it sends on the main thread get out.
        for (long end = System.currentTimeMillis() + 5000; server.socketMessages.size() < n; app.pump(50)) {
            assertTrue(server.socketMessages.toString(), System.currentTimeMillis() < end);
        }
    }

    private JSONObject posted(String path) throws Exception {
        // Returns the body of the next request to that path as JSON, waiting up to 5 s.
        return new JSONObject(server.await(path, 5000).json);
    }

    @Test
    public void j2AddressIsSavedConnectedAndReadBack() throws Exception {
        // Before any address is saved, the page gets iPSet "null" in the unquoted-key form.
        app.call("webGeneralReadData", null);
        awaitPage("javascript: SendGeneralReadData({iPSet:\"null\"})");

        connect(server);
        String first = "{\"iPSet\":\"127.0.0.1:" + server.getPort() + "\"}";
        // The saved file holds the argument JSON exactly.
        assertEquals(first, FileUtils.jsonReadFile("generalInfo.json", app.activity));

        SchoolServer other = started(0);
        try {
            // Saving a second address moves the app there: reading back gives its port, and the
            // first server loses its socket.
            connect(other);
            app.call("webGeneralReadData", null);
            awaitPage("SendGeneralReadData({\"iPSet\":\"127.0.0.1:" + other.getPort() + "\"})");
            awaitClosed(server);
            // Appending x to the port makes the address unusable, which gives the disconnect toast
            // and CONNECT_FAIL status.
            app.call("webGeneralCrashData", "{\"iPSet\":\"127.0.0.1:" + server.getPort() + "x\"}");
            awaitLog("toast: 云端连接断开");
            assertEquals(WebSocketManager.WsStatus.CONNECT_FAIL, WebSocketManager.getInstance().getStatus());
        } finally {
            other.stop();
        }
    }

    @Test
    public void j3PushesReachThePageAndTheSocketReconnects() throws Exception {
        connect(server);
        // JSON objects and arrays reach the page as they are, while other text is passed as a JSON
        // string with inner quotes escaped.
        server.push("{\"cmd\":\"start\",\"id\":7}");
        server.push("[1,\"a\"]");
        server.push("next \"page\"");
        server.push("Room #3");
        awaitPage("SendWebSocketCommand({\"cmd\":\"start\",\"id\":7})");
        awaitPage("SendWebSocketCommand([1,\"a\"])");
        awaitPage("SendWebSocketCommand(\"next \\\"page\\\"\")");
        awaitPage("SendWebSocketCommand(\"Room #3\")");
        // once connected the app tells the server its MAC and its four channels
        awaitMessages(1);
        JSONObject info = new JSONObject(server.socketMessages.get(0));
        assertEquals(WebSocketManager.getInstance().getNewMac(), info.getString("mac"));
        assertEquals(4, info.getJSONArray("sensors").length());

        // A connectivity broadcast makes the app reconnect, sending the info message a second
        // time.
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitMessages(2);
        awaitLog("toast: 云端连接成功");

        int port = server.getPort();
        // The server restarts on the same port; a pause and resume of the activity makes the app
        // connect again.
        server.stop();
        awaitLog("toast: 云端连接断开");
        server = started(port);
        app.controller.pause().resume();
        assertTrue(server.awaitSocket(5000));
        awaitLog("toast: 云端连接成功");

        // Closing the app must close its socket.
        app.close();
        awaitClosed(server);
    }

    @Test
    public void j4UserCacheIsReadBackOnlyWhenConnectedAndLogoutDeletesIt() throws Exception {
        connect(server);
        app.call("webCacheActiveUser", "{\"user\":\"t01\",\"role\":\"teacher\"}");
        // A second cached user replaces the first, so reading back gives s02.
        app.call("webCacheActiveUser", "{\"user\":\"s02\",\"role\":\"student\"}");
        app.call("webGetCacheActiveUser", null);
        awaitPage("javascript: SendCacheActiveUser({\"user\":\"s02\",\"role\":\"student\"})");

        server.stop();
        awaitLog("toast: 云端连接断开");
        // While disconnected, reading the cache gives only a failure toast, so the page keeps a
        // single SendCacheActiveUser call.
        app.call("webGetCacheActiveUser", null);
        awaitLog("toast: 网络连接失败，请重新设置网络");
        assertEquals(1, app.page().stream().filter(c -> c.contains("SendCacheActiveUser")).count());

        CookieManager.getInstance().setCookie("http://127.0.0.1", "session=1");
        // false keeps the cached user; true deletes userInfo.json, removes cookies and loads the
        // sign-in page.
        app.call("webReturnLoginView", "false");
        assertNotNull(FileUtils.jsonReadFile("userInfo.json", app.activity));
        app.call("webReturnLoginView", "true");
        app.pump(100);
        assertNull(FileUtils.jsonReadFile("userInfo.json", app.activity));
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1"));
        assertEquals("file:///android_asset/SignInWX.html", app.page().get(app.page().size() - 1));
    }

    @Test
    public void j5ExperimentCacheKeepsPlainNamesOnly() throws Exception {
        // Each tag is cached separately and read back with its own data.
        app.call("webCacheExpInfo", "{\"userinfoTag\":\"exp-lever\",\"step\":1}");
        app.call("webCacheExpInfo", "{\"userinfoTag\":\"exp-circuit\",\"step\":2}");
        app.call("webGetCacheExpInfo", "{\"userinfoTag\":\"exp-lever\"}");
        app.call("webGetCacheExpInfo", "{\"userinfoTag\":\"exp-circuit\"}");
        awaitPage("SendCacheExpInfo({\"userinfoTag\":\"exp-lever\",\"step\":1})");
        awaitPage("SendCacheExpInfo({\"userinfoTag\":\"exp-circuit\",\"step\":2})");

        File outside = new File(app.activity.getFilesDir().getParentFile(), "x");
        // A tag with "../" must not create a file in the parent of the files directory.
        app.call("webCacheExpInfo", "{\"userinfoTag\":\"../x\",\"step\":3}");
        assertFalse(outside.exists());
        // Even when that file exists, reading the same tag must not pass its content to the page.
        Files.writeString(outside.toPath(), "{\"secret\":1}");
        app.call("webGetCacheExpInfo", "{\"userinfoTag\":\"../x\"}");
        app.pump(100);
        assertFalse(app.page().stream().anyMatch(c -> c.contains("secret")));

        app.call("webJsonSave", "{\"saved\":true}");
        // webJsonSave writes one file named by digits alone, holding the argument unchanged.
        File[] saved = app.activity.getFilesDir().listFiles((dir, name) -> name.matches("\\d+\\.json"));
        assertEquals(1, saved.length);
        assertEquals("{\"saved\":true}", Files.readString(saved[0].toPath()));
    }

    @Test
    public void j6QrLoginSendsTheCodeAfterASecondOrOpensAStudentPage() throws Exception {
        connect(server);
        // Starts the scan activity for result with code 1017.
        app.call("webLoginByQrCode", null);
        ShadowActivity.IntentForResult scan = app.started.get(app.started.size() - 1);
        assertEquals(ScanKitActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1017, scan.requestCode);

        app.scan("login-4711");
        // The login code is not sent within 700 ms of pumping but arrives later, paired with the
        // device MAC.
        app.pump(700);
        assertFalse(app.page().stream().anyMatch(c -> c.contains("UploadLoginQrCodeInfo")));
        String mac = WebSocketManager.getInstance().getNewMac();
        awaitPage("javascript: UploadLoginQrCodeInfo({\"loginQrCodeInfo\":\"login-4711\",\"groupDevName\":\"" + mac + "\"})");

        assertNull(app.dialog());

        // A scanned address containing /dislzstudentuse/ is loaded directly as an http page.
        String code = "127.0.0.1:" + server.getPort() + "/dislzstudentuse/s1";
        shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan(code)));
        assertEquals("http://" + code, app.page().get(app.page().size() - 1));
        assertNull(app.dialog());
        // An empty scan result gives a toast asking the user to rescan, and no dialog.
        shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", new HmsScan("")));
        awaitLog("toast: 网络连接失败，请设置网络后重新扫码");
        assertNull(app.dialog());
    }

    @Test
    public void j16ScreenshotUploadOrFailureToast() throws Exception {
        connect(server);
        // The upload is multipart: the info field holds the argument JSON and the file part holds
        // the image.
        app.call("webStartScreenShot", "{\"groupId\":\"g1\"}");
        SchoolServer.Received upload = server.await("/Api/GroupRead/Upload", 5000);
        assertEquals("{\"groupId\":\"g1\"}", upload.fields.get("info"));
        String page = app.awaitPage("javascript:UploadScreenShort(", 3000);
        String img = new JSONObject(page.substring(page.indexOf('(') + 1, page.lastIndexOf(')'))).getString("img");
        byte[] stored = Files.readAllBytes(upload.files.get("file").toPath());
        // The page image is a JPEG data URL of the same bytes that were uploaded, encoded with
        // Base64.DEFAULT.
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(stored, Base64.DEFAULT), img);

        server.stop();
        app.call("webStartScreenShot", "{\"groupId\":\"g2\"}");
        // With the server stopped, a screenshot gives the failure toast.
        awaitLog("toast: 截屏失败");
    }

    /**
     * HEAD ends at groupId and TAIL starts at teachingRecordId, so the expected bodies can splice
     * added fields such as isWebActivity into the place they take in the posted JSON.
     */
    private static final String HEAD = "{\"activeIndex\":1616741017380,\"createTime\":\"2024-01-02 08:00\",\"fileSize\":12,\"groupId\":\"g1\",";
    private static final String TAIL = "\"teachingRecordId\":\"t1\",\"uploadTime\":\"2024-01-02 08:01\"";
    private static final String USERINFO = HEAD + TAIL + "}";

    @Test
    public void j19RegionCapturesArePosted() throws Exception {
        connect(server);
        app.call("webScreenShotWithRectInterest", "{\"x\":0,\"y\":0,\"width\":20,\"height\":10,\"groupId\":\"g1\",\"data\":{\"data\":\"\",\"name\":\"n1\"}}");
        JSONObject interest = posted("/API/GroupSensorData/AddGroupSensorData");
        // The image payload varies, so it is checked by prefix and removed before the remaining
        // fields are compared exactly.
        assertTrue(((String) interest.getJSONObject("data").remove("data")).startsWith("data:image/png;base64,/9j/"));
        assertEquals("{\"x\":0,\"y\":0,\"width\":20,\"height\":10,\"groupId\":\"g1\",\"data\":{\"name\":\"n1\"}}", interest.toString());

        app.call("webPaintingBrushScreenCopy", "{\"x\":5,\"y\":5,\"width\":20,\"height\":10,\"teachingRecordId\":\"t1\"}");
        // Brush copies gain page, type, pathname and outerHTML fields next to the rect and record
        // id.
        JSONObject brush = posted("/Api/InsReport/photographEvent");
        assertTrue(((String) brush.remove("img")).startsWith("data:image/png;base64,/9j/"));
        assertEquals("{\"x\":5,\"y\":5,\"width\":20,\"height\":10,\"teachingRecordId\":\"t1\",\"page\":\"bigshow\","
                + "\"type\":\"base64photographEvent\",\"pathname\":\"\",\"outerHTML\":\"canvas\"}", brush.toString());

        app.call("webTLCapture", "{\"webScreenshots\":{\"userinfo\":" + USERINFO + "}}");
        JSONObject tl = posted("/API/GroupSensorData/AddGroupSensorData");
        // The captured row is removed; what remains is the userinfo with isWebActivity added.
        JSONArray rows = (JSONArray) tl.remove("tableDataList");
        assertTrue(rows.getJSONObject(0).getString("No").startsWith("base64image#data:image/png;base64,/9j/"));
        assertEquals(HEAD + "\"isWebActivity\":1," + TAIL + "}", tl.toString());
    }

    @Test
    public void j20ActivityUploadsArePostedFieldByField() throws Exception {
        connect(server);
        String path = "/API/GroupSensorData/AddGroupSensorData";
        // Each data entry becomes a row with isHead 0 and No set to "base64image#" plus the data.
        app.call("webScreenshots", "{\"webScreenshots\":{\"userinfo\":" + USERINFO + ",\"data\":[{\"data\":\"QUJD\"}]}}");
        assertEquals(HEAD + "\"isWebActivity\":1," + TAIL + ",\"tableDataList\":[{\"isHead\":0,\"No\":\"base64image#QUJD\"}]}",
                server.await(path, 5000).json);

        // Userinfo that holds only groupId gives a body with groupId, isWebActivity and the rows,
        // and nothing else.
        app.call("webUploadPicture", "{\"webScreenshots\":{\"userinfo\":{\"groupId\":\"g2\"},\"data\":[{\"data\":\"QUJD\"}]}}");
        assertEquals("{\"groupId\":\"g2\",\"isWebActivity\":1,\"tableDataList\":[{\"isHead\":0,\"No\":\"base64image#QUJD\"}]}",
                server.await(path, 5000).json);

        // The choice becomes the row's No and background-color becomes tableBackgroundColor; the
        // empty background-img adds no field.
        app.call("webSendChoice", "{\"userinfo\":" + USERINFO + ",\"background-color\":\"#ffeecc\",\"background-img\":\"\",\"webSendChoice\":\"B\"}");
        assertEquals(HEAD + "\"isWebActivity\":1,\"tableBackgroundColor\":\"#ffeecc\"," + TAIL
                + ",\"tableDataList\":[{\"isHead\":0,\"No\":\"B\"}]}", server.await(path, 5000).json);
    }
}
