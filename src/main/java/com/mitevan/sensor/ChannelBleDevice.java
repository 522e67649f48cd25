/*
 * Manages one BLE sensor link on a numbered channel. It opens a GATT connection over LE, finds the
 * 0000ffe0 service, enables notifications and drives an exchange of the hex commands "cc", "bb"
 * and "dd". Each notification is turned into lowercase hex and handled in one of two phases chosen
 * by dataFlag. In the first phase, buffered text is searched for an "aa02" frame that yields the
 * sensor ID, precision and gear; in the second, each packet goes to a parser picked by
 * checkSensorFamily. Parsers keep partial frames in instance buffers between notifications and
 * report readings as JSON to the SensorManager listener keyed by channelNum. Disconnects and
 * failed connects close the GATT, remove the channel from SensorManager and report "remove".
 */
package com.mitevan.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mitevan.manager.HexUtil;
import com.mitevan.manager.SensorManager;
import com.mitevan.skylabpro.ALog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance starts exactly one GATT connection in its constructor. Its channelNum is the key
 * SensorManager uses to remove the device and to look up the listener that receives every report.
 */
public class ChannelBleDevice {

    public int channelNum;
    public BluetoothDevice bluetoothDevice;
    /**
     * Set by connectGatt in the constructor and nulled by every teardown branch of
     * onConnectionStateChange, after which disconnect on this instance does nothing.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Stays null until onServicesDiscovered finds the 0000ffe0 service. writeData returns without
     * writing while it is null, so commands issued before discovery, or after a teardown, are not
     * sent.
     */
    public BluetoothGattService bluetoothGattService;
    /**
     * Filled by initServiceAndChara from the last characteristic in the service that has the
     * NOTIFY property. The write UUIDs are recorded the same way, but writeData addresses 0000ffe1
     * directly.
     */
    public UUID notify_UUID_chara;
    public UUID write_UUID_chara;
    public UUID notify_UUID_service;
    public UUID write_UUID_service;

    /**
     * Set to false only when getRemoteDevice gives null. It reports that a device object exists,
     * not that a link was made.
     */
    public boolean success = false;

    public String mac;

    /**
     * Phase switch for onCharacteristicChanged. False means the identification frame is still
     * being collected in data_string; true means packets are parsed as readings. It becomes true
     * only after a valid aa02 frame and is cleared by end markers and by every teardown.
     */
    boolean dataFlag = false;

    // Set once onConnectionStateChange has counted this link, so a failed first attempt is not
    // subtracted from the sensor count.
    private boolean counted = false;

    /**
     * Formed as "0X" plus four uppercase hex digits; for example, bytes 0x00 0x46 give "0X0046".
     * It stays empty until the first identification frame and is always compared
     * case-insensitively.
     */
    String sensorIDHex = "";

    /**
     * Byte 7 of the identification frame, widened from a signed Java byte, so values above 0x7f
     * become negative. It is sent as gear_id in every report.
     */
    int currentGear = 0;


    /**
     * High nibble of byte 4 of the identification frame, so always 0 to 15.
     */
    int precision = 0;

    /**
     * Identification buffer of hex text. It is emptied on link and dis_link and replaced when the
     * all-zero ID is rejected.
     */
    StringBuffer data_string = new StringBuffer();
    private StringBuffer magicBuffer = new StringBuffer();
    /**
     * Trimmed by parseMutiData and reset to empty on link.
     */
    String multiplyString = "";
    /**
     * Counts packets dropped at the start of multi-value streaming and is reset to 0 on link.
     */
    int multiplyCnt = 0;
    StringBuffer sb = new StringBuffer();
    /**
     * Offset subtracted by parseDataNew only. It starts at 0 and is changed through setZero.
     */
    private int item0Zero = 0;
    private int item1Zero = 0;
    private int item2Zero = 0;

    /**
     * Hex accumulator for multi-value sensors, consumed one 40-character frame at a time in
     * onCharacteristicChanged.
     */
    StringBuffer mulSb = new StringBuffer();

    /**
     * Running byte position of the light stream. parseLight adds 20 after every packet, and edge
     * times are built from this position plus the byte index, times 5000.
     */
    long cntLight = 0;
    /**
     * Last byte seen by parseLight, kept across packets so an edge that falls between two
     * notifications is still found. Starting at 0x19 makes a first non-0x19 byte count as a rising
     * edge.
     */
    byte lastByte = 0x19;
    long posEdge = 0;
    long negEdge = 0;
    /**
     * Latches true at the first light packet whose hex contains "19"; until then light packets are
     * only logged. It is cleared on dis_link and on teardown.
     */
    boolean lightEnable = false;

    /**
     * checkSensorFamily sets at most one of these three flags; when all are false, packets go to
     * parseDataNew.
     */
    private boolean isLight = false;
    private boolean isMagicBoard = false;
    private boolean isMultiValue = false;

    //连接时跳过的数据包
    private int skipBleNum = 0;
    /**
     * Number of notifications dropped right after each switch to streaming. skipBleNum counts up
     * to it and is reset on link, dis_link and teardown.
     */
    private final int SKIP_NUM = 4;

    /**
     * Lowercase digits, so bytes2hex output can match the lowercase markers "c0", "e0", "aa02",
     * "ffffffff" and "bbbbbbbb" that the parsers search for.
     */
    private static final String HEX = "0123456789abcdef";

