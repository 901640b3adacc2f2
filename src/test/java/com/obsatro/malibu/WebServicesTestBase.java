package com.obsatro.malibu;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obsatro.malibu.util.MalibuSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import standin.web.WebServicesStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app (MalibuApplication started by Robolectric) against a web-services stand-in on the
 * test's loopback address, and plays the parts of the phone the update jobs need: the Wi-Fi
 * network coming up, and started services running.
 */
public abstract class WebServicesTestBase {
    protected Application mApplication;
    protected WebServicesStandIn mStandIn;

    @Before
    public void startStandIn() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        mStandIn = new WebServicesStandIn(System.getProperty("camera.address", "127.0.0.1"), 0);
        mStandIn.start();
        // The bundled config names the stand-in's fixed address; this one listens elsewhere.
        MalibuSharedPreferences.setDefaultServiceConfig(mStandIn.getServiceConfigJson());
    }

    @After
    public void stopStandIn() {
        mStandIn.stop();
    }

    /** The phone is on a Wi-Fi network. */
    protected void useWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mApplication.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    /** The phone joins a Wi-Fi network and tells the app, as Android does. */
    protected void connectWifi() {
        useWifi();
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper and the services the app starts until the condition holds. */
    protected void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(mApplication).getNextStartedService()) != null; ) {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
    }
}
