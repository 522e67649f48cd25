/*
 * Scans a QR or Data Matrix code with the scan kit's camera view to get a sensor MAC address,
 * hands it to the shared SensorManager to connect, and tracks which of the expected sensors have
 * connected. The expected sensors come from SensorManager as a JSON list parsed into scanInfos,
 * and their ids are joined into sensorFamily. Connection reports come back through a listener and
 * are handed to mHandle, so updateScanList and every view change run on the main thread. mHandle
 * also keeps the BLE scan cycling and finishes the activity with SCAN_CODE once every expected
 * sensor is connected.
 */
package com.mitevan.skylabpro;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.mitevan.manager.SensorManager;
import com.mitevan.sensor.SensorConnectedListener;
import com.mitevan.sensor.SensorNameAdapter;
import com.mitevan.sensor.SensorScanInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleScanActivity extends AppCompatActivity {

    /**
     * Side of the square scan window in density-independent units; initView multiplies it by the
     * display density to get pixels, both for the scan bounding box and for placing the list panel
     * beside it.
     */
    final int SCAN_FRAME_SIZE = 400;
    RemoteView remoteView;
    FrameLayout frameLayout;
    RelativeLayout listBgLayout;
    ImageView backView;
    TextView toastView;
    //屏幕宽高
    int mScreenWidth;
    int mScreenHeight;
    /**
     * Uppercased DataSId values of the expected sensors, joined with no separator; initScanList
     * builds it and updateScanList searches it to accept or reject a reported sensor.
     */
    String sensorFamily = "" ;

    private static final int BLUETOOTH_OPEN = 1005;

    private static final int SCAN_CODE = 1004;

    /**
     * Set while a scan result is being handled so that another callback skips that code; volatile
     * so a write from the scan callback is seen on other threads.
     */
    volatile boolean scanResultDispose = false;

    /**
     * 蓝牙管理对象
     */
    BluetoothManager mBluetoothManager;

    /**
     * 蓝牙设配器
     */
    BluetoothAdapter mBlueToothAdapter;

    /**
     * Expected sensors, filled once from the JSON list and shown through nameAdapter;
     * updateScanList sets their connected flag and channel.
     */
    ArrayList<SensorScanInfo> scanInfos = new ArrayList<>();

    ListView listView ;

    SensorNameAdapter nameAdapter;

    Dialog mLoading;

    Dialog scanDialog;

    /**
     * True from the moment a scanned MAC is accepted for connecting until the next list refresh or
     * dismiss message.
     */
    boolean mConnecting = false;

    /**
     * Message codes handled by mHandle; START_SCAN and STOP_SCAN post each other, which keeps the
     * BLE scan running in cycles.
     */
    private final static int MSG_REFRESH_LIST = 1001;
    private final static int MSG_DIALOG_DISMISS = 1002;
    private final static int MSG_FINISH = 1003;
    private final static int MSG_STOP_SCAN = 1004;
    private final static int MSG_START_SCAN = 1005;
    private final static int MSG_TOAST_SHOW = 1006;
    private final static int MSG_TOAST_HIDE = 1007;

    Handler mHandle ;

    Timer timer;
    TimerTask timerTask ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ble_scan);

        getSupportActionBar().hide();

        Intent intent = getIntent();
        if( intent == null){
            ALog.i("传感器列表为空");
            Toast.makeText(this, getString(R.string.sensor_list_empty), Toast.LENGTH_SHORT).show();
            finish();
        }else{
            ALog.i("intent no null");
        }

        // The list is read and parsed before SensorManager.destroy is called below, so this order
        // must stay.
        StringBuffer SensorListJson = SensorManager.getInstance().getSensorlist();

        String Jsonstr = null;

        if( SensorListJson != null && SensorListJson .length() > 0){
            Jsonstr = SensorListJson.toString();
        }
        sensorFamily ="";
        // An empty or missing list shows a toast and finishes the activity inside initScanList.
        initScanList(Jsonstr);
        SensorManager.getInstance().destroy();

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBlueToothAdapter = mBluetoothManager.getAdapter();

        //判断蓝牙是否已经打开
        if (mBlueToothAdapter == null || !mBlueToothAdapter.isEnabled()) {
            Intent BLEIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(BLEIntent, BLUETOOTH_OPEN);
            ALog.i("打开蓝牙");
        } else {
            // 判断是否有权限
            if (myRequetPermission()) {
                ALog.i("start ble scan");
                SensorManager.getInstance().initBle();
                SensorManager.getInstance().startBleScan();
            }
        }

        // Connection changes arrive through this listener and are posted to mHandle as
        // MSG_REFRESH_LIST.
        SensorManager.getInstance().registerSensorConnectedListener(listener);

        initView(savedInstanceState);

        // The handler is created on the main thread, so every case runs there and can touch views
        // and scanInfos without locking.
        mHandle = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Drops delayed messages that are still pending after finish or destroy; because
                // START and STOP only post each other when handled, this also ends the scan cycle.
                if( isDestroyed() || isFinishing()){
                    return ;
                }
                int what = msg.what ;
                switch (what ){
                    // Together with STOP_SCAN this forms a loop: scan for 8 seconds, stop, wait
                    // 500 ms, then scan again.
                    case  MSG_START_SCAN:{
                        SensorManager.getInstance().startBleScan();
                        mHandle.sendEmptyMessageDelayed(MSG_STOP_SCAN,8*1000);
                    }break;
                    case MSG_STOP_SCAN:{
                        SensorManager.getInstance().stopBleScan();
                        mHandle.sendEmptyMessageDelayed(MSG_START_SCAN,500);
                    }break;
                    // Example: with two expected sensors, once both have reported "link" the loop
                    // finds none unconnected and finishing is posted 1 s later. With an empty list
                    // the loop also finds nothing unconnected, so finishing is posted as well.
                    case MSG_REFRESH_LIST:{
                        String scan_info = (String) msg.obj ;
                        updateScanList(scan_info);
                        nameAdapter.notifyDataSetChanged();
                        WeiboDialogUtils.closeDialog(mLoading);
                        mHandle.removeMessages(MSG_DIALOG_DISMISS);
                        mConnecting = false ;
                        boolean allconnected = true ;
                        for (SensorScanInfo  info : scanInfos  ) {
                            if( !info.connected){
                                allconnected = false ;
                                break;
                            }
                        }
                        if( allconnected){
                            //如果所选各传感器均连上，自动提交
                            SensorManager.getInstance().clearLight();
                            mHandle.sendEmptyMessageDelayed(MSG_FINISH, 1000);
                        }
                    }break;
                    case MSG_FINISH:{
                        // The caller receives SCAN_CODE (1004) as the result code, not RESULT_OK.
                        setResult(SCAN_CODE);
                        finish();
                    }break;
                    case MSG_DIALOG_DISMISS:{
                        // arg1 carries the scan-name index that is passed to setScanNameitem.
                        int index = msg.arg1 ;
                        WeiboDialogUtils.closeDialog(mLoading);
                        SensorManager.getInstance().setScanNameitem(index);
                        SensorManager.getInstance().showTip(getString(R.string.sensor_unconnected));
                        mConnecting = false ;
                    }break;
                    // The custom toast stays visible for 800 ms; a second show within that time is
                    // hidden by the first show's pending hide.
                    case MSG_TOAST_SHOW:{
                        String info = (String) msg.obj;
                        toastView.setVisibility(View.VISIBLE);
                        toastView.setText(info);
                        mHandle.sendEmptyMessageDelayed(MSG_TOAST_HIDE,800);
                    }break;
                    case MSG_TOAST_HIDE:{
                        toastView.setVisibility(View.INVISIBLE);
                    }break;
                }
            }
        };

        // Posts the first stop, which starts the 8-second scan cycle.
        mHandle.sendEmptyMessageDelayed(MSG_STOP_SCAN,8*1000);

        hideStatusNavigtor();
    }

    private void initView(Bundle savedInstanceState) {

        frameLayout = (FrameLayout) findViewById(R.id.ble_rim);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // 显示屏宽度（像素）
        mScreenWidth = dm.widthPixels;
        // 显示屏高度（像素）
        mScreenHeight = dm.heightPixels;

        Rect rect = new Rect();
        // Centres a square of SCAN_FRAME_SIZE * density pixels. Example: on a 1920x1080 screen
        // with density 2 the side is 800, giving left 560, right 1360, top 140 and bottom 940.
        rect.left = mScreenWidth/2 - (int)(SCAN_FRAME_SIZE * density)/2;
        rect.right = mScreenWidth /2 + (int)(SCAN_FRAME_SIZE * density)/2;
        rect.top = mScreenHeight/2 - (int)(SCAN_FRAME_SIZE * density)/2;
        rect.bottom = mScreenHeight /2 + (int)(SCAN_FRAME_SIZE * density)/2;

        // Scans continuously for QR and Data Matrix codes, and only codes inside the rect above
        // are read.
        remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setContinuouslyScan(true).setFormat(HmsScan.QRCODE_SCAN_TYPE, HmsScan.DATAMATRIX_SCAN_TYPE).build();

        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            synchronized public void onResult(HmsScan[] result) {
                remoteView.pauseContinuouslyScan();
                ALog.i("scan result ="+result[0].getOriginalValue());

                String mac = result[0].getOriginalValue() ;

                //防止扫码结果被重复处理
                if( !scanResultDispose){
                    scanResultDispose = true ;

                    // When location services are off, the code is dropped and the user is asked to
                    // turn them on and scan again.
                    if(isLocServiceEnable(BleScanActivity.this)){
                        //去除扫描结果带的前缀，仅保留mac地址部分
                        if( mac.length() > 39 ){
                            mac = mac.substring(22, 39);
                        }
                        ALog.i("scan mac="+mac);

                        //设置扫描mac
                        int index = SensorManager.getInstance().addScanName(mac);
                        if( index != -1 ){
                            ALog.i("scan index="+index);
                            ALog.i("启动传感器连接");
                            mConnecting = true ;

                            if( mHandle != null){
                                mHandle.obtainMessage(MSG_TOAST_SHOW,"开始连接设备"+mac).sendToTarget();
                            }
                        }
                    }
                    scanResultDispose = false ;
                }
                remoteView.resumeContinuouslyScan();
            }
        });
        remoteView.onCreate(savedInstanceState);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(remoteView, params);

        listBgLayout = (RelativeLayout) findViewById(R.id.scan_list_bg);
        //调整背景大小
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)listBgLayout.getLayoutParams();
        // Aligns the panel's top with the scan box and starts it 20 px right of the box. With the
        // 1920-wide example above, leftMargin is 960 + 400 + 20 = 1380 and width is 960 - 400 - 60
        // = 500.
        layoutParams.topMargin= mScreenHeight /2 - (int)(SCAN_FRAME_SIZE * density)/2 ;
        layoutParams.leftMargin = mScreenWidth /2 + (int)(SCAN_FRAME_SIZE * density)/2 + 20 ;
        layoutParams.width = mScreenWidth/2 - (int)(SCAN_FRAME_SIZE * density)/2 - 60 ;
        listBgLayout.setLayoutParams(layoutParams);

        listView = (ListView) findViewById(R.id.scan_list);
        nameAdapter = new SensorNameAdapter(scanInfos,this);
        listView.setAdapter(nameAdapter);

        backView = (ImageView) findViewById(R.id.ble_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toastView = findViewById(R.id.ble_toast);
    }

    /**
     * Passes only non-empty reports on, posting them to mHandle so updateScanList runs on the main
     * thread.
     */
    private SensorConnectedListener listener = new SensorConnectedListener() {
        @Override
        public void OnsensorConnectedChange(String scan_info) {

            if( scan_info != null && !"".equals(scan_info)){
                ALog.i("传感器 scan info="+scan_info);
                mHandle.obtainMessage(MSG_REFRESH_LIST,0,0,scan_info).sendToTarget();
            }
        }
    };

    /**
     * Counts calls to isLocServiceEnable that found location off, across the activity's lifetime.
     */
    int count = 0 ;
    /**
     * Returns true when either the GPS or the network location provider is on. Otherwise it
     * returns false, with a toast for the first four failed calls (count 0 to 3) and silently
     * after that.
     */
    boolean isLocServiceEnable(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        if(count++ <=3 ) {
            Toast.makeText(context, "请打开控制中心的位置信息或定位服务,等待2s后再次扫码连接传感器", Toast.LENGTH_SHORT).show();
            return false;
        }
        return false ;
    }

    private void hideStatusNavigtor() {
        //隐藏虚拟按键，并且全屏
        View decorView = getWindow().getDecorView();
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only for
        // a moment.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 matches the request in myRequetPermission. Granted fine location
            // initialises BLE and starts the scan, as onCreate does when it is already held, and
            // each denied entry shows a toast.
            case 1: {
                // Only a granted fine-location entry starts scanning; a granted BLUETOOTH entry on
                // its own does nothing.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                            SensorManager.getInstance().initBle();
                            SensorManager.getInstance().startBleScan();
                        }
                    } else {
                        Toast.makeText(BleScanActivity.this, getString(R.string.ble_permission), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    /**
     * 动态申请权限
     */
    private boolean myRequetPermission() {
        // Only fine location decides the result. When it is missing, BLUETOOTH is requested with
        // it under request code 1, and false tells onCreate to wait for the callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //先判断有没有权限 ，没有就在这里进行权限的申请
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH}, 1);
            return false ;
        }
        return true ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == BLUETOOTH_OPEN){
            ALog.i("蓝牙打开="+resultCode);
            //回调成功 ，蓝牙已开启
            if(resultCode == RESULT_OK){
                SensorManager.getInstance().initBle();
                SensorManager.getInstance().startBleScan();
            }else{
                mHandle.obtainMessage(MSG_TOAST_SHOW,"请打开蓝牙开关").sendToTarget();
            }
        }
    }

    /**
     * Expects a JSON array of objects, each with name, DataSId, and DataS, a string holding a JSON
     * object with enname. Example: ids "t1" and "ph" give sensorFamily "T1PH". A malformed item
     * stops parsing at that point, and earlier items stay in the list.
     */
    private void initScanList(String json){
        if( json == null || "".equals(json) ){
            ALog.i("传感器列表为空");
            Toast.makeText(BleScanActivity.this, getString(R.string.sensor_list_empty), Toast.LENGTH_SHORT).show();
            finish();
            return ;
        }

        try {
            JSONArray jsonArray = new JSONArray(json);
            int len = jsonArray.length();
            for(int i=0;i < len ;i++){
                JSONObject item = jsonArray.getJSONObject(i);

                SensorScanInfo info = new SensorScanInfo();
                info.name = item.getString("name");
                JSONObject DataS = new JSONObject(item.getString("DataS"));
                info.enName = DataS.getString("enname");
                info.id = item.getString("DataSId");
                scanInfos.add(info);
                sensorFamily = sensorFamily + item.getString("DataSId").toUpperCase();
            }
            ALog.i("sensorFamily="+sensorFamily);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one report with sensorid, channelId, sensor_state ("link" or "remove") and mac. A
     * missing key throws JSONException, which is caught below, and the report is ignored. Nothing
     * happens while scanInfos is empty.
     */
    private void updateScanList(String json){
        if( scanInfos.size() > 0 ){
            JSONObject sensor = null ;
            try {
                sensor = new JSONObject(json);

                String sensorid = sensor.getString("sensorid").toUpperCase();
                // A substring test on the joined ids: with "T1PH", a sensorid of "PH" passes. A
                // rejected sensor's channel is removed from the device map and passed to
                // setScanNameitem.
                if( !sensorFamily.contains(sensorid) ){
                    Toast.makeText(BleScanActivity.this, "非本次实验所需传感器！", Toast.LENGTH_SHORT).show();
                    ALog.i("传感器 no match");
                    int num = sensor.getInt("channelId");
                    ALog.i("传感器 num="+num);
                    SensorManager.getInstance().deviceMapRemove(new Integer(num));
                    SensorManager.getInstance().setScanNameitem(num);
                    return ;
                }
                // An empty id passes the check above because every string contains the empty
                // string, so it is caught here and the user is asked to power-cycle that sensor by
                // its MAC.
                if( sensorid == null || "".equals(sensorid) ) {
                    Toast.makeText(BleScanActivity.this, "请关闭传感器"+sensor.getString("mac")+",重新上电扫码！", Toast.LENGTH_LONG).show();
                    ALog.i("传感器 no match");
                    int num = sensor.getInt("channelId");
                    ALog.i("传感器 num="+num);
                    SensorManager.getInstance().deviceMapRemove(new Integer(num));
                    SensorManager.getInstance().setScanNameitem(num);
                    return;
                }
                if (sensor.has("sensorid")) {
                    for( SensorScanInfo info : scanInfos){
                        if( info.id.toUpperCase().contains(sensorid) && !sensorid.equals("") ){
                          // For "link", the first matching entry that is not connected takes the
                          // sensor and its channel. A repeated link for an entry that already
                          // holds that channel is ignored; otherwise the loop moves on to the next
                          // entry.
                          if( sensor.getString("sensor_state").equals("link")){
                            if(!info.connected){
                              info.connected = true;
                              info.channel = sensor.getString("channelId") ;
                              ALog.i("ble add success");
                              return ;
                            }
                            if( info.channel != null && info.channel.equals(sensor.getString("channelId"))){
                                return ;
                            }
                          } else if( sensor.getString("sensor_state").equals("remove")){
                              if( sensor.getString("channelId").equals(info.channel)){
                                  if(info.connected){
                                      info.connected = false;
                                      SensorManager.getInstance().showTip(getString(R.string.device_disconnect));
                                      return ;
                                  }
                              }
                          }
                        }
                    }
                }
                // Reached when no entry takes the report, for example a link for an expected id
                // whose entries are all connected on other channels, or a remove for an unknown
                // channel. The channel is dropped and the user is told the sensor is not
                // connected.
                ALog.i("传感器 no match");
                int num = sensor.getInt("channelId");
                ALog.i("传感器 num="+num);
                SensorManager.getInstance().deviceMapRemove(new Integer(num));
                SensorManager.getInstance().setScanNameitem(num);
                SensorManager.getInstance().showTip(getString(R.string.sensor_unconnected));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The scan view follows the activity's lifecycle through this call and the matching calls
        // in the three methods below.
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sensorFamily = "";

        if( timerTask != null ){
            timerTask.cancel();
            timerTask = null ;
        }
        if( timer != null){
            timer.cancel();
            timer = null;
        }

        // Releases what this screen set up in the shared SensorManager: its listener, the BLE scan
        // and the screen-occupy flag; the scan view is destroyed last.
        SensorManager.getInstance().unregisterSensorConnectedListener();
        SensorManager.getInstance().stopBleScan();
        scanInfos.clear();
        SensorManager.getInstance().setScreenOccupy(false);
        remoteView.onDestroy();
    }
}
