package com.mitevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

// SKELETON: to be written (issue 5).
public class CameraUtil {

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return 1;
    }

    public static Bitmap compressImage(Bitmap bitmap) {
        return bitmap;
    }

    public static Uri getOutputMediaFileUri(Context context) {
        return null;
    }
}
