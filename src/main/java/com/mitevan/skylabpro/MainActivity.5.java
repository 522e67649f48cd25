package com.mitevan.skylabpro;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.huawei.hms.ml.scan.HmsScan;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.manager.SensorManager;
import com.mitevan.manager.UploadUtils;
import com.mitevan.manager.VideoUploadListener;
import com.mitevan.util.CameraUtil;
import com.mitevan.util.UploadHandler;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yrom.screenrecorder.core.RESAudioClient;
import net.yrom.screenrecorder.core.RESCoreParameters;
import net.yrom.screenrecorder.rtmp.RESFlvData;
import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;
import net.yrom.screenrecorder.task.RtmpStreamingSender;
import net.yrom.screenrecorder.task.ScreenRecorder;
import net.yrom.screenrecorder.tools.LogTools;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr{

    WebSocketManager mWebSocketManager;

    WebView mWebView;

    SensorManager mSensorManager;
    String screenInfo;

    private Uri imageUri;
    private UploadHandler uploadHandler;

    private Handler mHandle;
    private Dialog mLoadingDialog;
    private MediaProjectionManager mediaProjectionManager;

    private int parentWidth;
    private RtmpStreamingSender streamingSender;
    private ScreenRecorder mVideoRecorder;
    private RESAudioClient audioClient;
    private MediaProjection mediaProjection;
    private RESCoreParameters coreParameters;
    private boolean isRecording;
    private ExecutorService executorService;
    DraggingButton draggingButton;
    Dialog loginDialog;

    private void welt(int des, View view) {
        if (isLeftSide(view)){//如果界面在左边
            if(isRightSide(view)){//而且距离右边也合适
                //不管
            }else{
                if(des >= parentWidth / 2){
                    view.animate().setInterpolator(new DecelerateInterpolator()).setDuration(500).xBy(parentWidth -  view.getWidth() - view.getX()).start();
                }
            }
        }else {
            if(des >= parentWidth / 2){
                view.animate().setInterpolator(new DecelerateInterpolator()).setDuration(500).xBy(parentWidth -  view.getWidth() - view.getX()).start();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    private void createScreenCapture() {

        isRecording=true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, 1009);
                mHandle.obtainMessage(1012,true).sendToTarget();
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    private void stopScreenRecord() {
        mVideoRecorder.quit();
        mVideoRecorder=null;
        if(streamingSender!=null){
            streamingSender.sendStop();
            streamingSender.quit();
            streamingSender=null;
        }

        if(executorService!=null){
            executorService.shutdown();
            executorService = null;
        }
    }


    private void startExpandWeb(String url) {

        String herf = "http://"+mWebSocketManager.getWebsocketIp()+url;
        ALog.i("url="+herf);

        if(url.startsWith("http")){
            Intent intent = new Intent(MainActivity.this,ExpandActivity.class);
            intent.putExtra("url",url);
            startActivity(intent);
        }else {
            if (mSensorManager.getExpandRemoteListener() != null){
                mSensorManager.getExpandRemoteListener().OnRefreshWeb(herf);
            }else{
                Intent intent = new Intent(MainActivity.this,ExpandActivity.class);
                intent.putExtra("url",herf);
                startActivity(intent);
            }
        }

    }


    private String row ="",col ="";
    private PhotoTable imgTable = new PhotoTable();

    private void videoCapture() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,6);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,10);
        startActivityForResult(takeVideoIntent, 1002);
    }

    private String rtmpAddr ="rtmp://192.168.0.156:1935/videolive";
    private boolean screenRecordFlag =false;
    private MediaProjection screenmediaProjection = null;
    private VirtualDisplay virtualDisplay;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ALog.i("request code ="+requestCode + " resultcode ="+resultCode);
        switch (requestCode) {
            //屏幕截图
            case 22: {
                super.onActivityResult(requestCode, resultCode, data);
                Log.e("whh0914", "captureScreen...");
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                Log.e("whh0914", "displayMetrics width=" + width + ", height=" + height);

                //step1：准备ImageReader  PixelFormat.RGBA_8888与 bmp.Config.ARGB_8888是对应的
                final ImageReader mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                //step2：准备projection
                final MediaProjection imgMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                //step3：同时传入projection和imageReader
                final VirtualDisplay virtualDisplay = imgMediaProjection.createVirtualDisplay("screen-mirror",
                        width, height, metrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(),
                        null, null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Image image = mImageReader.acquireLatestImage();
                            if (image != null) {
                                Image.Plane[] planes = image.getPlanes();
                                ByteBuffer buffer = planes[0].getBuffer();
                                int imgWidth = image.getWidth();
                                int imgHeight = image.getHeight();
                                Log.e("whh0914", "image width=" + imgWidth + ", height=" + imgHeight);

                                // 每个像素的间距
                                int pixelStride = planes[0].getPixelStride();
                                // 总的间距
                                int rowStride = planes[0].getRowStride();
                                int rowPadding = rowStride - pixelStride * imgWidth;

                                // 多了一些的width + rowPadding / pixelStride
                                Bitmap bitmap = Bitmap.createBitmap(imgWidth + rowPadding / pixelStride, imgHeight,
                                        Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(buffer);
                                Bitmap bmSS = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight(),false);
                                if (bmSS != null) {
                                    ALog.i("屏幕截图成功!");
                                    String base64Str = bitmapToBase64(bmSS);
                                    UploadUtils.uploadScreenshot("",base64Str,screenInfo,new VideoUploadListener(){


                                        @Override
                                        public void OnVideoUploadStatus(String status) {

                                            ALog.i("");
                                            if(status.equals("success")){
                                                JSONObject jsonObject = new JSONObject();
                                                try {
                                                    jsonObject.put("img","data:image/jpeg;base64,"+base64Str);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                mWebView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mWebView.loadUrl("javascript:UploadScreenShort("+jsonObject.toString()+")");
                                                    }
                                                });
                                            }else{
                                                mHandle.obtainMessage(1010,"截屏失败").sendToTarget();
                                            }
                                        }
                                    });
                                }
                                bmSS.recycle();
                            }
                        } catch (Exception e) {
                            ALog.i("截图出现异常：" + e.toString());
                        } finally {
                            if (mImageReader != null) {
                                mImageReader.close();
                            }
                            if (virtualDisplay != null) {
                                virtualDisplay.release();
                            }
                            // 截图完毕后释放资源
                            mImageReader.setOnImageAvailableListener(null, null);
                            imgMediaProjection.stop();
                        }
                    }
                }, 100);
                break;
            }
            case 10016:
                screenmediaProjection = mediaProjectionManager.getMediaProjection(RESULT_OK, data);
                break;
            case 1018:

                if(data != null){
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("rowIndex",imgTable.row);
                        jsonObject.put("cellIndex",imgTable.col);
                        String url = data.getStringExtra("url");
                        if(url!=null){
                            jsonObject.put("img","image#"+url);

                            ALog.i("json="+jsonObject);
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("UpdatePhoto(" + JSONObject.quote(jsonObject.toString()) + ")", null);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1002:

                if(data != null){
                    String cancel = data.getStringExtra("cancel");
                    if(cancel!=null){
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject cancleJson = new JSONObject();
                                try {
                                    cancleJson.put("recordingVideoState",cancel);
                                    ALog.i("cancel="+cancleJson.toString());
                                    mWebView.loadUrl("javascript:UpdateStuRecordingVideoState("+cancleJson.toString()+")");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    videoUpload(data.getStringExtra("video_path"));
                }


                break;

            case 1010:

                if (data != null) {
                    Uri uriVideo = data.getData();
                    ALog.i("uri="+uriVideo.toString());
                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(
                                uriVideo);
                        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                        onlyBoundsOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(imageStream, null,
                                onlyBoundsOptions);

                        onlyBoundsOptions.inSampleSize = 4;// 设置缩放比例
                        ALog.i("options.inSampleSize="
                                + onlyBoundsOptions.inSampleSize);
                        onlyBoundsOptions.inJustDecodeBounds = false;
                        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                        onlyBoundsOptions.inDither = true;

                        Bitmap bitmap = BitmapFactory.decodeStream(
                                getContentResolver().openInputStream(uriVideo),
                                null, onlyBoundsOptions);

                        String base64Str = bitmapToBase64(bitmap);

                        JSONObject jsonObject1=new JSONObject();
                        jsonObject1.put("usertype","Teacher");
                        jsonObject1.put("img","base64image#data:image/jpg;base64,"+base64Str);


                        imgUpload(bitmap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                break;
            case 1017:

                if(data != null){
                    loginDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "请等待。。");
                    HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
                    String ret =obj.getOriginalValue();
                    ALog.i("websocket status="+mWebSocketManager.getStatus());
                    if(ret !=null && !"".equals(ret)){
                        if(!ret.contains("dislzstudentuse")){
                            JSONObject loginQrCodeJson = new JSONObject();
                            try {
                                loginQrCodeJson.put("loginQrCodeInfo",ret);
                                loginQrCodeJson.put("groupDevName", mWebSocketManager.getNewMac());
                                mHandle.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mWebView.loadUrl("javascript: UploadLoginQrCodeInfo("+loginQrCodeJson.toString()+")");
                                                ALog.i("scan log ="+loginQrCodeJson.toString());
                                                WeiboDialogUtils.closeDialog(loginDialog);
                                            }
                                        });
                                    }
                                },1000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }else{
                            mWebView.loadUrl("http://"+ret);
                        }
                    }else{
                        Toast.makeText(MainActivity.this,"网络连接失败，请设置网络后重新扫码",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                //打开蓝牙
            case 1001:
                ALog.i("蓝牙打开");
                mSensorManager.initBle();
                break;
            //扫码
            case 1004:
                ALog.i("扫码返回");
                break;
            case 1005:
                if(data != null){
                    loginDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "请等待。。");
                    String ret = data.getStringExtra("SCAN_RESULT");


                    ALog.i("websocket status="+mWebSocketManager.getStatus());
                    if(ret !=null && !"".equals(ret)){
                        if(!ret.contains("dislzstudentuse")){

                            JSONObject loginQrCodeJson = new JSONObject();
                            try {
                                loginQrCodeJson.put("loginQrCodeInfo",ret);
                                loginQrCodeJson.put("groupDevName", mWebSocketManager.getNewMac());


                                mHandle.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mWebView.loadUrl("javascript: UploadLoginQrCodeInfo("+loginQrCodeJson.toString()+")");
                                                ALog.i("scan log ="+loginQrCodeJson.toString());
                                                WeiboDialogUtils.closeDialog(loginDialog);
                                            }
                                        });
                                    }
                                },1000);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }else{
                            mWebView.loadUrl("http://"+ret);
                        }
                    }else{
                        Toast.makeText(MainActivity.this,"网络连接失败，请设置网络后重新扫码",Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case 1006: {
                mSensorManager.setScreenOccupy(false);
                ALog.i("teacher photo");
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(
                            imageUri);
                    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                    onlyBoundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStream, null,
                            onlyBoundsOptions);

                    onlyBoundsOptions.inSampleSize = 4;// 设置缩放比例
                    ALog.i("options.inSampleSize="
                            + onlyBoundsOptions.inSampleSize);
                    onlyBoundsOptions.inJustDecodeBounds = false;
                    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                    onlyBoundsOptions.inDither = true;

                    Bitmap bitmap = BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(imageUri),
                            null, onlyBoundsOptions);

                    String base64Str = bitmapToBase64(bitmap);

                    imgUpload(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 1007:
                if (resultCode == RESULT_OK && data != null) {
                    // 解析上面的getExtras()

                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");


                    String base64Str = bitmapToBase64(bitmap);
                    // 显示图片
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("row",imgTable.row);
                        jsonObject.put("col",imgTable.col);
                        jsonObject.put("img","base64image#data:image/jpg;base64,"+base64Str);
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdatePhoto("+jsonObject.toString()+")");
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 1008:
            case 1009: {
                MediaProjection normalmediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                if (normalmediaProjection == null) {
                    Log.e("@@", "media projection is null");
                        draggingButton.setVisibility(View.GONE);
                        screenRecordFlag = false;
                    isRecording=false;
                    return;
                }
                //录屏
                if (TextUtils.isEmpty(rtmpAddr)) {
                    Toast.makeText(this, "rtmp address cannot be null", Toast.LENGTH_SHORT).show();
                    return;
                }

                streamingSender = new RtmpStreamingSender();
                streamingSender.sendStart(rtmpAddr);
                RESFlvDataCollecter dataCollecter = new RESFlvDataCollecter() {
                    @Override
                    public void collect(RESFlvData flvData, int type) {
                        if (streamingSender != null) {
                            streamingSender.sendFood(flvData, type);
                        }
                    }
                };
                coreParameters = new RESCoreParameters();

                    audioClient = new RESAudioClient(coreParameters);
                if (audioClient.prepare()) {
                        mVideoRecorder = new ScreenRecorder(dataCollecter, 1280, 720, 800000, 1, normalmediaProjection);
                        mVideoRecorder.start();
                        audioClient.start(dataCollecter);
                } else {
                    LogTools.d("!!!!!audioClient.prepare()failed");
                    return;
                }
                executorService=Executors.newCachedThreadPool();
                executorService.execute(streamingSender);
                Toast.makeText(this,"开始投屏。。。",Toast.LENGTH_SHORT).show();
              break;
            }

            case 1011: {
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(
                            imageUri);
                    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                    onlyBoundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStream, null,
                            onlyBoundsOptions);

                    onlyBoundsOptions.inSampleSize = CameraUtil.calculateInSampleSize(onlyBoundsOptions, 720, 480);// 设置缩放比例
                    ALog.i("options.inSampleSize="
                            + onlyBoundsOptions.inSampleSize);
                    onlyBoundsOptions.inJustDecodeBounds = false;
                    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                    onlyBoundsOptions.inDither = true;

                    Bitmap bitmap = BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(imageUri),
                            null, onlyBoundsOptions);
                    if (bitmap == null) {
                        break;
                    }
                    Bitmap compressedBitmap = CameraUtil.compressImage(bitmap);

                    JSONObject jsonObj2 = new JSONObject();
                    jsonObj2.put("rowIndex", imgTable.row);
                    jsonObj2.put("cellIndex", imgTable.col);

                    String ip = getLocal();

                    if (ip != null && !"".equals(ip)) {
                        UploadUtils.uploadFile(this, compressedBitmap, "http://" + ip + "/Api/File/UploadPicWithThumbnail ", null, null, new VideoUploadListener() {
                            @Override
                            public void OnVideoUploadStatus(String status) {

                                try {
                                    jsonObj2.put("img", "image#" + status);
                                } catch (JSONException e) {

                                }
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.evaluateJavascript("UpdatePhoto(" + JSONObject.quote(jsonObj2.toString()) + ")", null);
                                    }
                                });

                                ALog.i("jsonObjectImg=" + jsonObj2.toString());
                            }
                        });
                    } else {
                        ALog.i("ip nulls");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 1012:
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:stopliveBroadcast()");
                    }
                });
                break;

            case 1013: {
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(
                            imageUri);
                    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                    onlyBoundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStream, null,
                            onlyBoundsOptions);

                    onlyBoundsOptions.inSampleSize = 1;// 设置缩放比例
                    ALog.i("options.inSampleSize="
                            + onlyBoundsOptions.inSampleSize);
                    onlyBoundsOptions.inJustDecodeBounds = false;
                    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                    onlyBoundsOptions.inDither = true;

                    String base64Str = bitmapToBase64(BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(imageUri),
                            null, onlyBoundsOptions));

                    JSONObject jsonObj3 = new JSONObject();
                    jsonObj3.put("url", base64Str);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:setBase64(" + jsonObj3.toString() + ")");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 1014:
                uploadHandler.onResult(resultCode, data);
                break;

                //选择图片上传
            case 1025:
                if (data != null) {
                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(
                                data.getData());
                        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                        onlyBoundsOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(imageStream, null,
                                onlyBoundsOptions);

                        onlyBoundsOptions.inSampleSize = 4;// 设置缩放比例
                        ALog.i("options.inSampleSize="
                                + onlyBoundsOptions.inSampleSize);
                        onlyBoundsOptions.inJustDecodeBounds = false;
                        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                        onlyBoundsOptions.inDither = true;

                        Bitmap bitmap = BitmapFactory.decodeStream(
                                getContentResolver().openInputStream(data.getData()),
                                null, onlyBoundsOptions);

                        JSONObject jsonObj2 = new JSONObject();
                        jsonObj2.put("rowIndex", imgTable.row);
                        jsonObj2.put("cellIndex", imgTable.col);

                        String ip = getLocal();

                        if (ip != null && !"".equals(ip)) {
                            mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传..");
                            UploadUtils.uploadFile(this, bitmap, "http://" + ip + "/Api/File/UploadPicWithThumbnail ", null, null, new VideoUploadListener() {
                                @Override
                                public void OnVideoUploadStatus(String status) {

                                    WeiboDialogUtils.closeDialog(mLoadingDialog);

                                    try {
                                        jsonObj2.put("img", "image#" + status);
                                    } catch (JSONException e) {

                                    }
                                    mWebView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.evaluateJavascript("UpdatePhoto(" + JSONObject.quote(jsonObj2.toString()) + ")", null);
                                        }
                                    });

                                    ALog.i("jsonObjectImg=" + jsonObj2.toString());
                                }
                            });
                        } else {
                            ALog.i("ip nulls");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                break;

            //选择视频上传
            case 1026:
                if (data != null) {
                    Uri uri = data.getData();
                    ALog.i("url=" + uri);
                    Cursor cursor = null;
                    String videoPath;
                    try {
                        String[] filePathColumns = {"_data"};
                        cursor = getContentResolver().query(uri, filePathColumns, null, null, null);
                        int columnIndex = cursor.getColumnIndexOrThrow("_data");
                        cursor.moveToFirst();
                        videoPath = cursor.getString(columnIndex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    videoUpload(videoPath, false);
                } else {
                    ALog.i("未选择视频");
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject cancleJson = new JSONObject();
                            try {
                                cancleJson.put("recordingVideoState", "cancle");
                                ALog.i("cancel=" + cancleJson.toString());
                                mWebView.loadUrl("javascript:UpdateStuRecordingVideoState(" + cancleJson.toString() + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;

            //上传学生拍摄视频
            case 1021:
                ALog.i("学生视频返回");
                if (data != null) {
                    mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传..");
                    String cancel = data.getStringExtra("cancel");
                    if (cancel != null) {
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                    }
                    String path = data.getStringExtra("video_path");
                    ALog.i("video="+path);
                    homeWorkVideoUpload(path,true);
                }
                break;
            //视频选择上传
            case 1022:
                if (data != null) {
                    mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传..");
                    //获得视频文件的Uri
                    Uri selectedvideo = data.getData();
                    ALog.i("selectedvideo="+selectedvideo.toString());
                    /*以下为对Uri的处理，获得视频文件的绝对路径*/

                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    Cursor c = MainActivity.this.getContentResolver().query(selectedvideo,filePathColumns, null,null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePathColumns[0]);
                    String filePath = c.getString(columnIndex);
                    ALog.i("video="+filePath);
                    c.close();
                    homeWorkVideoUpload(filePath,false);
                }
                break;
            //录音上传
            case 1023:
                if (data != null) {
                    mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传..");
                    String audio = data.getStringExtra("path");
                    if(audio!=null&&!"".equals(audio)){
                        homeworkAudioUpload(audio);
                    }

                }
                break;


            default:
                break;
        }

    }
}
