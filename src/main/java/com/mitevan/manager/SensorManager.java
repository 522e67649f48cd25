/*
 * Keeps one shared record of up to four Bluetooth LE sensors, each identified by its MAC address
 * in one of slots 0 to 3. Callers add addresses with addScanName, build scan settings with initBle
 * and then start scanning. The scan callback matches each advertised address against the slots
 * and, for a slot with no device, opens a ChannelBleDevice and stores it in devices under the same
 * index. The same indices key the per-sensor listeners in listenerMap, and isConnecting gates the
 * callback so one device is opened at a time. destroy disconnects every stored device and empties
 * all slots.
 */
package com.mitevan.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitevan.sensor.ChannelBleDevice;
import com.mitevan.sensor.SensorConnectedListener;
import com.mitevan.sensor.SensorInfoChangeListener;
import com.mitevan.skylabpro.ALog;
import com.mitevan.skylabpro.SkylabApplicaiton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//设备管理类（单例，负责启动和配置蓝牙设备）
public class SensorManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static SensorManager sensorManager;
    /**
     * Changed only by sensorCntInc and sensorCntdec, and only logged here.
     */
    private int sensorCnt=0;
    private static final int SENSOR_NUM_LIMIT=4;
    BluetoothManager mBluetoothManager ;
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner bluetoothLeScanner;
    SensorConnectedListener connectedListener;
    ScanSettings scanSettings;
    /**
     * Four slots of MAC addresses whose indices match the keys of devices and listenerMap; null
     * marks a free slot.
     */
    ArrayList<String> scanNameList;
    Map<Integer,SensorInfoChangeListener> listenerMap ;
    /**
     * Holds the latest JSON text given to setSensorlist; the getter returns this same buffer, so
     * holders of it see later replacements.
     */
    StringBuffer sensorlist=new StringBuffer();
    boolean screenOccupy=false;
    ArrayList<ScanFilter> scanFilters;
    /**
     * Keys 0 to 3 map to the opened device for that slot, or to null while the slot has none.
     */
    Map<Integer,ChannelBleDevice> devices;
    Context mContext;
    /**
     * Created without a looper argument, so it is bound to the thread that first calls
     * getInstance.
     */
    Handler mHandle;
    /**
     * Set when the scan callback starts opening a device and cleared only through setConnecting;
     * while it is true, scan results are ignored.
     */
    boolean isConnecting=false;

    Runnable runnable;
    ExpandRemoteListener expandRemoteListener;
    public void setSensorlist(String json){
        sensorlist.setLength(0);
        sensorlist.append(json);
    }
    public StringBuffer getSensorlist(){
        return sensorlist;
    }
    public boolean getScreenOccupy(){
        return  this.screenOccupy;
    }
    public void setScreenOccupy(boolean screenOccupy){
        this.screenOccupy=screenOccupy;
        ALog.i("screenOccupy="+this.screenOccupy);
    }
    public void setExpandListener(ExpandRemoteListener expandRemoteListener){
        this.expandRemoteListener=expandRemoteListener;
    }
    public ExpandRemoteListener getExpandRemoteListener(){
        return  expandRemoteListener;
    }
    /**
     * The slots are pre-filled so that set and get on indices 0 to 3 stay in range.
     */
    public SensorManager() {
        mContext= SkylabApplicaiton.appContext;
        mBluetoothManager= (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
        scanNameList=new ArrayList<>();
        scanNameList.add(0,null);
        scanNameList.add(1,null);
        scanNameList.add(2,null);
        scanNameList.add(3,null);
        devices=new HashMap<>();
        devices.put(0,null);
        devices.put(1,null);
        devices.put(2,null);
        devices.put(3,null);
        listenerMap =new HashMap<>();
        mHandle=new Handler();
    }
    /**
     * Lazy double-checked creation: the second null test inside the lock stops two threads that
     * both saw null from building two instances.
     */
    public static SensorManager getInstance(){
        if (sensorManager==null){
            synchronized (SensorManager.class){
                if (sensorManager==null){
                    //创建设备对象
                    sensorManager=new SensorManager();

                }
            }
        }
        return sensorManager;
    }
    /**
     * Puts the address in the first free slot and returns that index, or returns -1 for a null,
     * empty or already listed address, or when no slot is free. Example: with slots [A, null,
     * null, null], addScanName("B") stores B at 1 and returns 1, and a second addScanName("B")
     * returns -1.
     */
    public int addScanName(String mac){
        if(scanNameList.size()<SENSOR_NUM_LIMIT+1){
            if(mac != null&&!"".equals(mac)&&!scanNameList.contains(mac))
            {
                for(int i=0;i<SENSOR_NUM_LIMIT;i++) {
                    if (scanNameList.get(i) == null) {
                        scanNameList.set(i, mac);
                        ALog.i("添加传感器=" + mac);
                        return i;
                    }
                }

                return -1;
            }else{
                return -1;
            }
        }else {
            ALog.i("最多支持3个传感器，已扫描3个传感器");
            return -1;
        }
    }
    /**
     * Frees one slot for reuse by addScanName; idx must be 0 to 3.
     */
    public void setScanNameitem(int idx){
        scanNameList.set(idx,null);
    }

    public ArrayList<String> getScanNameList(){
        return scanNameList;
    }
    public Map<Integer,SensorInfoChangeListener> getListenerMap(){
        return listenerMap;
    }

    /**
     * startBleScan passes the settings and filter list built here. The one filter has no criteria,
     * so it matches every advertisement, and the address check happens in the callback.
     */
    public void initBle(){
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        //扫描模式 SCAN_MODE_LOW_LATENCY:最高扫描频率
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //回调类型  CALLBACK_TYPE_ALL_MATCHES 检测到的立即报告广告
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            //匹配模式 MATCH_MODE_STICKY
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
        }
        //是否支持设置延时，默认值是0
        if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
            /*** 必须设置成0，不会异步批处理蓝牙LE扫描结果 **/
            scanSettingsBuilder.setReportDelay(0L);
        }
        scanSettings = scanSettingsBuilder.build();
        //构造ScanFilter
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        scanFilters=new ArrayList<>();
        scanFilters.add(scanFilter);


    }
    public void startBleScan(){
        // The scanner is fetched once and cached; if the adapter returns null, no scan starts and
        // the next call asks again.
        if( bluetoothLeScanner==null){
            bluetoothLeScanner= bluetoothAdapter.getBluetoothLeScanner();

        }
        if(bluetoothLeScanner!=null){
            bluetoothLeScanner.startScan(scanFilters,scanSettings,mScanCallback);
        }
        ALog.i("开启蓝牙扫描");
    }
    public void stopBleScan(){
        ALog.i("停止蓝牙扫描");
        // Stopping is skipped while Bluetooth is off.
        if(bluetoothAdapter.isEnabled()){
            if(bluetoothLeScanner!=null){
                bluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac=result.getDevice().getAddress();
            // While a device is being opened, every result is dropped, so only one device is
            // opened at a time.
            if(isConnecting){
                return;
            }
            if(scanNameList.size()>SENSOR_NUM_LIMIT){
                return;
            }
            // Each occupied slot without a device is compared with the advertised address;
            // addScanName keeps addresses unique, so at most one slot matches.
            for(int i=0;i<scanNameList.size();i++){
                String name= scanNameList.get(i);
                if(name!=null&&!"".equals(name)){
                    Integer index=new Integer(i);
                    if(devices.get(index)==null){
                        if(name.equals(mac)){

                            // The flag is set before the device is built and stays set even if
                            // opening fails, until setConnecting(false) clears it.
                            isConnecting=true;

                            ALog.i("find mac="+mac);
                            ChannelBleDevice channelBleDevice=new ChannelBleDevice(bluetoothAdapter,index,name,mContext);
                            // Only a device reporting success fills the slot; otherwise the slot
                            // stays free and its address can match a later result.
                            if(channelBleDevice.success){
                                devices.put(index,channelBleDevice);
                                ALog.i("添加传感器"+index);
                            }
                        }
                    }


                }
            }

        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
           ALog.i("error onScanFailed hello "+errorCode);
        }

    };

    public Map<Integer,ChannelBleDevice> getDeviceMap(){
        return devices;
    }

    /**
     * Forwards scan information to the single connected listener, if one is registered.
     */
    public void senConnectChanged(String scanInfo){
        if(connectedListener!=null){
            connectedListener.OnsensorConnectedChange(scanInfo);
        }
    }
    public BluetoothAdapter getmBluetoothAdapter(){
        return bluetoothAdapter;
    }
    /**
     * Listeners 1 to 4 go to keys 0 to 3, the same indices as the sensor slots; a null listener
     * leaves the previous one in place.
     */
    public void registerSensorInfoChangeListener1(SensorInfoChangeListener listener){
        if(listener!=null){
            listenerMap.put(0, listener);
        }
    }
    public void registerSensorInfoChangeListener2(SensorInfoChangeListener  listener){
        if(listener!=null){
            listenerMap.put(1, listener);
        }
    }
    public void registerSensorInfoChangeListener3(SensorInfoChangeListener  listener){
        if(listener!=null){
            listenerMap.put(2, listener);
        }
    }
    public void registerSensorInfoChangeListener4(SensorInfoChangeListener  listener){
        if(listener!=null){
            listenerMap.put(3, listener);
        }
    }

    public void unregisterSensorInfoChangeListener1(){
        listenerMap.remove(new Integer(0));
    }
    public void unregisterSensorInfoChangeListener2(){
        listenerMap.remove(new Integer(1));
    }
    public void unregisterSensorInfoChangeListener3(){
        listenerMap.remove(new Integer(2));
    }
    public void unregisterSensorInfoChangeListener4(){
        listenerMap.remove(new Integer(3));
    }

    public void registerSensorConnectedListener(SensorConnectedListener listener){
        connectedListener=listener;
    }
    public void unregisterSensorConnectedListener(){
        connectedListener=null;
    }
    public void sensorCntInc(){
        sensorCnt++;
        ALog.i("sensorcnt="+sensorCnt);
    }
    public void sensorCntdec(){
        sensorCnt--;
        ALog.i("sensorcnt="+sensorCnt);
    }

    public void deviceMapAdd(Integer index,ChannelBleDevice channelBleDevice){
        devices.put(index,channelBleDevice);
    }
    /**
     * Closes and disconnects the stored GATT connection, then removes the key itself, after which
     * get on that index returns null.
     */
    public void deviceMapRemove(Integer index){
        ALog.i("remove no="+index);
        if(devices.get(index)!=null){
            if(devices.get(index).bluetoothGatt!=null){
                //关闭测试
                devices.get(index).bluetoothGatt.close();
                devices.get(index).bluetoothGatt.disconnect();
            }
          
        }
        devices.remove(index);
    }
    public void setConnecting(boolean connecting){
        isConnecting=connecting;
    }

    /**
     * Disconnects every stored connection, then resets all four address slots and device entries
     * to null so addScanName can reuse them; listeners and isConnecting are left as they are.
     */
    public void destroy(){
        if(devices!=null){
            for(int i=0;i<SENSOR_NUM_LIMIT;i++){
                if(devices.get(i)!=null){
                    if (devices.get(i)!=null&&devices.get(i).bluetoothGatt != null) {
                        devices.get(i).bluetoothGatt.disconnect();
                        ALog.i("index="+i+" ");
                    }
                }

            }
        }
        scanNameList.set(0,null);
        scanNameList.set(1,null);
        scanNameList.set(2,null);
        scanNameList.set(3,null);
        devices.put(0,null);
        devices.put(1,null);
        devices.put(2,null);
        devices.put(3,null);
    }
    /**
     * Builds an empty short toast and takes the first child of its default view as the message
     * TextView, then sets its text size to 20, centres the toast and sets the text.
     */
    public void showTip(String text){
        Toast toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        LinearLayout linearLayout = (LinearLayout) toast.getView();
        TextView messageTextView = (TextView) linearLayout.getChildAt(0);
        messageTextView.setTextSize(20);
// setGrivity()方法设置Toast显示的位置，相当于xml中的android:gravity属性
        toast.setGravity(Gravity.CENTER, 0, 0);
        messageTextView.setText(text);
// show()方法展示Toast
        toast.show();
    }
    /**
     * Calls clearCntLigth on each stored device; empty slots are skipped.
     */
    public void clearLight(){
        for(int i=0;i<SENSOR_NUM_LIMIT;i++){
            if(devices.get(i)!=null){
              devices.get(i).clearCntLigth();
            }
        }
    }


}
