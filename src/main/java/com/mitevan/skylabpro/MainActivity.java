package com.mitevan.skylabpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.nodemedia.NodeCameraView;
import cn.nodemedia.NodePublisher;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.audio.RecordThreadManager;
import com.mitevan.manager.SensorManager;
import com.mitevan.mediarecorder.MediaRecordService;
import com.mitevan.sensor.SensorConnectedListener;
import com.mitevan.sensor.SensorInfoChangeListener;
import com.mitevan.util.BezierSketchView;
import com.mitevan.util.DragView;
import com.mitevan.util.UploadHandler;
import java.util.concurrent.ExecutorService;

import net.yrom.screenrecorder.core.RESAudioClient;
import net.yrom.screenrecorder.core.RESCoreParameters;
import net.yrom.screenrecorder.task.RtmpStreamingSender;
import net.yrom.screenrecorder.task.ScreenRecorder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the WebView and bridges its page to native capture, sensors and WebSocket.
 * Results are handed back by injecting "javascript:" calls, which must run on the UI thread, so
 * worker threads post them to mWebView.
 */
public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {

    //时间间隔
    private static final int BLE_INTERVAL = 20;
    static private String HOME_PAGE = "SignInWX.html";

    private static final int WEB_LIVE_STOP = 1012;
    private static final int WEB_PHOTO_BASE64 = 1013;
    private static final int REQUEST_CODE_SCAN_ONE=1017;

    public static final int EVENT_SCREENSHOT = 22;

    /**
     * Intent 请求码
     */
    private static final int VIDEO_CAPTURE  = 1002;
    private static final int CAMERA_OPEN    = 1;
    private static final int REQUEST_PICK_IMG = 1015;
    private static final int BLUETOOTH_OPEN=1001;
    private static final int LOCATION_REQUEST=1003;
    private static final int HOME_WORK_IMPORT = 1022;
    private static final int HOME_WORK_RECORD = 1021;
    private static final int HOME_WORK_AUDIO = 1023;//录音回调
    private static final int CAR_VIDEO_RECORD = 1016;//视频拍摄回调
    private static final int PHOTO_FROM_ALBUM = 1010;
    private static final int PHOTO_CAPTURE = 1018;//拍照返回
    private static final int FILECHOOSER_RESULTCODE = 1014;//文件选择器

    private static final int PHOTO_STUDENT_FROM_ALBUM = 1025;
    private static final int VIDEO_STUDENT_FROM_ALBUM = 1026;
    /**
     * Message code
     */
    private static final int MSG_DIALOG_PROMPT = 1011;
    /**
     * Message codes are used as Message.what on mHandle (see MSG_FLOAT_VIDEO and
     * MSG_DIALOG_DISMISS below). They are a separate number space from the activity request codes,
     * so shared values such as 1001 or 1012 do not collide between the two groups.
     */
    private static final int MSG_DIALOG_DISMISS = 1001;
    private static final int MSG_ONE_TIME = 1002;
    private static final int MSG_TWO_TIME = 1003;
    private static final int MSG_THREE_TIME = 1004;
    private static final int MSG_FOUR_TIME = 1005;
    private static final int MSG_WEBSOCKET_MESSAGE = 1006;
    private static final int MSG_VOICE_RECORD  =  1007;
    private static final int MSG_VOICE_UPLOAD = 1008;
    private static final int MSG_WEBSOCKET = 1009;
    private static final int MSG_TOAST = 1010;
    private static final int MSG_SCREEN_RECORD = 1012;
    private static final int MSG_WEBVIEW_SCREEN = 1014;
    private static final int MSG_BIAOZHU = 1013;
    private static final int MSG_BIAOZHU_SHOW = 1015;
    private static final int MSG_BIAOZHU_HIDE = 1016;
    private static final int MSG_TAECHER_PERIOD = 1017;
    private static final int MSG_FLOAT_VIEW = 1018;
    private static final int MSG_FLOAT_VIDEO = 1019;
    private static final int MSG_FLOAT_VIEW_HIDE = 1020;

    /**
     * Reconnects the WebSocket singleton when connectivity changes. Other actions are ignored, and
     * so is a change that leaves no network or an unavailable one.
     */
    public class NetStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ALog.i("websocketmanager action="+action);
            // Only CONNECTIVITY_ACTION is handled, so registering this receiver for other actions
            // has no effect.
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    SkylabApplicaiton.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                ALog.i("WebSocketManager 监听到可用网络切换,调用重连方法");
                WebSocketManager.getInstance().reconnect();
            }
            }
        }
    }

    WebView mWebView;
    WebSettings mWebSetting;
    private Handler mHandle;

    NetStatusReceiver netStatusReceiver;
    WebSocketManager mWebSocketManager;

    SensorManager mSensorManager;
    //蓝牙管理
    BluetoothAdapter mBlueToothAdapter;
    BluetoothManager mBluetoothManager;

    private Dialog mLoadingDialog;

    /**
     * Static, so the one-second window is shared by every instance of this activity.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    //清除用画笔
    private static Paint sAlphaPaint = new Paint();

    //声音录制管理
    RecordThreadManager recordThreadManager;

    //手机wakeLock
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    //图片获取
    String photoPath;//保存图片路径
    private Uri imageUri;

    /**
     * Holds three string fields per media kind, one table for images and one for video.
     */
    class PhotoTable{
        public String col;
        public String rol;
        public String row;
    }
    private PhotoTable imgTable = new PhotoTable();
    private PhotoTable videoTable = new PhotoTable();
    //上传图片
    private static final int PHOTO_CODE  = 1007;
    private static final int PHOTO_CODE_TEACHER  = 1006;
    private static final int PHOTO_CODE_STUDENT  = 1011;
    private static final int SCREEN_CAP  = 1008;
    private static final int SCREEN_RECORD  = 1009;
    private UploadHandler uploadHandler;

    private static final int SCAN_CODE  = 1004;//扫码
    private static final int SCAN_LOG = 1005;
    //数据筛选
    private boolean sensorOneEnableFlag = true;
    private boolean sensorTwoEnableFlag = true;
    private boolean sensorThreeEnableFlag = true;
    private boolean sensorFourEnableFlag = true;

    public static final int REQUEST_MEDIA_PROJECTION = 10016;
    //web默认高度
    private int webViewHeight = 0;


    private ExecutorService executorService;
    private String teachingRecordId = "";
    private String groupId = "";
    private String row = "";
    private String col = "";
    private boolean isTeacherFlag = false;
    String webTeachingRecordId = null;
    String lastWebTeachingRecordId = null;
    //直播
    private NodeCameraView pushSurface;
    private NodePublisher nodePublisher;
    private String rtmpAddr = "rtmp://192.168.0.156:1935/videolive";

    /**
     * 直播录制控制
     */
    private boolean screenRecordFlag = false;

    //直播录屏
    private ScreenRecorder mVideoRecorder;
    private RESCoreParameters coreParameters;
    private RESAudioClient audioClient;
    private RtmpStreamingSender streamingSender;
    private boolean isRecording;
    private boolean isStarting;

    //录屏/截屏
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    private MediaProjection screenmediaProjection = null;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private MediaCodec mediaCodec;
    private MediaRecordService mediaRecordService;
    String screenInfo;

    private Camera mCamera;

    DragView stuLiveBg;
    ImageView stuClose;
    DraggingButton draggingButton;
    FloatView floatRecordView;

    //拖拽
    private boolean isDrag;
    private int lastX;
    private int lastY;
    private int parentWidth;
    private int parentHeight;
    private int slop;

    RelativeLayout biaozhuzhedang;
    RelativeLayout rootView;
    RelativeLayout biaozhuBg;
    BezierSketchView biaozhuImageView;
    ImageView biaozhuBack;
    ImageView biaozhuSize1;
    ImageView biaozhuSize2;
    ImageView biaozhuSize3;
    ImageView biaozhuSize4;
    ImageView biaozhuEraser;
    JSONObject biaozhuJson;
    BiaozhuInfo biaozhuInfo = new BiaozhuInfo();
    Button screenBtn;

    Dialog loginDialog;
    private AlertDialog dialog;
    Button btn;
    Button lupingBtn;
    Button liveBtn;

    MediaMetadataRetriever metadataRetrieve;

    Button chainCloseBtn;
    RelativeLayout chainBg;
    WebView chainView;

    String teachSoft = null;
    boolean hasRefuse = false;
    boolean voicePlay = false;
    int db = 0;
    int frequency = 0;
    private boolean flagFirst = false;
    private boolean isstartservice = true;

    /**
     * A null or empty path is dropped. Any other path goes to mHandle as MSG_FLOAT_VIDEO, so the
     * handler never sees an empty path.
     */
    FloatViewListener listener = new FloatViewListener() {
        @Override
        public void onVideoFinishListener(String path) {
            ALog.i("path="+path);
            if(path==null||"".equals(path)){
            }else{
                mHandle.obtainMessage(MSG_FLOAT_VIDEO,path).sendToTarget();
            }
        }
    };

    //传感器1数据回调
    private SensorInfoChangeListener sensorInfoChangeListener1 = new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(JSONObject data) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + String.valueOf(data) + ")");
                    // Cleared only after the first data frame has reached the page, and never set
                    // back to true here.
                    sensorOneEnableFlag = false;
                }
            });
        }

        @Override
        public void OnSensorReceiveInfo(JSONObject info) {
            ALog.i("device sensor info=" + info);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + String.valueOf(info) + ")");
                }
            });
        }
    };
    //传感器2数据回调
    private SensorInfoChangeListener sensorInfoChangeListener2 = new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(JSONObject data) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + String.valueOf(data) + ")");
                    sensorTwoEnableFlag = false;
                }
            });
        }

        @Override
        public void OnSensorReceiveInfo(JSONObject info) {
            ALog.i("device sensor info=" + info);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + String.valueOf(info) + ")");
                }
            });
        }
    };
    //传感器3数据回调
    private SensorInfoChangeListener sensorInfoChangeListener3 = new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(JSONObject data) {
            ALog.i("device 3 realtime data= " + data);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + String.valueOf(data) + ")");
                    sensorThreeEnableFlag = false;
                }
            });
        }

        @Override
        public void OnSensorReceiveInfo(JSONObject info) {
            ALog.i("device sensor info=" + info);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + String.valueOf(info) + ")");
                }
            });
        }
    };
    //传感器4数据回调
    private SensorInfoChangeListener sensorInfoChangeListener4 = new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveData(JSONObject data) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + String.valueOf(data) + ")");
                    sensorFourEnableFlag = false;
                }
            });
        }

        @Override
        public void OnSensorReceiveInfo(JSONObject info) {
            ALog.i("device sensor info=" + info);
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + String.valueOf(info) + ")");
                }
            });
        }
    };
    //传感器连接状态变化
    private SensorConnectedListener sensorInfoChangeListener = new SensorConnectedListener() {
        @Override
        public void OnsensorConnectedChange(String s) {
            // mHandle may still be null if a sensor reports before the handler exists.
            if (mHandle != null) {
                mHandle.obtainMessage(MSG_DIALOG_DISMISS).sendToTarget();
            }
        }
    };

    boolean softInput = true;
    boolean screenFlag = true;

    static {
        // CLEAR mode erases whatever it draws over to transparent pixels, whatever the colour, so
        // this paint acts as an eraser.
        sAlphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        sAlphaPaint.setColor(0);
    }

    //距上次点击不少于MIN_CLICK_DELAY_TIME时返回true
    private boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        boolean flag = curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME;
        lastClickTime = curClickTime;
        return flag;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Kept for logging around screenshots.
        focus = hasFocus;
        ALog.i("focus="+focus);
    }

    boolean focus = true;
    //截屏
    private void screenWebViewTest(JSONObject obj){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        try {
            int origin_x = (int) (obj.getInt("origin_x") * dm.density);
            int origin_y = (int) (obj.getInt("origin_y") * dm.density);
            int width = (int) (obj.getInt("width") * dm.density);
            int height = (int) (obj.getInt("height") * dm.density);
            boolean needToServer = false;
            if(obj.has("needToServer")){
                needToServer = obj.getBoolean("needToServer");
            }
            // Sized to the WebView, not to the full window.
            final Bitmap bitmap = Bitmap.createBitmap(mWebView.getWidth(),mWebView.getHeight(),Bitmap.Config.ARGB_8888);
            // PixelCopy on a Window needs API 26. Below that, nothing is captured and the page
            // gets no callback.
            if(Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.O)
            {
            }else{
                // getScreenOccupy works as a busy lock. A request that arrives while a capture is
                // running is dropped without a reply. Every path after setting it must clear it,
                // or later captures stop for good. Failure and exception paths clear it here, and
                // success clears it after the JS call in screenBmpUpload.
                if(!mSensorManager.getScreenOccupy()) {
                    mSensorManager.setScreenOccupy(true);
                    ALog.i("focus="+focus);
                    try {
                        final boolean finalNeedToServer = needToServer;
                        PixelCopy.request(getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int i) {
                                if (i == PixelCopy.SUCCESS) {
                                    screenBmpUpload(bitmap, origin_x, origin_y, width, height, finalNeedToServer);
                                } else {
                                    ALog.i("标注截屏失败");
                                    mSensorManager.setScreenOccupy(false);
                                }
                            }
                        }, new Handler());
                    } catch (IllegalArgumentException e) {
                        ALog.i("error=" + e.toString());
                        mSensorManager.setScreenOccupy(false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //图片上传
    private void screenBmpUpload(Bitmap bitmap,int origin_x,int origin_y,int width,int height,boolean needToServer){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                        int bitmap_width = bitmap.getWidth();
                        int bitmap_height = bitmap.getHeight();
                        // If the rectangle does not fit, the whole bitmap is sent instead of
                        // failing. For a 1080-wide bitmap, origin_x 600 with width 600 gives 1200
                        // > 1080, so the full image goes up uncropped.
                        boolean errflag = false;
                        if(width<=0){
                            ALog.i("width=" + width);
                            errflag = true;
                        }
                        if(height<=0){
                            errflag = true;
                        }
                        if(origin_x+width>bitmap_width){
                            errflag = true;
                        }
                        if(origin_y+height>bitmap_height){
                            errflag = true;
                        }
                        Bitmap cutBitmap = null;
                        if(errflag){
                            cutBitmap = bitmap;
                        }else{
                            cutBitmap = Bitmap.createBitmap(bitmap, origin_x, origin_y, width, height);
                        }

                        String imgBase64 = bitmapToBase64Biaozhu(cutBitmap);
                        JSONObject upJson = new JSONObject();
                        try {
                            upJson.put("img", "data:image/png;base64," + imgBase64);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    // needToServer chooses the page function: UploadScreenShortWithRectToServer
                    // when true, UploadScreenShortWithRect otherwise.
                    final boolean finalNeedToServer = needToServer;
                    mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(finalNeedToServer){
                                    mWebView.loadUrl("javascript:UploadScreenShortWithRectToServer(" + String.valueOf(upJson) + ")");
                                }else{
                                    mWebView.loadUrl("javascript:UploadScreenShortWithRect(" + String.valueOf(upJson) + ")");
                                    ALog.i("学生上传");
                                }
                                // Releases the capture lock only after the page call has been
                                // queued on the UI thread.
                                mSensorManager.setScreenOccupy(false);
                            }
                        });

                }
            }
        }).start();
    }

    /**
     * Worker-thread variant of the screenshot upload. It does not take the screen-occupy lock, so
     * it can run alongside screenWebViewTest.
     */
    public void screenUpload(JSONObject jsonObject){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                                /*
                获取截屏图片并裁剪图片
                 */
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int origin_x = (int) (jsonObject.getInt("origin_x") * dm.density);
                    int origin_y = (int) (jsonObject.getInt("origin_y") * dm.density);
                    int width = (int) (jsonObject.getInt("width") * dm.density);
                    int height = (int) (jsonObject.getInt("height") * dm.density);
                    boolean needToServer = false;
                    if(jsonObject.has("needToServer")){
                        needToServer = jsonObject.getBoolean("needToServer");
                    }
                    Bitmap bitmap =null;
                    // With a MediaProjection it captures the whole screen. Without one it draws
                    // only this activity's decor view, which leaves out other windows and surface
                    // content.
                    if(screenmediaProjection!=null){
                        bitmap = screenShot(screenmediaProjection);
                    }else {
                        View rootView = getWindow().getDecorView();
                        bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        rootView.draw(canvas);
                    }
                    if (bitmap != null) {
                        //裁剪图片
                        int bitmap_width = bitmap.getWidth();
                        // Width and height are clamped to the bitmap, but the origin is not. For a
                        // 1080-wide bitmap, width 1200 becomes 1080. Any non-zero origin_x then
                        // makes createBitmap throw IllegalArgumentException, which this catch does
                        // not handle.
                        int b_width = 0;
                        if (width > bitmap_width) {
                            b_width = bitmap_width;
                        } else {
                            b_width = width;
                        }
                        int bitmap_height = bitmap.getHeight();
                        int b_height = 0;
                        if (height > bitmap_height) {
                            b_height = bitmap_height;
                        } else {
                            b_height = height;
                        }
                        Bitmap cutBitmap = Bitmap.createBitmap(bitmap, origin_x, origin_y, b_width, b_height);
                        String imgBase64 = bitmapToBase64Biaozhu(cutBitmap);
                        JSONObject upJson = new JSONObject();
                        // Sent as a PNG data URL so the page can use it directly as an image
                        // source.
                        upJson.put("img", "data:image/png;base64," + imgBase64);
                        final boolean finalNeedToServer = needToServer;
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                if(finalNeedToServer){
                                    ALog.i("调用UploadScreenShortWithRectToServer ");
                                    mWebView.loadUrl("javascript:UploadScreenShortWithRectToServer(" + String.valueOf(upJson) + ")");
                                    ALog.i("教师上传");
                                }else{
                                    ALog.i("调用UploadScreenShortWithRect ");
                                    mWebView.loadUrl("javascript:UploadScreenShortWithRect(" + String.valueOf(upJson) + ")");
                                    ALog.i("学生上传");
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
