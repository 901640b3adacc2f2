/*
 * Holds the camera log's raw bytes, storing and returning the same array.
 */
package com.obsatro.camera.api.model;

/**
 * The camera's log (text).
 */
public class LogFile {

    private final byte[] mBytes;

    public LogFile(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
