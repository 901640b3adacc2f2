package com.obsatro.camera.viewfinder;

import android.support.annotation.Nullable;

import com.obsatro.logger.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The phone's end of the camera's live viewfinder: a UDP server on a port, which the camera is
 * asked to stream to (StartViewfinderCommand). Each datagram is one frame: a 4-byte big-endian
 * float, the recording time in seconds (0 while the camera does not record), then the JPEG image;
 * a datagram of the time alone carries no image. The listener hears every frame on the
 * receiving thread.
 */
public class Viewfinder {

    private static final String TAG = "Viewfinder";

    private static final int TIME_BYTES = 4;
    private static final int MAX_DATAGRAM_BYTES = 65535;

    /**
     * Hears each frame of the viewfinder.
     */
    public interface OnImageReceivedListener {
        void onImageReceived(float timeSecs, @Nullable byte[] image);
    }

    private int mPort;
    private DatagramSocket mSocket;
    private volatile OnImageReceivedListener mOnImageReceivedListener;

    /**
     * Sets the port to listen on; 0 takes a free one, which getPort() tells once started.
     */
    public synchronized void setPort(int port) {
        mPort = port;
    }

    public synchronized int getPort() {
        return mPort;
    }

    public void setOnImageReceivedListener(OnImageReceivedListener onImageReceivedListener) {
        mOnImageReceivedListener = onImageReceivedListener;
    }

    /**
     * Opens the port and receives on a thread of its own; does nothing while it runs.
     *
     * @return whether it runs
     */
    public synchronized boolean start() {
        if (isRunning()) {
            return true;
        }
        try {
            mSocket = new DatagramSocket(mPort);
        } catch (SocketException e) {
            Logger.error(TAG, "Cannot open the viewfinder port " + mPort + ": " + e.getMessage());
            return false;
        }
        mPort = mSocket.getLocalPort();
        final DatagramSocket socket = mSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, TAG).start();
        return true;
    }

    public synchronized boolean isRunning() {
        return mSocket != null;
    }

    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void receive(DatagramSocket socket) {
        final DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_BYTES], MAX_DATAGRAM_BYTES);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Logger.error(TAG, "Viewfinder receive failed: " + e.getMessage());
                }
                return;
            }
            if (packet.getLength() < TIME_BYTES) {
                continue;
            }
            final float timeSecs = ByteBuffer.wrap(packet.getData(), packet.getOffset(), TIME_BYTES).getFloat();
            final byte[] image = packet.getLength() > TIME_BYTES
                    ? Arrays.copyOfRange(packet.getData(), packet.getOffset() + TIME_BYTES, packet.getOffset() + packet.getLength())
                    : null;
            final OnImageReceivedListener listener = mOnImageReceivedListener;
            if (listener != null) {
                listener.onImageReceived(timeSecs, image);
            }
        }
    }
}
