package com.mitevan.audio;

/**
 * Receives audio frames as they are recorded or played, then the end of the stream.
 */
public interface RemoteListener {

    void recordOfByte(short[] data, int a, int b);

    void recordOfByte(byte[] data, int a, int b);

    void endRecord();
}
