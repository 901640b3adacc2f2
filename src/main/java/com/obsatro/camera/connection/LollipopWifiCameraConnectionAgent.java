package com.obsatro.camera.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The Wi-Fi connection agent from Android 5.0 on. The camera's network has no internet, so the
 * system may keep another network as its default: once the camera's network is joined, the app's
 * traffic is bound to the Wi-Fi network, where the camera is.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopWifiCameraConnectionAgent extends WifiCameraConnectionAgent {

    private final ConnectivityManager mConnectivityManager;

    public LollipopWifiCameraConnectionAgent(Context context, CameraConnectionCallback callback) {
        super(context, callback);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onCameraNetworkConnected() {
        for (Network network : mConnectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected()) {
                bindProcessToNetwork(network);
            }
        }
        super.onCameraNetworkConnected();
    }

    @Override
    protected void onCameraNetworkReleased() {
        bindProcessToNetwork(null);
    }

    @SuppressWarnings("deprecation")
    private void bindProcessToNetwork(Network network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectivityManager.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }
}
