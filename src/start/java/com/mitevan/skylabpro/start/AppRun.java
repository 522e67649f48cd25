package com.mitevan.skylabpro.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.manager.SensorManager;
import com.mitevan.skylabpro.MainActivity;
import com.mitevan.skylabpro.R;
import com.mitevan.util.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity in Robolectric the way Android starts the app, and plays the page: it calls
 * the "AndroidWebView" bridge and collects what the app does in return (page calls, loaded URLs,
 * toasts, dialogs, started activities) into one ordered log.
 */
public class AppRun {

    public static final String[] PERMISSIONS = {
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"};

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Everything seen so far, one line an event, in order. */
    public final List<String> log = new ArrayList<>();
    /** The activities the app started: intent and request code (-1 without a result). */
    public final List<ShadowActivity.IntentForResult> started = new ArrayList<>();

    private int callsSeen;
    private int toastsSeen;
    private int dialogsSeen;

    private AppRun(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Starts the app as a new process would: fresh singletons, permissions granted, MainActivity
     * created and resumed. agreed: the privacy policy was accepted on an earlier start.
     */
    public static AppRun launch(Intent intent, boolean agreed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        if (agreed) {
            SPUtils.saveFirstEnterApp(app, false);
        }
        freshSingleton(SensorManager.class, "sensorManager");
        // FileProvider caches its roots per process; each run has its own files dir.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WebSocketManager.getInstance().disconnect();
        freshSingleton(WebSocketManager.class, "instance");
        synchronized (PageRecorder.CALLS) {
            PageRecorder.CALLS.clear();
        }
        if (intent == null) {
            intent = new Intent(app, MainActivity.class);
        }
        AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class, intent));
        run.controller.setup();
        run.collect();
        return run;
    }

    private static void freshSingleton(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public WebView web() {
        return activity.findViewById(R.id.main_web);
    }

    public Object bridge() {
        return shadowOf(web()).getJavascriptInterface("AndroidWebView");
    }

    /**
     * Calls a bridge method as the page does, on the main thread; arg may be null for a method
     * without a parameter.
     */
    public void call(String method, String arg) throws Exception {
        Object bridge = bridge();
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method)
                    || m.getAnnotation(android.webkit.JavascriptInterface.class) == null) {
                continue;
            }
            m.setAccessible(true);
            if (m.getParameterCount() == 0) {
                m.invoke(bridge);
            } else {
                m.invoke(bridge, arg);
            }
            collect();
            return;
        }
        throw new NoSuchMethodException("AndroidWebView." + method);
    }

    /** Lets the app run for ms: the main looper's clock and background threads both advance. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            collect();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until nothing new happened for quietMs, or maxMs passed. */
    public void settle(long quietMs, long maxMs) {
        long start = System.currentTimeMillis();
        long last = start;
        int seen = log.size();
        while (System.currentTimeMillis() - last < quietMs && System.currentTimeMillis() - start < maxMs) {
            pump(50);
            if (log.size() != seen) {
                seen = log.size();
                last = System.currentTimeMillis();
            }
        }
    }

    /** The page calls and loads made to the main WebView, in order. */
    public List<String> page() {
        List<String> calls = new ArrayList<>();
        synchronized (PageRecorder.CALLS) {
            for (PageRecorder.Call call : PageRecorder.CALLS) {
                if (call.view == web()) {
                    calls.add(call.text);
                }
            }
        }
        return calls;
    }

    /** Pumps until the main WebView got a call containing text, at most timeoutMs; null if none. */
    public String awaitPage(String text, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String call : page()) {
                if (call.contains(text)) {
                    return call;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            pump(50);
        }
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * What can be clicked in a dialog, in order: its list items, then its buttons (positive,
     * negative, neutral), then any other clickable view in it.
     */
    public static List<Object> options(Dialog dialog) {
        List<Object> options = new ArrayList<>();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            ListView list = alert.getListView();
            if (list != null && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    options.add(i);
                }
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    options.add(button);
                }
            }
        }
        if (options.isEmpty() && dialog.getWindow() != null) {
            clickables(dialog.getWindow().getDecorView(), options);
        }
        return options;
    }

    private static void clickables(View view, List<Object> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clickables(group.getChildAt(i), out);
            }
        }
    }

    private static String label(Dialog dialog, Object option) {
        if (option instanceof Integer) {
            return String.valueOf(((AlertDialog) dialog).getListView().getAdapter().getItem((Integer) option));
        }
        return option instanceof TextView ? ((TextView) option).getText().toString() : option.toString();
    }

    /** Clicks the n-th option of the dialog on top. */
    public void click(int n) {
        Dialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog on screen");
        }
        Object option = options(dialog).get(n);
        if (option instanceof Integer) {
            ListView list = ((AlertDialog) dialog).getListView();
            list.performItemClick(list.getChildAt((Integer) option), (Integer) option, (Integer) option);
        } else {
            ((View) option).performClick();
        }
        collect();
    }

    /** Moves what happened since the last look into the log. */
    public void collect() {
        synchronized (PageRecorder.CALLS) {
            for (; callsSeen < PageRecorder.CALLS.size(); callsSeen++) {
                PageRecorder.Call call = PageRecorder.CALLS.get(callsSeen);
                String where = call.view == web() ? "" : "(other web view) ";
                log.add((call.text.startsWith("http") || call.text.startsWith("file:") ? "load: " : "page: ")
                        + where + call.text);
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            log.add("toast: " + toastText(toasts.get(toastsSeen)));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            log.add("dialog: " + describe(dialogs.get(dialogsSeen)));
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            started.add(next);
            Intent i = next.intent;
            String what = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            log.add("activity: " + what + (next.requestCode >= 0 ? " for result " + next.requestCode : "")
                    + (i.getExtras() != null ? " " + i.getExtras() : ""));
        }
    }

    /** A toast's text (Robolectric keeps it in its shadow). */
    public static String toastText(Toast toast) {
        try {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(shadowOf(toast)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        if (dialog instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            if (title != null && title.length() > 0) {
                text.append(title);
            }
            if (message != null && message.length() > 0) {
                text.append(text.length() > 0 ? " / " : "").append(message);
            }
        }
        if (text.length() == 0 && dialog.getWindow() != null) {
            texts(dialog.getWindow().getDecorView(), text);
        }
        List<Object> options = options(dialog);
        for (int i = 0; i < options.size(); i++) {
            text.append(" [").append(i).append("] ").append(label(dialog, options.get(i)));
        }
        return text.toString().trim();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !view.hasOnClickListeners() && ((TextView) view).length() > 0) {
            CharSequence t = ((TextView) view).getText();
            out.append(out.length() > 0 ? " / " : "").append(t.length() > 40 ? t.subSequence(0, 40) + "…" : t);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Shows the activity the app started last, as Android would; returns it. */
    public Activity open() throws ClassNotFoundException {
        Intent intent = started.get(started.size() - 1).intent;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(type, intent).setup().get();
        collect();
        return shown;
    }

    /**
     * Plays the user at the scanner the app started last (the scan kit's stand-in): types the code
     * into it, presses 确定, and hands its answer back to MainActivity.
     */
    public void scan(String code) throws ClassNotFoundException {
        Intent asked = started.get(started.size() - 1).intent;
        Activity scanner = open();
        ViewGroup screen = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(0)).setText(code);
        screen.getChildAt(1).performClick();
        shadowOf(activity).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        collect();
    }

    /** Closes the app as Android does when it leaves. */
    public void close() {
        controller.pause().stop().destroy();
        collect();
    }
}
