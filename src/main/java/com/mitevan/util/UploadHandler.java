package com.mitevan.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * The page's file chooser (an input of type file): the chooser's answer goes back to the page.
 */
public class UploadHandler {

    /** The request code MainActivity routes back to onResult. */
    private static final int FILE_CHOOSER = 1014;

    private final Activity activity;
    private ValueCallback<Uri[]> callback;

    public UploadHandler(Activity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        this.callback = callback;
        activity.startActivityForResult(params.createIntent(), FILE_CHOOSER);
    }

    /**
     * Hands the chosen files (null when none) to the page; the page's callback is used once.
     */
    public void onResult(int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        callback = null;
    }
}
