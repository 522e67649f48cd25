package com.mitevan.skylabpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.manager.PostGetUtil;
import com.mitevan.manager.SensorManager;
import com.mitevan.sensor.ChannelBleDevice;
import com.mitevan.simplevideo.CarVideoActivity;
import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {

    WebView mWebView;
    WebSocketManager mWebSocketManager;
    SensorManager mSensorManager;
    private Uri imageUri;
    MediaMetadataRetriever metadataRetrieve;
    String teachSoft = null;
    class JSInterface {

        /**
         * 画笔标注截图
         * @param info 图片点信息
         */
        @JavascriptInterface
        public void webPaintingBrushScreenCopy(String info){
            ALog.i("info="+ info);
            try {
                DisplayMetrics disMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics( disMetrics );
                JSONObject jsonObject = new JSONObject(info);
                // The page sends CSS pixels, and scaling by density turns them into the physical
                // pixels of the captured bitmap. For example, x=100 at density 2.75 gives 275.
                int x = (int)(jsonObject.getInt("x") * disMetrics.density);
                int y = (int)(jsonObject.getInt("y") * disMetrics.density);
                int width = (int)(jsonObject.getInt("width") * disMetrics.density);
                int height =(int)(jsonObject.getInt("height")* disMetrics.density);
                View decorView = getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                // PixelCopy exists only from API 26, so on older devices this call does nothing.
                // When the screen is occupied, no capture is taken and nothing is sent.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    // While the screen is occupied, no capture or upload happens.
                    if (!mSensorManager.getScreenOccupy()) {
                        PixelCopy.request(getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                if (copyResult == PixelCopy.SUCCESS) {
                                    // clip the selected area to the captured screen
                                    int cropWidth = width;
                                    // Trim the width so the crop ends at the bitmap's right edge,
                                    // because createBitmap throws when x + width goes past it. For
                                    // example, with a 1080-wide capture, x=900 and width=300, the
                                    // width becomes 180.
                                    if (bitmap.getWidth() < x + width)
                                        cropWidth = bitmap.getWidth() - x;
                                    int cropHeight = height;
                                    // The same trim applies to the bottom edge.
                                    if (bitmap.getHeight() < y + height)
                                        cropHeight = bitmap.getHeight() - y;
                                    Bitmap bitmap1 = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
                                    String base64 = bitmapToBase64Biaozhu(bitmap1);
                                    try {
                                        jsonObject.put("img", "data:image/png;base64," + base64);
                                        jsonObject.put("page", "bigshow");
                                        jsonObject.put("type", "base64photographEvent");
                                        jsonObject.put("pathname", "");
                                        jsonObject.put("outerHTML", "canvas");

                                        // execute() blocks on the network, so the upload runs on
                                        // its own thread instead of the callback's thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The report goes over plain HTTP to the same host
                                                // as the websocket.
                                                String url = "http://" + mWebSocketManager.getWebsocketIp() + "/Api/InsReport/photographEvent";
                                                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                                                OkHttpClient client = new OkHttpClient.Builder()
                                                        .build();
                                                //创建请求体
                                                RequestBody body = RequestBody.create(JSON, jsonObject.toString());
                                                Request request = new Request.Builder()
                                                        .url(url)
                                                        .post(body)
                                                        .build();
                                                try {
                                                    client.newCall(request).execute();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ALog.i("标注截屏失败");
                                }
                            }
                        }, new Handler());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Web安卓约定交互接口，截屏
         */
        @JavascriptInterface
        public void webTLCapture(String info){//info:{}
            ALog.i("info="+ info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                JSONObject jsonObject1 = jsonObject.getJSONObject("webScreenshots");
                JSONObject jsonObjectWeb = jsonObject1.getJSONObject("userinfo");
                JSONObject jsonObjectTotal = new JSONObject();
                ALog.i("activeIndex="+jsonObjectWeb.getLong("activeIndex"));
                jsonObjectTotal.put("activeIndex",jsonObjectWeb.getLong("activeIndex"));
                jsonObjectTotal.put("createTime", jsonObjectWeb.getString("createTime"));
                jsonObjectTotal.put("fileSize", jsonObjectWeb.getInt("fileSize"));
                jsonObjectTotal.put("groupId", jsonObjectWeb.getString("groupId"));
                jsonObjectTotal.put("isWebActivity", 1);
                jsonObjectTotal.put("teachingRecordId", jsonObjectWeb.getString("teachingRecordId"));
                jsonObjectTotal.put("uploadTime", jsonObjectWeb.getString("uploadTime"));
                JSONObject jsonObjectData = new JSONObject();
                View decorView = getWindow().getDecorView();
                // A one-element array lets the anonymous callback store the image, since captured
                // locals must be effectively final.
                String[] imagString =new String[1];
                imagString[0] = null;
                Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    if (!mSensorManager.getScreenOccupy()) {

                        PixelCopy.request(getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                imagString[0] = bitmapToBase64(bitmap);
                                try {
                                    // The page expects the image under the key "No" with this
                                    // prefix in front of the data URI.
                                    jsonObjectData.put("No", "base64image#data:image/png;base64,"+imagString[0]);
                                    JSONArray jsonArrayData = new JSONArray();
                                    jsonArrayData.put(0,jsonObjectData);
                                    jsonObjectTotal.put("tableDataList",jsonArrayData);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The upload is a blocking request, so it runs off the callback's
                                // thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                                    }
                                }).start();
                            }
                        }, new Handler());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * web发送编码器指令
         * @param cmd
         */
        @JavascriptInterface
        public void webBleWriteData(String cmd){
            ALog.i("ble cmd="+cmd);
            try {
                JSONObject object = new JSONObject(cmd);
                int ch = object.getInt("ch");
                String mCmd = object.getString("cmd");
                // The device is looked up by the channel number sent from the page.
                ChannelBleDevice bleDevice = (ChannelBleDevice) mSensorManager.getDeviceMap().get(ch);
                bleDevice.writeData(mCmd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /***
         * web入参 编码器设置清零
         * @param ch
         */
        @JavascriptInterface
        public void webBleSetZero(String ch){
            try {
                JSONObject object = new JSONObject(ch);
                int index = object.getInt("ch");
                int zero = object.getInt("zero");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void webBase64(){
            try {
                // The file name joins the device MAC without colons and the current date, so
                // repeated captures get separate files unless they share the same date value.
                String path = "photo"+mWebSocketManager.getNewMac().replace(":","")+ getDate()+".jpg";
                File fileImage = new File(getFilesDir(),path);
                if(!fileImage.exists()) {
                    fileImage.delete();
                }
                fileImage.createNewFile();
                ALog.i(fileImage.getAbsolutePath()+"create");
                // The authority has to match a FileProvider declared for this app, and the file
                // must sit under one of its configured paths, or getUriForFile throws.
                imageUri = FileProvider.getUriForFile(MainActivity.this, "com.mitevan.skylabpro.fileProvider",fileImage);
                ALog.i("imageUri="+imageUri);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // These grants let the camera app write the photo into this app's private file
                // through the content URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The photo result comes back to this activity with request code 1013.
                startActivityForResult(intent,1013);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGetWeiXiaoAppInfo(){
            ALog.i("读取微校 信息");
            if(teachSoft!=null) {
                // WebView methods must run on the UI thread. If no token has been stored yet, the
                // page gets no reply.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("token", teachSoft);
                            // JSONObject.toString yields an object literal, so the page's function
                            // receives an object and not a string.
                            mWebView.loadUrl("javascript:updateToken(" + object + ")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        /***
         * web调用安卓小车视频录制
         * @param videoName
         */
        @JavascriptInterface
        public void webCarVideoRecord(String videoName){
            try {
                // Malformed JSON makes this throw, so the recorder is started only for parseable
                // input.
                JSONObject jsonObject = new JSONObject(videoName);
                Intent intent = new Intent(MainActivity.this, CarVideoActivity.class);
                // The recording result returns with request code 1016.
                startActivityForResult(intent,1016);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /****
         * web读取小车视频时间
         * @param videoName
         */
        @JavascriptInterface
        public void webCarVideoLength(String videoName){
            try {
                JSONObject jsonObject = new JSONObject(videoName);
                String name = jsonObject.getString("videoName");
                String path = getFilesDir().getAbsolutePath()+"/"+ name;
                // The name comes from the page, so the file is opened only if it resolves inside
                // the app files directory and exists.
                if(isInsideFilesDir(path) && new File(path).exists()) {
                    // Kept in the field so that later webCarVideoFrame calls read frames from this
                    // same video.
                    metadataRetrieve = new MediaMetadataRetriever();
                    metadataRetrieve.setDataSource(path);
                    // The duration is a string of milliseconds and can be null if the file holds
                    // no duration.
                    String video_per_time = metadataRetrieve.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                jsonObject.put("videoTime", video_per_time);
                                mWebView.evaluateJavascript("javascript:carVideoLengthUpload("+jsonObject+")", null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private boolean isInsideFilesDir(String path) {
            try {
                String base = getFilesDir().getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                // Canonical paths resolve ".." and symlinks before the check. The added separator
                // stops a sibling folder such as "files2" from matching and also rejects the files
                // directory itself.
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                e.printStackTrace();
                // If a path can't be resolved, it is treated as outside the directory.
                return false;
            }
        }

        @JavascriptInterface
        public void webCarVideoFrame(String jsObj){
            try {
                JSONObject jsonObject = new JSONObject(jsObj);
                long time = jsonObject.getLong("frameTime");
                // The retriever is set only by webCarVideoLength, so a frame request before any
                // successful length call does nothing.
                if(metadataRetrieve!=null) {
                    // frameTime comes in milliseconds, but getFrameAtTime takes microseconds. For
                    // example, 1500 ms becomes 1,500,000. CLOSEST_SYNC returns the nearest key
                    // frame, so the image can come from slightly before or after the requested
                    // time.
                    Bitmap bitmap = metadataRetrieve.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    jsonObject.put("img", "data:image/jpeg;base64," + bitmapToBase64Car(bitmap));
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.evaluateJavascript("javascript:CarVideoFrameUpload(" + jsonObject + ")", null);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Receives connectivity changes and asks the shared WebSocketManager to reconnect once a
     * usable network returns.
     */
    public class NetStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ALog.i("websocketmanager action=" + action);
            // This string is the system connectivity-change broadcast action.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) SkylabApplicaiton.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // Reconnect only when an active network exists and is available, so losing the
                // network does not trigger a reconnect.
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    ALog.i("WebSocketManager 监听到可用网络切换,调用重连方法");
                    WebSocketManager.getInstance().reconnect();
                }
            }
        }
    }

    class PhotoTable {
        public String col;
        public String rol;
        public String row;
    }
}
