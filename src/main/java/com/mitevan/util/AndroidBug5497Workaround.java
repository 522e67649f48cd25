package com.mitevan.util;

import android.app.Activity;

// SKELETON: to be written (issue 7).
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
    }
}
