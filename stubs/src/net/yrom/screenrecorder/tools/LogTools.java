/* SKELETON stand-in (stubs/) for the screen recorder's log: to be written (issue 7). */
package net.yrom.screenrecorder.tools;

public class LogTools {

    public static void d(String msg) {
    }
}
