package com.mitevan.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

// SKELETON: to be written (issue 5).
public class UploadHandler {

    public UploadHandler(Activity activity) {
    }

    public void openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    }

    public void onResult(int resultCode, Intent data) {
    }
}
