package com.mitevan.skylabpro;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.manager.OkHttpFormUpload;
import com.mitevan.manager.UploadUtils;
import com.mitevan.manager.VideoUploadListener;
import com.mitevan.mediarecorder.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the WebView page and hands upload results to it by calling page JavaScript functions.
 */
public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {
    /**
     * These stay empty strings until set and are sent in upload forms as they are.
     */
    private String teachingRecordId = "";
    private String groupId = "";
    private String row = "", col = "";
    /**
     * Chooses which identifiers go into uploads and which page function receives the result.
     */
    private boolean isTeacherFlag = false;
    private Dialog mLoadingDialog;
    private Handler mHandle;

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        //通过Uri和selection来获取真实的图片路径
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The cursor must be closed on every path, so it is closed outside the moveToFirst
                // check.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    WebView mWebView;
    WebSocketManager mWebSocketManager;

    private String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG at quality 50 trades image detail for a smaller upload.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // compressed bytes after close.
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null)
                {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    // no_wrap
      private String bitmapToBase64Biaozhu(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                // NO_WRAP yields the Base64 as one unbroken line, unlike bitmapToBase64, whose
                // DEFAULT flag inserts a line break every 76 output characters; keep NO_WRAP
                // wherever the string must stay on a single line.
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null)
                {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    private void videoUpload(Intent data)
    {
        // data and its URI must be non-null; nothing here checks them.
        Uri uri = data.getData();

        String tmp = uri.toString();

        String[] _name = tmp.split("/");
        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();
        // name and value are parallel lists matched by index, so an entry must be added to both at
        // the same position; teachers send record and group ids, students their row and column.
        if (isTeacherFlag)
        {
            name.add("teachingRecordid");
            name.add("filename");
            name.add("groupid");
            value.add(teachingRecordId);
            value.add(_name[_name.length - 1]);
            value.add(groupId);
        }
        else
        {
            name.add("row");
            name.add("filename");
            name.add("col");
            value.add(row);
            value.add(_name[_name.length - 1]);
            value.add(col);
        }

        String webUrl = getLocal();

        // With no host only a log line is written; no request is made and no callback runs.
        if (webUrl !=null && !"".equals(webUrl)) {
            webUrl = "http://" + webUrl + "/Api/File/Upload";
            UploadUtils.uploadFile(MainActivity.this, uri, webUrl, name, value, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        final JSONObject webJson = new JSONObject();
                        if (isTeacherFlag)
                        {
                            webJson.put("teachingrecordid", json.getString("teachingRecordId"));
                            webJson.put("groupid", json.getString("groupId"));
                        }else
                        {
                            webJson.put("row", MainActivity.this.row);
                            webJson.put("col",MainActivity.this.col);
                        }
                        // The page receives the video as one string "video#<Theid>#<thumbWebUrl>";
                        // the order of the parts and the # separator must match what UpdateVideo
                        // splits on.
                        webJson.put("video", "video#" + json.getString("Theid") + "#" + json.getString("thumbWebUrl"));

                        Log.i("video",webJson.toString());
                        // 向web端 发送消息，
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The JSON object is written straight into the call, so the page
                                // gets it as an object literal, not a string.
                                mWebView.loadUrl("javascript: UpdateVideo(" + webJson + ")");
                            }
                        });

                    } catch (JSONException e) {
                        // A response that is not JSON or lacks a field is only logged; the page is
                        // not updated.
                        e.printStackTrace();
                    }
                }
            });
        }else {
            ALog.i("ip nulls");
        }
    }
    private void homeworkAudioUpload(String path)
    {
        // A null path still closes the loading dialog so it is not left on screen.
        if (path == null)
        {
            WeiboDialogUtils.closeDialog(mLoadingDialog);
            return;
        }
        String[] _name = path.split("/");
        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();

        name.add("studentHomeworkId");
        name.add("filename");
        value.add(teachingRecordId);
        value.add(_name[_name.length - 1]);

        String webUrl = getLocal();

        if (webUrl !=null && !"".equals(webUrl)) {
            webUrl = "http://" + webUrl + "/Api/File//UploadAudio";
            UploadUtils.uploadAudioFile(MainActivity.this, path, webUrl, name, value, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(String result) {
                    try {
                        // The dialog is closed before parsing, so it goes away even if the
                        // response is not valid JSON.
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        JSONObject json = new JSONObject(result);
                        JSONObject webJson = new JSONObject();

                        webJson.put("audio", json.getString("AudioWebUrl"));
                        ALog.i("webjson=" + webJson.toString());
                        // 向web端 发送消息，
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateStudentHomeworkAudio(" + webJson + ")");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    private void homeWorkVideoUpload(String path, final boolean delflag) {
        if (path == null || "".equals(path))
            return;
        // The thumbnail is made the same way as in videoFormUpload and is uploaded alongside the
        // video.
        String thumb = MediaUtils.getInstance().decodeFrameToFile(path, 1L);
        String[] _name = path.toString().split("/");

        ALog.i("name=" + _name[_name.length - 1]);

        final ArrayList<String> name = new ArrayList<>();
        final ArrayList<String> value = new ArrayList<>();

        name.add("teachingRecordid");
        name.add("filename");

        value.add(teachingRecordId);
        try {
            //url编码名称，以防中文乱码
            value.add(URLEncoder.encode(_name[_name.length - 1], "utf-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = getLocal();

        if (url !=null && !"".equals(url)) {
            url = "http://" + url + "/Api/File/UploadVideoWithThumbnail";
            UploadUtils.uploadFile(MainActivity.this, path,thumb, url, name, value, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(String result) {
                    try {
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        JSONObject json = new JSONObject(result);
                        JSONObject webJson = new JSONObject();

                        webJson.put("videoThumb", json.getString("thumbWebUrl"));
                        webJson.put("video",json.getString("VideoWebUrl"));
                        ALog.i("webjson=" + webJson.toString());
                        // 向web端 发送消息，
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateStudentHomeworkVideo(" + webJson + ")");
                            }
                        });
                        // The source file is removed only after the response parsed and the page
                        // was updated, and only when the caller asked for it.
                        if (delflag)
                        {
                            File file = new File(path);
                            if (file.exists())
                                file.delete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else {
            ALog.i("ip nulls");
        }
    }
    private void videoFormUpload(String url)
    {
        if (url == null || "".equals(url))
            return;
        // 解码文件首帧，制作文件的缩略图
        String thumb = MediaUtils.getInstance().decodeFrameToFile(url, 1L);
        // The host here comes from the WebSocket manager rather than getLocal, and no empty-host
        // check is made before building the URL.
        String webUrl = mWebSocketManager.getWebsocketIp();
        webUrl = "http://" + webUrl + "/Api/File/UploadVideoWithThumbnail";

        Map<String, String> fileTypeParam = new HashMap<>();
        String[] _name = url.toString().split("/");

        if (isTeacherFlag)
        {
            fileTypeParam.put("teachingRecordid", teachingRecordId);
            fileTypeParam.put("filename",_name[_name.length - 1]);
            fileTypeParam.put("groupid", groupId);
        } else
        {
            fileTypeParam.put("row", row);
            fileTypeParam.put("filename",_name[_name.length - 1]);
            fileTypeParam.put("col",col);
        }

        List<File> files = new ArrayList<>();
        File f = new File(url);
        files.add(f);
        File thumbFile = new File(thumb);
        files.add(thumbFile);
        // Both files go under the same form field "files", video first and thumbnail second.
        OkHttpFormUpload.okHttpFormdataUpload(webUrl, fileTypeParam, files, "files", new VideoUploadListener() {
            @Override
            public void OnVideoUploadStatus(String result) {
                ALog.i("result=" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    final JSONObject webJson = new JSONObject();
                    // The pushed fields and the JavaScript function depend on the role:
                    // non-teachers get UpdateVideo with the combined video string, teachers get
                    // UpdateTeacherVideo with the raw response fields.
                    if (!isTeacherFlag)
                    {
                        webJson.put("teachingrecordid", json.getString("teachingRecordId"));
                        webJson.put("groupid", json.getString("groupId"));
                        webJson.put("video", "video#" + json.getString("Theid") + "#" + json.getString("thumbWebUrl"));
                        ALog.i("record video=", webJson.toString());
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateVideo(" + webJson + ")");
                            }
                        });
                    }
                    else
                    {
                        webJson.put("VideoWebUrl", json.getString("VideoWebUrl"));
                        webJson.put("thumbWebUrl", json.getString("thumbWebUrl")) ;
                        webJson.put("Theid", json.getString("Theid"));
                        // 以下是教师系统
                        ALog.i("record video=", webJson.toString());
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateTeacherVideo(" + webJson + ")");
                            }
                        });
                    }
                    // The local video is deleted after any response that parses, with no flag to
                    // keep it; a JSONException leaves it on disk.
                    File f = new File(url);
                    if (f.exists())
                        f.delete();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    // 作用：用于上传视频
    private void videoUpload(String url, final boolean delflag)
    {
        ALog.i("url=" + url);
        if (url == null || "".equals(url))
        {
            // An empty path means no video was picked; the page is told the recording was
            // cancelled, and the state string goes out exactly as spelled.
            ALog.i("未选择视频");
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("recordingVideoState","cancle");
                        ALog.i("cancel=" + obj.toString());
                        mWebView.loadUrl("javascript:UpdateStuRecordingVideoState(" + obj.toString() + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            return;
        }

        String thumb = MediaUtils.getInstance().decodeFrameToFile(url, 1L);
        String[] _name = url.toString().split("/");

        ALog.i("name=" + _name[_name.length - 1]);

        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();
        if (isTeacherFlag)
        {
            name.add("teachingRecordid");
            name.add("filename");
            name.add("groupid");
            value.add(teachingRecordId);
            value.add(_name[_name.length - 1]);
            value.add(groupId);
            ALog.i("upload true");
        } else
        {
            name.add("row");
            name.add("filename");
            name.add("col");
            value.add(row);
            value.add(_name[_name.length - 1]);
            value.add(col);
        }

        String webUrl = getLocal();

        if (webUrl !=null && !"".equals(webUrl)) {
            // The dialog is shown only once a host is known, and the callback closes it first,
            // before checking the result.
            mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传..");
            webUrl = "http://" + webUrl + "/Api/File/UploadVideoWithThumbnail";
            ALog.i("url="+webUrl);
            UploadUtils.uploadFile(MainActivity.this, url, thumb,webUrl, name, value, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(String result) {
                    WeiboDialogUtils.closeDialog(mLoadingDialog);
                    if (result != null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            final JSONObject webJson = new JSONObject();
                            if (!isTeacherFlag)
                            {
                                webJson.put("teachingrecordid", json.getString("teachingRecordId"));
                                webJson.put("groupid", json.getString("groupId"));
                                webJson.put("video", "video#" + json.getString("Theid") + "#" + json.getString("thumbWebUrl"));
                                ALog.i("record video=", webJson.toString());
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.loadUrl("javascript: UpdateVideo(" + webJson + ")");
                                    }
                                });
                            }
                            else
                            {
                                webJson.put("VideoWebUrl", json.getString("VideoWebUrl"));
                                webJson.put("thumbWebUrl", json.getString("thumbWebUrl")) ;
                                webJson.put("Theid", json.getString("Theid"));
                                // 以下是教师系统
                                ALog.i("record video=", webJson.toString());
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.loadUrl("javascript: UpdateTeacherVideo(" + webJson + ")");
                                    }
                                });
                            }
                            File f = new File(url);
                            // The recording is removed only when delflag is set and the response
                            // parsed.
                            if (f.exists() && delflag)
                                f.delete();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else {
            ALog.i("ip nulls");
        }
    }

    /**
     * Variant that never creates the loading dialog but closes mLoadingDialog on every exit path,
     * including the empty URL, the missing host and a null result.
     */
    private void videoUpload(String url) {
        ALog.i("url=" + url);
        if (url == null || "".equals(url)) {
            WeiboDialogUtils.closeDialog(mLoadingDialog);
            return;
        }
        String thumb = MediaUtils.getInstance().decodeFrameToFile(url, 1L);
        String[] _name = url.toString().split("/");

        ALog.i("name=" + _name[_name.length - 1]);

        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> value = new ArrayList<>();
        if (isTeacherFlag)
        {
            name.add("teachingRecordid");
            name.add("filename");
            name.add("groupid");
            value.add(teachingRecordId);
            value.add(_name[_name.length - 1]);
            value.add(groupId);
            ALog.i("upload true");
        } else
        {
            name.add("row");
            name.add("filename");
            name.add("col");
            value.add(row);
            value.add(_name[_name.length - 1]);
            value.add(col);
        }

        String webUrl = getLocal();

        if (webUrl !=null && !"".equals(webUrl)) {
            webUrl = "http://" + webUrl + "/Api/File/UploadVideoWithThumbnail";
            UploadUtils.uploadFile(MainActivity.this, url, thumb,webUrl, name, value, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(String result) {
                    ALog.i("视频上传");

                    if (result != null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            final JSONObject webJson = new JSONObject();
                            if (!isTeacherFlag) {
                                webJson.put("teachingrecordid", json.getString("teachingRecordId"));
                                webJson.put("groupid", json.getString("groupId"));
                                webJson.put("video", "video#" + json.getString("Theid") + "#" + json.getString("thumbWebUrl"));
                                ALog.i("record video=", webJson.toString());
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.loadUrl("javascript: UpdateVideo(" + webJson + ")");
                                        ALog.i("学生上传");
                                    }
                                });
                            } else {
                                webJson.put("VideoWebUrl", json.getString("VideoWebUrl"));
                                webJson.put("thumbWebUrl", json.getString("thumbWebUrl"));
                                webJson.put("Theid", json.getString("Theid"));
                                // 以下是教师系统
                                ALog.i("record video=", webJson.toString());
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.loadUrl("javascript: UpdateTeacherVideo(" + webJson + ")");
                                    }
                                });
                            }
                            // 删除已经上传的视频文件
                            File file = new File(url);
                            if (file.exists())
                            {
                                file.delete();
                            }
                            // 通知已删除录制文件
                            mHandle.obtainMessage(1020).sendToTarget();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            WeiboDialogUtils.closeDialog(mLoadingDialog);
                        }
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                    }
                    else
                    {
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                    }
                }
            });
        }else {
            ALog.i("ip nulls");
            WeiboDialogUtils.closeDialog(mLoadingDialog);
        }
    }

    private void imgStuUpload(Bitmap bitmap) {
        if (bitmap == null || "".equals(bitmap)) {
            return;
        }

        String url = getLocal();

        if (url !=null && !"".equals(url)) {
            url = "http://" + url + "/Api/File/UploadPicWithThumbnail ";
            UploadUtils.uploadFile(MainActivity.this, bitmap, url, null, null, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(final String result) {
                    ALog.i("img result="+result);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // JSONObject.quote turns the raw response into a quoted JavaScript
                            // string literal with escapes, e.g. a"b becomes "a\"b", so a quote in
                            // the response cannot end the script argument.
                            mWebView.evaluateJavascript("UpdateTeacherPhotoUrl(" + JSONObject.quote(result) + ")", null);
                        }
                    });
                }
            });
        }else
        {
            ALog.i("ip nulls");
        }
    }

    private void imgUpload(Bitmap bitmap) {
        if (bitmap == null || "".equals(bitmap)) {
            return;
        }

        String url = getLocal();

        if (url !=null && !"".equals(url)) {
            url = "http://" + url + "/Api/File/UploadPic";
            UploadUtils.uploadFile(MainActivity.this, bitmap, url, null, null, new VideoUploadListener() {
                @Override
                public void OnVideoUploadStatus(final String result) {
                    ALog.i("img result="+result);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("UpdateTeacherPhotoUrl(" + JSONObject.quote(result) + ")", null);
                        }
                    });
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("usertype","Teacher");
                        // The teacher photo is pushed twice: as a quoted string to
                        // UpdateTeacherPhotoUrl and as {usertype, img:"imageurl#<result>"} to
                        // UpdateTeacherPhoto.
                        jsonObject.put("img", "imageurl#" + result);

                        // 向web端 发送消息，
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateTeacherPhoto(" + jsonObject + ")");
                            }
                        });
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }else
        {
            ALog.i("ip nulls");
        }
    }

}
