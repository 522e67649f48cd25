/*
 * Checks bridge calls that open and steer sub pages, plus small page utilities. The first test
 * starts a SchoolServer on a port chosen by the system and points the app at it with
 * webGeneralCrashData. It then verifies that sub-page URLs resolve against that host, that a live
 * ExpandActivity is reused, and that orientation calls open pages in the requested orientation.
 * The second test checks device type, tips, confirm dialogs, the launch token and the CAD app call
 * against app.log; a short pump after each call lets its effect be logged.
 */
package com.mitevan.skylabpro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.telephony.TelephonyManager;

import com.mitevan.skylabpro.start.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Sub pages and page utilities through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SubPagesTest {

    private AppRun app;

    @After
    public void close() {
        // A test may have closed the app itself.
        if (!app.activity.isDestroyed()) {
            app.close();
        }
    }

    private Intent lastStarted() {
        // Intent of the most recent activity the app started.
        return app.started.get(app.started.size() - 1).intent;
    }

    private static String loaded(WebPageActivity page) {
        // Last URL that the page's WebView was told to load.
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void j26SubPagesOpenRefreshAndTurn() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back; null storage makes a
        // temporary directory.
        SchoolServer server = new SchoolServer(0, null);
        server.start();
        try {
            app = AppRun.launch(null, true);
            String host = "http://127.0.0.1:" + server.getPort();
            // Relative sub-page URLs are resolved against this address.
            app.call("webGeneralCrashData", "{\"iPSet\":\"127.0.0.1:" + server.getPort() + "\"}");

            app.call("webOpenSubThreadWeb", "{\"openSubThreadUrl\":\"" + host + "/files/lab.html\"}");
            assertEquals(ExpandActivity.class.getName(), lastStarted().getComponent().getClassName());
            // An absolute URL is passed on unchanged as the url extra.
            assertEquals(host + "/files/lab.html", lastStarted().getStringExtra("url"));
            app.call("webOpenSubThreadWeb", "{\"openSubThreadUrl\":\"/lesson/1\"}");
            // Robolectric does not start the activity itself, so the test builds it from the
            // intent.
            ActivityController<ExpandActivity> sub = Robolectric.buildActivity(ExpandActivity.class, lastStarted()).setup();
            assertEquals(host + "/lesson/1", loaded(sub.get()));

            int opened = app.started.size();
            // While a sub page is alive, the next URL loads in it and no new activity starts.
            app.call("webOpenSubThreadWeb", "{\"openSubThreadUrl\":\"/lesson/2\"}");
            app.pump(100);
            assertEquals(opened, app.started.size());
            assertEquals(host + "/lesson/2", loaded(sub.get()));
            // Once the sub page is destroyed, the next call starts a new activity again.
            sub.pause().stop().destroy();
            app.call("webOpenSubThreadWeb", "{\"openSubThreadUrl\":\"/lesson/3\"}");
            assertEquals(host + "/lesson/3", lastStarted().getStringExtra("url"));

            app.call("webCloseSubThreadWeb", null);
            app.pump(100);
            // Closing the sub page returns the main page to the home page.
            assertEquals("file:///android_asset/SignInWX.html", app.page().get(app.page().size() - 1));

            for (String orient : new String[]{"landscape", "portrait"}) {
                // Each orientation opens HomeWorkActivity at the resolved URL, locked to that
                // orientation.
                app.call("webChangeOrientation", "{\"Orientationurl\":\"/hw/" + orient + "\",\"Orientation\":\"" + orient + "\"}");
                HomeWorkActivity homework = Robolectric.buildActivity(HomeWorkActivity.class, lastStarted()).setup().get();
                assertEquals(host + "/hw/" + orient, loaded(homework));
                assertEquals(orient.equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, homework.getRequestedOrientation());
            }
            app.call("webChangeOrientationSPC", "{\"Orientationurl\":\"/spc/home\"}");
            // The SPC variant opens SPC_HOME_ACTIVITY at the resolved URL.
            assertEquals(host + "/spc/home", loaded(Robolectric.buildActivity(SPC_HOME_ACTIVITY.class, lastStarted()).setup().get()));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    /** A bridge call, then what it made the app do. */
    private void page(String method, String arg) throws Exception {
        app.call(method, arg);
        // 60 ms lets the call's page update, toast or dialog be logged.
        app.pump(60);
    }

    private void click(int n) {
        app.click(n);
        app.pump(60);
    }

    @Test
    public void j27PageUtilities() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The token extra is what updateToken later sends to the page.
        app = AppRun.launch(new Intent(context, MainActivity.class).putExtra("token", "tk-81"), true);
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a phone radio reports pad; GSM reports phone.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        page("webGetDeviceType", "{}");
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        page("webGetDeviceType", "{}");
        page("webShowTipsMsg", "{\"Message\":\"请先连接传感器\"}");
        page("webShowConfirmMsg", "{\"title\":\"提交\",\"Message\":\"确认提交实验报告？\"}");
        // Button 0, 确定, answers state true; button 1, 取消, answers false.
        click(0);
        page("webShowConfirmMsg", "{\"title\":\"退出\",\"Message\":\"确认退出？\"}");
        click(1);
        page("webGetWeiXiaoAppInfo", null);
        page("webOpenCadApp", null);
        // Compares the eight entries before the newest log entry, one per expected effect above.
        assertEquals(List.of(
                "page: javascript:SendDeviceType({\"deviceType\":\"pad\"})",
                "page: javascript:SendDeviceType({\"deviceType\":\"phone\"})",
                "toast: 请先连接传感器",
                "dialog: 提交 / 确认提交实验报告？ [0] 确定 [1] 取消",
                "page: javascript: ResultConfirmMsg({\"state\":true})",
                "dialog: 退出 / 确认退出？ [0] 确定 [1] 取消",
                "page: javascript: ResultConfirmMsg({\"state\":false})",
                "page: javascript:updateToken({\"token\":\"tk-81\"})"),
                app.log.subList(app.log.size() - 9, app.log.size() - 1));
        // webOpenCadApp starts the named component in another package.
        assertEquals(new ComponentName("com.prisma3D.prisma3D", "com.prisma.prismaplugin.UnityPlayerActivityStatusBar"),
                lastStarted().getComponent());
        // Where the CAD app is not installed, nothing opens and the app goes on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, Robolectric throws for an intent nothing handles, so this call
        // shows that the app survives that case.
        page("webOpenCadApp", null);
        // Turned off again so later starts are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        app.close();
        // Relaunched without a token extra.
        app = AppRun.launch(null, true);
        page("webGetWeiXiaoAppInfo", null);
        // Without a token, webGetWeiXiaoAppInfo sends no updateToken.
        assertFalse(app.page().stream().anyMatch(c -> c.contains("updateToken")));
    }
}
