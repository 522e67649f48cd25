package com.mitevan.WebsocketClient;

/**
 * Receives the server's text messages and the connection state of the WebSocket.
 */
public interface WebSocketDataListenr {

    void OnMessageReceive(String data);

    void OnWebsocketStatus(boolean status);
}
