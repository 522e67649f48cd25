/*
 * Writes, reads and deletes text files by name in the app's private files directory. The write
 * side takes a JSON object and stores its text as UTF-8; the read side returns the raw text for
 * the caller to parse.
 */
package com.mitevan.manager;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * JSON text files in the app's files directory, named by the caller.
 */
public class FileUtils {

    public static void jsonWriteFile(JSONObject json, String fileName, Context context) {
        // FileOutputStream replaces any existing content; a null json is written as the text
        // "null".
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file's text, or null when it does not exist or cannot be read.
     */
    public static String jsonReadFile(String fileName, Context context) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Sized from the file length; if the file shrinks while being read, the loop stops at
            // the end and only the bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void delUserinfoFile(String fileName, Context context) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }
}
