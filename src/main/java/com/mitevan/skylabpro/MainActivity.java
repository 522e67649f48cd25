/*
 * Hosts one full-screen WebView that loads a local asset page and exchanges calls with native code
 * in both directions. Page script calls the JSInterface bridge under the name AndroidWebView, and
 * native code replies by loading javascript: URLs or evaluating script on the UI thread through
 * mWebView.post. Behind the bridge sit BLE sensor listeners, a websocket client, audio recording
 * and playback, photo, video and screen capture, RTMP screen streaming, and file uploads to a
 * server whose address is read from generalInfo.json. Work from worker threads, timers and the
 * bridge reaches the main thread through the MSG_ codes handled by mHandle, and results of
 * launched activities return through onActivityResult keyed by the request codes. onCreate must
 * run first, because it creates the handler, the managers and the WebView that most other paths
 * use.
 */
package com.mitevan.skylabpro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.nodemedia.NodeCameraView;
import cn.nodemedia.NodePublisher;
import com.alibaba.fastjson.JSON;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.audio.AudioTrackManager;
import com.mitevan.audio.Complex;
import com.mitevan.audio.FftCaculate;
import com.mitevan.audio.RecordThreadManager;
import com.mitevan.audio.RemoteListener;
import com.mitevan.live.PushActivity;
import com.mitevan.manager.FileUtils;
import com.mitevan.manager.HomeWorkService;
import com.mitevan.manager.OkHttpFormUpload;
import com.mitevan.manager.PostGetUtil;
import com.mitevan.manager.SensorManager;
import com.mitevan.manager.UploadUtils;
import com.mitevan.manager.VideoUploadListener;
import com.mitevan.mediarecorder.MediaRecordService;
import com.mitevan.mediarecorder.MediaUtils;
import com.mitevan.screen.MediaService;
import com.mitevan.sensor.ChannelBleDevice;
import com.mitevan.sensor.SensorConnectedListener;
import com.mitevan.sensor.SensorInfoChangeListener;
import com.mitevan.simpleImage.BasicImageActivity;
import com.mitevan.simplevideo.BasicVideoActivity;
import com.mitevan.simplevideo.BasicVideoV6Activity;
import com.mitevan.simplevideo.CarVideoActivity;
import com.mitevan.simplevideo.DialogActivity;
import com.mitevan.util.AndroidBug5497Workaround;
import com.mitevan.util.BezierSketchView;
import com.mitevan.util.BiaozhuImageView;
import com.mitevan.util.CameraUtil;
import com.mitevan.util.DragView;
import com.mitevan.util.SPUtils;
import com.mitevan.util.UploadHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;
import net.yrom.screenrecorder.core.RESAudioClient;
import net.yrom.screenrecorder.core.RESCoreParameters;
import net.yrom.screenrecorder.rtmp.RESFlvData;
import net.yrom.screenrecorder.rtmp.RESFlvDataCollecter;
import net.yrom.screenrecorder.task.RtmpStreamingSender;
import net.yrom.screenrecorder.task.ScreenRecorder;
import net.yrom.screenrecorder.tools.LogTools;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registers itself with the WebSocketManager singleton as the data listener, so OnMessageReceive
 * gets every incoming message and OnWebsocketStatus every connection change. Both hand their work
 * to the WebView or to the handler instead of touching views directly.
 */
