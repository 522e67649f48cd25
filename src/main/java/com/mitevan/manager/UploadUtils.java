/*
 * Builds multipart form bodies and posts them through one shared OkHttp client, each upload on a
 * new thread. Each public method first gets its text fields from form, adds its file part, and
 * then hands the body to post, either through send or, for a Uri, inside its own thread. post
 * gives the response text only on HTTP 200 and null otherwise, and each caller turns that null
 * into its own failure value before calling the listener on the worker thread.
 */
package com.mitevan.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.mitevan.skylabpro.ALog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Multipart uploads to the school server. Each runs on its own thread and hands its outcome to
 * the listener on that thread: the response text, or when the upload failed an empty text (null
 * for a video with its thumbnail, whose callers test for null).
 */
public class UploadUtils {

    /**
     * Shared by every upload so connections can be reused. A connection must open within 10
     * seconds, and each read or write may wait up to 60 seconds.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * JPEG is used for pictures and thumbnails; OCTET is used for files whose type is not given or
     * not known.
     */
    private static final MediaType JPEG = MediaType.parse("image/jpeg");
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");

    /**
     * Sends a screenshot (base64 JPEG) with its info text; the listener gets "success" on HTTP 200
     * and "fail" otherwise, at once when there is no url.
     */
    public static void uploadScreenshot(String url, String base64Image, String info, VideoUploadListener listener) {
        // A null or empty url fails at once on the caller's thread, and no request is made.
        if (url == null || "".equals(url)) {
            listener.OnVideoUploadStatus("fail");
            return;
        }
        // No extra fields are added here, so only info and the decoded image go out; a null info
        // is sent as an empty field.
        MultipartBody.Builder body = form(null, null)
                .addFormDataPart("info", info == null ? "" : info)
                .addFormDataPart("file", "screenshot.jpg",
                        RequestBody.create(Base64.decode(base64Image, Base64.DEFAULT), JPEG));
        new Thread(() -> {
            String result = post(url, body.build());
            listener.OnVideoUploadStatus(result != null ? "success" : "fail");
        }).start();
    }

    /**
     * Sends a picture as JPEG; the listener gets the server's answer (the picture's URL).
     */
    public static void uploadFile(Context context, Bitmap bitmap, String url, ArrayList<String> names,
                                  ArrayList<String> values, VideoUploadListener listener) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressed at quality 90 on the caller's thread, so the bytes are fixed before the
        // upload thread starts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        MultipartBody.Builder body = form(names, values)
                .addFormDataPart("file", "image.jpg", RequestBody.create(jpeg.toByteArray(), JPEG));
        send(url, body, "", listener);
    }

    /**
     * Sends the file behind a content Uri.
     */
    public static void uploadFile(Context context, Uri uri, String url, ArrayList<String> names,
                                  ArrayList<String> values, VideoUploadListener listener) {
        new Thread(() -> {
            String result = "";
            // The whole content is read into memory before the request is built. A null stream
            // from the resolver surfaces as the caught NullPointerException, which leaves result
            // empty.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                String type = context.getContentResolver().getType(uri);
                // The part name comes from the Uri's last path segment, or is upload when it has
                // none; the content type falls back to OCTET.
                String name = uri.getLastPathSegment() == null ? "upload" : uri.getLastPathSegment();
                MultipartBody body = form(names, values)
                        .addFormDataPart("file", name, RequestBody.create(bytes.toByteArray(),
                                type == null ? OCTET : MediaType.parse(type)))
                        .build();
                result = orEmpty(post(url, body));
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
            listener.OnVideoUploadStatus(result);
        }).start();
    }

    /**
     * Sends a video and, when there is one, its thumbnail.
     */
    public static void uploadFile(Context context, String filePath, String thumbPath, String url,
                                  ArrayList<String> names, ArrayList<String> values, VideoUploadListener listener) {
        File video = new File(filePath);
        MultipartBody.Builder body = form(names, values)
                .addFormDataPart("file", video.getName(), RequestBody.create(video, OCTET));
        // The thumbnail part is added only when thumbPath names an existing regular file;
        // otherwise the video goes alone.
        if (thumbPath != null && new File(thumbPath).isFile()) {
            File thumb = new File(thumbPath);
            body.addFormDataPart("thumbnail", thumb.getName(), RequestBody.create(thumb, JPEG));
        }
        send(url, body, null, listener);
    }

    /**
     * Sends an audio file as the file part with type OCTET. As with the picture upload, a failure
     * reaches the listener as an empty text.
     */
    public static void uploadAudioFile(Context context, String path, String url, ArrayList<String> names,
                                       ArrayList<String> values, VideoUploadListener listener) {
        File audio = new File(path);
        MultipartBody.Builder body = form(names, values)
                .addFormDataPart("file", audio.getName(), RequestBody.create(audio, OCTET));
        send(url, body, "", listener);
    }

    /**
     * Adds one text field per name and value, pairing them by index up to the shorter list. For
     * example, names [a, b, c] with values [1, 2] give a=1 and b=2, and c is dropped. A null value
     * is sent as an empty field, and a null list adds no fields.
     */
    static MultipartBody.Builder form(ArrayList<String> names, ArrayList<String> values) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (names != null && values != null) {
            for (int i = 0; i < names.size() && i < values.size(); i++) {
                body.addFormDataPart(names.get(i), values.get(i) == null ? "" : values.get(i));
            }
        }
        return body;
    }

    /**
     * Builds the body and posts it on a new thread, then passes the listener the response text, or
     * failed when post returned null.
     */
    private static void send(String url, MultipartBody.Builder body, String failed, VideoUploadListener listener) {
        new Thread(() -> {
            String result = post(url, body.build());
            listener.OnVideoUploadStatus(result != null ? result : failed);
        }).start();
    }

    static String orEmpty(String result) {
        return result == null ? "" : result;
    }

    /**
     * The answer's text when the server answers 200, else null.
     */
    static String post(String url, RequestBody body) {
        // A blocking call, so it runs off the main thread. A malformed url makes Request.Builder
        // throw IllegalArgumentException, which is caught below and gives null like a network
        // failure.
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            ALog.i("upload " + url + " -> " + response.code());
            // Any status other than 200, including other 2xx codes such as 201, counts as a
            // failure.
            return response.code() == 200 ? text : null;
        } catch (IOException | IllegalArgumentException e) {
            ALog.i("upload " + url + " failed: " + e);
            return null;
        }
    }
}
