/*
 * Stand-in for the phone's Wi-Fi radio behind android.net.wifi.WifiManager (Robolectric's own
 * shadow only records calls). The one network in range is the camera stand-in's: its SSID is the
 * system property camera.ssid (default BANDIT-A1B), WPA2-PSK, its key the property camera.pin
 * (default 12345678). A scan finds it; enabling its saved network (or reconnect, or turning Wi-Fi
 * back on) joins it, and the right key connects while a wrong one fails authentication;
 * disconnecting, forgetting the network or turning Wi-Fi off leaves it. While the camera is off,
 * its network is out of range: scans miss it, a join finds nothing, and a few seconds after it goes
 * off (unless it is on again by then) the phone leaves it as when it disconnects. Each step sends
 * the broadcasts Android sends, one after another
 * on the main looper, and keeps WifiInfo and ConnectivityManager's Wi-Fi network in step: once
 * connected, Wi-Fi is the active network, with an address on the camera's network (.100).
 */
package standin.phone;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import standin.camera.CameraStandIn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The phone's Wi-Fi radio, one per app run (Robolectric gives every context the same WifiManager).
 */
@Implements(WifiManager.class)
public class PhoneWifiManager extends ShadowWifiManager {
    private static final String CAMERA_BSSID = "02:00:00:ca:3e:1a";
    private static final int CAMERA_FREQUENCY = 2437;
    private static final int CAMERA_SIGNAL = -45;
    /** How long the radio misses a network's beacons before it counts the network as gone. */
    private static final long BEACON_LOSS_MILLIS = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The saved network being joined or joined, or -1. */
    private int mNetworkId = -1;
    private boolean mConnected;
    /** Counts step sequences: a new one (join, leave, Wi-Fi on or off) ends the one before. */
    private int mSequence;

    public PhoneWifiManager() {
        CameraStandIn.setWifiLostListener(() -> mHandler.postDelayed(() -> {
            if (!CameraStandIn.isWifiInRange()) {
                play(leaving());
            }
        }, BEACON_LOSS_MILLIS));
    }

    private static String cameraSsid() {
        return System.getProperty("camera.ssid", "BANDIT-A1B");
    }

