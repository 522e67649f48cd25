package com.mitevan.simpleImage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.mitevan.manager.FileUtils;
import com.mitevan.manager.UploadUtils;
import com.mitevan.skylabpro.ALog;
import com.mitevan.util.CameraUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Takes a photo with the system camera app, uploads it, made smaller, to the school server
 * (/Api/File/UploadPicWithThumbnail at the saved address) and returns the picture's URL as "url".
 * Nothing taken, no address saved or the upload failed: returns nothing.
 */
public class BasicImageActivity extends AppCompatActivity {

    private static final int CAPTURE = 1;

    private File photo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = new File(getFilesDir(), "photo" + System.currentTimeMillis() + ".jpg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, CameraUtil.AUTHORITY, photo));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(capture, CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = resultCode == RESULT_OK ? decode() : null;
        String ip = serverAddress();
        if (bitmap == null || ip == null) {
            finish();
            return;
        }
        UploadUtils.uploadFile(this, CameraUtil.compressImage(bitmap),
                "http://" + ip + "/Api/File/UploadPicWithThumbnail", null, null, url -> runOnUiThread(() -> {
                    // an empty answer: the upload failed
                    if (!url.isEmpty()) {
                        setResult(RESULT_OK, new Intent().putExtra("url", url));
                    }
                    finish();
                }));
    }

    /** The photo, sampled down towards 720 x 480; null when there is none. */
    private Bitmap decode() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        options.inSampleSize = CameraUtil.calculateInSampleSize(options, 720, 480);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(photo.getPath(), options);
    }

    /** The school server's "host:port" as the page saved it (generalInfo.json), or null. */
    private String serverAddress() {
        String json = FileUtils.jsonReadFile("generalInfo.json", this);
        try {
            return json == null ? null : new JSONObject(json).getString("iPSet");
        } catch (JSONException e) {
            ALog.e("generalInfo.json: " + e);
            return null;
        }
    }
}
