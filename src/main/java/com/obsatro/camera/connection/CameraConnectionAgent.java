package com.obsatro.camera.connection;

import android.content.Context;

import com.obsatro.camera.model.Camera;

/**
 * Base for connection agents: an agent joins one camera at a time and reports the connection's
 * progress through the callback given at construction.
 */
public abstract class CameraConnectionAgent {

    protected final Context mContext;

    protected final CameraConnectionCallback mCallback;

    public CameraConnectionAgent(Context context, CameraConnectionCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Starts listening for the events the agent reports from. Registering twice is harmless.
     */
    public abstract void registerForEvents();

    public abstract void unregisterForEvents();

    public abstract void connect(Camera camera);

    public abstract void disconnect();

    /**
     * Forgets the current camera, so the phone does not join it again by itself.
     */
    public abstract void removeCurrentCamera();
}
