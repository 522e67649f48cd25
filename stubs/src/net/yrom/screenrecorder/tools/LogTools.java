/* Stand-in (stubs/) for the screen recorder's log helper: android.util.Log under its own tag. */
package net.yrom.screenrecorder.tools;

import android.util.Log;

public class LogTools {

    public static void d(String msg) {
        Log.d("LogTools", msg);
    }
}
