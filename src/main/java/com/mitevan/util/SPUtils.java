package com.mitevan.util;

import android.content.Context;

/**
 * The app's saved settings.
 */
public class SPUtils {

    private static final String FILE = "skylabpro";
    private static final String FIRST_ENTER_APP = "firstEnterApp";

    public static void saveFirstEnterApp(Context context, boolean first) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(FIRST_ENTER_APP, first).apply();
    }

    /**
     * True until the user has agreed to the privacy policy.
     */
    public static boolean isFirstEnterApp(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(FIRST_ENTER_APP, true);
    }
}
