package com.mitevan.skylabpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.nodemedia.NodeCameraView;
import cn.nodemedia.NodePublisher;
import com.mitevan.WebsocketClient.WebSocketDataListenr;
import com.mitevan.WebsocketClient.WebSocketManager;
import com.mitevan.audio.AudioTrackManager;
import com.mitevan.audio.RecordThreadManager;
import com.mitevan.audio.RemoteListener;
import com.mitevan.manager.FileUtils;
import com.mitevan.manager.HomeWorkService;
import com.mitevan.manager.SensorManager;
import com.mitevan.mediarecorder.MediaUtils;
import com.mitevan.sensor.SensorConnectedListener;
import com.mitevan.util.AndroidBug5497Workaround;
import com.mitevan.util.BezierSketchView;
import com.mitevan.util.BiaozhuImageView;
import com.mitevan.util.DragView;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements WebSocketDataListenr {


    WebView mWebView;

     BezierSketchView biaozhuImageView;

    RelativeLayout biaozhuBg;
    DragView stuLiveBg;

    private MediaProjectionManager mediaProjectionManager;

    BiaozhuInfo biaozhuInfo = new BiaozhuInfo();
    JSONObject biaozhuJson;

    FloatView floatRecordView;
    FloatViewListener listener = new FloatViewListener() {
        @Override
        public void onVideoFinishListener(String path) {
            ALog.i("path=" + path);
            // Null or empty paths are ignored, so only a real file path reaches the upload in case
            // 1019.
            if (path == null || "".equals(path)) {
                return;
            }
            mHandle.obtainMessage(1019, path).sendToTarget();
        }
    };

    public class NetStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            ALog.i("websocketmanager action=" + action);
            // The filter also delivers the two Wi-Fi actions, but only CONNECTIVITY_ACTION is
            // acted on; the others are just logged.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {//网络状态改变
                ConnectivityManager connectivityManager = (ConnectivityManager) SkylabApplicaiton.appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetworkInfo = connectivityManager
                        .getActiveNetworkInfo();
                // A reconnect is tried only when an active network exists and reports itself
                // available; losing the network triggers nothing here.
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    ALog.i("WebSocketManager 监听到可用网络切换,调用重连方法");
                    WebSocketManager.getInstance().reconnect();
                }
            }
        }
    }

    NetStatusReceiver netStatusReceiver;

    SensorManager mSensorManager;

    DraggingButton draggingButton;


    BluetoothAdapter mBlueToothAdapter;
    BluetoothManager mBluetoothManager;

    private Handler mHandle;
    private Dialog mLoadingDialog;

    private NodeCameraView pushSurface;
    private NodePublisher nodePublisher;

    RecordThreadManager recordThreadManager;

    private boolean sensorOneEnableFlag = true;
    private boolean sensorTwoEnableFlag = true;
    private boolean sensorThreeEnableFlag = true;
    private boolean sensorFourEnableFlag = true;

    // Closes the loading dialog once a sensor connection changes
    private SensorConnectedListener sensorInfoChangeListener = new SensorConnectedListener() {
        @Override
        public void OnsensorConnectedChange(String s) {
            // The sensor manager can report a connection before mHandle is assigned further down
            // in onCreate; such an early event is dropped, not queued.
            if (mHandle != null) {
                mHandle.obtainMessage(1001).sendToTarget();
            }
        }
    };

    String teachSoft = null;
    int db = 0;
    int frequency = 0;
    private boolean flagFirst = false;
    private MediaProjection screenmediaProjection = null;

    WebSocketManager mWebSocketManager;

    private void initNodePublisher()
    {
        stuLiveBg.setVisibility(View.VISIBLE);

        String oemKey = "YOUR_NODEMEDIA_LICENSE_KEY";
        nodePublisher = new NodePublisher(this, oemKey);
        nodePublisher.setNodePublisherDelegate(null);

        nodePublisher.setOutputUrl("");

        nodePublisher.setCameraPreview(pushSurface, Camera.CameraInfo.CAMERA_FACING_BACK, true);
        nodePublisher.setVideoParam(5, 15, 500000, 0, false);

        nodePublisher.setKeyFrameInterval(1);
        nodePublisher.setAudioParam(32000, 1, 44100);
        // Audio is disabled, so only video is sent even though audio parameters are set.
        nodePublisher.setAudioEnable(false);
        nodePublisher.setDenoiseEnable(true);
        nodePublisher.setHwEnable(true);
        nodePublisher.setBeautyLevel(0);
        nodePublisher.setCryptoKey("");

        // The preview is started before the stream so the publisher already has camera frames when
        // start is called.
        nodePublisher.startPreview();

        nodePublisher.start();
    }

    /**
     * This is valid only after initNodePublisher; before that nodePublisher is null. Preview and
     * stream are stopped before release.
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
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mideaIntent = getIntent();
        if (mideaIntent != null) {
            teachSoft = mideaIntent.getStringExtra("token");
            ALog.i("teachsoft=" + teachSoft);
        }

        mWebSocketManager = WebSocketManager.getInstance();
        startService(new Intent(this, HomeWorkService.class));


        mWebSocketManager.registerWebSocketDataListenr(this);
        mWebSocketManager.initClientHandler();

        MediaUtils.getInstance();

        // requestFeature must run before setContentView below; Android throws once the content
        // view has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Translucent status bar
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        hideStatusNavigtor();

        // enableSlowWholeDocumentDraw only takes effect if called before any WebView is created,
        // so it has to come before setContentView inflates mWebView. It lets view.draw in case
        // 1013 capture the whole page, not only the visible part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }

        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        Intent teachsortIntent = getIntent();
        if (teachsortIntent != null) {
            String className = teachsortIntent.getStringExtra("homework");
            ALog.i("homework=" + className);
        }

        AndroidBug5497Workaround.assistActivity(this);
        initView();

        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        //本地数据
        mSensorManager = SensorManager.getInstance();
        recordThreadManager = RecordThreadManager.getRecordThread();

        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBlueToothAdapter = mBluetoothManager.getAdapter();
        // BLE is initialised only when an adapter exists and is already on. Otherwise the user is
        // asked to turn Bluetooth on with request code 1001, a separate number space from the
        // handler's what codes.
        if (mBlueToothAdapter != null && mBlueToothAdapter.isEnabled()) {
            mSensorManager.initBle();
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1001);
            ALog.i("打开蓝牙");
        }


        netStatusReceiver = new NetStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netStatusReceiver, intentFilter); // 注册网络状态改变广播
        ALog.i("onCreate");

        checkPermiss();

        mSensorManager.registerSensorInfoChangeListener1(sensorInfoChangeListener1);
        mSensorManager.registerSensorInfoChangeListener2(sensorInfoChangeListener2);
        mSensorManager.registerSensorInfoChangeListener3(sensorInfoChangeListener3);
        mSensorManager.registerSensorInfoChangeListener4(sensorInfoChangeListener4);
        mSensorManager.registerSensorConnectedListener(sensorInfoChangeListener);

        // The handler is created on the main thread in onCreate, so every case below runs on the
        // UI thread and may touch views and show toasts. It is assigned after the listeners are
        // registered, so callbacks that fire earlier must check it for null.
        mHandle = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1001:
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        break;
                    case 1002:
                        sensorOneEnableFlag = true;
                        break;
                    case 1003:
                        sensorTwoEnableFlag = true;
                        break;
                    case 1004:
                        sensorThreeEnableFlag = true;
                        break;
                    case 1005:
                        sensorFourEnableFlag = true;
                        break;
                    case 1006:
                        // msg.obj must be a non-null Boolean; unboxing null throws
                        // NullPointerException.
                        boolean flag = (boolean) msg.obj;
                        if (!flag) {
                            Toast.makeText(MainActivity.this, "云端连接断开", Toast.LENGTH_SHORT).show();
                        } else {
                            // A successful connection removes any 1006 still waiting in the queue,
                            // so stale status messages are dropped rather than shown after this
                            // one.
                            removeMessages(1006);
                            Toast.makeText(MainActivity.this, "云端连接成功", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1007:
                        // The playback thread is torn down for every command, even one that later
                        // fails to parse or has an unknown cmd.
                        AudioTrackManager.getManager().destroyThread();
                        String threadParam = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(threadParam);
                            final String channel = object.getString("channel");
                            final String sensorid = object.getString("sensorid");
                            String cmd = object.getString("cmd");
                            // A missing "type" counts as 0, which routes samples to
                            // voiceDataUpdate; only type 1 goes to voiceTlUpdate. A missing
                            // channel, sensorid or cmd throws JSONException and the whole command
                            // is skipped.
                            final int type = object.has("type") ? object.getInt("type") : 0;
                            if (cmd.equals("start")) {
                                flagFirst = false;
                                recordThreadManager.startRecord(type, channel, new RemoteListener() {
                                    @Override
                                    public void recordOfByte(short[] audiodata, int datasize, int workechannel) {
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
                                // Both stop and restart zero db and frequency, but only stop ends
                                // the recording; restart leaves the current recording running.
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
                    case 1008:
                        JSONObject vocieInfo = (JSONObject) msg.obj;
                        ALog.i("upload voice");
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                // String.valueOf turns the JSONObject into its JSON text, which is
                                // pasted straight in as the JavaScript call argument; a null
                                // object would become the literal null.
                                mWebView.loadUrl("javascript: UpdateRecordData(" + String.valueOf(vocieInfo) + ")");
                            }
                        });
                        break;
                    case 1009:
                        String port = (String) msg.obj;
                        Toast.makeText(MainActivity.this, "教师启动活动" + port, Toast.LENGTH_SHORT).show();

                        break;
                    case 1010:
                        final String liveAddr = (String) msg.obj;

                        Toast.makeText(MainActivity.this, liveAddr, Toast.LENGTH_SHORT).show();
                        break;
                    case 1011:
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
                    case 1012:
                        // msg.obj must be a non-null Boolean here as well.
                        boolean isShow = (boolean) msg.obj;
                        if (isShow) {
                            draggingButton.setVisibility(View.VISIBLE);
                        } else {
                            draggingButton.setVisibility(View.GONE);
                        }
                        break;
                    case 1013:
                        final JSONObject recordobject = (JSONObject) msg.obj;
                        try {
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // Rectangle values arrive in dp and are scaled to pixels by the screen
                            // density. For example, origin_x 100 at density 2.0 gives x = 200 px.
                            // The cast truncates, so 101 at density 1.5 gives 151.
                            int x = (int) (recordobject.getInt("origin_x") * dm.density);
                            int y = (int) (recordobject.getInt("origin_y") * dm.density);
                            int ww = (int) (recordobject.getInt("width") * dm.density);
                            int hh = (int) (recordobject.getInt("height") * dm.density);
                            boolean needToServer = recordobject.has("needToServer") ? recordobject.getBoolean("needToServer") : false;
                            Bitmap bitmap = null;
                            // With a media projection the whole screen is captured. Without one,
                            // only this window's decor view is drawn into an ARGB_8888 bitmap of
                            // the same size.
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
                                // IllegalArgumentException, which the JSONException catch here
                                // does not handle.
                                Bitmap bmp = Bitmap.createBitmap(bitmap, x, y, ww, hh);
                                String image = bitmapToBase64Biaozhu(bmp);
                                final JSONObject obj = new JSONObject();
                                obj.put("img", "data:image/png;base64," + image);
                                // The same data URI is saved to tupian.json and passed to the
                                // page. needToServer decides which page function receives it, and
                                // defaults to false when absent.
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
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1014:
                        final JSONObject jsonObject = (JSONObject) msg.obj;
                        screenWebViewTest(jsonObject);
                        break;
                    case 1015:

                        biaozhuBg.setVisibility(View.VISIBLE);
                        biaozhuBg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        biaozhuImageView.setMode(BiaozhuImageView.Mode.DRAW);
                        try {
                            // Only the teacher role positions the drawing view over the scaled
                            // rectangle and starts the 500 ms 1017 sync loop. If "role" is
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

                                mHandle.sendEmptyMessageDelayed(1017, 500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Saved strokes are keyed by the file name biaozhuInfo.toString() +
                        // ".json". Case 1016 writes under the same name, so both must see the same
                        // biaozhuInfo state. An empty or absent file clears the drawing.
                        String result = FileUtils.jsonReadFile(biaozhuInfo.toString() + ".json", MainActivity.this);
                        JSONObject jncs;
                        try {
                            if (result != null && !"".equals(result)) {
                                jncs = new JSONObject(result);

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
                    case 1016:
                        // The locus is saved before the overlay is hidden. removeMessages clears
                        // every pending 1017, which ends every sync loop that case 1015 started.
                        FileUtils.jsonWriteFile(biaozhuImageView.getLocus(), biaozhuInfo.toString() + ".json", MainActivity.this);
                        mHandle.removeMessages(1017);
                        if (biaozhuInfo.role.equals("student")) {
                            screenWebViewTest(biaozhuJson);
                        }
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.evaluateJavascript("javascript:webScreenShotWithRectBack()", null);
                            }
                        });
                        biaozhuBg.setVisibility(View.GONE);
                        break;
                    // This case reschedules itself every 500 ms and only stops when case 1016
                    // removes the pending 1017 messages.
                    case 1017: // 教师同步轨迹
                        screenWebViewTest(biaozhuJson);
                        mHandle.sendEmptyMessageDelayed(1017, 500);
                        break;
                    case 1018://开启录屏
                        // A request that arrives while the float view is already visible only
                        // logs; the listener is attached only when the view is shown.
                        if (floatRecordView.getVisibility() == View.INVISIBLE || floatRecordView.getVisibility() == View.GONE) {
                            floatRecordView.setVisibility(View.VISIBLE);
                            floatRecordView.setListener(listener);
                        } else {
                            ALog.i("isrecording true");
                        }
                        break;
                    case 1019:
                        String path = (String) msg.obj;
                        // Any open loading dialog is closed before a new one is created, so
                        // mLoadingDialog never loses track of a dialog that is still showing.
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        mLoadingDialog = WeiboDialogUtils.createLoadingDialog(MainActivity.this, "正在上传");
                        videoUpload(path);
                        break;
                    case 1020:
                        floatRecordView.setVisibility(View.GONE);
                        // Detaching the listener means a recording that finishes after the view is
                        // closed no longer triggers an upload through 1019.
                        floatRecordView.closeView();
                        floatRecordView.setListener(null);
                        break;
                }
            }
        };

        // Each timer runs on its own thread and re-arms one sensor enable flag through the
        // handler, with 0 delay and a 20 ms period. That is about 50 messages per second per
        // timer, 200 in all. These timers call mHandle without a null check, so they must stay
        // after the handler is assigned.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(1002).sendToTarget();
            }
        }, 0, 20);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(1003).sendToTarget();
            }
        }, 0, 20);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(1004).sendToTarget();
            }
        }, 0, 20);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mHandle.obtainMessage(1005).sendToTarget();
            }
        }, 0, 20);
        mWebSocketManager.updateSensorInfo();
    }
}