    /**
     * Resolves the device from the MAC string and starts a connection with autoConnect off; on
     * Android M and later the LE transport is requested explicitly. The outcome arrives later in
     * onConnectionStateChange through mGattCallback.
     */
    public ChannelBleDevice(BluetoothAdapter bluetoothAdapter, int channel, String mac, Context mContext) {
        this.channelNum = channel;
        ALog.i("添加传感器" + this.channelNum);
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
        success = true;
        ALog.i("bluetooth device=" + bluetoothDevice);
        this.mac = mac;
        if (bluetoothDevice != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // bluetoothGatt is always null at this point because the object is new, so
                // connectGatt runs once per instance.
                if (bluetoothGatt == null)
                    bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                if (bluetoothGatt == null)
                    bluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
            }
        } else {
            ALog.i("onItemClick: 没有该设备1");
            success = false;
        }
    }

    /**
     * Restarts light edge timing at position zero, but only when the identified sensor is 0X0004.
     * For any other ID, or before identification while sensorIDHex is empty, the counter is left
     * alone.
     */
    public void clearCntLigth() {
        if (checkLight(sensorIDHex)) {
            ALog.i("light reset");
            cntLight = 0;
        }
    }


    /**
     * Writes each byte as two lowercase hex characters. The shift sign-extends negative bytes, but
     * the & 0x0f mask keeps the index within 0 to 15, so (byte)0xc0 gives "c0".
     */
    String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX.charAt((b >> 4) & 0x0f));
            sb.append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }


    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            ALog.i("status=" + status + "newState=" + newState);
            JSONObject jsonObject;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery finishes in onServicesDiscovered, which enables notifications and
                    // sends the first "cc".
                    gatt.discoverServices();
                    ALog.i("devices" + channelNum + "connected!");
                    // Setting counted lets the failure branches undo this increment only when it
                    // really happened.
                    SensorManager.getInstance().sensorCntInc();
                    counted = true;


                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ALog.i("devices" + channelNum + "unconnected!");
                    dataFlag = false;
                    lightEnable = false;
                    // disconnect followed by close releases the client. The handles are then
                    // nulled, so later writeData and disconnect calls on this instance do nothing.
                    gatt.disconnect();
                    gatt.close();
                    skipBleNum = 0;
                    bluetoothDevice = null;
                    bluetoothGatt = null;
                    bluetoothGattService = null;
                    SensorManager.getInstance().deviceMapRemove(new Integer(channelNum));
                    // This branch decrements without checking counted; the failure branches below
                    // check it first.
                    SensorManager.getInstance().sensorCntdec();

                    SensorManager.getInstance().setScanNameitem(channelNum);

                    // The remove report carries the sensor ID and gear from the last
                    // identification, or "" and 0 if no identification frame was accepted.
                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("channelId", channelNum);
                        jsonObject.put("sensorid", sensorIDHex);
                        jsonObject.put("sensor_state", "remove");
                        jsonObject.put("gear_id", currentGear);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject.toString() != null) {
                        SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(jsonObject);
                    }
                    SensorManager.getInstance().senConnectChanged(jsonObject.toString());
                    SensorManager.getInstance().setConnecting(false);


                }
            } else if (status == 0x0101) {
                // Status 0x0101 gets the same teardown as a disconnect. sensorCntdec runs only if
                // this link was counted, so a connection that failed before connecting leaves the
                // count alone.
                ALog.i("devices" + channelNum + " connected  fail!");
                dataFlag = false;
                skipBleNum =0;
                lightEnable = false;
                gatt.disconnect();
                gatt.close();
                bluetoothDevice = null;
                bluetoothGatt = null;
                bluetoothGattService = null;
                SensorManager.getInstance().deviceMapRemove(new Integer(channelNum));
                if (counted) SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);

                jsonObject = new JSONObject();
                try {
                    jsonObject.put("channelId", channelNum);
                    jsonObject.put("sensorid", sensorIDHex);
                    jsonObject.put("sensor_state", "remove");
                    jsonObject.put("gear_id", currentGear);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject.toString() != null) {
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(jsonObject);
                }
                SensorManager.getInstance().senConnectChanged(jsonObject.toString());
                SensorManager.getInstance().setConnecting(false);
            } else if (status == 8) {
                // Status 8 and the final branch repeat the same teardown. The final branch logs
                // the "failed 8" text for whatever status it received.
                gatt.disconnect();
                gatt.close();
                dataFlag = false;
                skipBleNum =0;
                lightEnable = false;
                bluetoothDevice = null;
                bluetoothGatt = null;
                bluetoothGattService = null;
                SensorManager.getInstance().deviceMapRemove(new Integer(channelNum));
                if (counted) SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                ALog.i("devices" + channelNum + "connect device failed 8");
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("channelId", channelNum);
                    jsonObject.put("sensorid", sensorIDHex);
                    jsonObject.put("sensor_state", "remove");
                    jsonObject.put("gear_id", currentGear);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject.toString() != null) {
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(jsonObject);
                }
                SensorManager.getInstance().senConnectChanged(jsonObject.toString());
                SensorManager.getInstance().setConnecting(false);
            } else {
                gatt.disconnect();
                gatt.close();
                dataFlag = false;
                skipBleNum =0;
                lightEnable = false;
                bluetoothDevice = null;
                bluetoothGatt = null;
                bluetoothGattService = null;
                SensorManager.getInstance().deviceMapRemove(new Integer(channelNum));
                if (counted) SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                ALog.i("devices" + channelNum + "connect device failed 8");
                jsonObject = new JSONObject();
                try {
                    jsonObject.put("channelId", channelNum);
                    jsonObject.put("sensorid", sensorIDHex);
                    jsonObject.put("sensor_state", "remove");
                    jsonObject.put("gear_id", currentGear);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject.toString() != null) {
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(jsonObject);
                }
                SensorManager.getInstance().senConnectChanged(jsonObject.toString());
                SensorManager.getInstance().setConnecting(false);
            }//end status

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ALog.i("devices onServicesDiscovered:status:" + status);
                initServiceAndChara();        //确定通道号
                if (bluetoothGattService != null) {
                    bluetoothGatt.setCharacteristicNotification(bluetoothGattService.getCharacteristic(notify_UUID_chara), true); //这行关系到指示是否启用，不能删
                }
                writeData("cc");
            } else {
                // Nothing is retried on failure. The service stays null, so this connection can
                // receive no commands through writeData.
                ALog.i("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // On status 0x101 the same characteristic is written again with the value it still holds.
        // The retry has no limit, since a failing retry comes back through this same callback.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //写入失败时重发
            if (status == 0x101) {
                ALog.i("write again");
                gatt.writeCharacteristic(characteristic);
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String hexData = bytes2hex(characteristic.getValue());
            // A one-byte 0xdd packet is discarded in both phases, so it never reaches data_string
            // or a parser.
            if (hexData.equals("dd")) {
                return;
            }

            if (dataFlag) {

                // With SKIP_NUM at 4, the first four packets after each link are discarded and the
                // fifth is the first one parsed.
                if (skipBleNum<SKIP_NUM){
                    skipBleNum ++;
                    return;
                }


                // Eight f characters in a row end the stream. The instance returns to
                // identification, "cc" is sent, data_string and magicBuffer are emptied, and a
                // dis_link report is sent to the listener and to senConnectChanged.
                if (hexData.indexOf("ffffffff") != -1 && dataFlag) {
                    dataFlag = false;
                    skipBleNum =0;
                    lightEnable = false;
                    writeData("cc");

                    if (data_string.length() > 0) {
                        data_string.delete(0, data_string.length());
                    }
                    magicBuffer.setLength(0);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("channelId", channelNum);
                        jsonObject.put("sensorid", sensorIDHex);
                        jsonObject.put("sensor_state", "dis_link");
                        jsonObject.put("gear_id", currentGear);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject.toString() != null) {
                        SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(jsonObject);
                    }
                    SensorManager.getInstance().senConnectChanged(jsonObject.toString());

                } else {
                    // Eight zeros or eight b characters end the stream the same way. The match is
                    // on hex text, so a run of zero characters that does not start on a byte
                    // boundary also counts.
                    if (hexData.indexOf("00000000") != -1 || hexData.indexOf("bbbbbbbb") != -1) {
                        dataFlag = false;
                        skipBleNum =0;
                        lightEnable = false;
                        writeData("cc");

                        if (data_string.length() > 0) {
                            data_string.delete(0, data_string.length());
                        }
                        magicBuffer.setLength(0);
                        JSONObject jsonObject = new JSONObject();

                        try {
                            jsonObject.put("channelId", channelNum);
                            jsonObject.put("sensorid", sensorIDHex);
                            jsonObject.put("sensor_state", "dis_link");

                            jsonObject.put("gear_id", currentGear);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonObject.toString() != null) {
                            SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(jsonObject);
                        }

                        SensorManager.getInstance().senConnectChanged(jsonObject.toString());
                    }
                    /**
                     *   0004 - light
                     *   0090 - magicboard
                     */
                    else if (isLight) {
                        // Light packets are ignored until one contains the characters "19". From
                        // then on lightEnable stays set, packets containing "c00000" are dropped,
                        // and the rest go to parseLight as raw bytes.
                        if (lightEnable || hexData.contains("19")) {
                            lightEnable = true;
                            if (lightEnable && hexData.contains("c00000")) {
                                return;
                            }
                            parseLight(characteristic.getValue());
                        } else {
                            ALog.i("jsonObjectData=" + hexData);
                        }
                    } else if (isMagicBoard) {
                        // Magic board data is passed as hex text, and parseMagicboard keeps its
                        // own buffer across packets.
                        parseMagicboard(hexData);
                    } else if (isMultiValue){

                        //跳过设备广播后的5个无效包
                        if (multiplyCnt<5){
                            // multiplyCnt is reset only on link, so these five packets come on top
                            // of the SKIP_NUM packets already dropped: nine in all after a link.
                            multiplyCnt++;
                            ALog.i("multiply="+multiplyCnt);
                            return;
                        }

                        mulSb.append(hexData);

                        // Parsing waits until at least 80 hex characters are buffered. It then
                        // drops everything before the earlier of "c0" or "e0" and decodes one
                        // 40-character frame (five 8-character fields). At most one frame is taken
                        // per notification. If neither marker is present, the buffer keeps
                        // growing. A frame whose 40 characters have not all arrived is left in
                        // the buffer, untouched, for a later notification.
                        if (mulSb.length() > 79 ){

                            int indexC0,indexE0;

                            indexC0 = mulSb.indexOf("c0");
                            indexE0 = mulSb.indexOf("e0");

                            // first is the earlier of the markers that exist. Example: with 85
                            // characters buffered and c0 at 50, e0 at 60, first is 50; 50 + 40 =
                            // 90 is more than 85, so the method waits. With c0 at 30 instead, it
                            // drops 30 characters and decodes what were characters 30 to 69.
                            int first = (indexC0 != -1 && (indexE0 == -1 || indexC0 < indexE0)) ? indexC0 : indexE0;
                            if (first != -1 && first + 40 > mulSb.length()) {
                                return;
                            }

                            // The branches below all do the same thing for different markers:
                            // delete the prefix so the frame starts at offset 0, decode 40
                            // characters, then delete them.
                            if ( indexC0 != -1 && indexE0 == -1 ){
                                mulSb.delete(0,indexC0);
                                parseNewMutiData(mulSb.substring(0,40));
                                mulSb.delete(0,40);
                            }else if (indexC0 == -1 && indexE0 != -1 ){
                                mulSb.delete(0,indexE0);
                                parseNewMutiData(mulSb.substring(0,40));
                                mulSb.delete(0,40);
                            }else if(indexC0 != -1 && indexE0 != -1){
                                if (indexC0 < indexE0){
                                    mulSb.delete(0,indexC0);
                                    parseNewMutiData(mulSb.substring(0,40));
                                    mulSb.delete(0,40);
                                }else {
                                    mulSb.delete(0,indexE0);
                                    parseNewMutiData(mulSb.substring(0,40));
                                    mulSb.delete(0,40);
                                }
                            }

                        }

                    } else {
                        // Sensors outside the listed families use the single-value parser, which
                        // carries partial frames in cutStr.
                        parseDataNew(hexData);
                    }
                }
            } else {
                // Identification phase. A packet is only appended while the buffer holds fewer
                // than 300 characters, and the buffer is searched only on the packet after that.
                // Example: 290 characters plus a 40-character packet gives 330 and no search; the
                // next packet is appended and the 370 characters are searched.
                if (data_string.toString().length() < 300) {
                    data_string.append(hexData);
                } else {
                    data_string.append(hexData);
                    String string = data_string.toString();
                    // Without an "aa02" header, "cc" is sent again and the buffer is kept, so the
                    // next packet is appended and the search repeats over the longer text.
                    int stringIndex = string.indexOf("aa02");
                    if (stringIndex == -1){
                        writeData("cc");
                        return;
                    };
                    // The frame is 114 hex characters (57 bytes) from the header. If fewer have
                    // arrived, nothing changes and the next packet retries the search.
                    if (stringIndex+114 <= string.length() ) {
                        string = string.substring(stringIndex, stringIndex + 114);
                        ALog.i("device" + channelNum + " data string4=" + string);
                        byte[] bytes = HexUtil.hexStringToBytes(string);
                        // Bytes 2 and 3 of the frame form the ID; for example, 0x00 0x90 becomes
                        // "0X0090", the magic board family.
                        byte[] sensorID = new byte[]{bytes[2], bytes[3]};
                        sensorIDHex = "0X" + HexUtil.encodeHexStr(sensorID).toUpperCase();
                        // An all-zero ID is rejected. "dd" is sent, the buffer is replaced, and
                        // after a one-second sleep that blocks the thread running this callback,
                        // "cc" restarts identification.
                        if (sensorIDHex.equalsIgnoreCase("0X0000")){
                            writeData("dd");
                            data_string = new StringBuffer();
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            writeData("cc");
                            return;
                        }
                        // The family flags must be set before dataFlag becomes true, because the
                        // streaming branch picks its parser from them.
                        checkSensorFamily();
                        ALog.i("sensorID=" + HexUtil.encodeHexStr(sensorID));
                        // Masking with 0xf0 and shifting keeps the high nibble; for example, 0x35
                        // gives 3.
                        precision = (bytes[4] & 0xf0) >> 4;
                        currentGear = bytes[7];


                        if (data_string.length() > 0) {
                            data_string.delete(0, data_string.length());
                        }
                        magicBuffer.setLength(0);
                        // Once the buffers are empty, "bb" is written and the streaming state
                        // starts fresh: skipBleNum, lightEnable, multiplyCnt, multiplyString and
                        // cutStr are all reset.
                        writeData("bb");

                        dataFlag = true;
                        skipBleNum = 0;
                        lightEnable = false;

                        multiplyCnt = 0;
                        multiplyString = "";
                        cutStr = "";

                        // The link report is the only one that includes the MAC address.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("channelId", channelNum);
                            jsonObject.put("sensorid", sensorIDHex);
                            jsonObject.put("mac", mac);
                            jsonObject.put("sensor_state", "link");
                            jsonObject.put("gear_id", currentGear);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (jsonObject.toString() != null) {
                            SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(jsonObject);
                        }
                        SensorManager.getInstance().senConnectChanged(jsonObject.toString());
                        SensorManager.getInstance().setConnecting(false);
                    }
                }
            }
        }
    };
    /**
     * Converts the hex command to bytes and writes it to characteristic 0000ffe1 of the stored
     * service, in chunks of at most 20 bytes. Example: 45 bytes leave remainder 5, so cnt is 3 and
     * the writes are 20, 20 and 5 bytes; 40 bytes give exactly two writes of 20. Each chunk's
     * write is issued in the same loop, one right after the other.
     */
    public void writeData(String hex) {
        ALog.i("write data=" + hex);
        if (bluetoothGattService == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        byte[] tempByte = HexUtil.hexStringToBytes(hex);
        if (tempByte.length > 20) {
            ALog.e("writeData: length=" + tempByte.length);
            int remainder = tempByte.length % 20;
            int cnt = 0;
            if (remainder != 0) {
                cnt = tempByte.length / 20 + 1;
            } else {
                cnt = tempByte.length / 20;
            }
            for (int i = 0; i < cnt; i++) {
                byte[] sendBuffer;
                if (i == cnt - 1) {
                    sendBuffer = new byte[tempByte.length - 20 * i];
                    System.arraycopy(tempByte, 20 * i, sendBuffer, 0, tempByte.length - 20 * i);
                } else {
                    sendBuffer = new byte[20];
                    System.arraycopy(tempByte, 20 * i, sendBuffer, 0, 20);
                }
                characteristic.setValue(sendBuffer);
                bluetoothGatt.writeCharacteristic(characteristic);
            }
        } else {
            characteristic.setValue(tempByte);
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }



    /**
     * Returns true for eight of the IDs that checkSensorFamily treats as multi-value; 0X00e1 is
     * accepted there but not here.
     */
    private boolean CheckMultiSensor(String sensorId) {

        if (
                sensorId.equalsIgnoreCase("0X0046") ||
                        sensorId.equalsIgnoreCase("0X000e") ||
                        sensorId.equalsIgnoreCase("0X0032") ||
                        sensorId.equalsIgnoreCase("0X0028") ||
                        sensorId.equalsIgnoreCase("0X006e") ||
                        sensorId.equalsIgnoreCase("0X008c") ||
                        sensorId.equalsIgnoreCase("0X00e2") ||
                        sensorId.equalsIgnoreCase("0X00cc")
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the family flags from sensorIDHex using case-insensitive matching, so "0x0004" matches
     * the stored "0X0004". A listed ID sets exactly one flag and any other ID clears all three;
     * nine IDs map to multi-value.
     */
    private void checkSensorFamily() {
        if (sensorIDHex.equalsIgnoreCase("0x0004")) {
            isLight = true;
            isMagicBoard = false;
            isMultiValue = false;
        } else if (sensorIDHex.equalsIgnoreCase("0X0090")) {
            isLight = false;
            isMagicBoard = true;
            isMultiValue = false;
        } else if (
                sensorIDHex.equalsIgnoreCase("0X0046") ||
                        sensorIDHex.equalsIgnoreCase("0X000e") ||
                        sensorIDHex.equalsIgnoreCase("0X0032") ||
                        sensorIDHex.equalsIgnoreCase("0X0028") ||
                        sensorIDHex.equalsIgnoreCase("0X006e") ||
                        sensorIDHex.equalsIgnoreCase("0X008c") ||
                        sensorIDHex.equalsIgnoreCase("0X00e2") ||
                        sensorIDHex.equalsIgnoreCase("0X00cc") ||
                        sensorIDHex.equalsIgnoreCase("0X00e1")
        ) {
            isLight = false;
            isMagicBoard = false;
            isMultiValue = true;
        } else {
            isLight = false;
            isMagicBoard = false;
            isMultiValue = false;
        }

    }

    /**
     * Same light test as checkSensorFamily, applied by clearCntLigth to the current sensorIDHex.
     */
    private boolean checkLight(String sensorID) {
        if (sensorID.equalsIgnoreCase("0X0004")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the fixed service 0000ffe0; if the device lacks it, the service stays null and
     * every later writeData returns without writing. Within the service, each role keeps the last
     * matching characteristic. A characteristic with both write properties simply sets the write
     * UUIDs twice.
     */
    private void initServiceAndChara() {
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        if (bluetoothGattService != null) {
            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic c : characteristics) {
                int charaProp = c.getProperties();

                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    write_UUID_chara = c.getUuid();
                    write_UUID_service = bluetoothGattService.getUuid();
                    ALog.i("devices write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    write_UUID_chara = c.getUuid();
                    write_UUID_service = bluetoothGattService.getUuid();
                    ALog.i("devices write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notify_UUID_chara = c.getUuid();
                    notify_UUID_service = bluetoothGattService.getUuid();
                    ALog.i("devices notify_chara=" + notify_UUID_chara + "----notify_service=" + notify_UUID_service);
                }
            }
        }//end if
    }


    /**
     * Partial frame carried between calls. It is put in front of the next text by parseDataNew and
     * parseData, and reset to empty on link.
     */
    String cutStr = "";

    /**
     * Decodes single-value packets. The lookahead split cuts before every "c0" or "e0" without
     * consuming the markers. Pieces of exactly 8 characters are decoded. Only the last piece is
     * kept in cutStr when its length is wrong; any earlier piece of the wrong length is dropped.
     */
    public void parseDataNew(String hexData) {

        hexData = cutStr + hexData;

        // Example: cutStr "c00012" plus packet "34e0000056e000" gives "c0001234e0000056e000". It
        // splits into "c0001234", "e0000056" and "e000"; the first two are decoded and "e000"
        // becomes cutStr.
        String[] split = hexData.split("((?=c0)|(?=e0))"); // 从c0 e0 开始分割

        for (int i = 0; i < split.length ; i++) {

            if (split[i].length() == 8 ) {
                byte[] bytes = HexUtil.hexStringToBytes(split[i]);
                int flag;
                // Any 8-character piece not starting with e0 counts as positive, including a
                // leading piece that has no marker.
                if (split[i].startsWith("e0")) {
                    flag = -1;
                } else {
                    flag = 1;
                }

                // Each nibble of bytes 1 to 3 is one decimal digit, most significant first.
                // Example: "e0000056" gives bytes e0 00 00 56, so 5*10 + 6 = 56, negated to -56
                // for the e0 marker; with a zero offset of 10 the reported value is -66.
                int comval = (getHeight4(bytes[1]) * 100000 + getLow4(bytes[1]) * 10000
                        + getHeight4(bytes[2]) * 1000 + getLow4(bytes[2]) * 100
                        + getHeight4(bytes[3]) * 10 + getLow4(bytes[3])) * flag;

                comval = comval - item0Zero;

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("channel", channelNum);
                    jsonObject.put("sensorid", sensorIDHex);
                    jsonObject.put("gear_id", currentGear);
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("comvalue", comval);
                    dataJson.put("mulit_1", 0);
                    dataJson.put("mulit_2", 0);
                    dataJson.put("mulit_3", 0);
                    jsonObject.put("data", dataJson);
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(jsonObject);

                    // cutStr is cleared after each decoded piece so a fragment is prepended only
                    // once. A short trailing piece later in the same loop sets it again.
                    cutStr = "";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (i + 1 == split.length) {
                    cutStr = split[i];          // 保留最后一个不完整的数据
                }
            }

        }
    }

    /**
     * Finds edges in a byte stream where 0x19 is the idle value. Leaving 0x19 records posEdge;
     * returning to 0x19 records negEdge and sends one report with start and end. In the return
     * case the byte is 0x19 and 0x19 & 0xe6 is 0, so negEdge is a whole multiple of 5000. Example:
     * with cntLight 0, 0x40 at index 3 after 0x19 gives 4*5000 - 64*25 = 18400; 0x19 at index 7
     * gives 6*5000 = 30000.
     */
    private void parseLight(byte[] byteValue) {
        for (int i = 0; i < byteValue.length; i++) {
            if (byteValue[i] != 0x19 && lastByte == 0x19) {
                posEdge = (cntLight + i + 1) * 5000 - (byteValue[i] & 0xe6) * 25;
            } else if (byteValue[i] == 0x19 && lastByte != 0x19) {
                negEdge = (cntLight + i - 1) * 5000 + (byteValue[i] & 0xe6) * 25;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("channel", channelNum);
                    jsonObject.put("sensorid", sensorIDHex);
                    jsonObject.put("gear_id", currentGear);
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("comvalue", 0);
                    dataJson.put("mulit_1", 0);
                    dataJson.put("mulit_2", 0);
                    dataJson.put("mulit_3", 0);
                    dataJson.put("start", posEdge);
                    dataJson.put("end", negEdge);
                    jsonObject.put("data", dataJson);
                    ALog.i(" light =" + cntLight + " jsonObjectData=" + jsonObject);
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(jsonObject);
                } catch (JSONException e) {

                }
            }
            lastByte = byteValue[i];
        }
        // Advances by 20 whatever the packet length, so positions line up with byte offsets only
        // for 20-byte packets.
        cntLight = cntLight + 20;
    }

    /**
     * Single-value decoder that walks the text frame by frame instead of splitting it. With no
     * marker in the new text it returns and leaves cutStr alone. Otherwise cutStr is put in front,
     * and each pass decodes the 8 characters at the earliest "c0" or "e0" and cuts the text after
     * them. Unlike parseDataNew, it does not subtract item0Zero.
     */
    public void parseData(String string, int bmpWidth, int bmpHeight) {


        if (string.indexOf("c0") == -1 && string.indexOf("e0") == -1) {
            return;
        } else {
            string = cutStr + string;
            int maxvalue = 0;
            while (string.indexOf("c0") != -1 || string.indexOf("e0") != -1) {
                int flag;
                int index;
                int indexE0 = string.indexOf("e0");
                int indexC0 = string.indexOf("c0");
                // c0 在前为正值，e0 在前为负值
                if (indexE0 == -1 && indexC0 != -1) {
                    flag = 1;
                    index = indexC0;
                } else if (indexE0 != -1 && indexC0 == -1) {
                    flag = -1;
                    index = indexE0;
                } else if (indexE0 == -1 || indexC0 == -1) {
                    flag = -1;
                    index = -1;
                } else if (indexE0 >= indexC0) {
                    flag = 1;
                    index = indexC0;
                } else {
                    flag = -1;
                    index = indexE0;
                }

                if (index != -1) {
                    // When the earliest frame is incomplete, the whole remaining text, marker
                    // included, is saved to cutStr so the next call completes it.
                    if (index + 8 > string.length()) {
                        ALog.i("maxvalue =" + maxvalue);
                        ALog.i("cutstr=" + string);
                        cutStr = string;
                        break;
                    }
                    byte[] bytes = HexUtil.hexStringToBytes(string.substring(index, index + 8));

                    int comval = (getHeight4(bytes[1]) * 100000 + getLow4(bytes[1]) * 10000
                            + getHeight4(bytes[2]) * 1000 + getLow4(bytes[2]) * 100
                            + getHeight4(bytes[3]) * 10 + getLow4(bytes[3])) * flag;


                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("channel", channelNum);
                        jsonObject.put("sensorid", sensorIDHex);
                        jsonObject.put("gear_id", currentGear);
                        JSONObject dataJson = new JSONObject();
                        dataJson.put("comvalue", comval);
                        dataJson.put("mulit_1", 0);
                        dataJson.put("mulit_2", 0);
                        dataJson.put("mulit_3", 0);
                        jsonObject.put("data", dataJson);

                        SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(jsonObject);

                        // Values below -32 are also logged under the tag "Msum=", together with
                        // the text being parsed.
                        if (comval < -32) {
                            Log.i("Msum=", string);
                            Log.i("Msum=", String.valueOf(comval));
                            Log.i("Msum=", jsonObject.toString());
                        }
                        ALog.i("device " + channelNum + " data= " + jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (maxvalue < Math.abs(comval)) {
                        maxvalue = Math.abs(comval);
                    }
                    // Cutting after the frame also drops any text in front of it, so the next pass
                    // starts at the following marker.
                    string = string.substring(index + 8);
                    ALog.i("index=" + index + " ble string=" + string + "  length=" + string.length());
                }
                ALog.i("index=" + index + " ble string=" + string + "  length=" + string.length());
                ALog.i("maxValue=" + maxvalue);
            }
        }
    }

    /**
     * 解析 c0~c4 五路数据
     *
     * @param string
     */
    public void parseNewMutiData(String string ) {



        // Decodes one 40-character frame as five 8-character fields. A field is positive when its
        // marker ("c0" to "c4") appears anywhere in it, negative otherwise; characters 2 to 7 are
        // read as decimal digits through tohx16. Example: "c0001234" gives 1234 and "e1000050"
        // gives -50.
        String sub = string.substring(0, 8);
        int flag0,flag1,flag2,flag3,flag4;
        if (sub.indexOf("c0") != -1) {
            flag0 = 1;
        } else {
            flag0 = -1;
        }

        int value;
        // For 0X00CC only characters 4 to 7 are read, so "c0991234" yields 1234 rather than
        // 991234.
        if (sensorIDHex.equalsIgnoreCase("0X00CC")) {
            value = (tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7))) * flag0;
        } else {
            value = (tohx16(sub.charAt(2)) * 100000 + tohx16(sub.charAt(3)) * 10000 +
                    tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7))) * flag0;
        }

        sub = string.substring(8, 16);

        if (sub.indexOf("c1") != -1) {
            flag1 = 1;
        } else {
            flag1 = -1;
        }
        int value1 = (tohx16(sub.charAt(2)) * 100000 + tohx16(sub.charAt(3)) * 10000 +
                tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7))) * flag1;

        sub = string.substring(16, 24);

        if (sub.indexOf("c2") != -1) {
            flag2 = 1;
        } else {
            flag2 = -1;
        }
        int value2 = (tohx16(sub.charAt(2)) * 100000 + tohx16(sub.charAt(3)) * 10000 +
                tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7))) * flag2;

        sub = string.substring(24, 32);

        if (sub.indexOf("c3") != -1) {
            flag3 = 1;
        } else {
            flag3 = -1;
        }
        int value3 = (tohx16(sub.charAt(2)) * 100000 + tohx16(sub.charAt(3)) * 10000 +
                tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7))) * flag3;


        sub = string.substring(32, 40);

        if (sub.indexOf("c4") != -1) {
            flag4 = 1;
        } else {
            flag4 = -1;
        }
        int value4 = (tohx16(sub.charAt(2)) * 100000 + tohx16(sub.charAt(3)) * 10000 +
                tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7))) * flag4;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channel", channelNum);
            jsonObject.put("sensorid", sensorIDHex);
            jsonObject.put("gear_id", currentGear);
            JSONObject dataJson = new JSONObject();
            // comvalue repeats the first field only for 0x0028; the other multi-value sensors
            // report 0 there. All five fields always go out as mulit_1 to mulit_5.
            if(sensorIDHex.equalsIgnoreCase("0x0028")){
                dataJson.put("comvalue", value);
            }else {
                dataJson.put("comvalue", 0);
            }
            dataJson.put("mulit_1", value);
            dataJson.put("mulit_2", value1);
            dataJson.put("mulit_3", value2);
            dataJson.put("mulit_4", value3);
            dataJson.put("mulit_5", value4);
            jsonObject.put("data", dataJson);
            SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析 c0~c2 三路数据
     *
     * @param string
     * @param bmpWidth
     * @param bmpHeight
     */

    public void parseMutiData(String string, int bmpWidth, int bmpHeight) {

        //增加耗时
        long consumption_time1 = System.currentTimeMillis();
        Log.i("parseMutiData", string);

        // Finds the first "c0" (or "e0" if there is none) and the first "c4" or "e4" after it,
        // then slices from the start through the 8 characters beginning at that end marker. Only
        // the first three fields of the slice are decoded. Each field is positive only when it
        // starts with its exact marker, compared case-insensitively. They are reported as mulit_1
        // to mulit_3 with comvalue 0.
        int start = string.indexOf("c0");
        if (start == -1) {
            start = string.indexOf("e0");
        }
        if (start == -1) {
            return;
        }

        int end = string.indexOf("c4", start);

        if (end == -1) {
            end = string.indexOf("e4", start);
        }

        Log.i("parseMutiData", "index=" + start + "  " + end);

        String strSplit = string.substring(start, end + 8);                 // c0 到 c4 截取

        String split1 = strSplit.substring(0, 8);                   //c0

        byte[] bytes1 = HexUtil.hexStringToBytes(split1);


        int flag1;
        if (split1.substring(0, 2).equalsIgnoreCase("c0")) {
            flag1 = 1;
        } else {
            flag1 = -1;
        }
        // Same nibble-to-digit reading as parseDataNew; for example, "e0000305" decodes to -305.
        int comval1 = (getHeight4(bytes1[1]) * 100000 + getLow4(bytes1[1]) * 10000
                + getHeight4(bytes1[2]) * 1000 + getLow4(bytes1[2]) * 100
                + getHeight4(bytes1[3]) * 10 + getLow4(bytes1[3])) * flag1;

        String split2 = strSplit.substring(8, 16);                //c1

        byte[] bytes2 = HexUtil.hexStringToBytes(split2);


        int flag2;
        if (split2.substring(0, 2).equalsIgnoreCase("c1")) {
            flag2 = 1;
        } else {
            flag2 = -1;
        }
        int comval2 = (getHeight4(bytes2[1]) * 100000 + getLow4(bytes2[1]) * 10000
                + getHeight4(bytes2[2]) * 1000 + getLow4(bytes2[2]) * 100
                + getHeight4(bytes2[3]) * 10 + getLow4(bytes2[3])) * flag2;

        String split3 = strSplit.substring(16, 24);                  //c2

        byte[] bytes3 = HexUtil.hexStringToBytes(split3);


        int flag3;
        if (split3.substring(0, 2).equalsIgnoreCase("c2")) {
            flag3 = 1;
        } else {
            flag3 = -1;
        }
        int comval3 = (getHeight4(bytes3[1]) * 100000 + getLow4(bytes3[1]) * 10000
                + getHeight4(bytes3[2]) * 1000 + getLow4(bytes3[2]) * 100
                + getHeight4(bytes3[3]) * 10 + getLow4(bytes3[3])) * flag3;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channel", channelNum);
            jsonObject.put("sensorid", sensorIDHex);
            jsonObject.put("gear_id", currentGear);
            JSONObject dataJson = new JSONObject();
            dataJson.put("comvalue", 0);
            dataJson.put("mulit_1", comval1);
            dataJson.put("mulit_2", comval2);
            dataJson.put("mulit_3", comval3);
            jsonObject.put("data", dataJson);
            SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(jsonObject);

            /**
             *  去除已经发送的数据
             */
            multiplyString = multiplyString.substring(end);

            long consumption_time2 = System.currentTimeMillis();
            long time = consumption_time2 - consumption_time1;
            Log.i("parseMutiData", "time=" + time);


        } catch (
                JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 处理魔术板的数据
     *
     * @param hexData
     */
    private void parseMagicboard(String hexData) {
        // Appends to magicBuffer and, once it holds more than 20 characters, repeatedly pairs the
        // first "c0" field with the first "c1" field after it. Both are read as six unsigned
        // digits through tohx16 and sent as mulit_1 and mulit_2. If the c1 field is not complete
        // yet, the method returns and the buffer waits for more text.
        magicBuffer.append(hexData);
        ALog.i("data =" + magicBuffer + " length=" + magicBuffer.length());
        int c1 = 0;
        int c0 = 0;
        if (magicBuffer.length() > 20) {
            int index0 = magicBuffer.indexOf("c0");
            int index1 = magicBuffer.indexOf("c1", index0);
            while (index0 != -1 && index1 != -1) {
                if (index1 + 8 > magicBuffer.length()) {
                    return;
                }
                String sub = magicBuffer.substring(index0, index0 + 8);
                c0 = (tohx16(sub.charAt(2)) * 100000 + tohx16(sub.charAt(3)) * 10000 +
                        tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7)));
                sub = magicBuffer.substring(index1, index1 + 8);
                c1 = (tohx16(sub.charAt(2)) * 100000 + tohx16(sub.charAt(3)) * 10000 +
                        tohx16(sub.charAt(4)) * 1000 + tohx16(sub.charAt(5)) * 100 + tohx16(sub.charAt(6)) * 10 + tohx16(sub.charAt(7)));
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("channel", channelNum);
                    jsonObject.put("sensorid", sensorIDHex);
                    jsonObject.put("gear_id", currentGear);
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("comvalue", 0);
                    dataJson.put("mulit_1", c0);
                    dataJson.put("mulit_2", c1);
                    dataJson.put("mulit_3", 0);
                    dataJson.put("mulit_4", 0);
                    dataJson.put("mulit_5", 0);
                    JSONArray jsonarray = new JSONArray();
                    jsonarray.put(c0);
                    jsonarray.put(c1);
                    jsonarray.put(0);
                    jsonObject.put("data", dataJson);
                    ALog.i("jsonObjectData=" + jsonObject);
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(jsonObject);
                    // Removes everything up to 16 characters past the c0 marker. Example:
                    // "ffc0001234c1000567c000" has c0 at 2 and c1 at 10, giving 1234 and 567;
                    // deleting up to 18 leaves "c000", which has no c1, so the loop ends.
                    magicBuffer.delete(0, index0 + 16);
                    index0 = magicBuffer.indexOf("c0");
                    index1 = magicBuffer.indexOf("c1", index0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * After promotion to int, masking with 0xf0 drops the sign bits, so the result is 0 to 15 even
     * for negative bytes; for example, (byte)0x9c gives 9.
     */
    public int getHeight4(byte b) {
        return (b & 0xf0) >> 4;
    }

    /**
     * For example, (byte)0x9c gives 12.
     */
    public int getLow4(byte b) {
        return b & 0x0F;
    }

    /**
     * Numeric variant that accepts exactly 0x46, 0x0d and 0x32.
     */
    private boolean CheckMultiSensor(int sensorID) {
        if (sensorID == 0x46 || sensorID == 0x0d ||
                sensorID == 0x32) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps one hex character to its value in either case; '0' and any non-hex character both give
     * 0. The parsers weight these values as decimal digits, so an 'a' in the hundreds place adds
     * 1000.
     */
    private int tohx16(char ch) {

        if (ch == '1') {
            return 1;
        } else if (ch == '2') {
            return 2;
        } else if (ch == '3') {
            return 3;
        } else if (ch == '4') {
            return 4;
        } else if (ch == '5') {
            return 5;
        } else if (ch == '6') {
            return 6;
        } else if (ch == '7') {
            return 7;
        } else if (ch == '8') {
            return 8;
        } else if (ch == '9') {
            return 9;
        } else if (ch == 'a' || ch == 'A') {
            return 10;
        } else if (ch == 'b' || ch == 'B') {
            return 11;
        } else if (ch == 'c' || ch == 'C') {
            return 12;
        } else if (ch == 'd' || ch == 'D') {
            return 13;
        } else if (ch == 'e' || ch == 'E') {
            return 14;
        } else if (ch == 'f' || ch == 'F') {
            return 15;
        } else {
            return 0;
        }
    }


    /**
     * Sets the offset parseDataNew subtracts from each decoded value; the other parsers ignore it.
     * Example: setZero(120) turns a reading of 500 into 380.
     */
    public void setZero(int zero) {
        item0Zero = zero;
    }

    /**
     * Sends "dd", waits 300 ms on the calling thread, then asks the GATT to disconnect. The
     * teardown and the "remove" report follow later in onConnectionStateChange. Once an earlier
     * teardown has nulled bluetoothGatt, this method does nothing.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            writeData("dd");
            try {
                TimeUnit.MILLISECONDS.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bluetoothGatt.disconnect();
        }
    }
}