    @Implementation
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = new ArrayList<>();
        if (isWifiEnabled() && CameraStandIn.isWifiInRange()) {
            results.add(ShadowScanResult.newInstance(cameraSsid(), CAMERA_BSSID, "[WPA2-PSK-CCMP][ESS]",
                    CAMERA_SIGNAL, CAMERA_FREQUENCY));
        }
        return results;
    }

    @Implementation
    protected boolean startScan() {
        if (!isWifiEnabled()) {
            return false;
        }
        mHandler.post(() -> send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true), false));
        return true;
    }

    @Implementation
    protected boolean setWifiEnabled(boolean enabled) {
        int state = getWifiState();
        int end = enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
        if (state != end) {
            int transition = enabled ? WifiManager.WIFI_STATE_ENABLING : WifiManager.WIFI_STATE_DISABLING;
            changeWifiState(transition, state);
            List<Runnable> steps = enabled ? new ArrayList<>() : leaving();
            steps.add(() -> changeWifiState(end, transition));
            if (enabled) {
                // As Android does, the radio joins the saved network that was last enabled
                steps.add(() -> reconnect());
            }
            play(steps);
        }
        return true;
    }

    @Implementation
    protected boolean enableNetwork(int networkId, boolean disableOthers) {
        boolean enabled = super.enableNetwork(networkId, disableOthers);
        if (disableOthers) {
            join(getWifiConfiguration(networkId));
        }
        return enabled;
    }

    @Implementation
    protected boolean reconnect() {
        if (getLastEnabledNetwork() == null) {
            return false;
        }
        join(getWifiConfiguration(getLastEnabledNetwork().first));
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        play(leaving());
        return true;
    }

    @Implementation
    protected boolean disableNetwork(int networkId) {
        if (networkId == mNetworkId) {
            play(leaving());
        }
        return super.disableNetwork(networkId);
    }

    @Implementation
    protected boolean removeNetwork(int networkId) {
        if (networkId == mNetworkId) {
            play(leaving());
        }
        return super.removeNetwork(networkId);
    }

    /**
     * Joins a saved network, if it is the camera's and not already joined: association, then the
     * WPA handshake, which the key passes or fails, then the address.
     */
    private void join(WifiConfiguration network) {
        if (network == null || !isWifiEnabled() || !CameraStandIn.isWifiInRange() || network.networkId == mNetworkId
                || !quoted(cameraSsid()).equals(network.SSID)) {
            return;
        }
        List<Runnable> steps = leaving();
        steps.add(() -> {
            mNetworkId = network.networkId;
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadowWifiInfo = Shadow.extract(wifiInfo);
            shadowWifiInfo.setSSID(cameraSsid());
            shadowWifiInfo.setBSSID(CAMERA_BSSID);
            shadowWifiInfo.setNetworkId(network.networkId);
            shadowWifiInfo.setRssi(CAMERA_SIGNAL);
            shadowWifiInfo.setFrequency(CAMERA_FREQUENCY);
            setConnectionInfo(wifiInfo);
            changeSupplicantState(SupplicantState.ASSOCIATING, -1);
        });
        steps.add(() -> changeSupplicantState(SupplicantState.ASSOCIATED, -1));
        steps.add(() -> changeSupplicantState(SupplicantState.FOUR_WAY_HANDSHAKE, -1));
        if (quoted(System.getProperty("camera.pin", "12345678")).equals(network.preSharedKey)) {
            steps.add(() -> changeSupplicantState(SupplicantState.GROUP_HANDSHAKE, -1));
            steps.add(() -> changeSupplicantState(SupplicantState.COMPLETED, -1));
            steps.add(() -> {
                mConnected = true;
                Shadow.<ShadowWifiInfo>extract(getConnectionInfo()).setInetAddress(phoneAddress());
                changeNetworkState(true);
            });
            steps.add(this::sendConnectivityChange);
        } else {
            steps.add(() -> changeSupplicantState(SupplicantState.DISCONNECTED, WifiManager.ERROR_AUTHENTICATING));
            steps.add(() -> {
                mNetworkId = -1;
                setConnectionInfo(disconnectedWifiInfo());
                changeNetworkState(false);
            });
        }
        play(steps);
    }

    /**
     * The steps that leave the network being joined or joined; none when there is none.
     */
    private List<Runnable> leaving() {
        List<Runnable> steps = new ArrayList<>();
        if (mNetworkId != -1) {
            boolean connected = mConnected;
            steps.add(() -> {
                mNetworkId = -1;
                mConnected = false;
                setConnectionInfo(disconnectedWifiInfo());
                changeSupplicantState(SupplicantState.DISCONNECTED, -1);
            });
            steps.add(() -> changeNetworkState(false));
            if (connected) {
                steps.add(this::sendConnectivityChange);
            }
        }
        return steps;
    }

    /**
     * Runs the steps one by one on the main looper, each after the broadcasts of the one before,
     * and ends the sequence that was running.
     */
    private void play(List<Runnable> steps) {
        int sequence = ++mSequence;
        playNext(sequence, steps.iterator());
    }

    private void playNext(int sequence, Iterator<Runnable> steps) {
        if (steps.hasNext()) {
            mHandler.post(() -> {
                if (sequence == mSequence) {
                    steps.next().run();
                    playNext(sequence, steps);
                }
            });
        }
    }

    private void changeWifiState(int state, int previousState) {
        setWifiState(state);
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previousState), true);
    }

    private void changeSupplicantState(SupplicantState state, int error) {
        Shadow.<ShadowWifiInfo>extract(getConnectionInfo()).setSupplicantState(state);
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state);
        if (error != -1) {
            intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error);
        }
        send(intent, false);
    }

    /**
     * Puts the Wi-Fi network's new state into ConnectivityManager (connected, it becomes the
     * active network; left, the mobile network does) and broadcasts it.
     */
    private void changeNetworkState(boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowConnectivityManager = Shadow.extract(connectivityManager);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Shadow.<ShadowNetworkInfo>extract(wifi).setExtraInfo(connected ? quoted(cameraSsid()) : null);
        // Robolectric numbers each network by its type.
        shadowConnectivityManager.addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifi);
        shadowConnectivityManager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowConnectivityManager.setActiveNetworkInfo(connected || mobile == null ? wifi : mobile);

        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);
        if (connected) {
            intent.putExtra(WifiManager.EXTRA_BSSID, CAMERA_BSSID)
                    .putExtra(WifiManager.EXTRA_WIFI_INFO, getConnectionInfo());
        }
        send(intent, true);
    }

    private void sendConnectivityChange() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI), true);
    }

    private static void send(Intent intent, boolean sticky) {
        Application application = RuntimeEnvironment.getApplication();
        if (sticky) {
            application.sendStickyBroadcast(intent);
        } else {
            application.sendBroadcast(intent);
        }
    }

    private static WifiInfo disconnectedWifiInfo() {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        Shadow.<ShadowWifiInfo>extract(wifiInfo).setSupplicantState(SupplicantState.DISCONNECTED);
        return wifiInfo;
    }

    /**
     * The phone's address on the camera's network: the camera's, ending in .100.
     */
    private static InetAddress phoneAddress() {
        try {
            byte[] address = InetAddress.getByName(System.getProperty("camera.address", "192.168.1.101")).getAddress();
            address[address.length - 1] = 100;
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quoted(String text) {
        return "\"" + text + "\"";
    }
}
