package com.obsatro.camera.notification;

import com.obsatro.camera.api.notification.BackchannelNotification;
import com.obsatro.camera.util.Logger;
import com.google.gson.JsonParseException;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Listens to the camera's back channel: a TCP connection to the camera's notification port, on
 * which the camera writes one notification a line (UTF-8 JSON). Each line is parsed with the
 * parser of the camera's API version and handed to the callback on the listener's own thread.
 * It runs from start until stop or until the camera closes the connection.
 */
public class BackchannelNotificationListener {
    private static final String TAG = "BackchannelListener";
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private volatile BackchannelNotificationCallback mCallback;
    private volatile BackchannelNotificationsParser mParser;
    private volatile Socket mSocket;
    private volatile boolean mRunning;

    public void setBackchannelNotificationCallback(BackchannelNotificationCallback callback) {
        mCallback = callback;
    }

    /**
     * @param parser the parser for the camera's API version; null while there is none
     */
    public void setBackchannelNotificationParser(BackchannelNotificationsParser parser) {
        mParser = parser;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Connects to the camera's notification port and listens on a thread of its own.
     */
    public synchronized void start(final String host, final int port) {
        if (mRunning) {
            return;
        }
        mRunning = true;
        final Socket socket = new Socket();
        mSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen(socket, host, port);
            }
        }, TAG).start();
    }

    /**
     * Closes the connection; the listening thread ends.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Logger.exception(e);
            }
            mSocket = null;
        }
    }

    private void listen(Socket socket, String host, int port) {
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            Logger.info(TAG, "Listening to notifications on " + host + ":" + port);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                onMessage(line);
            }
            Logger.info(TAG, "The camera closed the notification channel");
        } catch (IOException e) {
            // stop() closing the socket ends the read this way too
            Logger.info(TAG, "Notification channel ended: " + e.getMessage());
        } finally {
            synchronized (this) {
                if (mSocket == socket) {
                    mSocket = null;
                    mRunning = false;
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                Logger.exception(e);
            }
        }
    }

    private void onMessage(String message) {
        BackchannelNotificationsParser parser = mParser;
        BackchannelNotificationCallback callback = mCallback;
        if (message.trim().isEmpty()) {
            return;
        }
        if (parser == null) {
            Logger.warning(TAG, "No parser for notification " + message);
            return;
        }
        try {
            BackchannelNotification notification = parser.parse(message);
            if (notification != null && callback != null) {
                callback.onNotificationReceived(notification);
            }
        } catch (JSONException | JsonParseException e) {
            Logger.exception(e);
        }
    }
}
