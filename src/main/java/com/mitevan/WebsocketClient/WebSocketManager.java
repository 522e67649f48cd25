package com.mitevan.WebsocketClient;

import com.mitevan.manager.SensorManager;
import com.mitevan.skylabpro.ALog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The one WebSocket to the school server at "host[:port]", ws://host[:port]/websocket. Text
 * messages and the connection state go to the registered listener.
 */
public class WebSocketManager {

    public enum WsStatus {
        CONNECTING,
        CONNECT_SUCCESS,
        CONNECT_FAIL
    }

    private static final String PATH = "/websocket";
    /** Android's own answer when an app may not read the MAC. */
    private static final String NO_MAC = "02:00:00:00:00:00";

    private static volatile WebSocketManager instance;

    /**
     * OkHttp pings every 20 seconds; a peer that stops answering ends the socket through
     * onFailure, so a dead link becomes CONNECT_FAIL.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build();
    private volatile String websocketIp;
    private volatile WsStatus status = WsStatus.CONNECT_FAIL;
    private volatile WebSocketDataListenr listener;
    private volatile WebSocket webSocket;
    /** Set by updateSensorInfo: the sensor info is sent on every connection from then on. */
    private volatile boolean sensorInfoWanted;

    /**
     * Double-checked lazy creation; volatile on instance keeps another thread from seeing a
     * half-built object.
     */
    public static WebSocketManager getInstance() {
        if (instance == null) {
            synchronized (WebSocketManager.class) {
                if (instance == null) {
                    instance = new WebSocketManager();
                }
            }
        }
        return instance;
    }

    public String getWebsocketIp() {
        return websocketIp;
    }

    public void setWebscoketIP(String ip) {
        websocketIp = ip;
    }

    public WsStatus getStatus() {
        return status;
    }

    public void registerWebSocketDataListenr(WebSocketDataListenr listener) {
        this.listener = listener;
    }

    public void unregisterWebSocketDataListenr() {
        listener = null;
    }

    /**
     * Connects to the set address, dropping any earlier connection; without an address it does
     * nothing.
     */
    public synchronized void initClientHandler() {
        // An unset or empty address leaves the current socket and status as they are.
        if (websocketIp == null || "".equals(websocketIp)) {
            return;
        }
        // Nulling webSocket before the new socket exists makes the old socket's later onClosed or
        // onFailure fail the identity check in changed, so it cannot mark the new connection
        // failed.
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
        ALog.i("websocket connect ws://" + websocketIp + PATH);
        Request request;
        try {
            request = new Request.Builder().url("ws://" + websocketIp + PATH).build();
        } catch (IllegalArgumentException e) {
            // not a host[:port]: a failed connection
            ALog.i("websocket address " + e);
            // webSocket is null here, so changed's check null == null passes: status becomes
            // CONNECT_FAIL and the listener hears false.
            changed(null, WsStatus.CONNECT_FAIL);
            return;
        }
        // The lock is held until webSocket is assigned below; an onOpen that arrives first waits
        // in changed's synchronized block and then sees the new socket as current.
        status = WsStatus.CONNECTING;
        webSocket = client.newWebSocket(request, new Listener());
    }

    public void reconnect() {
        initClientHandler();
    }

    /**
     * The listener is not told: webSocket is nulled before the close completes, so changed drops
     * the closing socket's callbacks.
     */
    public synchronized void disconnect() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
        status = WsStatus.CONNECT_FAIL;
    }

    /**
     * Tells the server this device's MAC and what each of the four channels holds: now when
     * connected, and each time the socket opens from then on (the app calls this while starting,
     * before it has connected).
     */
    public void updateSensorInfo() {
        sensorInfoWanted = true;
        // Reads the field once so the null check and the send use the same socket; when not yet
        // connected only the flag is set, and onOpen sends later.
        WebSocket socket = webSocket;
        if (socket != null && status == WsStatus.CONNECT_SUCCESS) {
            sendSensorInfo(socket);
        }
    }

    /**
     * Sends one JSON text such as
     * {"mac":"aa:bb:cc:dd:ee:ff","sensors":[{"channelId":0,"mac":"","connected":false},…]} for
     * channels 0 to 3; a missing scan name becomes "", and connected is whether the device map
     * holds an entry for that index.
     */
    private void sendSensorInfo(WebSocket socket) {
        try {
            SensorManager sensorManager = SensorManager.getInstance();
            JSONArray channels = new JSONArray();
            for (int i = 0; i < 4; i++) {
                String mac = sensorManager.getScanNameList().get(i);
                JSONObject channel = new JSONObject();
                channel.put("channelId", i);
                channel.put("mac", mac == null ? "" : mac);
                channel.put("connected", sensorManager.getDeviceMap().get(i) != null);
                channels.put(channel);
            }
            JSONObject info = new JSONObject();
            info.put("mac", getNewMac());
            info.put("sensors", channels);
            socket.send(info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Wi-Fi interface's MAC as "aa:bb:cc:dd:ee:ff", or 02:00:00:00:00:00 when there is none.
     */
    public String getNewMac() {
        try {
            // Only the interface named wlan0 is used, and one without a hardware address is
            // skipped; NullPointerException is caught along with SocketException, so either ends
            // in NO_MAC.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] address = nif.getHardwareAddress();
                if (address == null || address.length == 0) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    // %02x prints a byte unsigned, so (byte) 0xAB gives "ab" and 0x05 gives "05".
                    mac.append(String.format("%02x", b));
                }
                return mac.toString();
            }
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }
        return NO_MAC;
    }

    /**
     * Only the current socket may change status; a callback from a replaced socket returns here.
     * The listener is called outside the lock and hears true only for CONNECT_SUCCESS.
     */
    private void changed(WebSocket socket, WsStatus newStatus) {
        synchronized (this) {
            if (socket != webSocket) {
                return;
            }
            status = newStatus;
        }
        WebSocketDataListenr l = listener;
        if (l != null) {
            l.OnWebsocketStatus(newStatus == WsStatus.CONNECT_SUCCESS);
        }
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            ALog.i("websocket open");
            changed(socket, WsStatus.CONNECT_SUCCESS);
            // Sent only if updateSensorInfo was called earlier and this socket is still the
            // current one.
            if (sensorInfoWanted && socket == webSocket) {
                sendSensorInfo(socket);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            WebSocketDataListenr l = listener;
            if (l != null && socket == webSocket) {
                l.OnMessageReceive(text);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answering the server's close with a normal close completes the handshake, after
            // which onClosed marks the socket failed.
            socket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            ALog.i("websocket closed " + code);
            changed(socket, WsStatus.CONNECT_FAIL);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            ALog.i("websocket failure " + t);
            changed(socket, WsStatus.CONNECT_FAIL);
        }
    }
}
