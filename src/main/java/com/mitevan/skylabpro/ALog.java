package com.mitevan.skylabpro;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under one tag unless a tag is given.
 */
public class ALog {

    private static final String TAG = "skylabpro";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
