package com.obsatro.camera.connection;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obsatro.camera.CameraEventLogger;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraSharedPreferences;
import com.obsatro.camera.wifi.WifiUtil;
import com.obsatro.camera.wifi.event.WifiConnectionStateChangedEvent;
import com.obsatro.logger.Logger;
import com.obsatro.util.eventbus.EventBusHelper;

/**
 * Joins a camera's Wi-Fi network, with the camera's PIN as the network's WPA key, and reports the
 * connection from the Wi-Fi events that WifiEventBroadcaster posts.
 */
public class WifiCameraConnectionAgent extends CameraConnectionAgent {

    private static final String TAG = "WifiCameraConnectionAgent";

    /**
     * A join that has neither connected nor been refused after this many milliseconds failed.
     */
    private static final long CONNECT_TIMEOUT = 30000L;

    private enum State {
        IDLE, CONNECTING, CONNECTED, DISCONNECTING
    }

    private final WifiManager mWifiManager;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Camera mCamera;

    private State mState = State.IDLE;

    /** How often the supplicant completed during the current join. */
    private int mCompletedCount;

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            if (mState == State.CONNECTING) {
                Logger.warning(TAG, "Timed out joining " + mCamera.getSsid());
                stop();
                mCallback.onFailed();
            }
        }
    };

    public WifiCameraConnectionAgent(Context context, CameraConnectionCallback callback) {
        super(context, callback);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void registerForEvents() {
        // Not sticky: the last Wi-Fi event may belong to an earlier connection.
        EventBusHelper.registerSafe(this);
    }

    @Override
    public void unregisterForEvents() {
        EventBusHelper.unregisterSafe(this);
    }

    @Override
    public void connect(Camera camera) {
        mHandler.removeCallbacks(mConnectTimeout);
        mCamera = camera;
        mCompletedCount = 0;
        mState = State.CONNECTING;
        mCallback.onConnecting();

        if (WifiUtil.isConnectedToWiFi(mContext, camera.getSsid())) {
            onCameraNetworkConnected();
            return;
        }

        int networkId = saveNetwork(camera);
        if (networkId == -1 || !mWifiManager.enableNetwork(networkId, true)) {
            Logger.error(TAG, "Can't join " + camera.getSsid());
            stop();
            mCallback.onFailed();
            return;
        }
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
    }

    /**
     * Adds the camera's network, or gives the saved one the camera's PIN. Without a PIN the saved
     * network is used as it is.
     *
     * @return the network id, or -1 if there is no network to join
     */
    private int saveNetwork(Camera camera) {
        WifiConfiguration savedNetwork = WifiUtil.getConfiguredNetwork(mContext, camera.getSsid());
        if (TextUtils.isEmpty(camera.getPreSharedKey())) {
            return savedNetwork != null ? savedNetwork.networkId : -1;
        }

        WifiConfiguration network = new WifiConfiguration();
        network.SSID = camera.getSsid();
        network.preSharedKey = "\"" + camera.getPreSharedKey() + "\"";
        network.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        if (savedNetwork == null) {
            return mWifiManager.addNetwork(network);
        }
        network.networkId = savedNetwork.networkId;
        return mWifiManager.updateNetwork(network);
    }

    @Override
    public void disconnect() {
        boolean connected = mState == State.CONNECTED;
        stop();
        mCallback.onDisconnecting();
        mWifiManager.disconnect();
        if (connected) {
            // The system's disconnect event finishes it.
            mState = State.DISCONNECTING;
        } else {
            mCallback.onDisconnected();
        }
    }

    @Override
    public void removeCurrentCamera() {
        if (mCamera != null) {
            if (mState != State.IDLE) {
                disconnect();
            }
            WifiUtil.removeNetwork(mContext, mCamera.getSsid());
            CameraSharedPreferences.setLastConnectedCamera(null);
            mCamera = null;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(WifiConnectionStateChangedEvent event) {
        switch (event.getDetailedState()) {
            case COMPLETED:
                // The key was accepted; the address may still be on its way.
                if (mState == State.CONNECTING && mCamera.getSsid().equals(event.getSsid())) {
                    boolean hasIp = WifiUtil.isConnectedToWiFi(mContext, mCamera.getSsid());
                    CameraEventLogger.logWifiSupplicantCompleted(++mCompletedCount, hasIp);
                    if (hasIp) {
                        onCameraNetworkConnected();
                    }
                }
                break;
            case CONNECTED:
                if (mState == State.CONNECTING && mCamera.getSsid().equals(event.getSsid())) {
                    onCameraNetworkConnected();
                }
                break;
            case INVALID_PSK:
                // The camera's network is the one being joined, whatever SSID the event holds.
                if (mState == State.CONNECTING) {
                    stop();
                    mCallback.onInvalidPsk();
                }
                break;
            case DISCONNECTED:
                // While joining, this is the phone leaving its previous network.
                if (mState == State.CONNECTED || mState == State.DISCONNECTING) {
                    stop();
                    mCallback.onDisconnected();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The phone is on the camera's network with an address.
     */
    protected void onCameraNetworkConnected() {
        mHandler.removeCallbacks(mConnectTimeout);
        mState = State.CONNECTED;
        Logger.info(TAG, "Connected to " + mCamera.getSsid());
        CameraEventLogger.logWifiConnected(mCompletedCount);
        mCallback.onConnected();
    }

    /**
     * The connection or the join has ended.
     */
    protected void onCameraNetworkReleased() {
    }

    private void stop() {
        mHandler.removeCallbacks(mConnectTimeout);
        mState = State.IDLE;
        onCameraNetworkReleased();
    }
}
