package com.mitevan.skylabpro.start;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's WebView, recording every URL and script the app hands to any WebView, in order,
 * so the page's side can be read (registered in robolectric.properties).
 */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {

    /** One loadUrl or evaluateJavascript call. */
    public static class Call {
        public final WebView view;
        public final String text;

        Call(WebView view, String text) {
            this.view = view;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static final List<Call> CALLS = new ArrayList<>();

    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        record(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        record(script);
    }

    /**
     * A WebView hands its frame to the browser engine, which Robolectric lacks, so it would stay
     * 0 x 0; here it takes the frame its layout gives it, as on a device.
     */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, realView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private void record(String text) {
        synchronized (CALLS) {
            CALLS.add(new Call(realView, text));
        }
    }
}