public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {

    //时间间隔
    private static final int BLE_INTERVAL = 20;
    static private String HOME_PAGE = "SignInWX.html";

    /**
     * Request codes for startActivityForResult. Each one must be unique among the codes matched in
     * onActivityResult's switch, because Java rejects two equal case labels there. They may equal
     * the handler's MSG_ codes, since those are matched in a separate switch in handleMessage.
     */
    private static final int WEB_LIVE_STOP = 1012;
    private static final int WEB_PHOTO_BASE64 = 1013;
    private static final int REQUEST_CODE_SCAN_ONE=1017;

    /**
     * Public request code for the one-shot screenshot consent started by takeScreenShot; its
     * result builds a temporary projection in the EVENT_SCREENSHOT case.
     */
    public static final int EVENT_SCREENSHOT = 22;

    /**
     * Intent 请求码
     */
    private static final int VIDEO_CAPTURE  = 1002;
    /**
     * The codes up to FILECHOOSER_RESULTCODE label the launches for camera, gallery, Bluetooth
     * enabling, homework media and the WebView file chooser.
     */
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

    /**
     * Codes for the student gallery picks started by photoStudentFromAlbum and by
     * StudentVideoCapture's second choice.
     */
    private static final int PHOTO_STUDENT_FROM_ALBUM = 1025;
    private static final int VIDEO_STUDENT_FROM_ALBUM = 1026;
    /**
     * Message code
     */
    private static final int MSG_DIALOG_PROMPT = 1011;
    /**
     * Handler message codes matched in the switch of mHandle. MSG_DIALOG_DISMISS closes the
     * loading dialog. MSG_ONE_TIME to MSG_FOUR_TIME re-arm the four sensor flags.
     */
    private static final int MSG_DIALOG_DISMISS = 1001;
    private static final int MSG_ONE_TIME = 1002;
    private static final int MSG_TWO_TIME = 1003;
    private static final int MSG_THREE_TIME = 1004;
    private static final int MSG_FOUR_TIME = 1005;
    /**
     * Websocket status, voice command, upload notice and toast messages. Each of these carries its
     * payload in msg.obj, and every case casts the payload to the type it expects.
     */
    private static final int MSG_WEBSOCKET_MESSAGE = 1006;
    private static final int MSG_VOICE_RECORD  =  1007;
    private static final int MSG_VOICE_UPLOAD = 1008;
    private static final int MSG_WEBSOCKET = 1009;
    private static final int MSG_TOAST = 1010;
    /**
     * Screen streaming, capture and drawing overlay messages. MSG_TAECHER_PERIOD reschedules
     * itself until MSG_BIAOZHU_HIDE removes it.
     */
    private static final int MSG_SCREEN_RECORD = 1012;
    private static final int MSG_WEBVIEW_SCREEN = 1014;
    private static final int MSG_BIAOZHU = 1013;
    private static final int MSG_BIAOZHU_SHOW = 1015;
    private static final int MSG_BIAOZHU_HIDE = 1016;
    private static final int MSG_TAECHER_PERIOD = 1017;
    /**
     * Float recorder messages: show the recorder, upload a finished recording, and hide the
     * recorder.
     */
    private static final int MSG_FLOAT_VIEW = 1018;
    private static final int MSG_FLOAT_VIDEO = 1019;
    private static final int MSG_FLOAT_VIEW_HIDE = 1020;

    /**
     * Registered in onCreate for Wi-Fi state, network state and connectivity broadcasts, but only
     * CONNECTIVITY_ACTION leads to any action. When an active network is available it asks the
     * websocket singleton to reconnect. Losing the network does nothing here.
     */
    public class NetStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ALog.i("websocketmanager action="+action);
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    SkylabApplicaiton.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, and the test
            // below treats that the same as a network that is not available.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                ALog.i("WebSocketManager 监听到可用网络切换,调用重连方法");
                WebSocketManager.getInstance().reconnect();
            }
            }
        }
    }

    /**
     * The main page. initView sets it, and onDestroy destroys it and sets the field to null.
     */
    WebView mWebView;
    WebSettings mWebSetting;
    /**
     * Main-thread handler created in onCreate after the views are set up. The sensor timer tasks
     * and the bridge methods post through it, so it has to be assigned before they run.
     */
    private Handler mHandle;
    /**
     * A single timer thread runs the four BLE_INTERVAL tasks that re-arm the sensor flags;
     * onDestroy cancels it.
     */
    private final Timer sensorTimer = new Timer();

    /**
     * Receiver instance kept so that onDestroy can unregister the same object that onCreate
     * registered.
     */
    NetStatusReceiver netStatusReceiver;
    WebSocketManager mWebSocketManager;

    /**
     * Shared SensorManager singleton. It owns the BLE channel devices and the screen-occupy flag
     * that every capture path reads.
     */
    SensorManager mSensorManager;
    //蓝牙管理
    BluetoothAdapter mBlueToothAdapter;
    /**
     * The adapter comes from this manager in onCreate. A device without Bluetooth gives a null
     * adapter.
     */
    BluetoothManager mBluetoothManager;

    /**
     * Loading dialog for uploads and scans. closeDialog always acts on whichever dialog this field
     * holds at the moment it runs, and each new upload replaces the reference.
     */
    private Dialog mLoadingDialog;

    /**
     * Static, so it is shared by every instance of the activity. isFastClick compares against it
     * and overwrites it on every call.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 1000;

    //清除用画笔
    private static Paint sAlphaPaint = new Paint();

    //声音录制管理
    RecordThreadManager recordThreadManager;

    //手机wakeLock
    PowerManager powerManager;
    /**
     * Wake lock field; onResume fetches the PowerManager.
     */
    PowerManager.WakeLock wakeLock;

    //图片获取
    String photoPath;//保存图片路径
    /**
     * Output Uri for the camera intents. It is written when a capture starts and read back in the
     * PHOTO_CODE_TEACHER, PHOTO_CODE_STUDENT and WEB_PHOTO_BASE64 results, so only one such
     * capture can be in flight at a time.
     */
    private Uri imageUri;

    /**
     * Target cell in the page's table for a photo. webGetPhoto copies row and col from the page's
     * request, the result handlers send them back, and rol records "teacher" or "student".
     */
    class PhotoTable{
        public String col;
        public String rol;
        public String row;
    }
    /**
     * imgTable receives the photo requests; videoTable is kept alongside it for videos.
     */
    private PhotoTable imgTable = new PhotoTable();
    private PhotoTable videoTable = new PhotoTable();
    //上传图片
    private static final int PHOTO_CODE  = 1007;
    /**
     * More request codes. PHOTO_CODE_TEACHER is shared by takePhoto, CameraShot and
     * photoFromCamera, and SCREEN_CAP shares its case with SCREEN_RECORD.
     */
    private static final int PHOTO_CODE_TEACHER  = 1006;
    private static final int PHOTO_CODE_STUDENT  = 1011;
    private static final int SCREEN_CAP  = 1008;
    private static final int SCREEN_RECORD  = 1009;
    /**
     * Created in initView. It holds the WebView file chooser callback until onActivityResult
     * passes it the FILECHOOSER_RESULTCODE result.
     */
    private UploadHandler uploadHandler;

    /**
     * SCAN_CODE labels BleScanActivity launched from webScanQrCoder. SCAN_LOG returns a scanned
     * login code as a plain string.
     */
    private static final int SCAN_CODE  = 1004;//扫码
    private static final int SCAN_LOG = 1005;
    //数据筛选
    private boolean sensorOneEnableFlag = true;
    private boolean sensorTwoEnableFlag = true;
    private boolean sensorThreeEnableFlag = true;
    private boolean sensorFourEnableFlag = true;

    /**
     * Result code for the long-lived projection asked for by getScreenShotPower. That projection
     * is stored in screenmediaProjection.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 10016;
    //web默认高度
    private int webViewHeight = 0;

    /**
     * Pool that runs the RTMP sender while streaming. It is created in the SCREEN_RECORD result
     * and shut down by stopScreenRecord.
     */
    private ExecutorService executorService;
    /**
     * Upload context shared between the bridge methods that start a capture and the result
     * handlers that upload it. webGetVideo and the homework methods set these fields, and the
     * upload methods build form fields from them.
     */
    private String teachingRecordId = "";
    private String groupId = "";
    private String row = "";
    private String col = "";
    /**
     * Chooses teacher or student form fields in the video uploads. webGetVideo sets it from the
     * page's isteacher value.
     */
    private boolean isTeacherFlag = false;
    /**
     * Web-side teaching record ids.
     */
    String webTeachingRecordId = null;
    String lastWebTeachingRecordId = null;
    //直播
    private NodeCameraView pushSurface;
    /**
     * Publisher for the student live panel. initNodePublisher creates it and destoryNodePublisher
     * releases it.
     */
    private NodePublisher nodePublisher;
    /**
     * Default push target. The luping button and webstudentliveBroadcast replace it before every
     * screen stream, using the websocket host, port 1935 and the videolive path.
     */
    private String rtmpAddr = "rtmp://192.168.0.156:1935/videolive";

    /**
     * 直播录制控制
     */
    private boolean screenRecordFlag = false;

    //直播录屏
    private ScreenRecorder mVideoRecorder;
    /**
     * Streaming parts built in the SCREEN_RECORD result and torn down by stopScreenRecord in
     * reverse order: recorder, audio client, sender, then pool.
     */
    private RESCoreParameters coreParameters;
    private RESAudioClient audioClient;
    private RtmpStreamingSender streamingSender;
    /**
     * isRecording becomes true when a capture prompt is scheduled, and false only when the
     * projection is refused. isStarting is declared alongside it.
     */
    private boolean isRecording;
    private boolean isStarting;

    //录屏/截屏
    private MediaProjectionManager mediaProjectionManager;
    /**
     * screenmediaProjection stays null until the REQUEST_MEDIA_PROJECTION result arrives. While it
     * is set, MSG_BIAOZHU and screenUpload capture through it instead of drawing the view.
     */
    private MediaProjection mediaProjection;
    private MediaProjection screenmediaProjection = null;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private MediaCodec mediaCodec;
    private MediaRecordService mediaRecordService;
    /**
     * Raw screenshot request text from webStartScreenShot, sent as metadata with the
     * EVENT_SCREENSHOT upload.
     */
    String screenInfo;

    private Camera mCamera;

    /**
     * Student live panel and its close button, found in initView.
     */
    DragView stuLiveBg;
    ImageView stuClose;
    /**
     * draggingButton is the stop button shown while streaming. floatRecordView is the floating
     * recorder controlled by the MSG_FLOAT_ messages.
     */
    DraggingButton draggingButton;
    FloatView floatRecordView;

    //拖拽
    private boolean isDrag;
    /**
     * Drag state for lupingBtn: the last raw pointer position and the parent's size read at
     * ACTION_DOWN. slop is the distance a move must exceed to count as a drag, so at its default 0
     * any movement of one pixel or more counts.
     */
    private int lastX;
    private int lastY;
    private int parentWidth;
    private int parentHeight;
    private int slop;

    /**
     * Views of the drawing overlay: the blocking layer, the full-screen background, the drawing
     * view, the back button, four stroke sizes and the clear button.
     */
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
    /**
     * Last request from webScreenShotWithRectForAndroid. MSG_BIAOZHU_SHOW, MSG_BIAOZHU_HIDE and
     * MSG_TAECHER_PERIOD read its role and rectangle.
     */
    JSONObject biaozhuJson;
    /**
     * Key fields from the same request. Its toString gives the base name of the file where the
     * strokes are saved.
     */
    BiaozhuInfo biaozhuInfo = new BiaozhuInfo();
    Button screenBtn;

    /**
     * loginDialog is shown while a scanned login code is processed, and closed once the page has
     * been told or the scan has failed.
     */
    Dialog loginDialog;
    private AlertDialog dialog;
    Button btn;
    Button lupingBtn;
    Button liveBtn;

    /**
     * Retriever opened by webCarVideoLength and kept for webCarVideoFrame. It stays null until a
     * video has been opened.
     */
    MediaMetadataRetriever metadataRetrieve;

    Button chainCloseBtn;
    /**
     * Secondary WebView panel set up by initChainView. Its close button only hides it.
     */
    RelativeLayout chainBg;
    WebView chainView;

    /**
     * Token extra from the launching intent, or null when none was given. webGetWeiXiaoAppInfo
     * forwards it to the page only when it is set.
     */
    String teachSoft = null;
    boolean hasRefuse = false;
    boolean voicePlay = false;
    /**
     * db and frequency hold the last reported loudness and peak frequency. voiceDataUpdate
     * overwrites them only for loud blocks, and the stop and restart commands reset them to 0.
     */
    int db = 0;
    int frequency = 0;
    /**
     * False until the first loud block of a recording has been sent. That first block goes to
     * UpdateSoundRecordState and later blocks go to UpdateRecordData. The start command resets it.
     */
    private boolean flagFirst = false;
    /**
     * Makes StartMediaService start MediaService at most once per activity instance.
     */
    private boolean isstartservice = true;

    /**
     * Called by the float recorder when a recording finishes. A null or empty path is ignored. Any
     * other path goes to the handler as MSG_FLOAT_VIDEO, which shows a loading dialog and uploads
     * the file.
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
        // Forwards every data packet from sensor channel 1 to the page's
        // UpdateRealTimerSensorData. The JSON text is spliced in as a script argument. Posting to
        // mWebView moves the call onto the UI thread, which loadUrl needs.
        @Override
        public void OnSensorReceiveData(JSONObject data) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript: UpdateRealTimerSensorData(" + String.valueOf(data) + ")");
                    sensorOneEnableFlag = false;
                }
            });
        }

        // Status changes of channel 1, such as connect or remove, go to
        // UpdateSensorRealTimerState. They are not throttled by the enable flag.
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
        // Channel 2 packets take the same path as channel 1; only sensorTwoEnableFlag differs.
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

        // Channel 2 state updates, sent to the page unchanged.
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
        // Channel 3 also logs every packet before posting it, so a busy sensor fills the log at
        // its data rate.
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

        // Channel 3 state updates.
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
        // Channel 4 packets; sensorFourEnableFlag is cleared after each one.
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

        // Channel 4 state updates. All four listeners share the same two page functions, so the
        // page tells channels apart by the fields inside the JSON.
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
        // Any change in a sensor's connection closes the loading dialog. The string argument plays
        // no part. A change reported before mHandle exists is skipped.
        @Override
        public void OnsensorConnectedChange(String s) {
            if (mHandle != null) {
                mHandle.obtainMessage(MSG_DIALOG_DISMISS).sendToTarget();
            }
        }
    };

    /**
     * True while the keyboard is taken to be hidden. The layout listener flips it, so each show or
     * hide is reported to the page once rather than on every layout pass.
     */
    boolean softInput = true;
    /**
     * Tracks the orientation asked for by screenBtn. True means landscape was asked for last (or
     * nothing yet), so the next tap asks for portrait.
     */
    boolean screenFlag = true;

    static {
        // Runs once when the class loads. CLEAR mode makes anything drawn with this paint erase
        // the covered pixels to transparent.
        sAlphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        sAlphaPaint.setColor(0);
    }

    //距上次点击不少于MIN_CLICK_DELAY_TIME时返回true
    private boolean isFastClick() {
        // Example: the first call compares against 0 and returns true. A call 400 ms later returns
        // false. A third call 700 ms after that also returns false, because the second call moved
        // lastClickTime even though it was refused. Steady tapping under a second apart is refused
        // every time.
        long curClickTime = System.currentTimeMillis();
        boolean flag = curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME;
        lastClickTime = curClickTime;
        return flag;
    }

    /**
     * Records whether the window has focus. screenWebViewTest logs the value before it captures.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focus = hasFocus;
        ALog.i("focus="+focus);
    }

    boolean focus = true;
    //截屏
    private void screenWebViewTest(JSONObject obj){
        // Copies the whole window into a bitmap with PixelCopy and passes the page-space
        // rectangle, scaled to device pixels, to screenBmpUpload. The screen-occupy flag in
        // SensorManager works as a lock. It is set before the copy and cleared on copy failure, on
        // IllegalArgumentException, or by screenBmpUpload once the script call has run, so a
        // request that arrives while one is running is dropped. A request that lacks a rectangle
        // key stops at the JSONException.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        try {
            // Page values are CSS pixels, and multiplying by density gives device pixels,
            // truncated by the cast. Example: origin_x 101 at density 2.75 gives 277.75, which
            // becomes 277.
            int origin_x = (int) (obj.getInt("origin_x") * dm.density);
            int origin_y = (int) (obj.getInt("origin_y") * dm.density);
            int width = (int) (obj.getInt("width") * dm.density);
            int height = (int) (obj.getInt("height") * dm.density);
            boolean needToServer = false;
            if(obj.has("needToServer")){
                needToServer = obj.getBoolean("needToServer");
            }
            // The destination bitmap takes mWebView's current size in ARGB_8888.
            final Bitmap bitmap = Bitmap.createBitmap(mWebView.getWidth(),mWebView.getHeight(),Bitmap.Config.ARGB_8888);
            // PixelCopy exists only from API 26. Below that the request does nothing and the page
            // gets no reply.
            if(Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.O)
            {
            }else{
                // When the lock is already held, the request is silently skipped.
                if(!mSensorManager.getScreenOccupy()) {
                    mSensorManager.setScreenOccupy(true);
                    ALog.i("focus="+focus);
                    try {
                        final boolean finalNeedToServer = needToServer;
                        // The listener runs on the looper of the Handler created here. This method
                        // is reached only from mHandle's cases, so that is the main looper.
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
        // Crops and encodes on a new thread, which keeps the JPEG compression and Base64 work off
        // the UI thread, then posts the script call back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                        int bitmap_width = bitmap.getWidth();
                        int bitmap_height = bitmap.getHeight();
                        boolean errflag = false;
                        // Any unusable rectangle falls back to sending the whole bitmap instead of
                        // failing. That covers a non-positive width or height, or one that reaches
                        // past the right or bottom edge. Example: bitmap width 1080, origin_x 200,
                        // width 900 gives 1100 > 1080, so the full image is sent.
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

                        // The Base64 text has no line breaks, so it fits inside a JSON string and
                        // a data URL as one piece.
                        String imgBase64 = bitmapToBase64Biaozhu(cutBitmap);
                        JSONObject upJson = new JSONObject();
                        try {
                            upJson.put("img", "data:image/png;base64," + imgBase64);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    final boolean finalNeedToServer = needToServer;
                    mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // needToServer from the request chooses the page function: the
                                // ToServer variant when true, the plain one otherwise.
                                if(finalNeedToServer){
                                    mWebView.loadUrl("javascript:UploadScreenShortWithRectToServer(" + String.valueOf(upJson) + ")");
                                }else{
                                    mWebView.loadUrl("javascript:UploadScreenShortWithRect(" + String.valueOf(upJson) + ")");
                                    ALog.i("学生上传");
                                }
                                // Releasing the lock here, after the script call on the UI thread,
                                // ends the capture that screenWebViewTest started.
                                mSensorManager.setScreenOccupy(false);
                            }
                        });

                }
            }
        }).start();
    }

    /**
     * Same crop and send as the handler's MSG_BIAOZHU case, but run on a worker thread. It
     * captures through the stored MediaProjection when permission was granted earlier, and
     * otherwise draws the decor view. Unlike screenBmpUpload it clamps the rectangle to the bitmap
     * instead of sending the whole image.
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
                    // screenShot blocks this worker for about a second while the virtual display
                    // produces a frame.
                    if(screenmediaProjection!=null){
                        bitmap = screenShot(screenmediaProjection);
                    }else {
                        View rootView = getWindow().getDecorView();
                        bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // Views are drawn on the UI thread; this worker waits for it.
                        FutureTask<Void> draw = new FutureTask<>(() -> rootView.draw(canvas), null);
                        runOnUiThread(draw);
                        // get() blocks this worker until the UI thread has finished drawing. It
                        // rethrows a failure in draw as ExecutionException, which the catch below
                        // handles.
                        draw.get();
                    }
                    if (bitmap != null) {
                        //裁剪图片
                        int bitmap_width = bitmap.getWidth();
                        // Width and height are clamped to the bitmap's edge past the origin. For a
                        // 1080-wide bitmap, origin_x 100 with width 1200 gives a width of 980.
                        int b_width = 0;
                        if (width > bitmap_width - origin_x) {
                            b_width = bitmap_width - origin_x;
                        } else {
                            b_width = width;
                        }
                        int bitmap_height = bitmap.getHeight();
                        int b_height = 0;
                        if (height > bitmap_height - origin_y) {
                            b_height = bitmap_height - origin_y;
                        } else {
                            b_height = height;
                        }
                        Bitmap cutBitmap = Bitmap.createBitmap(bitmap, origin_x, origin_y, b_width, b_height);
                        String imgBase64 = bitmapToBase64Biaozhu(cutBitmap);
                        JSONObject upJson = new JSONObject();
                        upJson.put("img", "data:image/png;base64," + imgBase64);
                        final boolean finalNeedToServer = needToServer;
                        // The script call has to run on the UI thread, so it is posted to the
                        // WebView.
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
                } catch (JSONException | InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the student live panel and starts a NodePublisher camera preview and push from the
     * back camera, with audio off, denoise on, hardware encoding on and beauty level 0.
     * destoryNodePublisher undoes this, and the panel's close button calls it, so the two must
     * stay paired.
     */
    private void initNodePublisher()
    {
        stuLiveBg.setVisibility(View.VISIBLE);

        String oemKey = "YOUR_NODEMEDIA_LICENSE_KEY";
        nodePublisher = new NodePublisher(this, oemKey);
        nodePublisher.setNodePublisherDelegate(null);

        nodePublisher.setOutputUrl("");

        // The preview draws into pushSurface from the layout. The CameraInfo constant selects the
        // back camera.
        nodePublisher.setCameraPreview(pushSurface, Camera.CameraInfo.CAMERA_FACING_BACK, true);
        nodePublisher.setVideoParam(5, 15, 500000, 0, false);

        nodePublisher.setKeyFrameInterval(1);
        nodePublisher.setAudioParam(32000, 1, 44100);
        nodePublisher.setAudioEnable(false);
        nodePublisher.setDenoiseEnable(true);
        nodePublisher.setHwEnable(true);
        nodePublisher.setBeautyLevel(0);
        nodePublisher.setCryptoKey("");

        nodePublisher.startPreview();

        nodePublisher.start();
    }

    /**
     * Hides the panel, then stops the preview and the push and releases the publisher. Call it
     * only after initNodePublisher has set nodePublisher.
     */
    private void destoryNodePublisher()
    {
        stuLiveBg.setVisibility(View.GONE);

        nodePublisher.stopPreview();
        nodePublisher.stop();
        nodePublisher.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu, home and back keys are swallowed
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: //MENU 82
                return true;
            case KeyEvent.KEYCODE_HOME://HOME 3

                return true;
            case KeyEvent.KEYCODE_BACK://BACK 4
                return true;
        }
        // Other keys keep their default handling. Because back returns true, the activity never
        // finishes from the back key, so the page has to provide its own navigation.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order matters here. The window feature is requested before setContentView, WebView
     * whole-document drawing is enabled before the layout inflates the WebView, and the handler is
     * assigned before the timer tasks that use it are scheduled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token extra is read before any view exists, so initView already knows which start
        // path it is logging.
        Intent mideaIntent = getIntent();
        if (mideaIntent != null) {
            teachSoft = mideaIntent.getStringExtra("token");
            ALog.i("teachsoft=" + teachSoft);
        }

        // The websocket singleton takes this activity as its data listener and starts its client
        // handler, and HomeWorkService is started alongside.
        mWebSocketManager = WebSocketManager.getInstance();
        startService(new Intent(this, HomeWorkService.class));

        mWebSocketManager.registerWebSocketDataListenr(this);
        mWebSocketManager.initClientHandler();

        // Touches the MediaUtils singleton early, before the uploads call decodeFrameToFile on it.
        MediaUtils.getInstance();

        // requestFeature has to come before setContentView; after it, the framework throws
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Translucent status bar
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // These layout flags let content draw behind the status and navigation bars, which the
            // next lines make transparent.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        // Hides both bars in sticky immersive mode; onResume applies this again.
        hideStatusNavigtor();

        // enableSlowWholeDocumentDraw only takes effect if called before any WebView is created,
        // so it has to come before setContentView inflates mWebView. It lets view.draw in case
        // MSG_BIAOZHU capture the whole page, not only the visible part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        setContentView(R.layout.activity_main);
        // The support action bar is hidden so that the page fills the window.
        getSupportActionBar().hide();

        // The homework extra is only logged here.
        Intent teachsortIntent = getIntent();
        if (teachsortIntent != null) {
            String className = teachsortIntent.getStringExtra("homework");
            ALog.i("homework=" + className);
        }

        AndroidBug5497Workaround.assistActivity(this);
        // initView loads the home page, so the privacy dialog below opens over a page that is
        // already loading.
        initView();
        // Until the user has agreed, every start asks for the privacy policy first.
        if (SPUtils.isFirstEnterApp(this)) {
            startDialog();
        }

        // Every screen capture path asks the user through this manager's
        // createScreenCaptureIntent.
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        //本地数据
        mSensorManager = SensorManager.getInstance();
        recordThreadManager = RecordThreadManager.getRecordThread();

        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth, and the test below sends that
        // case to the enable request.
        mBlueToothAdapter = mBluetoothManager.getAdapter();
        // BLE is initialised only when an adapter exists and is already on. Otherwise the user is
        // asked to turn Bluetooth on with BLUETOOTH_OPEN, a separate number space from the
        // handler's what codes.
        if (mBlueToothAdapter != null && mBlueToothAdapter.isEnabled()) {
            mSensorManager.initBle();
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLUETOOTH_OPEN);
            ALog.i("打开蓝牙");
        }

        // Registered here and unregistered in onDestroy, which keeps the pair balanced over the
        // activity's life.
        netStatusReceiver = new NetStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netStatusReceiver, intentFilter); // 注册网络状态改变广播
        ALog.i("onCreate");

        // Runs at every start. The agree button of the privacy dialog calls it again.
        checkPermiss();

        // The four channel listeners and the connection listener are registered before any BLE
        // data can arrive. onDestroy unregisters the channel listeners.
        mSensorManager.registerSensorInfoChangeListener1(sensorInfoChangeListener1);
        mSensorManager.registerSensorInfoChangeListener2(sensorInfoChangeListener2);
        mSensorManager.registerSensorInfoChangeListener3(sensorInfoChangeListener3);
        mSensorManager.registerSensorInfoChangeListener4(sensorInfoChangeListener4);
        mSensorManager.registerSensorConnectedListener(sensorInfoChangeListener);

        // new Handler() created on the main thread binds to the main looper, so every case below
        // runs on the UI thread and may touch views.
        mHandle = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Sent by the sensor connection listener. It closes whichever loading dialog
                    // the field holds.
                    case MSG_DIALOG_DISMISS:
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        break;
                    // These four cases are where the sensor flags are set back to true, driven by
                    // the timer tasks.
                    case MSG_ONE_TIME:
                        sensorOneEnableFlag = true;
                        break;
                    case MSG_TWO_TIME:
                        sensorTwoEnableFlag = true;
                        break;
                    case MSG_THREE_TIME:
                        sensorThreeEnableFlag = true;
                        break;
                    case MSG_FOUR_TIME:
                        sensorFourEnableFlag = true;
                        break;
                    case MSG_WEBSOCKET_MESSAGE:
                        // msg.obj is the Boolean boxed by OnWebsocketStatus. A disconnect only
                        // shows a toast; reconnecting is handled by NetStatusReceiver and
                        // onResume.
                        boolean flag = (boolean) msg.obj;
                        if (!flag) {
                            Toast.makeText(MainActivity.this, "云端连接断开", Toast.LENGTH_SHORT).show();
                        } else {
                            // A successful connection removes any MSG_WEBSOCKET_MESSAGE still waiting in the queue,
                            // so stale status messages are dropped rather than shown after this
                            // one.
                            removeMessages(MSG_WEBSOCKET_MESSAGE);
                            Toast.makeText(MainActivity.this, "云端连接成功", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Parses the page's recording command. start records on a channel, with type 1
                    // sent to voiceTlUpdate for waveform and spectrum and any other type to
                    // voiceDataUpdate for loudness and pitch. stop ends recording, and restart
                    // only resets the last values. Tone or file playback is stopped first, because
                    // destroyThread runs before the command is parsed. Example:
                    // {"cmd":"start","channel":"1","sensorid":"s","type":1}.
                    case MSG_VOICE_RECORD:
                        AudioTrackManager.getManager().destroyThread();
                        String threadParam = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(threadParam);
                            final String channel = object.getString("channel");
                            final String sensorid = object.getString("sensorid");
                            String cmd = object.getString("cmd");
                            // When type is absent it defaults to 0, which selects the loudness
                            // path.
                            final int type = object.has("type") ? object.getInt("type") : 0;
                            if (cmd.equals("start")) {
                                flagFirst = false;
                                // Only the short[] callback does work. The byte[] and end
                                // callbacks are empty for recording.
                                recordThreadManager.startRecord(type, channel, new RemoteListener() {
                                    @Override
                                    public void recordOfByte(short[] audiodata, int datasize, int workechannel) {
                                        // Both update methods post their script calls to mWebView,
                                        // so calling them from the recording callback is fine.
                                        if (type == 1) {//说话T/L数据
                                            voiceTlUpdate(audiodata, channel, sensorid);
                                        } else {//说话数据
                                            voiceDataUpdate(audiodata, channel, sensorid);
                                        }
                                    }

                                    @Override
                                    public void recordOfByte(byte[] audiodata, int datasize, int workechannel) {

                                    }

                                    @Override
                                    public void endRecord() {

                                    }
                                });
                            } else if (cmd.equals("stop")) {
                                // stop also clears db and frequency, so the next session does not
                                // start from an old value.
                                recordThreadManager.stopRecord();

                                db = 0;
                                frequency = 0;
                            } else if (cmd.equals("restart")) {
                                db = 0;
                                frequency = 0;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // msg.obj must be a JSONObject, otherwise the cast throws. Its text goes
                    // unchanged to UpdateRecordData.
                    case MSG_VOICE_UPLOAD:
                        JSONObject vocieInfo = (JSONObject) msg.obj;
                        ALog.i("upload voice");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateRecordData(" + String.valueOf(vocieInfo) + ")");
                            }
                        });
                        break;
                    // msg.obj is the text appended to the toast.
                    case MSG_WEBSOCKET:
                        String port = (String) msg.obj;
                        Toast.makeText(MainActivity.this, "教师启动活动" + port, Toast.LENGTH_SHORT).show();

                        break;
                    // Lets background threads show a toast: msg.obj is the text, and the toast is
                    // made here on the UI thread.
                    case MSG_TOAST:
                        final String liveAddr = (String) msg.obj;

                        Toast.makeText(MainActivity.this, liveAddr, Toast.LENGTH_SHORT).show();
                        break;
                    // Fixed error dialog about an IP address containing invalid characters, with a
                    // single OK button.
                    case MSG_DIALOG_PROMPT:
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("请输入正确的IP地址");
                        builder.setMessage("IP地址包含非法字符");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                        break;
                    // msg.obj is a Boolean. true shows the draggable stop button while streaming,
                    // and false hides it.
                    case MSG_SCREEN_RECORD:
                        boolean isShow = (boolean) msg.obj;
                        if (isShow) {
                            draggingButton.setVisibility(View.VISIBLE);
                        } else {
                            draggingButton.setVisibility(View.GONE);
                        }
                        break;
                    // Captures on the UI thread, either through the stored projection or by
                    // drawing the decor view into a bitmap of its size. When the projection path
                    // is used, screenShot sleeps for a second on this thread.
                    case MSG_BIAOZHU:
                        final JSONObject recordobject = (JSONObject) msg.obj;
                        try {
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // Page coordinates are scaled by density to device pixels. Example:
                            // width 300 at density 2.75 gives 825.
                            int x = (int) (recordobject.getInt("origin_x") * dm.density);
                            int y = (int) (recordobject.getInt("origin_y") * dm.density);
                            int ww = (int) (recordobject.getInt("width") * dm.density);
                            int hh = (int) (recordobject.getInt("height") * dm.density);
                            boolean needToServer = recordobject.has("needToServer") ? recordobject.getBoolean("needToServer") : false;
                            Bitmap bitmap = null;
                            if (screenmediaProjection != null) {
                                bitmap = screenShot(screenmediaProjection);
                            } else {
                                View view = getWindow().getDecorView();
                                Bitmap screenbit = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(screenbit);
                                view.draw(canvas);
                                bitmap = screenbit;
                            }
                            if (bitmap != null) {
                                // The scaled rectangle must lie inside the captured bitmap and
                                // have a positive width and height. Otherwise createBitmap throws
                                // IllegalArgumentException, and the page gets no image.
                                Bitmap bmp = Bitmap.createBitmap(bitmap, x, y, ww, hh);
                                String image = bitmapToBase64Biaozhu(bmp);
                                final JSONObject obj = new JSONObject();
                                obj.put("img", "data:image/png;base64," + image);
                                // The image JSON is also written to tupian.json through FileUtils
                                // before the page is called.
                                FileUtils.jsonWriteFile(obj, "tupian.json", MainActivity.this);
                                final boolean finalNeedToServer = needToServer;
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalNeedToServer) {
                                            ALog.i("调用UploadScreenShortWithRectToServer ");
                                            mWebView.loadUrl("javascript:UploadScreenShortWithRectToServer(" + String.valueOf(obj) + ")");
                                            ALog.i("教师上传");
                                        } else {
                                            ALog.i("调用UploadScreenShortWithRect ");
                                            mWebView.loadUrl("javascript:UploadScreenShortWithRect(" + String.valueOf(obj) + ")");
                                            ALog.i("学生上传");
                                        }

                                    }
                                });
                            }
                        } catch (JSONException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        break;
                    // The parsed request from webScreenShotWithRect; the PixelCopy capture and its
                    // lock are handled in screenWebViewTest.
                    case MSG_WEBVIEW_SCREEN:
                        final JSONObject jsonObject = (JSONObject) msg.obj;
                        screenWebViewTest(jsonObject);
                        break;
                    // Shows the drawing overlay in draw mode, then restores any strokes saved for
                    // the same request fields.
                    case MSG_BIAOZHU_SHOW:

                        biaozhuBg.setVisibility(View.VISIBLE);
                        // The background's layout is reset to fill the parent each time. The
                        // teacher branch below resizes only the inner drawing view.
                        biaozhuBg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
                        try {
                            // Only the teacher role positions the drawing view over the scaled
                            // rectangle and starts the 500 ms MSG_TAECHER_PERIOD sync loop. If "role" is
                            // missing, the exception skips this block but the saved locus below is
                            // still loaded.
                            if (biaozhuJson.getString("role").equals("teacher")) { // 教师执行
                                DisplayMetrics dm = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(dm);
                                int x = (int) (biaozhuJson.getInt("origin_x") * dm.density);
                                int y = (int) (biaozhuJson.getInt("origin_y") * dm.density);
                                int ww = (int) (biaozhuJson.getInt("width") * dm.density);
                                int hh = (int) (biaozhuJson.getInt("height") * dm.density);
                                final ViewGroup.LayoutParams layoutParams = biaozhuImageView.getLayoutParams();
                                layoutParams.width = ww;
                                layoutParams.height = hh;
                                biaozhuImageView.setLayoutParams(layoutParams);
                                biaozhuImageView.setX(x);
                                biaozhuImageView.setY(y);

                                mHandle.sendEmptyMessageDelayed(MSG_TAECHER_PERIOD, 500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Saved strokes are keyed by the file name biaozhuInfo.toString() +
                        // ".json". Case MSG_BIAOZHU_HIDE writes under the same name, so both must see the same
                        // biaozhuInfo state. An empty or absent file clears the drawing.
                        String result = FileUtils.jsonReadFile(biaozhuInfo.toString() + ".json", MainActivity.this);
                        JSONObject jncs;
                        try {
                            if (result != null && !"".equals(result)) {
                                jncs = new JSONObject(result);

                                // setLocus puts back the strokes saved for this record, group,
                                // index and page, so reopening the overlay on the same page shows
                                // the earlier drawing.
                                biaozhuImageView.setLocus(jncs);
                                ALog.i("有轨迹");
                            } else {
                                ALog.i("无轨迹");
                                biaozhuImageView.clearLine();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case MSG_BIAOZHU_HIDE:
                        // The locus is saved before the overlay is hidden. removeMessages clears
                        // every pending MSG_TAECHER_PERIOD, which ends every sync loop that MSG_BIAOZHU_SHOW started.
                        FileUtils.jsonWriteFile(biaozhuImageView.getLocus(), biaozhuInfo.toString() + ".json", MainActivity.this);
                        mHandle.removeMessages(MSG_TAECHER_PERIOD);
                        // biaozhuInfo.role has to be set; webScreenShotWithRectForAndroid sets it
                        // before sending SHOW. A student's drawing is captured once when the
                        // overlay closes, while a teacher's has been sent every 500 ms.
                        if (biaozhuInfo.role.equals("student")) {
                            screenWebViewTest(biaozhuJson);
                        }
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Tells the page that the overlay has closed. In
                                // evaluateJavascript the leading word and colon parse as a
                                // JavaScript label, so the call after them still runs.
                                mWebView.evaluateJavascript("javascript:webScreenShotWithRectBack()", null);
                            }
                        });
                        biaozhuBg.setVisibility(View.GONE);
                        break;
                    // This case reschedules itself every 500 ms and only stops when
                    // MSG_BIAOZHU_HIDE removes the pending messages.
                    case MSG_TAECHER_PERIOD: // 教师同步轨迹
                        // screenWebViewTest skips a tick while the previous capture still holds
                        // the lock, so slow uploads never queue up.
                        screenWebViewTest(biaozhuJson);
                        mHandle.sendEmptyMessageDelayed(MSG_TAECHER_PERIOD, 500);
                        break;
                    // Shows the float recorder and attaches the listener only when the view is
                    // hidden. A request while it is visible changes nothing.
                    case MSG_FLOAT_VIEW://开启录屏
                        if (floatRecordView.getVisibility() == View.INVISIBLE || floatRecordView.getVisibility() == View.GONE) {
                            floatRecordView.setVisibility(View.VISIBLE);
                            floatRecordView.setListener(listener);
                        } else {
                            ALog.i("isrecording true");
                        }
                        break;
                    // Any dialog still open is closed before a new one is made, because the field
                    // holds only one. videoUpload(String) sends MSG_FLOAT_VIEW_HIDE after a
                    // successful upload.
                    case MSG_FLOAT_VIDEO:
                        String path = (String) msg.obj;
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传");
                        videoUpload(path);
                        break;
                    case MSG_FLOAT_VIEW_HIDE:
                        floatRecordView.setVisibility(View.GONE);
                        // Detaching the listener means a recording that finishes after the view is
                        // closed no longer triggers an upload through MSG_FLOAT_VIDEO.
                        floatRecordView.closeView();
                        floatRecordView.setListener(null);
                        break;
                }
            }
        };

        // Each task re-arms one sensor enable flag through the handler, with 0 delay and a 20 ms
        // period. That is about 50 messages per second per task, 200 in all. The tasks call
        // mHandle without a null check, so they must stay after the handler is assigned. They
        // share one timer thread, which onDestroy cancels.
        sensorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_ONE_TIME).sendToTarget();
            }
        }, 0, BLE_INTERVAL);

        sensorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_TWO_TIME).sendToTarget();
            }
        }, 0, BLE_INTERVAL);

        sensorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_THREE_TIME).sendToTarget();
            }
        }, 0, BLE_INTERVAL);

        sensorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(MSG_FOUR_TIME).sendToTarget();
            }
        }, 0, BLE_INTERVAL);
        // Runs after the sensor listeners and the handler are in place.
        mWebSocketManager.updateSensorInfo();
    }

    /**
     * Shows a dialog that cannot be cancelled, using a custom layout: the intro text with a
     * tappable span that swaps it for the policy page, plus cancel and agree buttons. Cancel
     * stores true for the first-run flag, so the dialog comes back at the next start, and finishes
     * the activity. Agree stores false, asks for permissions and reloads the home page.
     */
    private void startDialog() {
        dialog = new AlertDialog.Builder(this).create();
        // show() comes before getWindow().setContentView because an AlertDialog installs its own
        // content when it is first shown. Setting the layout afterwards keeps that layout from
        // being replaced.
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces every window flag with FLAG_DIM_BEHIND; dimAmount sets its
            // strength to half.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView tvContent = (TextView) window.findViewById(R.id.tv_content);
            TextView tvCancel = (TextView) window.findViewById(R.id.tv_cancel);
            TextView tvAgree = (TextView) window.findViewById(R.id.tv_agree);
            final ScrollView tvContentBg = (ScrollView) window.findViewById(R.id.tv_1);
            final ScrollView tvWebBg = (ScrollView) window.findViewById(R.id.tv_2);
            WebView tvWeb = (WebView) window.findViewById(R.id.tv_web);
            // The policy page loads into the hidden web view straight away, so it is ready when
            // the span is tapped.
            tvWeb.loadUrl("http://privacy.example/policy.htm");

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款 .\n    如您对以上协议有任何疑问，可通过人工客服或发邮件至service@company.example与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!");
            // 《隐私政策》 is clickable and switches to the policy web page
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    tvContentBg.setVisibility(View.GONE);
                    tvWebBg.setVisibility(View.VISIBLE);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.text_click_yellow));
                    ds.setUnderlineText(false);
                }
            }, 66, 72, 0);
            // LinkMovementMethod is what delivers taps to the ClickableSpan.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(builder, TextView.BufferType.SPANNABLE);

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPUtils.saveFirstEnterApp(MainActivity.this, true);
                    // The dialog is cancelled before finish so that its window is gone before the
                    // activity closes.
                    dialog.cancel();
                    finish();
                }
            });
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPUtils.saveFirstEnterApp(MainActivity.this, false);
                    dialog.cancel();
                    checkPermiss();
                    mWebView.loadUrl("file:///android_asset/" + HOME_PAGE);
                }
            });
        }
    }

    /**
     * Reads a saved request from 4.json and builds an upload body from it. Every key of
     * webScreenshots.userinfo is copied, isWebActivity 1 is added, and a one-row tableDataList
     * holds the first screenshot's data prefixed with base64image#. The body is posted on a new
     * thread. webScreenshots is read as a string and parsed again, so it works whether it was
     * stored as an object or as JSON text.
     */
    void webUploadPicture(){
        String jsonString = FileUtils.jsonReadFile("4.json", this);
        ALog.i("webUploadPicture info="+jsonString);
        String webScreenshots = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            webScreenshots = jsonObject.getString("webScreenshots");

            JSONObject screenshots =new JSONObject(webScreenshots);

            // userinfo becomes a HashMap through fastjson, so its values keep the types that
            // fastjson gives them when they are put into the org.json body.
            HashMap<String, Object> hashMap = JSON.parseObject(screenshots.getString("userinfo"), HashMap.class);
            JSONArray jsonArray = screenshots.getJSONArray("data");
            // Only the first entry of data is sent. An empty array throws JSONException, and then
            // nothing is posted.
            JSONObject firstShot = jsonArray.getJSONObject(0);
            final JSONObject jsonObjectTotal = new JSONObject();
            Set<String> strings = hashMap.keySet();

            for(String s:strings){
                jsonObjectTotal.put(s,hashMap.get(s));
            }
            jsonObjectTotal.put("isWebActivity",1);

            JSONObject tableRow =new JSONObject();
            tableRow.put("isHead",0);
            tableRow.put("No","base64image#"+firstShot.getString("data"));
            JSONArray tableDataList=new JSONArray();
            tableDataList.put(0,tableRow);
            jsonObjectTotal.put("tableDataList",tableDataList);

            // PostGetUtil.SendPostRequest runs on its own thread, off the caller's.
            new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void hideStatusNavigtor(){
        // 进入全屏模式Immersive sticky 模式全屏
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | //隐藏虚拟键、并不是真的不存在了而是隐藏了
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  // 防止虚拟键点击后再次出现，粘性沉浸
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Sticky immersive mode: the bars hide, and an edge swipe shows them only briefly.
        // onCreate and onResume both apply it, because the system can clear these flags while the
        // activity is away.
        decorView.setSystemUiVisibility(uiOptions);

    }

    /**
     * Relays each websocket message to the page's SendWebSocketCommand. toJsonLiteral first turns
     * the text into a valid script argument. Text it cannot tokenize is logged and dropped; an
     * unclosed "{" is one example.
     */
    @Override
    public void OnMessageReceive(final String data) {

        ALog.i("websocket data ="+data);

        final String argument;
        try {
            argument = toJsonLiteral(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

         mWebView.post(new Runnable() {
             @Override
             public void run() {
                 // evaluateJavascript has to run on the UI thread, which the post above ensures.
                 mWebView.evaluateJavascript("SendWebSocketCommand(" + argument + ")", null);
             }
         });

    }

    /**
     * Turns the message into a JavaScript argument: objects, arrays, numbers, booleans and null
     * pass through as JSON, and anything else is quoted and escaped. For example, {"a":1} stays
     * {"a":1}, 42 stays 42, and hello becomes "hello".
     * A text with more after its first value, such as hello world or 42 apples, and a text that
     * starts with a bare word, such as Room #3, are quoted whole.
     */
    private static String toJsonLiteral(String data) throws JSONException {
        JSONTokener tokener = new JSONTokener(data);
        Object value = tokener.nextValue();
        // The tokener skips # and // as comments, so a text that starts with a bare word is quoted
        // whole rather than cut at the comment.
        boolean bareWord = value instanceof String && !data.trim().startsWith("\"") && !data.trim().startsWith("'");
        // nextClean returns 0 at the end of the input, so any other value means text follows the
        // first value. Example: {"a":1}{"b":2} reads the first object and then finds '{', so the
        // whole text is quoted.
        if (tokener.nextClean() != 0 || bareWord) {
            return JSONObject.quote(data);
        }
        // Values print in their JSON or Java form. JSONObject.NULL prints as null, and a number
        // written as 1e3 becomes 1000.0, which is still a valid script literal.
        if (value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
            return value.toString();
        }
        // Reached for a single- or double-quoted string such as 'hi', which is requoted with
        // double quotes and escapes.
        return JSONObject.quote(String.valueOf(value));
    }

    @Override
    public void OnWebsocketStatus(boolean status) {
        // Hands the status to the handler as MSG_WEBSOCKET_MESSAGE, with a boxed Boolean as the message
        // object.
        mHandle.obtainMessage(MSG_WEBSOCKET_MESSAGE,status).sendToTarget();

    }

    /**
     * Only location is checked, but when location is missing the request asks for camera, audio,
     * storage and location together. If location is granted and another permission is not, nothing
     * is asked here. The answer goes to onRequestPermissionsResult under code 1.
     */
    private void checkPermiss() {
        int location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (location != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    /**
     * JPEG at quality 100, Base64 without line breaks; a null bitmap gives null. Closing a
     * ByteArrayOutputStream has no effect, so toByteArray after close still returns the data, and
     * the second close in finally is harmless.
     */
    private String bitmapToBase64Car(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Calls the hidden SurfaceControl.screenshot(Rect, int, int, int) through reflection for a
     * 1920 by 720 capture and only logs whether a bitmap came back. A reflection failure, such as
     * the method being absent on a given Android version, is printed and ignored.
     */
    public void screenCapture() {
        try {
            Class<?> sc = Class.forName("android.view.SurfaceControl");
            Method m = sc.getDeclaredMethod("screenshot", Rect.class, int.class, int.class,int.class);
            m.setAccessible(true);
            Bitmap mScreenBitmap = (Bitmap) m.invoke(sc, new Rect(), 1920, 720,0);
            Log.d("MainActivity", "--> nativeScreenshotMethod after sBitmap=" + (mScreenBitmap != null));
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each of channels 0 to 3 that has a device in the SensorManager map, tells the page
     * through UpdateSensorRealTimerState that the sensor was removed, with gear_id 0. It only
     * reports; the map itself is not changed here. webScanQrCoder calls it before every scan.
     */
    private void removeSensor(){
        Map<Integer, ChannelBleDevice> deviceMap = mSensorManager.getDeviceMap();

        if(deviceMap.get(0)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",0);
                // In org.json, put with a null value removes the key, so this message carries no
                // sensorid at all.
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
                ALog.i("传感器状态信息="+jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }
        if(deviceMap.get(1)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",1);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }
        if(deviceMap.get(2)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",2);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }
        if(deviceMap.get(3)!=null){
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("channelId",3);
                jsonObject.put("sensorid",null);
                jsonObject.put("sensor_state","remove");
                jsonObject.put("gear_id",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ALog.i("传感器状态信息="+jsonObject.toString());
                    mWebView.loadUrl("javascript: UpdateSensorRealTimerState(" + jsonObject.toString() + ")");
                }
            });

        }

    }

    /**
     * Accepts four dot-separated numbers from 0 to 255 followed by a colon and a port from 1 to
     * 65535. A number may have a leading zero in two-digit form, so 05 passes but 005 fails. The
     * port may not start with 0, so 080 and 0 fail, 65535 passes and 65536 fails. Text without a
     * port never matches.
     */
    private boolean isRightIp(String ip)
    {
       final Pattern pattern = Pattern.compile("^((2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\"+
               ":([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$");
        return pattern.matcher(ip).matches();
    }

    private void takeScreenShot() {
        // Each call asks the user again. The consent result becomes a one-shot projection in
        // onActivityResult.
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // The user's consent for screen capture comes back as EVENT_SCREENSHOT.
        startActivityForResult(captureIntent, EVENT_SCREENSHOT);
    }

    /**
     * Sets up the secondary WebView with the same settings as the main page and keeps every link
     * inside it. The close button only hides the panel, so the page stays loaded behind it.
     */
    private void initChainView() {
        chainBg =  (RelativeLayout) findViewById(R.id.chain);
        chainCloseBtn = (Button) findViewById(R.id.chain_close);
        chainCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                chainBg.setVisibility(View.GONE);

            }
        });

        chainView = (WebView) findViewById(R.id.chain_web);
        WebSettings settings =chainView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // clearCache(true) also deletes the disk cache, so the panel fetches its resources fresh.
        chainView.clearCache(true);

        chainView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps the navigation inside this view.
                chainView.loadUrl(url);
                return true;
            }

        });

    }

    /**
     * Finds and wires every view: the float recorder, the drawing overlay and its tools, the
     * student live panel, the chain panel, and the main WebView with its clients and bridge. It
     * also adds the keyboard watcher and the buttons that start hidden. onCreate calls it once,
     * after setContentView.
     */
    private void initView(){
        floatRecordView = findViewById(R.id.float_record_view);
        RelativeLayout.LayoutParams replayParam = (RelativeLayout.LayoutParams) floatRecordView.getLayoutParams();
        int replayDw = getResources().getDisplayMetrics().widthPixels;
        int replayDh = getResources().getDisplayMetrics().heightPixels;
        // Keeps the float view in the screen's proportions as width = height × screen width /
        // screen height, using integer division. Example: height 300 on a 1920 × 1080 screen gives
        // 576000 / 1080 = 533. The height in the layout must be a fixed pixel value, since
        // MATCH_PARENT or WRAP_CONTENT are negative constants.
        replayParam.width = replayParam.height * replayDw / replayDh;
        floatRecordView.setLayoutParams(replayParam);
        floatRecordView.setVisibility(View.GONE);
        uploadHandler = new UploadHandler(MainActivity.this);
        biaozhuBg = findViewById(R.id.biaozhu_bg);
        biaozhuBack = findViewById(R.id.biaozhu_back);
        /**  批注页面返回按钮 **/
        biaozhuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button goes through the handler, so the strokes are saved and the
                // teacher loop is stopped in one place.
                mHandle.obtainMessage(MSG_BIAOZHU_HIDE).sendToTarget();
            }
        });
        biaozhuImageView = findViewById(R.id.biaozhu);
        biaozhuzhedang = findViewById(R.id.biaozhu_zhedang);
        // The blocking layer fills the parent, so together with its empty click listener below it
        // takes the taps meant for the page underneath.
        biaozhuzhedang.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 遮挡层拦截点击
        biaozhuzhedang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        biaozhuEraser = findViewById(R.id.biaozhu_erase);
        biaozhuEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting ERASER and then straight back to DRAW leaves the view drawing. clearLine
                // then removes every stroke, so this button clears the whole drawing.
                biaozhuImageView.setMode(BiaozhuImageView.Mode.ERASER);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
                biaozhuImageView.clearLine();
            }
        });
        biaozhuSize1 = findViewById(R.id.biaozhu_circle1);
        // The four size buttons set stroke widths 5, 10, 15 and 20 and return to draw mode, so
        // picking a size also leaves the eraser.
        biaozhuSize1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(5.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
            }
        });
        biaozhuSize2 = findViewById(R.id.biaozhu_circle2);
        biaozhuSize2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(10.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
            }
        });
        biaozhuSize3 = findViewById(R.id.biaozhu_circle3);
        biaozhuSize3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(15.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);

            }
        });// 大
        biaozhuSize4 = findViewById(R.id.biaozhu_circle4);
        biaozhuSize4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biaozhuImageView.setmDrawSize(20.0f);
                biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
            }
        });// 大
        // 学生端推流布局
        stuLiveBg = findViewById(R.id.stu_live);
        stuLiveBg.setVisibility(View.GONE);
        stuClose = findViewById(R.id.stu_close);
        stuClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destoryNodePublisher();
            }
        });
        // Surface where initNodePublisher draws the camera preview.
        pushSurface = findViewById(R.id.stu_push_surface);
        initChainView();

        // webview自适应布局
        mWebView = findViewById(R.id.main_web);
        mWebSetting = mWebView.getSettings();
        // JavaScript is needed for the bridge. File access from file URLs lets the asset page load
        // other local files. DOM storage backs the page's own storage.
        mWebSetting.setJavaScriptEnabled(true);
        mWebSetting.setAllowFileAccessFromFileURLs(true);
        mWebSetting.setAllowFileAccess(true);
        mWebSetting.setDomStorageEnabled(true);
        mWebSetting.setAllowContentAccess(true);
        mWebSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebView.clearCache(true);
        // Both branches load the same page; only the log line shows whether a token was given.
        if (teachSoft==null){
            mWebView.loadUrl("file:///android_asset/" + HOME_PAGE);

            ALog.i("点击启动");
        }else {

            ALog.i("微笑启动");
            mWebView.loadUrl("file:///android_asset/" + HOME_PAGE);

        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other sites open outside the app, where they get no bridge.
                if (!isOwnPage(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Own pages load into this view so that they keep the bridge. Returning true tells
                // the WebView that the load was handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书无效时不加载

                handler.cancel();
            }

            // Stores the WebView's height once each page finishes loading.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //获取webview高度
                webViewHeight = view.getHeight();
                ALog.i("webview=" + webViewHeight);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Returning true promises the WebView that the callback will be called.
                // onActivityResult passes the FILECHOOSER_RESULTCODE result to
                // uploadHandler.onResult.
                uploadHandler.openFileChooser(filePathCallback, fileChooserParams);
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only the app's own pages get the camera and microphone.
                if (isOwnPage(request.getOrigin().toString())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves every touch to the WebView's own handling.
                return false;
            }
        });

        JSInterface jsi = new JSInterface(this);
        // Page script sees the bridge as the object AndroidWebView, and every @JavascriptInterface
        // method of JSInterface can be called through it.
        mWebView.addJavascriptInterface(jsi, "AndroidWebView");
        mWebView.requestFocus();

        rootView = findViewById(R.id.rootView);
        //添加view的全局布局监听
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                //获取屏幕显示区域（除去底部导航栏）
                rootView.getWindowVisibleDisplayFrame(rect);
                //rootView高度
                int totalHeight = rootView.getRootView().getHeight();
                //计算软键盘高度
                int keyboardHeight = totalHeight - rect.bottom;
                // Example: root height 2000 and visible bottom 1200 give 800 px. At density 2.75
                // that is 290.9, and ceil sends 291.0 as the height in page units.
                if (keyboardHeight > 0) { //软键盘弹出了
                    if (softInput) {
                        JSONObject jsonObject = new JSONObject();

                        try {
                            float dpi = getResources().getDisplayMetrics().density;
                            ALog.i("keyboardHeight=" + keyboardHeight + " dpi=" + dpi);
                            jsonObject.put("height", Math.ceil(keyboardHeight / dpi));
                            jsonObject.put("show", true);

                            ALog.i("json=" + jsonObject);
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // In evaluateJavascript the leading word and colon parse as a
                                    // JavaScript label, so softInputShow still runs.
                                    mWebView.evaluateJavascript("javascipt:softInputShow(" + String.valueOf(jsonObject) + ")", null);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        softInput = false;
                    }
                } else {  //软键盘收起了
                    if (!softInput) {

                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("height", 0);
                            jsonObject.put("show", false);
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.evaluateJavascript("javascipt:softInputShow(" + String.valueOf(jsonObject) + ")", null);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        softInput = true;
                    }
                }
            }
        });
        // Button that starts hidden. It crops a fixed 400 × 300 area at x 100 from the decor
        // view's drawing cache and uploads it with fixed ids. createBitmap throws if the screen is
        // narrower than 500 px or shorter than 300 px.
        btn = findViewById(R.id.scan_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap bitmap = view.getDrawingCache();
                if (bitmap != null) {
                    Bitmap screenBmp = Bitmap.createBitmap(bitmap,100,  0, 400, 300);
                    String base64String = bitmapToBase64(screenBmp);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("teachingRecordId","605d82a97a644a6cb4ccee18");
                        jsonObject.put("groupId","605d82a97a644a6cb4ccee19");
                        jsonObject.put("activeIndex","1616741017380");
                        jsonObject.put("pageNum",0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UploadUtils.uploadScreenshot("",base64String, jsonObject.toString(), new VideoUploadListener() {
                        @Override
                        public void OnVideoUploadStatus(String statue) {

                        }
                    });
                }

            }
        });
        btn.setVisibility(View.GONE);
        lupingBtn = findViewById(R.id.luping_btn);
        // Toggles screen streaming. The first tap points rtmpAddr at the websocket host and asks
        // for capture permission a second later. The next tap stops the recorder and releases the
        // media record service.
        lupingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!screenRecordFlag){
                    rtmpAddr = "rtmp://"+mWebSocketManager.getWebsocketIp() + ":1935/videolive/";
                    createScreenCapture();
                    screenRecordFlag = true;
                }else {
                    Toast.makeText(MainActivity.this,"录屏已停止",Toast.LENGTH_SHORT).show();
                    if (mVideoRecorder != null) {
                        stopScreenRecord();
                    }
                    if (mediaRecordService != null) {
                        mediaRecordService.release();
                    }
                    screenRecordFlag = false;
                }
            }
        });
        screenBtn = findViewById(R.id.screen_btn);
        // Toggles the requested orientation between portrait and landscape; screenFlag remembers
        // which was asked for last.
        screenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ALog.i("切屏");
                if (screenFlag){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ALog.i("screen=" + getRequestedOrientation());
                    screenFlag = false;
                }else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ALog.i("screen=" + getRequestedOrientation());
                    screenFlag = true;
                }
            }
        });
        screenBtn.setVisibility(View.INVISIBLE);
        lupingBtn.setVisibility(View.INVISIBLE);

       
        // Makes lupingBtn draggable inside its parent. ACTION_DOWN records the start point,
        // ACTION_MOVE moves the button by the finger's offset clamped to the parent, and ACTION_UP
        // snaps it with welt.
        lupingBtn.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
             final int eventX = (int) event.getRawX();
             final int eventY = (int) event.getRawY();
             switch (event.getAction() & MotionEvent.ACTION_MASK) {
                 case MotionEvent.ACTION_DOWN: {
                     v.setPressed(true);
                     isDrag = false;
                     // Stops the parent from intercepting the rest of the gesture, so a drag is
                     // not taken over by scrolling.
                     v.getParent().requestDisallowInterceptTouchEvent(true); //申请父控件不要干扰(onTouch里，不要让父控件viewGroup处理)
                     lastX = eventX;
                     lastY = eventY;
                     if (v.getParent() != null) {
                         ViewGroup parent = (ViewGroup) v.getParent();
                         parentHeight = parent.getHeight(); //得到父view高度
                         parentWidth = parent.getWidth(); //得到父view宽度
                     }
                     break;
                 }
                 case MotionEvent.ACTION_MOVE: {
                     // The parent size is 0 when the button had no parent at ACTION_DOWN, and then
                     // nothing moves.
                     if (parentHeight > 0 && parentWidth > 0) { //受parent影响
                         int dx = eventX - lastX;
                         int dy = eventY - lastY;
                         // Example: dx 3 and dy 4 give a distance of 5.
                         int distance = (int) Math.sqrt(dx * dx + dy * dy);//计算距离
                         if (distance == 0) { //没有移动距离
                             isDrag = false;
                         } else if (distance > slop) {
                             isDrag = true;
                             float x = v.getX() + dx; //实时位置 = 之前位置的左边 + 移动距离
                             float y = v.getY() + dy;
                             //左不能出界
                             if (x < 0) {
                                 x = 0;
                             } else if (x > parentWidth - v.getWidth()) { //右不能出界
                                 x = parentWidth - v.getWidth();
                             }
                             if (y < 0) { //上不能出界
                                 y = 0;
                             } else if (y + v.getHeight() > parentHeight) { //下不能出界
                                 y = parentHeight - v.getHeight();
                             }
                             v.setX(x);// 改变坐标
                             v.setY(y);

                             // The anchor moves only after a real drag step, so small moves at or
                             // below slop add up until together they exceed it.
                             lastX = eventX;
                             lastY = eventY;
                         } else { //移动距离未超过slop
                             isDrag = false;
                         }
                     } else {
                         isDrag = false;
                     }
                     break;
                 }
                 case MotionEvent.ACTION_UP: {
                     // Pressed state is cleared only after a drag. A plain tap leaves it to the
                     // button's own click handling.
                     if (isDrag()) v.setPressed(false);
                     welt(eventX, v);

                     break;
                 }

             }

             // A drag consumes the event so no click follows. Otherwise the activity's
             // onTouchEvent result decides, and when it is false the button handles the touch
             // itself, including its click.
             if (isDrag() || MainActivity.super.onTouchEvent(event)) return true;
             return false;

         }
     });
    // Stop button for screen streaming, shown when MSG_SCREEN_RECORD carries true. A tap stops
    // streaming, tells the page currentreturn(false), reports the stop for teachingRecordId a
    // second later and hides the button.
    draggingButton = findViewById(R.id.drag);

        draggingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this,"投屏已停止",Toast.LENGTH_SHORT).show();

                if (mVideoRecorder != null) {
                    stopScreenRecord();
                }
                if (mediaRecordService != null) {
                    mediaRecordService.release();
                }
                screenRecordFlag = false;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:currentreturn(false)");
                    }
                });
                // This Handler is created on the UI thread, so ScreenReocrdStop runs there after
                // the one-second delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.ScreenReocrdStop(teachingRecordId);

                    }
                }, 1000);
                mHandle.obtainMessage(MSG_SCREEN_RECORD, false).sendToTarget();
            }
        });
        liveBtn = findViewById(R.id.live_btn);
        // Button that starts hidden. It opens PushActivity after writing push_stream_url,
        // video_resolution, video_bitrate, video_fps and smooth_skin_level to the default shared
        // preferences.
        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ALog.i("ipport=push_stream_url", "rtmp://" + "192.168.1.157" + ":1935/videolive/" + "111");
                PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                        .putString("push_stream_url", "rtmp://" + "192.168.1.157" + ":1935/videolive/").commit();

                String[] items = new String[]{"高清", "流畅"};
                // The -1 starts the list with nothing selected. Confirming without a choice leaves
                // the quality values stored earlier untouched.
                new AlertDialog.Builder(MainActivity.this).setTitle("请选择演示视频清晰度").setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("video_resolution", "5").commit();
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("video_bitrate", "3000000").commit();
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("video_fps", "30").commit();
                               PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                       .putString("smooth_skin_level", "1").commit();

                                break;
                            case 1:
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("video_resolution", "1").commit();
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("video_bitrate", "500000").commit();
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("video_fps", "15").commit();
                             PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit()
                                     .putString("smooth_skin_level", "0").commit();
                                break;
                        }

                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, PushActivity.class);
                        intent.putExtra("id", "111");
                        // WEB_LIVE_STOP labels this launch, so the page is told the broadcast
                        // stopped when PushActivity returns.
                        startActivityForResult(intent, WEB_LIVE_STOP);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ALog.i("stop live");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:stopliveBroadcast()");
                            }
                        });
                        dialog.dismiss();

                    }
                }).show();

            }
        });
        liveBtn.setVisibility(View.INVISIBLE);

        // Resumes the WebView's processing after setup; onPause pauses it again.
        mWebView.onResume();
    }

    /** 录像或从相册选择视频 **/
    private void StudentVideoCapture(int video_duration) {
        // Offers three choices: record, pick from the gallery, or cancel. Record takes the
        // screen-occupy lock and opens BasicVideoActivity with the page's duration under
        // VIDEO_CAPTURE. Pick opens the video gallery under VIDEO_STUDENT_FROM_ALBUM. Cancel,
        // index 2, does nothing, so the page gets no reply.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 指定下拉列表的显示数据
        final String[] items = {"录像", "从相册选择", "取消"};
        // 设置一个下拉的列表选择项
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mSensorManager.setScreenOccupy(true);
                    Intent intent = new Intent(MainActivity.this, BasicVideoActivity.class);
                    intent.putExtra("video_duration", video_duration);
                    MainActivity.this.startActivityForResult(intent, VIDEO_CAPTURE);
                }else if (which == 1) {
                    Intent intent_ = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent_.setType("video/*");
                    MainActivity.this.startActivityForResult(intent_, VIDEO_STUDENT_FROM_ALBUM);
                }
            }
        });
        builder.show();
    }

    /**
     * Reports whether the current gesture on lupingBtn has counted as a drag.
     */
    private boolean isDrag() {
        return isDrag;
    }

    private boolean isLeftSide(View v) {
        // Exact float equality works here because clamping during the drag sets x to exactly 0.
        if (v.getX() == 0) return true;
        return false;
    }

    private boolean isRightSide(View v) {
        // True only when x equals the clamped right limit exactly.
        if (v.getX() == parentWidth - v.getWidth()) return true;
        return false;
    }

    /**
     * Snaps the button to the right edge when the finger is released on the right half; nothing
     * here moves it left. des is a raw screen x compared with half the parent width, and the two
     * agree when the parent starts at the screen's left edge. Example: parent 1080, button 200 at
     * x 500, released at x 700 (≥ 540), animates by 1080 − 200 − 500 = 380 px to x 880.
     */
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

        // Passes the event to the superclass unchanged. lupingBtn's listener calls the superclass
        // version to decide whether to consume a touch.
        return super.onTouchEvent(event);
    }

    /**
     * Sets isRecording, then launches the capture consent one second later. MSG_SCREEN_RECORD
     * shows the stop button at the same moment, before the user answers; a refusal hides it again
     * in the SCREEN_RECORD result.
     */
    private void createScreenCapture() {

        isRecording=true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, SCREEN_RECORD);
                mHandle.obtainMessage(MSG_SCREEN_RECORD,true).sendToTarget();
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to the superclass only, so a refused permission shows no message.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Tears down in order: the recorder, the audio client, the sender (sendStop then quit) and the
     * pool. Call it only while mVideoRecorder is set; every caller here checks that first.
     */
    private void stopScreenRecord() {
        mVideoRecorder.quit();
        mVideoRecorder=null;
        if(audioClient!=null){
            audioClient.stop();
            audioClient=null;
        }
        if(streamingSender!=null){
            streamingSender.sendStop();
            streamingSender.quit();
            streamingSender=null;
        }

        if(executorService!=null){
            // shutdown lets the running sender task finish instead of interrupting it.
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

    /**
     * The system video recorder with quality 0, which asks for low quality, and a duration limit
     * of 10 seconds. The result comes back under VIDEO_CAPTURE.
     */
    private void videoCapture() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,6);
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,10);
        startActivityForResult(takeVideoIntent, VIDEO_CAPTURE);
    }

    /**
     * Dispatches every launched activity's result by request code. Many cases test data for null
     * rather than resultCode, so a cancelled picker that returns no Intent is skipped. Others,
     * such as EVENT_SCREENSHOT, REQUEST_MEDIA_PROJECTION and the cases that read imageUri, run
     * whatever came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ALog.i("request code ="+requestCode + " resultcode ="+resultCode);
        switch (requestCode) {
            //屏幕截图
            case EVENT_SCREENSHOT: {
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
                // A cancelled prompt gives no projection, and so no screenshot.
                if (imgMediaProjection == null) {
                    mImageReader.close();
                    break;
                }
                //step3：同时传入projection和imageReader
                final VirtualDisplay virtualDisplay = imgMediaProjection.createVirtualDisplay("screen-mirror",
                        width, height, metrics.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(),
                        null, null);
                // The 100 ms delay gives the virtual display time to produce a frame. If none has
                // arrived, acquireLatestImage returns null and nothing is uploaded, but the
                // cleanup in finally still runs.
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
                                // Example: width 1080, pixelStride 4 and rowStride 4352 give
                                // rowPadding 4352 − 4320 = 32 bytes. The bitmap is then 1080 + 8 =
                                // 1088 pixels wide, and its 8 right-hand columns hold the padding.
                                int rowPadding = rowStride - pixelStride * imgWidth;

                                // 多了一些的width + rowPadding / pixelStride
                                Bitmap bitmap = Bitmap.createBitmap(imgWidth + rowPadding / pixelStride, imgHeight,
                                        Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(buffer);
                                // Scaling to the same size gives a copy with the same pixels. It
                                // is encoded as JPEG at quality 50.
                                Bitmap bmSS = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight(),false);
                                if (bmSS != null) {
                                    ALog.i("屏幕截图成功!");
                                    String base64Str = bitmapToBase64(bmSS);
                                    // screenInfo, the page's last screenshot request, goes with
                                    // the image as metadata.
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
                                                mHandle.obtainMessage(MSG_TOAST,"截屏失败").sendToTarget();
                                            }
                                        }
                                    });
                                }
                                // The Base64 text was taken before this line, so freeing the
                                // bitmap does not affect the upload.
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
                            // This projection is one-shot: it stops after a single frame, and the
                            // next screenshot asks the user again.
                            imgMediaProjection.stop();
                        }
                    }
                }, 100);
                break;
            }
            case REQUEST_MEDIA_PROJECTION:
                // Keeps a long-lived projection for screenShot. MSG_BIAOZHU and screenUpload
                // capture through it from then on instead of drawing the view.
                screenmediaProjection = mediaProjectionManager.getMediaProjection(RESULT_OK, data);
                break;
            // BasicImageActivity returns a url extra. The page gets rowIndex, cellIndex and
            // image#url through UpdatePhoto, passed as a quoted JSON string rather than an object.
            case PHOTO_CAPTURE:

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
            case VIDEO_CAPTURE:

                // A cancel extra reports the recording state to the page. The upload below is
                // still called, and videoUpload(String) returns early when video_path is null or
                // empty.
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

            case PHOTO_FROM_ALBUM:

                // Decodes in two passes. The first reads only the bounds, and the second decodes
                // at a quarter of each side in RGB_565. The stream is opened again because the
                // first pass consumes it. Example: a 4000 × 3000 image becomes 1000 × 750.
                if (data != null) {
                    Uri uri = data.getData();
                    ALog.i("uri="+uri.toString());
                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(
                                uri);
                        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                        onlyBoundsOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(imageStream, null,
                                onlyBoundsOptions);
                        imageStream.close();

                        onlyBoundsOptions.inSampleSize = 4;// 设置缩放比例
                        ALog.i("options.inSampleSize="
                                + onlyBoundsOptions.inSampleSize);
                        onlyBoundsOptions.inJustDecodeBounds = false;
                        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                        onlyBoundsOptions.inDither = true;

                        imageStream = getContentResolver().openInputStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(
                                imageStream,
                                null, onlyBoundsOptions);
                        imageStream.close();

                        imgUpload(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case REQUEST_CODE_SCAN_ONE:

                // Scan kit result. A code without the dislzstudentuse marker is sent with the
                // device name to UploadLoginQrCodeInfo one second later, and the wait dialog
                // closes then. A code with the marker is loaded directly as an http page. An empty
                // value shows a network toast.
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
                            WeiboDialogUtils.closeDialog(loginDialog);
                        }
                    }else{
                        Toast.makeText(MainActivity.this,"网络连接失败，请设置网络后重新扫码",Toast.LENGTH_SHORT).show();
                        WeiboDialogUtils.closeDialog(loginDialog);
                    }
                }
                break;
                //打开蓝牙
            case BLUETOOTH_OPEN:
                ALog.i("蓝牙打开");
                mSensorManager.initBle();
                break;
            //扫码
            case SCAN_CODE:
                // The BLE scan result is only logged; SensorManager was given the sensor list
                // before the scan opened.
                ALog.i("扫码返回");
                break;
            case SCAN_LOG:
                // Same login flow as REQUEST_CODE_SCAN_ONE, except that the scanned value arrives
                // as a plain string extra.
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
                            WeiboDialogUtils.closeDialog(loginDialog);
                        }
                    }else{
                        Toast.makeText(MainActivity.this,"网络连接失败，请设置网络后重新扫码",Toast.LENGTH_SHORT).show();
                        WeiboDialogUtils.closeDialog(loginDialog);
                    }
                }

                break;
            case PHOTO_CODE_TEACHER: {
                // Releases the screen-occupy lock taken by photoFromCamera, then decodes the photo
                // at imageUri at a quarter size and uploads it with imgUpload. takePhoto,
                // CameraShot and photoFromCamera all return here.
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
                    imageStream.close();

                    onlyBoundsOptions.inSampleSize = 4;// 设置缩放比例
                    ALog.i("options.inSampleSize="
                            + onlyBoundsOptions.inSampleSize);
                    onlyBoundsOptions.inJustDecodeBounds = false;
                    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                    onlyBoundsOptions.inDither = true;

                    imageStream = getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(
                            imageStream,
                            null, onlyBoundsOptions);
                    imageStream.close();

                    imgUpload(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case PHOTO_CODE:
                // This is the one case that checks RESULT_OK. Without EXTRA_OUTPUT the camera
                // returns a small thumbnail in the data extra, which is sent inline as Base64.
                if (resultCode == RESULT_OK && data != null) {
                    // 解析上面的getExtras()

                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                    // The DEFAULT flag breaks the Base64 into lines. JSONObject escapes the breaks
                    // as \n when the object is printed into the script.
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

            case SCREEN_CAP:
            case SCREEN_RECORD: {
                // Starts RTMP screen streaming. A refusal hides the stop button and clears the
                // flags. Otherwise a sender connects to rtmpAddr, a ScreenRecorder and the audio
                // client feed FLV packets to it through dataCollecter, and a cached pool runs the
                // sender.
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
                        // The null test drops packets that arrive after stopScreenRecord has
                        // cleared streamingSender.
                        if (streamingSender != null) {
                            streamingSender.sendFood(flvData, type);
                        }
                    }
                };
                coreParameters = new RESCoreParameters();

                    audioClient = new RESAudioClient(coreParameters);
                // If audio fails to prepare, the sender is dropped and the projection stopped, so
                // no half-started stream is left running.
                if (audioClient.prepare()) {
                        mVideoRecorder = new ScreenRecorder(dataCollecter, 1280, 720, 800000, 1, normalmediaProjection);
                        mVideoRecorder.start();
                        audioClient.start(dataCollecter);
                } else {
                    LogTools.d("!!!!!audioClient.prepare()failed");
                    streamingSender.quit();
                    streamingSender = null;
                    normalmediaProjection.stop();
                    return;
                }
                executorService=Executors.newCachedThreadPool();
                executorService.execute(streamingSender);
                Toast.makeText(this,"开始投屏。。。",Toast.LENGTH_SHORT).show();
              break;
            }

            case PHOTO_CODE_STUDENT: {
                // Decodes the photo from studentPhotoSelect with a sample size that CameraUtil
                // picks for a 720 × 480 target, compresses it and uploads it to the server from
                // generalInfo.json. The reply goes after image# in the cell's img and reaches
                // UpdatePhoto as a JSON string.
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(
                            imageUri);
                    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                    onlyBoundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStream, null,
                            onlyBoundsOptions);
                    imageStream.close();

                    onlyBoundsOptions.inSampleSize = CameraUtil.calculateInSampleSize(onlyBoundsOptions, 720, 480);// 设置缩放比例
                    ALog.i("options.inSampleSize="
                            + onlyBoundsOptions.inSampleSize);
                    onlyBoundsOptions.inJustDecodeBounds = false;
                    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                    onlyBoundsOptions.inDither = true;

                    imageStream = getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(
                            imageStream,
                            null, onlyBoundsOptions);
                    imageStream.close();
                    // A failed decode ends the case. One example is a cancelled camera, which
                    // leaves the file created by studentPhotoSelect empty.
                    if (bitmap == null) {
                        break;
                    }
                    Bitmap compressedBitmap = CameraUtil.compressImage(bitmap);

                    JSONObject photoJson = new JSONObject();
                    photoJson.put("rowIndex", imgTable.row);
                    photoJson.put("cellIndex", imgTable.col);

                    String ip = getLocal();

                    if (ip != null && !"".equals(ip)) {
                        UploadUtils.uploadFile(this, compressedBitmap, "http://" + ip + "/Api/File/UploadPicWithThumbnail ", null, null, new VideoUploadListener() {
                            @Override
                            public void OnVideoUploadStatus(String status) {

                                try {
                                    photoJson.put("img", "image#" + status);
                                } catch (JSONException e) {

                                }
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.evaluateJavascript("UpdatePhoto(" + JSONObject.quote(photoJson.toString()) + ")", null);
                                    }
                                });

                                ALog.i("jsonObjectImg=" + photoJson.toString());
                            }
                        });
                    } else {
                        ALog.i("ip nulls");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case WEB_LIVE_STOP:
                // Whatever PushActivity returns, the page is told that the live broadcast stopped.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:stopliveBroadcast()");
                    }
                });
                break;

            case WEB_PHOTO_BASE64: {
                // Decodes the photo from webBase64 at full size (sample 1) in RGB_565 and sends it
                // to setBase64 as bare Base64, with no data: prefix.
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(
                            imageUri);
                    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                    onlyBoundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStream, null,
                            onlyBoundsOptions);
                    imageStream.close();

                    onlyBoundsOptions.inSampleSize = 1;// 设置缩放比例
                    ALog.i("options.inSampleSize="
                            + onlyBoundsOptions.inSampleSize);
                    onlyBoundsOptions.inJustDecodeBounds = false;
                    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                    onlyBoundsOptions.inDither = true;

                    imageStream = getContentResolver().openInputStream(imageUri);
                    String base64Str = bitmapToBase64(BitmapFactory.decodeStream(
                            imageStream,
                            null, onlyBoundsOptions));
                    imageStream.close();

                    JSONObject urlJson = new JSONObject();
                    urlJson.put("url", base64Str);
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:setBase64(" + urlJson.toString() + ")");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }

            case FILECHOOSER_RESULTCODE:
                // UploadHandler receives the result code and the Intent and answers the WebView's
                // file chooser callback.
                uploadHandler.onResult(resultCode, data);
                break;

                //选择图片上传
            case PHOTO_STUDENT_FROM_ALBUM:
                // Unlike PHOTO_CODE_STUDENT, this case decodes at a fixed quarter size, skips
                // compressImage and shows a loading dialog that the upload callback closes.
                if (data != null) {
                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(
                                data.getData());
                        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
                        onlyBoundsOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(imageStream, null,
                                onlyBoundsOptions);
                        imageStream.close();

                        onlyBoundsOptions.inSampleSize = 4;// 设置缩放比例
                        ALog.i("options.inSampleSize="
                                + onlyBoundsOptions.inSampleSize);
                        onlyBoundsOptions.inJustDecodeBounds = false;
                        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB888到RGB565
                        onlyBoundsOptions.inDither = true;

                        imageStream = getContentResolver().openInputStream(data.getData());
                        Bitmap bitmap = BitmapFactory.decodeStream(
                                imageStream,
                                null, onlyBoundsOptions);
                        imageStream.close();

                        JSONObject photoJson = new JSONObject();
                        photoJson.put("rowIndex", imgTable.row);
                        photoJson.put("cellIndex", imgTable.col);

                        String ip = getLocal();

                        if (ip != null && !"".equals(ip)) {
                            mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传..");
                            UploadUtils.uploadFile(this, bitmap, "http://" + ip + "/Api/File/UploadPicWithThumbnail ", null, null, new VideoUploadListener() {
                                @Override
                                public void OnVideoUploadStatus(String status) {

                                    WeiboDialogUtils.closeDialog(mLoadingDialog);

                                    try {
                                        photoJson.put("img", "image#" + status);
                                    } catch (JSONException e) {

                                    }
                                    mWebView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.evaluateJavascript("UpdatePhoto(" + JSONObject.quote(photoJson.toString()) + ")", null);
                                        }
                                    });

                                    ALog.i("jsonObjectImg=" + photoJson.toString());
                                }
                            });
                        } else {
                            ALog.i("ip nulls");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                break;

            //选择视频上传
            case VIDEO_STUDENT_FROM_ALBUM:
                // Resolves the picked video's file path through the legacy _data column and
                // uploads it with delflag false, so the gallery file is kept. Without data the
                // page gets the state value cancle.
                if (data != null) {
                    Uri uri = data.getData();
                    ALog.i("url=" + uri);
                    Cursor cursor = null;
                    String videoPath;
                    try {
                        String[] filePathColumns = {"_data"};
                        // getColumnIndexOrThrow throws if the provider has no _data column, and
                        // the finally block still closes the cursor.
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
            case HOME_WORK_RECORD:
                ALog.i("学生视频返回");
                // A cancel result closes the dialog at once, and homeWorkVideoUpload also closes
                // it for a null or empty path. A recorded file is deleted after a successful
                // upload because delflag is true.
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
            case HOME_WORK_IMPORT:
                // Gallery pick for homework. The path comes from MediaStore's DATA column, and the
                // upload uses delflag false so the original stays.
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
            case HOME_WORK_AUDIO:
                // DialogActivity returns the recording path under the extra path. Only a non-empty
                // path is uploaded.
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

    /**
     * Reads the DATA column of the first row for uri, filtered by selection. Returns null when the
     * query gives no cursor or no rows.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        //通过Uri和selection来获取真实的图片路径
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * JPEG at quality 50 with Base64 DEFAULT, which breaks lines every 76 characters and ends with
     * a newline. A null bitmap gives null.
     */
    private String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

                baos.flush();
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

        // Same JPEG quality 50 as bitmapToBase64, but without line breaks, giving one unbroken
        // line for the data URLs in page calls.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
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
    /**
     * Uploads a content Uri with form fields chosen by role. A teacher sends teachingRecordid,
     * filename and groupid; a student sends row, filename and col. The file name is the last
     * segment of the Uri text, so a Uri ending in /media/42 gives 42.
     */
    private void videoUpload(Intent data)
    {
        Uri uri = data.getData();

        String tmp = uri.toString();

        String[] _name = tmp.split("/");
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

        if (webUrl !=null && !"".equals(webUrl)) {
            webUrl = "http://" + webUrl + "/Api/File/Upload";
            // The reply must be JSON with Theid and thumbWebUrl, plus teachingRecordId and groupId
            // for a teacher. The page receives them in UpdateVideo as video#id#thumbnail.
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
                        webJson.put("video", "video#" + json.getString("Theid") + "#" + json.getString("thumbWebUrl"));

                        Log.i("video",webJson.toString());
                        // 向web端 发送消息，
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript: UpdateVideo(" + webJson + ")");
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }else {
            ALog.i("ip nulls");
        }
    }
    /**
     * Sends the recording with studentHomeworkId, which is the teachingRecordId set by
     * webStudentHomeworkGetAudio, and the file name. The reply's AudioWebUrl goes to
     * UpdateStudentHomeworkAudio. The loading dialog is closed on every path: null path, no server
     * address, and the upload callback, which closes it before parsing.
     */
    private void homeworkAudioUpload(String path)
    {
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
        } else {
            WeiboDialogUtils.closeDialog(mLoadingDialog);
        }
    }
    /**
     * Makes a thumbnail file from a frame of the video with MediaUtils and uploads both files with
     * teachingRecordid and the URL-encoded file name. The reply's thumbWebUrl and VideoWebUrl go
     * to UpdateStudentHomeworkVideo. The local file is deleted only when delflag is set.
     */
    private void homeWorkVideoUpload(String path, final boolean delflag) {
        if (path == null || "".equals(path)) {
            WeiboDialogUtils.closeDialog(mLoadingDialog);
            return;
        }
        String thumb = MediaUtils.getInstance().decodeFrameToFile(path, 1L);
        String[] _name = path.split("/");

        ALog.i("name=" + _name[_name.length - 1]);

        final ArrayList<String> name = new ArrayList<>();
        final ArrayList<String> value = new ArrayList<>();

        name.add("teachingRecordid");
        name.add("filename");

        value.add(teachingRecordId);
        // Example: the name 实验 1.mp4 is encoded as %E5%AE%9E%E9%AA%8C+1.mp4, with the space turned
        // into a plus sign.
        try {
            //url编码名称，以防中文乱码
            value.add(URLEncoder.encode(_name[_name.length - 1], "utf-8"));

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this catch does not run.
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
                        // A failed upload gives null, and the page gets nothing.
                        if (result == null) {
                            return;
                        }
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
            WeiboDialogUtils.closeDialog(mLoadingDialog);
        }
    }
    /**
     * Multipart upload through OkHttpFormUpload of the video and its thumbnail as two files under
     * the field files, sent to the websocket host rather than the address in generalInfo.json.
     * When isTeacherFlag is false, the reply's teachingRecordId, groupId, Theid and thumbWebUrl go
     * to UpdateVideo; when true, its VideoWebUrl, thumbWebUrl and Theid go to UpdateTeacherVideo.
     */
    private void videoFormUpload(String url)
    {
        if (url == null || "".equals(url))
            return;
        // 解码文件首帧，制作文件的缩略图
        String thumb = MediaUtils.getInstance().decodeFrameToFile(url, 1L);
        String webUrl = mWebSocketManager.getWebsocketIp();
        webUrl = "http://" + webUrl + "/Api/File/UploadVideoWithThumbnail";

        Map<String, String> fileTypeParam = new HashMap<>();
        String[] _name = url.split("/");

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
        OkHttpFormUpload.okHttpFormdataUpload(webUrl, fileTypeParam, files, "files", new VideoUploadListener() {
            @Override
            public void OnVideoUploadStatus(String result) {
                ALog.i("result=" + result);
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
                    // The local video is deleted after any reply that parses, whatever the role.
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
        // Used for gallery picks; a null or empty path tells the page the pick was cancelled.
        // Otherwise it sends the same fields and handles the reply like videoFormUpload, but
        // through UploadUtils to the server from generalInfo.json, with a loading dialog, and
        // deletes the local file only when delflag is set.
        ALog.i("url=" + url);
        if (url == null || "".equals(url))
        {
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
        String[] _name = url.split("/");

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
            // The dialog is shown only when a server address exists, so the branch without an
            // address leaves no dialog open.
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
     * Used for recorder and float-view results. After a reply that parses, it deletes the file and
     * sends MSG_FLOAT_VIEW_HIDE, which hides the float view and detaches its listener. A null
     * result only closes the dialog.
     */
    private void videoUpload(String url) {
        ALog.i("url=" + url);
        if (url == null || "".equals(url)) {
            WeiboDialogUtils.closeDialog(mLoadingDialog);
            return;
        }
        String thumb = MediaUtils.getInstance().decodeFrameToFile(url, 1L);
        String[] _name = url.split("/");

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
                            mHandle.obtainMessage(MSG_FLOAT_VIEW_HIDE).sendToTarget();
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

    /**
     * Uploads a bitmap to UploadPicWithThumbnail and passes the raw reply to UpdateTeacherPhotoUrl
     * as a quoted string. A null bitmap or a missing server address does nothing.
     */
    private void imgStuUpload(Bitmap bitmap) {
        if (bitmap == null) {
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

    /**
     * Uploads to UploadPic, then gives the reply to the page twice: as a quoted string to
     * UpdateTeacherPhotoUrl, and inside {usertype: Teacher, img: imageurl#reply} to
     * UpdateTeacherPhoto.
     */
    private void imgUpload(Bitmap bitmap) {
        if (bitmap == null) {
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

    private String getLocal() {

        String Currentlocal = "";
        String json = FileUtils.jsonReadFile("generalInfo.json", this);
        if (json != null && (!"".equals(json))) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Currentlocal = jsonObject.getString("iPSet");

            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return Currentlocal;
    }

    /**
     * Whether url is one of the app's own pages, which get the bridge and the devices: a local
     * file, or a page of the school server or of the site already shown.
     */
    private boolean isOwnPage(String url) {
        Uri uri = Uri.parse(url);
        String shown = mWebView.getUrl() == null ? null : Uri.parse(mWebView.getUrl()).getAuthority();
        return "file".equals(uri.getScheme()) || uri.getAuthority() != null
                && (uri.getAuthority().equals(getLocal()) || uri.getAuthority().equals(shown));
    }

    @Override
    protected void onResume() {
        // Reapplies full screen, reconnects the websocket only if its last attempt failed, hides
        // the keyboard and resumes the WebView.
        super.onResume();
        hideStatusNavigtor();
        ALog.i( "onResume" );
        powerManager = (PowerManager) getSystemService( Context.POWER_SERVICE );
        ALog.i( "onresume websocket status=" + mWebSocketManager.getStatus() );
        if (mWebSocketManager.getStatus() == WebSocketManager.WsStatus.CONNECT_FAIL) {
            mWebSocketManager.reconnect();
        }
        hideSoftKey();
        mWebView.onResume();
    }

    private void hideSoftKey() {
        // Hiding through the decor view's window token closes any keyboard left open when the
        // activity returns.
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        View decorView = getWindow().getDecorView();
        imm.hideSoftInputFromWindow( decorView.getWindowToken(), 0 );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with mWebView.onResume in onResume.
        mWebView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        // Saves the WebView's history into the bundle so that a recreated activity can restore it
        // in onRestoreInstanceState.
        mWebView.saveState( outState );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
        mWebView.restoreState( savedInstanceState );
    }

    @Override
    protected void onDestroy() {
        // The sensor timer is cancelled before anything else, so no more flag messages are
        // scheduled. Then streaming ends, the WebView is destroyed, the activity detaches from the
        // websocket and sensor managers, and the receiver from onCreate is unregistered.
        super.onDestroy();
        sensorTimer.cancel();
        if (uploadHandler != null) {
            uploadHandler = null;
        }
        if (mVideoRecorder != null) {
            stopScreenRecord();
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        if (mWebSocketManager != null) {
            mWebSocketManager.unregisterWebSocketDataListenr();
            mWebSocketManager.disconnect();
        }
        if (mSensorManager != null) {
            mSensorManager.destroy();
            mSensorManager.unregisterSensorInfoChangeListener1();
            mSensorManager.unregisterSensorInfoChangeListener2();
            mSensorManager.unregisterSensorInfoChangeListener3();
            mSensorManager.unregisterSensorInfoChangeListener4();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and onCreate always registers this one.
        unregisterReceiver( netStatusReceiver );

    }

    /**
     * Absolute path of the external storage root, or null when storage is not mounted.
     */
    public String getSDPath() {
        String sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals( android.os.Environment.MEDIA_MOUNTED );   //判断sd卡是否存在
        if (sdCardExist) {
            File sddir = Environment.getExternalStorageDirectory();
            ALog.i( "sddir path=" + sddir.getAbsolutePath() );
            //获取根目录
            sdDir = sddir.getAbsolutePath();
        }

        return sdDir;
    }

    public static String getDate() {
        Calendar ca = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so March reads 2 and is printed as 03 after the + 1 below.
        int year = ca.get( Calendar.YEAR );           //获取年份
        int month = ca.get( Calendar.MONTH );         //获取月份
        int day = ca.get( Calendar.DATE );            //获取日
        int minute = ca.get( Calendar.MINUTE );       //分
        // HOUR_OF_DAY is the 24-hour field, 0 to 23.
        int hour = ca.get( Calendar.HOUR_OF_DAY );    //小时
        int second = ca.get( Calendar.SECOND );       //秒

        // Fields after the year are zero-padded to two digits, so different times never give the
        // same string.
        return String.format( Locale.US, "%d%02d%02d%02d%02d%02d", year, month + 1, day, hour, minute, second );
    }

    private void takePhoto(int requestCode) {
        // imageUri is overwritten here, so it must not change again until the PHOTO_CODE_TEACHER
        // result has read it.
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        imageUri = CameraUtil.getOutputMediaFileUri( this );
        intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
        ALog.i( "imageUri=" + imageUri );
        // The grant flags let the camera app write the picture to imageUri. The result arrives
        // under PHOTO_CODE_TEACHER.
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        startActivityForResult( intent, PHOTO_CODE_TEACHER );

    }

    private void CameraShot() {
        File imageFile = new File( Environment.getExternalStorageDirectory(),
                "output_image.jpg" );
        try {
            if (imageFile.exists()) {
                imageFile.delete();
            }
            imageFile.createNewFile();
            ALog.i( "imageUri=" + imageFile );

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile( this,
                    "com.mitevan.skylabpro.fileProvider", imageFile );
        } else {
            imageUri = Uri.fromFile( imageFile );
        }
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
        ALog.i( "imageUri=" + imageUri );
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        startActivityForResult( intent, PHOTO_CODE_TEACHER );
    }

    /**
     * Choice 0 takes a photo with photoFromCamera, choice 1 picks from the gallery with
     * photoFromAlbum, and cancel does nothing.
     */
    private void showTeacherPhotoSelect() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( MainActivity.this );
        String[] items = new String[]{"拍照", "从相册选择", "取消"};
        alertDialogBuilder.setItems( items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    //拍照录入
                    photoFromCamera();
                } else if (which == 1) {
                    //从手机媒体库选择
                    photoFromAlbum();
                }
            }
        } );
        alertDialogBuilder.show();
    }

    /**
     * Gallery pick whose result is handled in the PHOTO_STUDENT_FROM_ALBUM case.
     */
    private void photoStudentFromAlbum() {
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
        intent.setType( "image/*" );
        startActivityForResult( intent, PHOTO_STUDENT_FROM_ALBUM );
    }

    /**
     * Student version of the photo menu: camera through studentPhotoSelect, gallery through
     * photoStudentFromAlbum.
     */
    private void showStudentPhotoSelect() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( MainActivity.this );
        String[] items = new String[]{"拍照", "从相册选择", "取消"};
        alertDialogBuilder.setItems( items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    //拍照录入
                    studentPhotoSelect();
                } else if (which == 1) {
                    //从手机媒体库选择
                    photoStudentFromAlbum();
                }
            }
        } );
        alertDialogBuilder.show();
    }

    /**
     * Takes the screen-occupy lock before opening BasicImageActivity; the result comes back as
     * PHOTO_CAPTURE.
     */
    private void ImgCapture() {
        mSensorManager.setScreenOccupy( true );
        startActivityForResult( new Intent( this, BasicImageActivity.class ), PHOTO_CAPTURE );
    }

    private void studentPhotoSelect() {
        // The file name is photo, the device MAC without colons, getDate() and .jpg, in the app's
        // files directory, and it is shared with the camera through the app's FileProvider
        // authority. Two captures in the same second reuse the same name, and the old file is
        // deleted first.
        try {
            String fileName = "photo" + mWebSocketManager.getNewMac().replace( ":", "" )
                    + getDate() + ".jpg";
            File outfile = new File( this.getFilesDir(), fileName );
            if (outfile.exists()) {
                outfile.delete();
            }
            outfile.createNewFile();
            ALog.i( outfile.getAbsolutePath() + "create" );
            imageUri = FileProvider.getUriForFile( this,
                    "com.mitevan.skylabpro.fileProvider", outfile );
            ALog.i( "imageUri=" + imageUri );
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
            intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            // The camera is started only if some app can handle the intent; otherwise nothing
            // happens. The result arrives under PHOTO_CODE_STUDENT.
            if (intent.resolveActivity( getPackageManager() ) != null) {
                startActivityForResult( intent, PHOTO_CODE_STUDENT );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void photoFromAlbum() {
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
        intent.setType( "image/*" );
        // Album picks for this flow come back under PHOTO_FROM_ALBUM, and those for the student
        // flow under PHOTO_STUDENT_FROM_ALBUM.
        startActivityForResult( intent, PHOTO_FROM_ALBUM );
    }

    private void photoFromCamera() {
        // Same file naming as studentPhotoSelect, but the result goes to PHOTO_CODE_TEACHER, which
        // releases the screen-occupy lock taken here.
        try {
            mSensorManager.setScreenOccupy( true );
            String fileName = "photo" + mWebSocketManager.getNewMac().replace( ":", "" )
                    + getDate() + ".jpg";
            File outfile = new File( this.getFilesDir(), fileName );
            if (outfile.exists()) {
                outfile.delete();
            }
            outfile.createNewFile();
            ALog.i( outfile.getAbsolutePath() + "create" );
            imageUri = FileProvider.getUriForFile( this,
                    "com.mitevan.skylabpro.fileProvider", outfile );
            ALog.i( "imageUri=" + imageUri );
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
            intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            startActivityForResult( intent, PHOTO_CODE_TEACHER );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts unsigned 8-bit PCM to the range −1 to 1, runs the FFT, and sends the samples, the
     * spectrum and a frequency axis to UpdateTLRecordState. The axis is x[i] = ceil((i + 1) ×
     * sampleRate / n) for n/2 − 1 entries. Example: n 1024 at 44100 Hz gives 43.07 Hz per step, so
     * x[0] = 44, and there are 511 entries.
     */
    public void wavePlayUpdate(byte[] data, String ev_channel, int sampleRate) {
        final double[] doubleInputBuffer = new double[data.length];
        int[] x = new int[data.length / 2 - 1];
        Complex[] complexBuffer = new Complex[data.length];
        for (int i = 0; i < data.length; i++) {
            // Example: byte 0 gives −1.0, 128 gives 0.0, and 255 gives 127/128 = 0.992.
            doubleInputBuffer[i] = ((data[i] & 255) * 1.0 - 128) / 128;
            complexBuffer[i] = new Complex( (float) doubleInputBuffer[i], 0 );
            if (i < x.length) {
                x[i] = (int) (Math.ceil( (i + 1) * sampleRate / ((data.length) * 1.0) ));
            }
        }
        //读取声音fft
        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft( complexBuffer );
        // The page receives every FFT value except the last one.
        float[] newre = new float[re.length - 1];
        System.arraycopy( re, 0, newre, 0, newre.length );
        try {
            JSONArray signalData = new JSONArray( doubleInputBuffer );
            JSONArray newRawData = new JSONArray( newre );
            JSONArray x_data = new JSONArray( x );

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put( "channel", ev_channel );
            jsonObject.put( "data", signalData );
            jsonObject.put( "spectrum", newRawData );
            jsonObject.put( "spectrum_x", x_data );

            //send sensor data to webview
            mWebView.post( new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl( "javascript:UpdateTLRecordState(" + String.valueOf( jsonObject ) + ")" );
                }
            } );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the byte[] version for 16-bit samples, which are divided by 32768. Example: −32768
     * gives −1.0 and 16384 gives 0.5.
     */
    public void wavePlayUpdate(short[] data, String ev_channel, int sampleRate) {
        final double[] doubleInputBuffer = new double[data.length];
        int[] x = new int[data.length / 2 - 1];
        Complex[] complexBuffer = new Complex[data.length];

        for (int i = 0; i < data.length; i++) {
            doubleInputBuffer[i] = data[i]/32768.0;
            complexBuffer[i] = new Complex((float) doubleInputBuffer[i], 0);
            if (i < x.length) {
                x[i] = (int) (Math.ceil( (i + 1) * sampleRate / ((data.length) * 1.0) ));
            }
        }

        //读取声音fft
        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft(complexBuffer);
        float[] newre = new float[re.length - 1];
        System.arraycopy(re,0,newre,0,newre.length);
        try {
            JSONArray signalData = new JSONArray(doubleInputBuffer);
            JSONArray newRawData = new JSONArray(newre);
            JSONArray x_data = new JSONArray(x);

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put( "channel", ev_channel );
            jsonObject.put("data", signalData);
            jsonObject.put("spectrum", newRawData);
            jsonObject.put("spectrum_x", x_data);

            //send sensor data to webview
            mWebView.post(new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl("javascript:UpdateTLRecordState(" + String.valueOf(jsonObject) + ")");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Like wavePlayUpdate(short[]), but it adds sensorid and uses a fixed 4096-slot FFT buffer
     * with an axis computed for 20000 Hz over 4096 points, about 4.88 Hz per step. Example: x[0] =
     * ceil(4.88) = 5 and x[99] = ceil(488.28) = 489. The time-domain data is divided by 32767 and
     * the FFT input by 32768.
     */
    public void voiceTlUpdate(short[] buffer, String ev_channel, String snesorId) {

        final double[] doubleInputBuffer = new double[buffer.length];
        final int[] x = new int[buffer.length/2-1];
        final Complex[] complexBuffer = new Complex[4096];
        for (int i = 0; i < buffer.length; i++) {
            final float sample = (buffer[i]);
            doubleInputBuffer[i] =(double) buffer[i]/32767;
            complexBuffer[i] = new Complex( (float) (sample / 32768.0), 0 );
            if (i < x.length) {
                x[i] = (int) (Math.ceil( (i + 1) * 20000 / (4096 * 1.0) ));
            }
        }

        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft( complexBuffer );
        ALog.i( "length=" + re.length );
        float[] newre = new float[re.length - 1];
        System.arraycopy( re, 0, newre, 0, newre.length );
        try {
            JSONArray signalData = new JSONArray( doubleInputBuffer );
            JSONArray newRawData = new JSONArray( newre );
            JSONArray x_data = new JSONArray( x );

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put( "channel", ev_channel );
            jsonObject.put( "sensorid", snesorId );
            jsonObject.put( "data", signalData );
            jsonObject.put( "spectrum", newRawData );
            jsonObject.put( "spectrum_x", x_data );
            //send sensor data to webview
            mWebView.post( new Runnable() {

                @Override
                public void run() {
                    mWebView.loadUrl( "javascript:UpdateTLRecordState(" + String.valueOf( jsonObject ) + ")" );
                }
            } );
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Loudness is 20 × log10 of the mean absolute sample value in raw 16-bit units. Only blocks
     * above 42 are reported, and only they update db and run getPcmFrequency. Example: a mean of
     * 200 gives 46.0, reported as 46; a mean of 100 gives 40 and is dropped.
     */
    private void voiceDataUpdate(short[] data, String ev_channel, String snesorId) {
        boolean isUpData = false;
        int v = 0;//音量
        Complex[] complexBuffer = new Complex[4096];
//采样数据 转分贝
        for (int i = 0; i < data.length; i++) {
            final float sample = (data[i]);
            // A 4096-sample block adds up to at most 4096 × 32768 = 134,217,728, which fits in an
            // int.
            v += Math.abs( data[i] );
            complexBuffer[i] = new Complex( (float) (sample / 32768.0), 0 );
        }

        // An empty block gives 0/0 = NaN, which fails the > 0 test. It is never reported, so the
        // join below never sees an empty array.
        double signumAmplitude = v*1.0/data.length ; // SignumVolume indicates the current volume
        //计算分贝值
        int db_max = 0;
        if (signumAmplitude > 0) {
            db_max = (int) (20 * Math.log10( signumAmplitude ));
        }
        //分贝值超过阈值时才上报
        if (42 < db_max) {
            isUpData = true;
            db = db_max;
            //FFT变化
            frequency = getPcmFrequency( complexBuffer );
        }
        if (isUpData) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put( "channel", ev_channel );
                jsonObject.put( "sensorid", snesorId );
                jsonObject.put( "amplitude", db );
                jsonObject.put( "frequency", frequency );
                StringBuilder str = new StringBuilder();
                // The samples are sent as one comma-separated string rather than a JSON array.
                for (int i = 0; i < data.length - 1; i++) {
                    str.append( data[i] + "," );
                }
                str.append( data[data.length - 1] );
                jsonObject.putOpt( "data", str.toString() );
                ALog.i( "flagfirst=" + flagFirst );
                // The first reported block of a recording goes to a different page function from
                // the later ones.
                if (!flagFirst) {
                    mWebView.post( new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl( "javascript: UpdateSoundRecordState(" + String.valueOf( jsonObject ) + ")" );
                        }
                    } );
                    ALog.i( "jsonobject=" + jsonObject.toString() );
                    flagFirst = true;
                } else {
                    mWebView.post( new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl( "javascript:UpdateRecordData (" + String.valueOf( jsonObject ) + ")" );
                        }
                    } );
                    ALog.i( "jsonobject=" + jsonObject.toString() );
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理pcm数据 做FFT
     *
     * @param complexBuffer 输入
     * @return 频率
     */
    private int getPcmFrequency(Complex[] complexBuffer) {
        FftCaculate fftCaculate = new FftCaculate();
        float[] re = fftCaculate.fft( complexBuffer );
        // The last FFT value divided by length − 1 serves as a baseline. It is subtracted from the
        // first 2047 values, and a value must still exceed 0.005 afterwards to count as a peak.
        double avr = re[re.length - 1] / (re.length - 1);
        double peak = -1;
        int peakIndex = -1;
        // Only bins 0 to 2046, the lower half of a 4096-point spectrum, are searched, so re needs
        // at least 2047 values.
        for (int i = 0; i < 2047; i++) {
            re[i] = (float) (re[i] - avr);
            if (peak < re[i] && re[i] > 0.005) {
                peak = re[i];
                peakIndex = i;
            }
        }
        // Bin spacing assumes a 20000 Hz sample rate and a 4096-point FFT, about 4.88 Hz per bin,
        // so bin 100 gives 488 Hz. With no bin over the threshold peakIndex stays -1 and the result
        // is -4.
        return (int) (peakIndex * 20000.0 / 4096.0);
    }

    /**
     * Five-point moving average with shorter windows at the ends: the first and last values are
     * kept, and the second and second-to-last use three points. Example: [0, 0, 10, 0, 0] gives
     * [0, 3.33, 2, 3.33, 0]. Arrays of one or two values are copied, and an empty array gives an
     * empty result.
     */
    private float[] smooth(float[] a) {
        float[] ret = new float[a.length];
        if (a.length == 1) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
        }
        if (a.length == 2) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
        }
        if (a.length == 3) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
            ret[1] = (a[0] + a[1] + a[2]) / 3;
        }
        if (a.length == 4) {
            ret[0] = a[0];
            ret[a.length - 1] = a[a.length - 1];
            ret[1] = (a[0] + a[1] + a[2]) / 3;
            ret[2] = (a[1] + a[2] + a[3]) / 3;
        }

        if (a.length >= 5) {
            ret[0] = a[0];
            ret[1] = (a[0] + a[1] + a[2]) / 3;
            ret[ret.length - 2] = (a[a.length - 3] + a[a.length - 2] + a[a.length - 1]) / 3;
            ret[ret.length - 1] = a[a.length - 1];
            for (int i = 2; i < a.length - 2; i++) {
                ret[i] = (a[i - 2] + a[i - 1] + a[i] + a[i + 1] + a[i + 2]) / 5;
            }
        }
        return ret;
    }

    /**
     * True only for the xlarge screen layout; large screens count as not tablets.
     */
    private boolean isTablet() {
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Classifies by the phone radio, not the screen. A device without a phone radio reports pad,
     * so a small device without telephony reports pad and a tablet with a cellular modem reports
     * phone.
     */
    private String isPad() {
        final int type = ((TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE )).getPhoneType();
        if (type == TelephonyManager.PHONE_TYPE_NONE) return "pad";
        else return "phone";
    }

    /**
     * Starts playback of an empty asset path with an empty listener and lists one asset folder
     * under audio/; the list is only logged.
     */
    private void initManager() {
        AudioTrackManager audioTrackManager = AudioTrackManager.getManager();
        try {
            audioTrackManager.playFile( "", new RemoteListener() {
                @Override
                public void recordOfByte(byte[] data, int begin, int end) {
                }

                @Override
                public void recordOfByte(short[] data, int begin, int end) {

                }

                @Override
                public void endRecord() {

                }
            } );
            String[] sounds = getAssets().list( "audio/声音库/乐器/钟声" );
            ALog.i( "list=" + Arrays.toString( sounds ) );
            JSONObject jsonObject = new JSONObject();
            jsonObject.put( "list", new JSONArray( sounds ) );
            ALog.i( "list=" + jsonObject );
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MediaService once; later calls do nothing while isstartservice is false.
     */
    public void StartMediaService() {
        if (isstartservice) {
            Intent startmedia = new Intent( this, MediaService.class );
            startService( startmedia );
            isstartservice = false;
        }
    }

    /**
     * 获取截屏权限
     */
    private void getScreenShotPower() {
        // Screen capture permission is asked only on API 23 and later, and only when the manager
        // has been set. The result comes back under REQUEST_MEDIA_PROJECTION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mediaProjectionManager != null) {
                startActivityForResult( mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION );
            }
        }
    }

    /**
     * Mirrors the display into an ImageReader for one second and returns the newest frame as a
     * bitmap, or null if no frame arrived. It blocks the calling thread for that whole second. The
     * virtual display uses density 1 and up to 60 buffered images.
     */
    public Bitmap screenShot(MediaProjection mediaProjection) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int hight = getWindowManager().getDefaultDisplay().getHeight();
        // A null projection throws here, before a reader or display is created.
        Objects.requireNonNull( mediaProjection );
        ImageReader imageReader = ImageReader.newInstance( width, hight, PixelFormat.RGBA_8888, 60 );
        VirtualDisplay virtualDisplay = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "screen",
                    width,
                    hight,
                    1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null
            );
        }
        SystemClock.sleep( 1000 );
        Image image = imageReader.acquireLatestImage();
        virtualDisplay.release();
        Bitmap bitmap = image2Bitmap( image );
        imageReader.close();
        return bitmap;

    }

    /**
     * 截屏的Image转换为bitmap
     */
    public static Bitmap image2Bitmap(Image image) {

        // Returns a padded bitmap that is wider than the image when the row stride exceeds width ×
        // pixel stride; the EVENT_SCREENSHOT case shows the arithmetic. The image is closed here,
        // so the caller must not use it afterwards.
        if (image == null) {
            System.out.println( "image 为空" );
            return null;
        } else {
            int width = image.getWidth();
            int height = image.getHeight();

            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            //每个像素的间距
            int pixelStride = planes[0].getPixelStride();
            //总的间距
            int rowStride = planes[0].getRowStride();
            int rowPadding = rowStride - pixelStride * width;
            Bitmap bitmap = Bitmap.createBitmap( width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888 );
            bitmap.copyPixelsFromBuffer( buffer );
            image.close();
            return bitmap;
        }
    }

    /**
     * 将bitmap转换为字节数组
     */
    private static byte[] getBitmapByte(Bitmap bitmap) {
        // PNG is lossless, and compress ignores the quality value 100 for it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        try {
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method whose signature declares
     * only the generic T, which the compiler infers as unchecked at call sites. It never returns;
     * the RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Fields from the drawing request that name the saved stroke file. toString joins the
     * non-empty ones with underscores in the order role, teachingRecordId, groupId, activeIndex,
     * pageNum. Example: teacher, r1, g2, 3 and 0 give teacher_r1_g2_3_0. With an empty role the
     * name starts with an underscore, as in _r1_g2_3_0.
     */
    class BiaozhuInfo implements Serializable {
        String activeIndex;
        String groupId;
        String pageNum;
        String role;
        String teachingRecordId;

        public String toString() {
            String result = "";
            if (this.role != null && !"".equals(this.role)) {
                result = result + this.role;
            }
            if (!(this.teachingRecordId == null || "".equals(this.teachingRecordId))) {
                result = result + "_" + this.teachingRecordId;
            }
            if (!(this.groupId == null || "".equals(this.groupId))) {
                result = result + "_" + this.groupId;
            }
            if (!(this.activeIndex == null || "".equals(this.activeIndex))) {
                result = result + "_" + this.activeIndex;
            }
            if (!(this.pageNum == null || "".equals(this.pageNum))) {
                result = result + "_" + this.pageNum;
            }
            ALog.i("result=" + result);
            return result;
        }
    }

    class JSInterface {
        Context mContext;

        public JSInterface(Context context) {
            this.mContext = context;
        }

        /**
         * Accepts only a bare name with no path parts. It rejects null, empty, ".", "..", any
         * backslash, and anything File would split. Example: notes.json passes, while ../a.json
         * and dir/a.json fail because getName returns a.json, which differs from the input.
         */
        private boolean isPlainFileName(String name) {
            return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                    && name.indexOf('\\') < 0 && name.equals(new File(name).getName());
        }

        @JavascriptInterface
        public void WebLog(String content) {
            ALog.i(content);
        }

        /**
         * The groupId argument plays no part. The reply is {deviceType: pad or phone}, sent
         * through SendDeviceType.
         */
        @JavascriptInterface
        public void webGetDeviceType(final String groupId) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceType", isPad());
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:SendDeviceType(" + jsonObject + ")");
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Opens HomeWorkActivity at the websocket host plus the page's Orientationurl path,
         * passing Orientation under the extra key oreint as it is spelled. A missing key stops at
         * the JSONException and nothing opens.
         */
        @JavascriptInterface
        public void webChangeOrientation(String str) {
            ALog.i("info=" + str);
            try {
                JSONObject obj = new JSONObject(str);
                String orientationurl = "http://" + mWebSocketManager.getWebsocketIp() + obj.getString("Orientationurl");
                String orient = obj.getString("Orientation");
                Intent homework = new Intent(MainActivity.this, HomeWorkActivity.class);
                homework.putExtra("url", orientationurl);
                homework.putExtra("oreint", orient);
                startActivity(homework);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same URL building as webChangeOrientation, but it opens SPC_HOME_ACTIVITY and passes no
         * orientation.
         */
        @JavascriptInterface
        public void webChangeOrientationSPC(String str) {
            try {
                JSONObject obj = new JSONObject(str);
                String orientationurl = "http://" + mWebSocketManager.getWebsocketIp() + obj.getString("Orientationurl");
                Intent homework = new Intent(MainActivity.this, SPC_HOME_ACTIVITY.class);
                homework.putExtra("url",orientationurl);
                startActivity(homework);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webLoginByQrCode() {
            // isFastClick returns true only when at least a second has passed, so a double tap
            // opens one scanner. QR and Data Matrix codes are scanned, and the result comes back
            // under REQUEST_CODE_SCAN_ONE.
            if (isFastClick()) {
                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE, HmsScan.DATAMATRIX_SCAN_TYPE).create();
                ScanUtil.startScan(MainActivity.this, REQUEST_CODE_SCAN_ONE, options);
            }
        }

        @JavascriptInterface
        public void webGetPhoto(String rowcol) {
            ALog.i("web " + rowcol);
            try {
                JSONObject jsonObject = new JSONObject(rowcol);
                if (jsonObject.has("row")) {
                    imgTable.row = jsonObject.getString("row");
                }
                if (jsonObject.has("col")) {
                    imgTable.col = jsonObject.getString("col");
                }
                // A usertype key with any value marks a teacher request.
                if (jsonObject.has("usertype")) {
                    imgTable.rol = "teacher";
                    showTeacherPhotoSelect();
                } else {
                    imgTable.rol = "student";
                    showStudentPhotoSelect();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webCloseSubThreadWeb() {
            ALog.i("expandclose");
            MainActivity.this.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Returns to the home page inside the main WebView.
                    MainActivity.this.mWebView.loadUrl("file:///android_asset/" + MainActivity.HOME_PAGE);
                }
            });
        }

        @JavascriptInterface
        public void webStudentHomeworkGetVideo(String info) {
            ALog.i("info=" + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                // The id is read from the key named webStudentHomeworkGetVideo itself. If it is
                // missing, the dialog still opens and the previous teachingRecordId stays in use.
                teachingRecordId = jsonObject.getString("webStudentHomeworkGetVideo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setItems(new String[]{"录像", "导入"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    // Record opens BasicVideoV6Activity under HOME_WORK_RECORD; any other choice
                    // picks from the gallery under HOME_WORK_IMPORT.
                    if (position == 0) {
                        Intent sign = new Intent(MainActivity.this, BasicVideoV6Activity.class);
                        startActivityForResult(sign,HOME_WORK_RECORD);
                        dialogInterface.dismiss();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        MainActivity.this.startActivityForResult(intent, HOME_WORK_IMPORT);
                    }
                }
            });
            builder.show();

        }

        @JavascriptInterface
        public void webStudentHomeworkGetAudio(String str) {
            ALog.i("audio=" + str);
            try {
                JSONObject jsonObject = new JSONObject(str);
                // The id comes from the key named webStudentHomeworkGetAudio, and DialogActivity's
                // result comes back under HOME_WORK_AUDIO.
                teachingRecordId = jsonObject.getString("webStudentHomeworkGetAudio");
                Intent audio = new Intent(MainActivity.this, DialogActivity.class);
                startActivityForResult(audio, HOME_WORK_AUDIO);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webGetFloatVideo(String teachingrecordId) {
            // The argument plays no part; the handler shows the float recorder.
            mHandle.obtainMessage(MSG_FLOAT_VIEW).sendToTarget();
        }

        @JavascriptInterface
        public void webCloseFloatView() {
            // Hides the float recorder and detaches its listener through the handler.
            mHandle.obtainMessage(MSG_FLOAT_VIEW_HIDE).sendToTarget();
        }

        @JavascriptInterface
        public void webGetVideo(final String info) {
            ALog.i("webGetVideo " + info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                // The presence of isteacher, not its value, selects this branch; isTeacherFlag
                // then takes the value. A request with isteacher false still goes straight to the
                // recorder, but with student fields for the upload.
                if (jsonObject.has("isteacher")) {
                    mSensorManager.setScreenOccupy(true);
                    groupId = jsonObject.getString("groupid");
                    teachingRecordId = jsonObject.getString("teachingrecordid");
                    int video_duration = jsonObject.getInt("video_duration");
                    isTeacherFlag = jsonObject.getBoolean("isteacher");
                    Intent video = new Intent(MainActivity.this, BasicVideoActivity.class);
                    video.putExtra("video_duration", video_duration);
                    startActivityForResult(video, VIDEO_CAPTURE);
                } else {
                    // A student request needs rowIndex, cellIndex and video_duration, and it gets
                    // the record-or-pick dialog.
                    isTeacherFlag = false;
                    row = jsonObject.getString("rowIndex");
                    col = jsonObject.getString("cellIndex");
                    int video_duration = jsonObject.getInt("video_duration");
                    StudentVideoCapture(video_duration);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webGeneralCrashData(String ip) {
            // Saves the page's general settings to generalInfo.json, which getLocal reads for
            // upload addresses. The file is written even when iPSet is absent.
            try {
                ALog.i("set IP=" + ip);
                JSONObject jsonObject = new JSONObject(ip);
                if (jsonObject.has("iPSet")) {
                    String strIP = jsonObject.getString("iPSet");
                    ALog.i("ip set=" + strIP);
                    if (!(strIP == null || "".equals(strIP))) {
                        // While connected, the websocket is retargeted only when the address
                        // changed. Otherwise it is always retargeted, so a failed connection is
                        // retried with the new address.
                        if (mWebSocketManager.getStatus() == WebSocketManager.WsStatus.CONNECT_SUCCESS) {
                            if (!strIP.equals(mWebSocketManager.getWebsocketIp())) {
                                mWebSocketManager.setWebscoketIP(strIP);
                                mWebSocketManager.initClientHandler();
                            }
                        } else {
                            mWebSocketManager.setWebscoketIP(strIP);
                            mWebSocketManager.initClientHandler();
                        }
                    }

                }

                FileUtils.jsonWriteFile(jsonObject, "generalInfo.json", MainActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGeneralReadData() {
            ALog.i("read local ip");
            MainActivity.this.mWebView.post(new Runnable() {
                public void run() {
                    // Reads the settings on the UI thread inside the post. With nothing saved, the
                    // reply is an object whose iPSet is the text null.
                    String generalInfo = FileUtils.jsonReadFile("generalInfo.json", MainActivity.this);
                    if (generalInfo == null || "".equals(generalInfo)) {
                        MainActivity.this.mWebView.loadUrl("javascript: SendGeneralReadData({iPSet:\"null\"})");
                        ALog.i("IPset {iPSet:\"null\"}");
                        return;
                    }
                    try {
                        JSONObject object = new JSONObject(generalInfo);
                        ALog.i("ip=" + object.toString());
                        MainActivity.this.mWebView.loadUrl("javascript: SendGeneralReadData(" + object + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        @JavascriptInterface
        public void webCacheActiveUser(String userInfo) {
            // A null or empty argument is ignored. Anything else must parse as JSON before it is
            // saved to userInfo.json.
            if (!(userInfo == null || "".equals(userInfo))) {
                try {
                    JSONObject jsonUserInfo=new JSONObject(userInfo);
                    FileUtils.jsonWriteFile(jsonUserInfo, "userInfo.json", MainActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @JavascriptInterface
        public void webGetCacheActiveUser() {
            ALog.i("获取用户名");
            // After 500 ms, returns the cached user only while the websocket is connected;
            // otherwise a toast is shown. Without a cached user nothing happens.
            MainActivity.this.mWebView.postDelayed(new Runnable() {
                public void run() {
                    String userInfo = FileUtils.jsonReadFile("userInfo.json", MainActivity.this);
                    ALog.i("websocket=" + MainActivity.this.mWebSocketManager.getStatus());
                    if (userInfo != null && !"".equals(userInfo)) {
                        if (MainActivity.this.mWebSocketManager.getStatus() == WebSocketManager.WsStatus.CONNECT_SUCCESS) {
                            try {
                                JSONObject object = new JSONObject(userInfo);
                                MainActivity.this.mWebView.loadUrl("javascript: SendCacheActiveUser(" + object + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(MainActivity.this, "网络连接失败，请重新设置网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, 500);
        }

        @JavascriptInterface
        public void webCacheExpInfo(String expInfo) {
            try {
                JSONObject object = new JSONObject(expInfo);
                String key = object.getString("userinfoTag");
                // The userinfoTag value names the file. isPlainFileName keeps it a bare name, so a
                // tag such as ../x is not written.
                if (isPlainFileName(key)) {
                    FileUtils.jsonWriteFile(object, key, MainActivity.this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGetCacheExpInfo(String keyTag) {
            try {
                String key = new JSONObject(keyTag).getString("userinfoTag");
                // A tag that is not a bare name is treated like a missing file, and the page gets
                // no reply.
                final String fileData = isPlainFileName(key) ? FileUtils.jsonReadFile(key, MainActivity.this) : null;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (fileData != null) {
                                JSONObject info = new JSONObject(fileData);
                                mWebView.loadUrl("javascript: SendCacheExpInfo(" + info + ")");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webOpenSubThreadWeb(String url) {
            ALog.i("webOpenSubThreadWeb" + url);
            String subThreadUrl = null;
            try {
                // The openSubThreadUrl value goes to startExpandWeb.
                subThreadUrl = new JSONObject(url).getString("openSubThreadUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            startExpandWeb(subThreadUrl);
        }

        @JavascriptInterface
        public void webShowTipsMsg(String messages) {
            String msg = "";
            try {
                // If parsing fails, msg stays empty and an empty toast is shown.
                msg = new JSONObject(messages).getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void webShowConfirmMsg(String info) {
            String msg = "";
            String title = "";
            try {
                // title is read after Message, so when Message is missing both stay empty. Either
                // button reports {state: true} or {state: false} to ResultConfirmMsg.
                JSONObject object = new JSONObject(info);
                msg = object.getString("Message");
                title = object.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(msg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("state", true);
                                        mWebView.loadUrl("javascript: ResultConfirmMsg(" + object.toString() + ")");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("state", false);
                                mWebView.loadUrl("javascript: ResultConfirmMsg(" + object.toString() + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }).show();
        }

        @JavascriptInterface
        public void webReturnLoginView(String isTeacher) {
            ALog.i("webReturnLoginView=" + isTeacher);
            // Only the exact text true clears the cached user file and all cookies before the home
            // page loads; any other value just navigates.
            if (isTeacher.equals("true")) {
                FileUtils.delUserinfoFile("userInfo.json", MainActivity.this);
                CookieManager.getInstance().removeAllCookies(null);
            }
            MainActivity.this.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.mWebView.loadUrl("file:///android_asset/" + MainActivity.HOME_PAGE);
                }
            });
        }

        @JavascriptInterface
        public void webStartScreenShot(String info) {
            ALog.i("开始截屏=" + info);
            // Stores the request as screenInfo, captures the decor view's drawing cache on the UI
            // thread and uploads it as JPEG Base64 to GroupRead/Upload on the server from
            // generalInfo.json. On success the page gets the image back through UploadScreenShort.
            MainActivity.this.screenInfo = info;
            // The bridge runs off the UI thread; the window is drawn and encoded on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View rootview = getWindow().getDecorView();
                    // Destroying the old cache first forces a fresh capture instead of reusing an
                    // earlier frame.
                    rootview.destroyDrawingCache();
                    rootview.setDrawingCacheEnabled(true);
                    rootview.buildDrawingCache();
                    Bitmap bitmap = rootview.getDrawingCache();
                    String netAddress = "http://" + MainActivity.this.getLocal() + "/Api/GroupRead/Upload";
                    if (bitmap != null) {
                        final String bitmapStr = MainActivity.this.bitmapToBase64(bitmap);
                        UploadUtils.uploadScreenshot(netAddress, bitmapStr, info, new VideoUploadListener() {
                            @Override
                            public void OnVideoUploadStatus(String status) {
                                ALog.i("");
                                if (status.equals("success")) {
                                    final JSONObject jsonObject=new JSONObject();
                                    try {
                                        jsonObject.put("img","data:image/jpeg;base64,"+bitmapStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    mWebView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.loadUrl("javascript:UploadScreenShort(" + jsonObject.toString() + ")");
                                        }
                                    });
                                } else {
                                    mHandle.obtainMessage(MSG_TOAST, "截屏失败").sendToTarget();
                                }
                            }
                        });

                    }
                }
            });
        }

        @JavascriptInterface
        public void webJsonSave(String webString) {
            ALog.i("info=" + webString);
            try {
                JSONObject jsonObject = new JSONObject(webString);
                // Each save gets a new file named after the current millisecond, so saves do not
                // overwrite one another unless two land in the same millisecond.
                FileUtils.jsonWriteFile(jsonObject, "" + System.currentTimeMillis() + ".json", MainActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**整段截图
        * */
        @JavascriptInterface
        public void webScreenshots(String json) {
            // Builds the upload body from the fixed fields of webScreenshots.userinfo: activeIndex
            // as a long, fileSize as an int, the rest as strings. It adds isWebActivity 1 and one
            // tableDataList row. A missing field, or one that cannot be read as the needed type,
            // stops the method before anything is sent.
            ALog.i("整段截屏（趣味活动连连看、拖拽）",json);
            try {
                JSONObject jsonObjectTmp = new JSONObject(json);
                jsonObjectTmp=jsonObjectTmp.getJSONObject("webScreenshots");
                JSONObject jsonObjectUserinfo=jsonObjectTmp.getJSONObject("userinfo");
                JSONArray jsonArrayData=jsonObjectTmp.getJSONArray("data");
                JSONObject jsonObjectData=jsonArrayData.getJSONObject(0);
                JSONObject jsonObjectTotal = new JSONObject();
                ALog.i("activeIndex=" + jsonObjectUserinfo.getLong("activeIndex"));
                jsonObjectTotal.put("activeIndex",jsonObjectUserinfo.getLong("activeIndex"));
                jsonObjectTotal.put("createTime",jsonObjectUserinfo.getString("createTime"));
                jsonObjectTotal.put("fileSize",jsonObjectUserinfo.getInt("fileSize"));
                jsonObjectTotal.put("groupId",jsonObjectUserinfo.getString("groupId"));
                jsonObjectTotal.put("isWebActivity",1);
                jsonObjectTotal.put("teachingRecordId",jsonObjectUserinfo.getString("teachingRecordId"));
                jsonObjectTotal.put("uploadTime",jsonObjectUserinfo.getString("uploadTime"));
                JSONArray arrayDataTmp=new JSONArray();
                JSONObject jsonObjectDataTmp=new JSONObject();
                jsonObjectDataTmp.put("isHead",0);
                jsonObjectDataTmp.put("No","base64image#"+jsonObjectData.getString("data"));
                arrayDataTmp.put(0,jsonObjectDataTmp);
                jsonObjectTotal.put("tableDataList",arrayDataTmp);
                Log.i("jsonObjectDataTmp",jsonObjectData.getString("data"));
                Log.i("jsonObjectTotal",jsonObjectTotal.toString());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();

            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        //把网页导出的选择题内容上传
        @JavascriptInterface
        public void webSendChoice(String result) {
            // background-color and background-img must both be present. An empty value leaves the
            // matching table field out of the body. The choice content itself goes into the No
            // cell unchanged.
            Log.i("导出整段html（趣味活动选择题）",result);

            JSONObject jsonObjectTotal;
            JSONArray jsonArray;
            JSONObject choice;
            //创建一个包含总数组的总的JSONObject
            try {
                choice = new JSONObject(result);

                JSONObject jsonObjectUserInfo = choice.getJSONObject("userinfo");
                Log.i("jsonObjectTotal12", choice.getString("background-img"));

                jsonObjectTotal =  new JSONObject();//总的JSONObject，里面包含总的JSONArray

                jsonObjectTotal.put("activeIndex",jsonObjectUserInfo.getLong("activeIndex"));
                jsonObjectTotal.put("createTime",jsonObjectUserInfo.getString("createTime"));
                jsonObjectTotal.put("fileSize",jsonObjectUserInfo.getInt("fileSize"));
                jsonObjectTotal.put("groupId",jsonObjectUserInfo.getString("groupId"));
                jsonObjectTotal.put("isWebActivity",1);
                if(choice.getString("background-color")!=null&&!"".equals(choice.getString("background-color")))
                {
                    jsonObjectTotal.put("tableBackgroundColor",choice.getString("background-color"));
                    ALog.i("tableBackgroundColor");
                }
                if(choice.getString("background-img")!=null&&!"".equals(choice.getString("background-img")))
                {
                    jsonObjectTotal.put("tableBackgroundImg",choice.getString("background-img"));
                    ALog.i("tableBackgroundImg");
                }

                jsonObjectTotal.put("teachingRecordId",jsonObjectUserInfo.getString("teachingRecordId"));
                jsonObjectTotal.put("uploadTime",jsonObjectUserInfo.getString("uploadTime"));

                //创建成员
                JSONObject data = new JSONObject();
                data.put("isHead", 0);

                data.put("No", choice.getString("webSendChoice"));

                //将创建好的一个JSONObject加入到JSONArray中
                jsonArray = new JSONArray();
                jsonArray.put(0,data);
                jsonObjectTotal.put("tableDataList",jsonArray);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(jsonObjectTotal.toString());
                    }
                }).start();
                Log.i("jsonObjectTotal", jsonObjectTotal.toString());
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webUploadPicture(String result) {
            // Joins JSON as text. userinfo loses its closing brace, the table object loses its
            // opening brace, and a comma joins them. Example: {"a":1} and {"isWebActivity":1,...}
            // give {"a":1,"isWebActivity":1,...}. userinfo must be non-empty object text ending in
            // }; {} would give {, which is not valid JSON.
            ALog.i("webUploadPicture info="+result);
            try {

                JSONObject jsonObject = new JSONObject(result);
                String webScreenshots = jsonObject.getString("webScreenshots");
                ALog.i("webScreenshots="+webScreenshots);
                JSONObject screenshots = new JSONObject(webScreenshots);
                String userinfo = screenshots.getString("userinfo");
                JSONObject jsonObject_info = screenshots.getJSONArray("data").getJSONObject(0);
                JSONObject jsonObjectTotal=new JSONObject();
                jsonObjectTotal.put("isWebActivity",1);
                JSONObject data = new JSONObject();
                data.put("isHead", 0);
                data.put("No", "base64image#"+jsonObject_info.getString("data"));

                //将创建好的一个JSONObject加入到JSONArray中
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(0,data);
                jsonObjectTotal.put("tableDataList",jsonArray);
                //把userinfo和图片数据拼接成一个JSON对象
                final String userinfo_image = userinfo.substring(0,
                        userinfo.length() - 1) + "," +
                        jsonObjectTotal.toString().substring(1,
                                jsonObjectTotal.toString().length());
                ALog.i("uploadString="+userinfo_image);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PostGetUtil.SendPostRequest(userinfo_image);
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void webScanQrCoder(String result){
            // Every linked sensor is reported as removed first, even when the request is then
            // ignored for lacking data. Otherwise the sensor list is stored on SensorManager, the
            // screen-occupy lock is taken and BleScanActivity opens.
            ALog.i("scan info="+result);
            removeSensor();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.has("data")){
                    return;
                }
                mSensorManager.setScreenOccupy(true);
                String data = jsonObject.getString("data");
                Intent intent = new Intent(MainActivity.this, BleScanActivity.class);
                intent.putExtra("autoEnlarged",false);
                mSensorManager.setSensorlist(data);
                // SCAN_CODE identifies this launch when its result comes back.
                startActivityForResult(intent,SCAN_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        @JavascriptInterface
        public void webResetLight(String light){
            // The argument is only logged; clearLight is called on every request.
            ALog.i("light="+light);
            mSensorManager.clearLight();
        }

        @JavascriptInterface
        public void webVoiceRecord(String result){
            ALog.i("info="+result);
            if(mHandle!=null)
            {
                // Passes the command to MSG_VOICE_RECORD so that it runs on the main thread.
                mHandle.obtainMessage(MSG_VOICE_RECORD,result).sendToTarget();
            }
        }
        @JavascriptInterface
        public void webVoiceReplay(String result){
            // Plays back a channel's recording and sends each block to the page through
            // wavePlayUpdate. When playback ends, the original request goes to webEndWav.
            ALog.i("info="+result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                recordThreadManager .playRecord(jsonObject.getString("channel"),new RemoteListener(){

                    @Override
                    public void recordOfByte(short[] data, int sampleRate, int total) {
                        try {
                            wavePlayUpdate(data,jsonObject.getString("channel"),sampleRate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void recordOfByte(byte[] data, int begin, int end) {

                    }

                    @Override
                    public void endRecord() {
                        ALog.i("play end");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                ALog.i("play end ="+jsonObject.toString());
                                mWebView.loadUrl("javascript:webEndWav("+jsonObject+")");
                            }
                        });
                    }

                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webVoiceReplayStop(String result){
            // stopRecord on the shared recorder also ends a replay.
            ALog.i("暂停回放");
            RecordThreadManager.getRecordThread().stopRecord();

        }
        @JavascriptInterface
        public void webstudentliveBroadcast(String info){
            // Builds the push address from the websocket host with any :port removed, then port
            // 1935 and the teachingRecordId. Example: host h:8080 becomes h. Capture starts only
            // if no stream is running, and the page is told currentreturn(true). While streaming,
            // another request still updates rtmpAddr and teachingRecordId but starts nothing.
            ALog.i("info="+info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                String ip = mWebSocketManager.getWebsocketIp();
                if (ip.contains(":")){
                    ip =ip.split(":")[0];
                }
                teachingRecordId= jsonObject.getString("teachingRecordId");

                rtmpAddr= "rtmp://"+ip+":1935/videolive/"+teachingRecordId;

                if(screenRecordFlag==false)
                {
                    createScreenCapture();
                    screenRecordFlag=true;
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            ALog.i("console live rtmp="+rtmpAddr);
                            mWebView.loadUrl("javascript:currentreturn(true)");
                        }
                    });

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        @JavascriptInterface
        public void webcurrentliveBroadcast(){
            // Reports whether screen streaming is running, as a literal true or false in the
            // script.
            ALog.i("touping ");
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:currentreturn("+screenRecordFlag+")");
                }
            });

        }

        //打开CAD
        @JavascriptInterface
        public void webOpenCadApp()
        {
            // A missing target app only prints the exception.
            Intent intent = new Intent();

            // The target is an explicit component of another package, which may not be
            // installed; then nothing opens.
            intent.setComponent(new ComponentName("com.prisma3D.prisma3D", "com.prisma.prismaplugin.UnityPlayerActivityStatusBar"));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webliveBroadcast(final String id){
            // This local shadows the field. A request without a teachingRecordId has no stream
            // to publish to, so it stops here.
            String teachingRecordId=null;
            try {
                JSONObject jsonObject = new JSONObject(id);

                teachingRecordId= jsonObject.getString("teachingRecordId");

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // The host loses any port part, as in webstudentliveBroadcast, and push_stream_url
            // ends with the record id.
            String ip = mWebSocketManager.getWebsocketIp();
            if (ip.contains(":")){
                ip =ip.split(":")[0];
            }

            PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                    putString("push_stream_url","rtmp://"+ip+":1935/videolive/"+teachingRecordId).commit();
            // setCancelable(false) below forces a choice between confirm and cancel, so the page
            // always hears back. Confirm opens PushActivity, whose return sends stopliveBroadcast;
            // cancel sends it straight away.
            String[] userWay = {"高清", "流畅"};
            new AlertDialog.Builder(MainActivity.this).setTitle("请选择演示视频清晰度")
                    .setSingleChoiceItems(userWay, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_resolution", 5 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_bitrate", 3000 * 1000+"").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_fps", 30+"").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("smooth_skin_level","1").commit();
                                    break;
                                case 1:
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_resolution", 1 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_bitrate", 500 * 1000 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("video_fps", 15 + "").commit();
                                    PreferenceManager.getDefaultSharedPreferences(SkylabApplicaiton.appContext).edit().
                                            putString("smooth_skin_level","0").commit();
                                    break;
                            }
                        }
                    }
                    )

                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // WEB_LIVE_STOP identifies the push screen's result.
                            final Intent intent = new Intent(MainActivity.this, PushActivity.class);
                            intent.putExtra("id",id);
                            startActivityForResult(intent,WEB_LIVE_STOP);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ALog.i("stop live");
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:stopliveBroadcast()");
                                }
                            });
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        @JavascriptInterface
        public void webStartAudioCreator(String info){
            try {
                // Stops recording, then plays a tone with the page's hz and zhenfu values.
                voicePlay=true;
                JSONObject jsonObject = new JSONObject(info);
                double zhenfu = jsonObject.getDouble("zhenfu");
                int hz = jsonObject.getInt("hz");
                RecordThreadManager.getRecordThread().stopRecord();
                AudioTrackManager.getManager().setPlayFlag( true);
                AudioTrackManager.getManager().playBee(hz, zhenfu);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        @JavascriptInterface
        public void webUpdateZhenfuAndHz(String info){
            ALog.i("info="+info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                double zhenfu = jsonObject.getDouble("zhenfu");
                int hz = jsonObject.getInt("hz");
                // The play flag is switched off, the tone is started with the new values, then the
                // flag is switched back on.
                AudioTrackManager.getManager().setPlayFlag( false);
                AudioTrackManager.getManager().playBee(hz, zhenfu);
                AudioTrackManager.getManager().setPlayFlag( true);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webStopAudioCreator(){
            // Clears voicePlay and the play flag, then ends the playback thread.
            voicePlay=false;
                AudioTrackManager.getManager().setPlayFlag(false);
            AudioTrackManager.getManager().destroyThread();
        }

        @JavascriptInterface
        public void webDirList(String info){
            // Lists an asset folder under audio/ and returns the request with an added list array
            // to setDirList.
            try {
                ALog.i("info="+info);
                final JSONObject jsonObject = new JSONObject(info);
                String[] files = getAssets().list("audio/"+jsonObject.getString("dir"));
                jsonObject.put("list",new JSONArray(files));
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:setDirList("+jsonObject+")");
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void webPlayWav(String info){
            // The byte[] callback's second argument is passed as the sample rate.
            ALog.i("info="+info);
            try {
                final JSONObject jsonObject = new JSONObject(info);
                RecordThreadManager.getRecordThread().stopRecord();
                AudioTrackManager.getManager().playFile("audio/"+jsonObject.getString("dir"),  new RemoteListener() {
                    @Override
                    public void recordOfByte(short[] data, int sampleRate, int total) {
                        try {
                            wavePlayUpdate(data,jsonObject.getString("channel"),sampleRate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void recordOfByte(byte[] data, int begin, int end) {
                        try {
                            wavePlayUpdate(data,jsonObject.getString("channel"),begin);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void endRecord() {
                        ALog.i("play end");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                ALog.i("play end ="+jsonObject.toString());
                                mWebView.loadUrl("javascript:webEndWav("+jsonObject+")");
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void webStopWav(String result){
            // Ends the playback thread that webPlayWav started.
            AudioTrackManager.getManager().destroyThread();

        }

        @JavascriptInterface
        public void webScreenShotWithRectForAndroid(String info){
            ALog.i("info="+info);
            try {
                // The raw request is kept in biaozhuJson for the MSG_BIAOZHU_SHOW handler. If a key is
                // missing, the fields copied before it stay overwritten in biaozhuInfo and no
                // message is sent.
                biaozhuJson = new JSONObject (info);
                biaozhuInfo.role=biaozhuJson.getString("role");
                biaozhuInfo.teachingRecordId=biaozhuJson.getString("teachingRecordId");
                biaozhuInfo.groupId=biaozhuJson.getString("groupId");
                biaozhuInfo.activeIndex=biaozhuJson.getString("activeIndex");
                biaozhuInfo.pageNum=biaozhuJson.getString("pageNum");
                mHandle.obtainMessage(MSG_BIAOZHU_SHOW).sendToTarget();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void webScreenShotWithRect(String info){
            ALog.i("info="+info);
            try {
                JSONObject jsonObject = new JSONObject (info);
                // The parsed request travels as the message object of MSG_WEBVIEW_SCREEN.
                mHandle.obtainMessage(MSG_WEBVIEW_SCREEN,jsonObject).sendToTarget();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * 按网页传来的区域（按像素密度换算）截取当前窗口，把截图的base64放进data里上传
         * @param info
         */
        @JavascriptInterface
        public void webScreenShotWithRectInterest(String info){
            // Unlike the other rectangle captures, this one clips instead of failing. The origin
            // is raised to 0, and the far edges are cut at the bitmap, using longs so x + width
            // cannot overflow an int. Example: bitmap width 1080, x −50 and width 300 give cropX 0
            // and right 250, so 250 px are kept. It does nothing while the screen-occupy lock is
            // held and never takes the lock itself.
            ALog.i("info="+info);
            try {

                JSONObject jsonObject = new JSONObject (info);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

               final int  x = (int) (jsonObject.getInt("x")*metrics.density);
                final int  y = (int) (jsonObject.getInt("y")*metrics.density);
                final int  width = (int) (jsonObject.getInt("width")*metrics.density);
                final int  height = (int) (jsonObject.getInt("height")*metrics.density);
                final View view =  getWindow().getDecorView();

                final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ARGB_8888);

                //PixelCopy 需要 Android 8.0（API 26）及以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(mSensorManager.getScreenOccupy()){
                        return;
                    }
                    PixelCopy.request(getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        public void onPixelCopyFinished(int result) {
                            if (result == PixelCopy.SUCCESS) {

                                //截取区域超出位图时截到位图边缘
                                int cropX = Math.max(0, x);
                                int cropY = Math.max(0, y);
                                long cropRight = Math.min((long) x + width, bitmap.getWidth());
                                long cropBottom = Math.min((long) y + height, bitmap.getHeight());
                                if (cropRight <= cropX || cropBottom <= cropY) {
                                    ALog.i("标注截屏失败");
                                    return;
                                }
                                int screenCutW = (int) (cropRight - cropX);

                                int screenCutH = (int) (cropBottom - cropY);
                                Bitmap cropped = Bitmap.createBitmap(bitmap, cropX, cropY, screenCutW, screenCutH);
                                String screenShot = bitmapToBase64Biaozhu(cropped);
                                //设置img的base64
                                try {
                                    // data must be an object. If it is not, the error is logged
                                    // and the request is posted without the image.
                                    JSONObject jsonObject_temp = jsonObject.getJSONObject("data");
                                    jsonObject_temp.put("data",("data:image/png;base64,"+screenShot));
                                    jsonObject.put("data",jsonObject_temp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PostGetUtil.SendPostRequest(jsonObject.toString());

                            } else {
                                ALog.i("标注截屏失败");

                            }

                        }
                    }, new Handler());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 画笔标注截图
         * @param info 图片点信息
         */
        @JavascriptInterface
        public void webPaintingBrushScreenCopy(String info){
            // Copies the window, crops it to the scaled rectangle, and adds the image and the
            // fixed page, type, pathname and outerHTML fields. The whole object is then POSTed as
            // JSON with OkHttp to InsReport/photographEvent on the websocket host from a new
            // thread. Only the right and bottom edges are clipped. Example: bitmap width 1080, x
            // 900 and width 300 give cropWidth 180.
            ALog.i("info="+ info);
            try {
                DisplayMetrics disMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics( disMetrics );
                JSONObject jsonObject = new JSONObject(info);
                int x = (int)(jsonObject.getInt("x") * disMetrics.density);
                int y = (int)(jsonObject.getInt("y") * disMetrics.density);
                int width = (int)(jsonObject.getInt("width") * disMetrics.density);
                int height =(int)(jsonObject.getInt("height")* disMetrics.density);
                View decorView = getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    if (!mSensorManager.getScreenOccupy()) {
                        PixelCopy.request(getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                if (copyResult == PixelCopy.SUCCESS) {
                                    // clip the selected area to the captured screen
                                    int cropWidth = width;
                                    if (bitmap.getWidth() < x + width)
                                        cropWidth = bitmap.getWidth() - x;
                                    int cropHeight = height;
                                    if (bitmap.getHeight() < y + height)
                                        cropHeight = bitmap.getHeight() - y;
                                    Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
                                    String base64 = bitmapToBase64Biaozhu(cropped);
                                    try {
                                        jsonObject.put("img", "data:image/png;base64," + base64);
                                        jsonObject.put("page", "bigshow");
                                        jsonObject.put("type", "base64photographEvent");
                                        jsonObject.put("pathname", "");
                                        jsonObject.put("outerHTML", "canvas");

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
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
                                                    // close() releases the response and its connection
                                                    // without reading the body.
                                                    client.newCall(request).execute().close();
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
            // Sends the whole window, uncropped, as the single table row, using userinfo's fixed
            // fields as webScreenshots does. imagString is a one-slot array so that the callback
            // can write into it. The encoding uses bitmapToBase64, whose line breaks stay inside
            // the JSON string.
            ALog.i("info="+ info);
            try {
                JSONObject jsonObject = new JSONObject(info);
                JSONObject screenshots = jsonObject.getJSONObject("webScreenshots");
                JSONObject jsonObjectWeb = screenshots.getJSONObject("userinfo");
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
                String[] imagString =new String[1];
                imagString[0] = null;
                Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    if (!mSensorManager.getScreenOccupy()) {

                        PixelCopy.request(getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                if (copyResult != PixelCopy.SUCCESS) {
                                    return;
                                }
                                imagString[0] = bitmapToBase64(bitmap);
                                try {
                                    jsonObjectData.put("No", "base64image#data:image/png;base64,"+imagString[0]);
                                    JSONArray jsonArrayData = new JSONArray();
                                    jsonArrayData.put(0,jsonObjectData);
                                    jsonObjectTotal.put("tableDataList",jsonArrayData);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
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
            // Writes the page's cmd text to the device on channel ch.
            ALog.i("ble cmd="+cmd);
            try {
                JSONObject object = new JSONObject(cmd);
                int ch = object.getInt("ch");
                String mCmd = object.getString("cmd");
                // The device is looked up by the channel number sent from the page; a channel
                // with no sensor linked gets nothing.
                ChannelBleDevice bleDevice = mSensorManager.getDeviceMap().get(ch);
                if (bleDevice != null) {
                    bleDevice.writeData(mCmd);
                }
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
            // Passes the page's zero value to the device on channel ch; an unknown channel is
            // ignored.
            try {
                JSONObject object = new JSONObject(ch);
                int index = object.getInt("ch");
                int zero = object.getInt("zero");
                ChannelBleDevice bleDevice = mSensorManager.getDeviceMap().get(index);
                if (bleDevice != null) {
                    bleDevice.setZero(zero);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webBase64(){
            try {
                // Same file naming as studentPhotoSelect; the result is decoded at full size and
                // sent to setBase64.
                String path = "photo"+mWebSocketManager.getNewMac().replace(":","")+ getDate()+".jpg";
                File fileImage = new File(getFilesDir(),path);
                if(fileImage.exists()) {
                    fileImage.delete();
                }
                fileImage.createNewFile();
                ALog.i(fileImage.getAbsolutePath()+"create");
                imageUri = FileProvider.getUriForFile(MainActivity.this, "com.mitevan.skylabpro.fileProvider",fileImage);
                ALog.i("imageUri="+imageUri);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The photo result comes back to this activity with WEB_PHOTO_BASE64.
                startActivityForResult(intent,WEB_PHOTO_BASE64);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void webGetWeiXiaoAppInfo(){
            ALog.i("读取微校 信息");
            // Without a token from the launching intent the page gets no reply.
            if(teachSoft!=null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("token", teachSoft);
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
                // The page's videoName is passed to CarVideoActivity unchanged.
                JSONObject jsonObject = new JSONObject(videoName);
                Intent intent = new Intent(MainActivity.this, CarVideoActivity.class);
                intent.putExtra("videoName", jsonObject.getString("videoName"));
                // The recording result returns with CAR_VIDEO_RECORD.
                startActivityForResult(intent,CAR_VIDEO_RECORD);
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
            // Resolves the name inside the files directory, and isInsideFilesDir rejects names
            // such as ../x that would leave it. The duration, as millisecond text, is added to the
            // request as videoTime.
            try {
                JSONObject jsonObject = new JSONObject(videoName);
                String name = jsonObject.getString("videoName");
                String path = getFilesDir().getAbsolutePath()+"/"+ name;
                if(isInsideFilesDir(path) && new File(path).exists()) {
                    // Kept in the field so that later webCarVideoFrame calls read frames from this
                    // same video; the one for the previous video is released.
                    if (metadataRetrieve != null) {
                        metadataRetrieve.release();
                    }
                    metadataRetrieve = new MediaMetadataRetriever();
                    metadataRetrieve.setDataSource(path);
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
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Canonical paths resolve .. and symbolic links first, so only real descendants match. The
         * separator suffix keeps a sibling such as files2 from matching files, and the directory
         * itself does not match.
         */
        private boolean isInsideFilesDir(String path) {
            try {
                String base = getFilesDir().getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @JavascriptInterface
        public void webCarVideoFrame(String jsObj){
            try {
                JSONObject jsonObject = new JSONObject(jsObj);
                long time = jsonObject.getLong("frameTime");
                if(metadataRetrieve!=null) {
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
}
