package com.obsatro.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obsatro.camera.connection.CameraConnectionCallback;
import com.obsatro.camera.connection.LollipopWifiCameraConnectionAgent;
import com.obsatro.camera.discovery.WifiDiscoveryAgent;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.wifi.WifiScanResult;
import com.obsatro.util.security.SecureSharedPreferences;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pairing over the phone's Wi-Fi: the scan that finds the camera, and the agent CameraService
 * uses on this SDK joining the camera's network with its PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiCameraPairingTest {
    private static final String PIN = System.getProperty("camera.pin", "12345678");

    private final List<String> mCalls = new ArrayList<>();
    private Application mApplication;
    private WifiManager mWifiManager;
    private LollipopWifiCameraConnectionAgent mAgent;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        SecureSharedPreferences.init(mApplication);
        mWifiManager = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
        CameraConnectionCallback callback = (CameraConnectionCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CameraConnectionCallback.class},
                (proxy, method, args) -> {
                    mCalls.add(method.getName());
                    return null;
                });
        mAgent = new LollipopWifiCameraConnectionAgent(mApplication, callback);
        mAgent.registerForEvents();
    }

    @After
    public void tearDown() {
        mAgent.unregisterForEvents();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void discoveryListsTheCameraNetwork() {
        List<Camera> cameras = new ArrayList<>();
        WifiDiscoveryAgent discoveryAgent = new WifiDiscoveryAgent(mApplication, cameras::addAll);
        discoveryAgent.startDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        discoveryAgent.stopDiscovery();

        assertEquals(1, cameras.size());
        assertEquals("\"" + System.getProperty("camera.ssid", "BANDIT-A1B") + "\"", cameras.get(0).getSsid());
    }

    @Test
    public void theRightPinConnectsOverTheCameraNetwork() {
        connect(PIN);

        assertEquals(Arrays.asList("onConnecting", "onConnected"), mCalls);
        assertNotNull(connectivityManager().getBoundNetworkForProcess());
    }

    @Test
    public void aWrongPinIsAnInvalidKey() {
        connect(PIN + "0");

        assertEquals(Arrays.asList("onConnecting", "onInvalidPsk"), mCalls);
    }

    @Test
    public void wifiOffDisconnects() {
        connect(PIN);
        mWifiManager.setWifiEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("onConnecting", "onConnected", "onDisconnected"), mCalls);
        assertNull(connectivityManager().getBoundNetworkForProcess());
    }

    private void connect(String pin) {
        Camera camera = new Camera(new WifiScanResult(mWifiManager.getScanResults().get(0)));
        camera.setPreSharedKey(pin);
        mAgent.connect(camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
