package com.obsatro.camera.api;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * The one OkHttp client for all traffic with the camera: its REST calls, downloads and images.
 */
public class BanditOkHttpClient extends OkHttpClient {

    private static final int CONNECT_TIMEOUT_SECS = 10;
    private static final int READ_TIMEOUT_SECS = 30;

    private static BanditOkHttpClient sSharedInstance;

    private BanditOkHttpClient() {
        setConnectTimeout(CONNECT_TIMEOUT_SECS, TimeUnit.SECONDS);
        setReadTimeout(READ_TIMEOUT_SECS, TimeUnit.SECONDS);
    }

    public static synchronized BanditOkHttpClient getSharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new BanditOkHttpClient();
        }
        return sSharedInstance;
    }
}
