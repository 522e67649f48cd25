package com.mitevan.skylabpro.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs the app in Robolectric (its Android host here) with the stand-in school server,
 * and plays the page's part from a file or standard input, one line each:
 *   webShowConfirmMsg {"title":"t","Message":"m"}   a bridge call (method, then its argument)
 *   click 0                                         the 0th item or button of the dialog on top
 *   wait 2000                                       let the app run for 2000 ms
 *   push {"cmd":"start"}                            the school server pushes the text to the sockets
 *   scan CODE                                       the user scans CODE in the scanner the app opened
 *   open                                            the activity the app started last is shown
 * $PORT in a line stands for the school server's port.
 * It prints every call the app makes to the page, each toast, dialog and started activity.
 * Usage: ./start [input-file]
 */
public class Start {

    public static void main(String[] args) throws Exception {
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        // Robolectric loads the session in its own class loader, so the input goes by the system
        // properties, which both sides share.
        System.getProperties().put(StartSession.INPUT,
                new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
