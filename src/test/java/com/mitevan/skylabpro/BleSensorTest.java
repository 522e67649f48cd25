/*
 * Drives the app's BLE flow under Robolectric. scanner() has the page send a sensor list through
 * webScanQrCoder and builds BleScanActivity from the intent MainActivity started. Each Sensor
 * fakes one device whose QR code, scan result, GATT connection and cc/bb handshake link it to a
 * channel. Tests then push hex notifications through characteristic ffe1 and read the result three
 * ways: what reached the page through page() and readings(), which parse the javascript calls
 * AppRun recorded; the list icons through dot(); and the bytes the app wrote through written().
 * The adapter, app and scan fields are per-test state, and close() tears down whichever exist.
 */
package com.mitevan.skylabpro;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mitevan.manager.HexUtil;
import com.mitevan.manager.SensorManager;
import com.mitevan.skylabpro.start.AppRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BLE sensors from the page's list to their readings on the page. */
@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {

    /**
     * The MACs serve both as the QR text typed into the scanner and as the address given to
     * getRemoteDevice.
     */
    private static final String MAC_A = "A4:C1:38:00:00:01";
    private static final String MAC_B = "A4:C1:38:00:00:02";

    private BluetoothAdapter adapter;
    private AppRun app;
    /**
     * Stays null until scanner() runs, which is why close() checks it.
     */
    private ActivityController<BleScanActivity> scan;

    @Before
    public void bluetoothAndLocationOn() {
        // Bluetooth and the GPS provider are switched on through the shadows before any activity
        // exists. The adapter is kept for getRemoteDevice and for the LE scanner's shadow.
        Application context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void close() {
        // The isDestroyed checks let close() run more than once. The permission test calls it
        // before each round, and @After calls it again.
        if (scan != null && !scan.get().isDestroyed()) {
            scan.pause().stop().destroy();
        }
        if (app != null && !app.activity.isDestroyed()) {
            app.close();
        }
    }

    @Test
    public void scannedSensorsLinkOnTheirChannelsAndReadingsReachThePage() throws Exception {
        // Sensors take channels in list order: 0x0001 gets channel 0 and 0x0002 gets channel 1, as
        // the asserted states show.
        scanner("温度传感器", "0x0001", "电压传感器", "0x0002");
        Sensor a = new Sensor(MAC_A);
        Sensor b = new Sensor(MAC_B);
        a.scanAndLink(0x0001);
        // With only a linked, its entry shows connect_on while b's entry still shows connect_off.
        assertEquals(R.drawable.connect_on, dot(0));
        assertEquals(R.drawable.connect_off, dot(1));
        b.scanAndLink(0x0002);
        // The expected readings show this one notification splitting into c0012345 → 12345 and
        // e0000150 → -150, both on channel 0.
        a.notify("c0012345e0000150");
        // Advances main-looper time by 1100 ms. By then, with every listed sensor linked, the scan
        // activity is expected to be finishing with result 1004, the request code scanner()
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals(R.drawable.connect_on, dot(1));
        assertTrue(scan.get().isFinishing());
        assertEquals(1004, shadowOf(scan.get()).getResultCode());
        List<JSONObject> states = page("UpdateSensorRealTimerState");
        assertEquals(2, states.size());
        // The page gets the id upper-cased as 0X0001, although the list gave 0x0001.
        assertState(states.get(0), 0, "0X0001", "link");
        assertEquals(MAC_A, states.get(0).getString("mac"));
        assertState(states.get(1), 1, "0X0002", "link");
        assertEquals(MAC_B, states.get(1).getString("mac"));
        assertEquals("0: 12345; 0: -150", readings("comvalue"));

        // A page write for channel 0 must reach a's characteristic as the bytes aa55.
        app.call("webBleWriteData", "{\"ch\":0,\"cmd\":\"aa55\"}");
        assertEquals("aa55", a.written());
    }

    @Test
    public void sensorNotInTheListIsDropped() throws Exception {
        scanner("温度传感器", "0x0001");
        Sensor a = new Sensor(MAC_A);
        // 0x0009 is not in the list. The sensor is told off by toast, its gatt is closed, slot 0
        // stays empty in both SensorManager collections, and the scan activity stays open.
        a.scanAndLink(0x0009);
        assertTrue(app.log.contains("toast: 非本次实验所需传感器！"));
        assertTrue(shadowOf(a.gatt).isClosed());
        assertNull(SensorManager.getInstance().getScanNameList().get(0));
        assertNull(SensorManager.getInstance().getDeviceMap().get(0));
        assertEquals(R.drawable.connect_off, dot(0));
        assertFalse(scan.get().isFinishing());
    }

    @Test
    public void disconnectReportsRemoveAndTheEntryTurnsGrey() throws Exception {
        scanner("温度传感器", "0x0001", "电压传感器", "0x0002");
        Sensor a = new Sensor(MAC_A);
        a.scanAndLink(0x0001);
        // The link drops. After 100 ms of pumping, the last state for channel 0 is expected to be
        // remove.
        shadowOf(a.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        app.pump(100);

        List<JSONObject> states = page("UpdateSensorRealTimerState");
        assertState(states.get(states.size() - 1), 0, "0X0001", "remove");
        assertTrue(app.log.contains("toast: 传感器已断开"));
        assertTrue(shadowOf(a.gatt).isClosed());
        assertNull(SensorManager.getInstance().getScanNameList().get(0));
        assertEquals(R.drawable.connect_off, dot(0));
    }

    @Test
    public void plainFramesSplitAcrossNotifications() throws Exception {
        Sensor a = linkedAlone("0x0001");
        // The frames straddle notifications: c0012345 e000|0150 c0000007 c00000|08 give the four
        // readings asserted below.
        a.notify("c0012345e000");
        a.notify("0150c0000007");
        a.notify("c00000");
        a.notify("08");
        app.pump(100);
        assertEquals("0: 12345; 0: -150; 0: 7; 0: 8", readings("comvalue"));
    }

    @Test
    public void webBleSetZeroIsSubtractedFromLaterPlainReadings() throws Exception {
        Sensor a = linkedAlone("0x0001");
        a.notify("c0000678");
        app.pump(100);
        // Channel 1 has no sensor: the page's commands for it change nothing.
        app.call("webBleSetZero", "{\"ch\":1,\"zero\":5}");
        app.call("webBleWriteData", "{\"ch\":1,\"cmd\":\"aa55\"}");
        app.call("webBleSetZero", "{\"ch\":0,\"zero\":678}");
        // With zero 678 set on channel 0, the readings go 678 → 0 and 900 → 222. The earlier 678
        // was read before the zero was set, so it is reported unchanged.
        a.notify("c0000678c0000900");
        app.pump(100);
        assertEquals("0: 678; 0: 0; 0: 222", readings("comvalue"));
    }

    @Test
    public void lightEdgesAndWebResetLight() throws Exception {
        Sensor a = linkedAlone("0x0004");
        a.notify("20".repeat(20));                     // ignored until a packet holds 19
        a.notify("19".repeat(20));                     // samples 0..19
        a.notify("c00000" + "19".repeat(17));          // skipped
        a.notify("19".repeat(18) + "2020");            // pulse starts at sample 38
        a.notify("20" + "19".repeat(19));              // and ends at sample 40
        app.call("webResetLight", "{}");
        a.notify("191919202019" + "19".repeat(14));    // samples 0..19 again
        app.pump(100);
        // Each reading carries start and end: one reading is expected before webResetLight and one
        // after it.
        assertEquals("0: 194200 200000; 0: 19200 20000", readings("start", "end"));
    }

    @Test
    public void magicBoardPairsC0WithC1() throws Exception {
        Sensor a = linkedAlone("0x0090");
        // The c0/c1 pair is cut after c1. c0001234 plus c1005678 form the first reading, and
        // c0000001 plus c1000002 the second. The trailing c0000003 with an incomplete c100 yields
        // nothing.
        a.notify("c0001234c1");
        a.notify("005678c0000001c1000002");
        a.notify("c0000003c100");
        app.pump(100);
        assertEquals("0: 1234 5678; 0: 1 2", readings("mulit_1", "mulit_2"));
    }

    @Test
    public void multiValueFramesHaveFiveSignedFields() throws Exception {
        scanner("力传感器", "0x0046", "三轴传感器", "0x0028");
        Sensor a = new Sensor(MAC_A);
        Sensor b = new Sensor(MAC_B);
        a.scanAndLink(0x0046);
        b.scanAndLink(0x0028);
        // Five fields, c0 c1 e2 c3 c4; as the expected values show, the e-marked field comes out
        // negative (e2000056 → -56).
        String frame = "c0000012c1000034e2000056c3000078c4000090";
        for (Sensor s : new Sensor[]{a, b}) {
            for (int i = 0; i < 5; i++) {
                s.notify("5a5a5a");                        // the five packets after linking are dropped
            }
            s.notify(frame);
            // The frame goes out twice per sensor, yet only one reading per channel is expected.
            // Its comvalue is 0 for 0x0046 but 12 for 0x0028.
            s.notify(frame);
        }
        app.pump(100);
        assertEquals("0: 0 12 34 -56 78 90; 1: 12 12 34 -56 78 90",
                readings("comvalue", "mulit_1", "mulit_2", "mulit_3", "mulit_4", "mulit_5"));
    }

    @Test
    public void sensor00ccHasFourDigitsFirstAndFramesCutAcrossNotificationsWait() throws Exception {
        Sensor a = linkedAlone("0x00cc");
        for (int i = 0; i < 5; i++) {
            a.notify("5a5a5a");
        }
        // more filler than the five dropped packets, then frames that its 20-byte packets cut
        String stream = "5a".repeat(23) + "c0010234c1000034e2000056c3000078c4000090".repeat(4);
        // The stream is 23 + 4 × 20 = 103 bytes, which is 206 hex chars. Steps of 40 chars send
        // five 20-byte packets, and the last 3 bytes are never sent.
        for (int i = 0; i + 40 <= stream.length(); i += 40) {
            a.notify(stream.substring(i, i + 40));
        }
        app.pump(100);
        // Two readings are expected, each with mulit_1 = 234 from the field c0010234.
        assertEquals("0: 234 34 -56 78 90; 0: 234 34 -56 78 90",
                readings("mulit_1", "mulit_2", "mulit_3", "mulit_4", "mulit_5"));
    }

    @Test
    public void locationAnsweredInTheDialogStartsOneScanOnlyWhenGranted() throws Exception {
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // JUnit builds a new instance per test, so only this test starts the scanner without
        // location.
        locationHeld = false;
        for (int[] answer : new int[][]{{denied, granted}, {granted, granted}}) {
            // Closes the previous round's activities, so each round starts from a fresh launch.
            close();
            scanner("温度传感器", "0x0001");
            ShadowActivity.PermissionsRequest asked = shadowOf(scan.get()).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
            if (answer[0] == granted) {
                // The answer array alone does not grant anything in the shadow. Granting here
                // makes the app's own permission check agree with the granted answer.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions[0]);
            }
            scan.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answer);
            // A denied answer must start no LE scan, and a granted one exactly one.
            assertEquals(answer[0] == granted ? 1 : 0,
                    shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        }
        // After the granted round, linking works as usual on channel 0.
        new Sensor(MAC_A).scanAndLink(0x0001);
        assertEquals(R.drawable.connect_on, dot(0));
    }

    @Test
    public void endMarkersReturnToHandshake() throws Exception {
        Sensor a = linkedAlone("0x0001");
        for (String end : new String[]{"ffffffff", "00000000", "bbbbbbbb"}) {
            // After each end marker, the app is expected to write cc again, and the sensor repeats
            // its handshake.
            a.notify("c0000001" + end);
            assertEquals("cc", a.written());
            a.handshake(0x0001);
        }
        a.notify("c0000002");
        app.pump(100);
        List<JSONObject> states = page("UpdateSensorRealTimerState");
        // Seven states: the first link, then dis_link and link for each of the three markers
        // (indexes 1–6).
        assertEquals(7, states.size());
        for (int i = 1; i < 7; i += 2) {
            assertState(states.get(i), 0, "0X0001", "dis_link");
            assertState(states.get(i + 1), 0, "0X0001", "link");
        }
        // The c0000001 sent before each marker is not expected on the page; only the value sent
        // after the last handshake is.
        assertEquals("0: 2", readings("comvalue"));
    }

    /** Whether fine location is held when BleScanActivity starts; not on a first launch. */
    private boolean locationHeld = true;

    /** The page asks for the sensors of this list (name, DataSId pairs); BleScanActivity starts. */
    private void scanner(String... namesAndIds) throws Exception {
        app = AppRun.launch(null, true);
        if (!locationHeld) {
            // Denied before BleScanActivity is built, so the activity starts without fine
            // location.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        JSONArray list = new JSONArray();
        // Each pair becomes {name, DataSId, DataS}, where DataS is a JSON string, not a nested
        // object. An odd number of arguments throws here.
        for (int i = 0; i < namesAndIds.length; i += 2) {
            list.put(new JSONObject().put("name", namesAndIds[i]).put("DataSId", namesAndIds[i + 1])
                    .put("DataS", new JSONObject().put("enname", namesAndIds[i + 1]).toString()));
        }
        // The list itself is sent as a string inside the data field.
        app.call("webScanQrCoder", new JSONObject().put("data", list.toString()).toString());
        // The last activity MainActivity started for a result must be request 1004. Its intent
        // then builds BleScanActivity through create, start and resume.
        ShadowActivity.IntentForResult started = app.started.get(app.started.size() - 1);
        assertEquals(1004, started.requestCode);
        scan = Robolectric.buildActivity(BleScanActivity.class, started.intent).setup();
    }

    private Sensor linkedAlone(String id) throws Exception {
        scanner("传感器", id);
        Sensor sensor = new Sensor(MAC_A);
        // Integer.decode reads the 0x prefix; for example, "0x00cc" gives 204.
        sensor.scanAndLink(Integer.decode(id));
        return sensor;
    }

    /** The icon the sensor list shows for an entry. */
    private int dot(int position) {
        ListView list = scan.get().findViewById(R.id.scan_list);
        // A null convertView makes the adapter inflate a fresh row.
        View item = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) item.findViewById(R.id.sensor_item_img)).getDrawable()).getCreatedFromResId();
    }

    /** The argument of each call of the page's function, in order. */
    private List<JSONObject> page(String function) throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        for (String call : app.page()) {
            // Only calls written as "javascript: Name(" with a space after the colon are matched;
            // others are skipped.
            if (call.startsWith("javascript: " + function + "(")) {
                // The argument is the text between the first '(' and the last ')', parsed as one
                // JSON object.
                calls.add(new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'))));
            }
        }
        return calls;
    }

    /** Each reading the page got as "channel: field field…", joined by "; ". */
    private String readings(String... fields) throws Exception {
        StringBuilder text = new StringBuilder();
        for (JSONObject reading : page("UpdateRealTimerSensorData")) {
            // Two readings on channel 0 with comvalue 12345 and -150 give "0: 12345; 0: -150".
            text.append(text.length() > 0 ? "; " : "").append(reading.getInt("channel")).append(":");
            for (String field : fields) {
                text.append(' ').append(reading.getJSONObject("data").get(field));
            }
        }
        return text.toString();
    }

    private static void assertState(JSONObject state, int channel, String id, String what) throws Exception {
        assertEquals(channel, state.getInt("channelId"));
        assertEquals(id, state.getString("sensorid"));
        assertEquals(what, state.getString("sensor_state"));
    }

    /**
     * One sensor played through Robolectric's Bluetooth shadows: its QR code (its MAC), its
     * advertisement, service ffe0 whose characteristic ffe1 notifies and takes writes, and the
     * notifications it sends.
     */
    private class Sensor {
        final String mac;
        final BluetoothDevice device;
        /**
         * Notify and write-without-response are the two properties the tests use: notify() feeds
         * the app, and written() reads its writes.
         */
        final BluetoothGattCharacteristic ffe1 = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        /**
         * Set only once the app connects, through the interceptor below; notify() and written()
         * need it.
         */
        BluetoothGatt gatt;

        Sensor(String mac) {
            this.mac = mac;
            device = adapter.getRemoteDevice(mac);
            BluetoothGattService ffe0 = new BluetoothGattService(
                    UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ffe0.addCharacteristic(ffe1);
            // The interceptor runs when the app connects to the device. It captures the gatt and
            // makes service ffe0 discoverable, with notifications allowed on ffe1.
            shadowOf(device).setGattConnectionInterceptor(connected -> {
                gatt = connected;
                shadowOf(connected).addDiscoverableService(ffe0);
                shadowOf(connected).allowCharacteristicNotification(ffe1);
            });
        }

        /** Its QR code is typed into the scanner, the BLE scan finds it, it connects and links. */
        void scanAndLink(int id) {
            // Under ble_rim, the first child holds the MAC field at index 0 and its button at
            // index 1.
            ViewGroup scanner = (ViewGroup) ((ViewGroup) scan.get().findViewById(R.id.ble_rim)).getChildAt(0);
            ((EditText) scanner.getChildAt(0)).setText(mac);
            scanner.getChildAt(1).performClick();
            // The copy lets a callback stop the scan during the loop without changing the list
            // being walked.
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                // Callback type 1 and rssi -60, with no scan record and a zero timestamp.
                callback.onScanResult(1, new ScanResult(device, null, -60, 0));
            }
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            handshake(id);
            // Pumps 100 ms so the link reaches the list and the page before the test checks them.
            app.pump(100);
        }

        /**
         * Answers cc with its identity frame (aa02, id, precision 1, gear 1), repeated in 20-byte
         * notifications until the app writes bb; the app drops the next four notifications.
         */
        void handshake(int id) {
            assertEquals("cc", written());
            // For id 0x0001 this gives "aa02000110000001", 16 hex chars, padded with zeros to 114
            // chars (57 bytes).
            StringBuilder frame = new StringBuilder(String.format("aa02%04x10000001", id));
            while (frame.length() < 114) {
                frame.append('0');
            }
            // Four copies make 456 chars. Steps of 40 allow at most 11 packets: at i = 440 the
            // substring would run past the end.
            String stream = frame.toString().repeat(4);
            for (int i = 0; !written().equals("bb"); i += 40) {
                notify(stream.substring(i, i + 40));
            }
            for (int i = 0; i < 4; i++) {
                notify(frame.substring(0, 40));
            }
        }

        void notify(String hex) {
            // Sets the characteristic's value and calls the app's gatt callback directly, so the
            // app handles it on the test thread before notify returns.
            ffe1.setValue(HexUtil.hexStringToBytes(hex));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffe1);
        }

        String written() {
            // The app's most recent write to the gatt, as hex, such as "cc" or "bb".
            return HexUtil.encodeHexStr(shadowOf(gatt).getLatestWrittenBytes());
        }
    }
}
