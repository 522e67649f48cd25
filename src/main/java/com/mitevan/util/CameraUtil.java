package com.mitevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Photo helpers: where the camera app writes a picture, and how a picture is made smaller.
 */
public class CameraUtil {

    public static final String AUTHORITY = "com.mitevan.skylabpro.fileProvider";

    /**
     * The largest power of 2 that keeps both sides of the decoded picture at least as large as
     * requested; options holds the picture's size (decoded with inJustDecodeBounds).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * The picture as JPEG, its quality lowered in steps of 10 until it takes at most 100 KB
     * (or the quality reaches 10).
     */
    public static Bitmap compressImage(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        while (jpeg.size() > 100 * 1024 && quality > 10) {
            quality -= 10;
            jpeg.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(jpeg.toByteArray()));
    }

    /**
     * A content Uri for a new JPEG file in the app's files directory, for the camera app to write.
     */
    public static Uri getOutputMediaFileUri(Context context) {
        File file = new File(context.getFilesDir(), "photo" + System.currentTimeMillis() + ".jpg");
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
