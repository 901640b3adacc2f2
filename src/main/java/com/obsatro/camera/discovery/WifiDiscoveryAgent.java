/*
 * Finds cameras by Wi-Fi scanning. startDiscovery registers a receiver for scan-result broadcasts
 * and requests a scan, and each broadcast becomes a list of Camera objects for networks that pass
 * WifiDiscoveryFilter. After every broadcast, a one-shot Timer queues another scan five seconds
 * later. A retry count bounds these scans; each retry raises it, and only stopDiscovery resets it.
 * The inherited discovery state guards receiver registration, so start and stop each act only from
 * the opposite state.
 */
package com.obsatro.camera.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.obsatro.camera.model.Camera;
import com.obsatro.camera.wifi.WifiScanResult;
import com.obsatro.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiDiscoveryAgent extends AbstractCameraDiscoveryAgent{

    private static final String TAG = "WiFiDiscoveryAgent";

    /**
     * Retries go on while mRetryCount is at most this value; counts 0 through 10 pass the check,
     * so one session can queue up to eleven retry scans.
     */
    private static final int MAXIMUM_NUMBER_OF_RETRIES = 10;

    /**
     * Delay in milliseconds between a scan-results broadcast and the next retry scan.
     */
    private static final long RETRY_TIMEOUT = 5000L;

    private WifiBroadcastReceiver mWifiBroadcastReceiver;
    
    private WifiManager mWifiManager;

    private Context mContext;
    
    /** The timer that schedules a scan retry. */
    private Timer mTimer;

    /** The task which will run on timer schedule. */
    private TimerTask mTimerTask;

    /** The number of retry times the discovery agent has already tried. */
    private int mRetryCount;
    
    public WifiDiscoveryAgent(Context context, CameraDiscoveryCallback callback){
        super(callback);
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
    }
    
    @Override
    public void startDiscovery() {
        if (mCameraDiscoveryState == CameraDiscoveryState.STOPPED){
            // Registration comes before the scan request so that the results broadcast for this
            // scan cannot arrive before anyone is listening.
            mContext.registerReceiver(mWifiBroadcastReceiver, getWifiIntentFilter());
            
            // The state becomes STARTED even when the scan request is refused, so that
            // stopDiscovery unregisters the receiver; a refused request may still bring results.
            if (mWifiManager.startScan()) {
                Logger.info(TAG, "Scan started");
            }
            mCameraDiscoveryState = CameraDiscoveryState.STARTED;

            if (!mWifiManager.isScanAlwaysAvailable()) {
                Logger.warning(TAG, "Scanning isn't always available.");
            }
        }
        
    }

    @Override
    public void stopDiscovery() {
        // The state guard ensures the receiver is registered; Android's unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if(mCameraDiscoveryState == CameraDiscoveryState.STARTED){
            Logger.info(TAG, "Scan stopped");
            // Cancelling first keeps a pending retry from starting a scan after the receiver is
            // gone, and resetting the count gives the next session the full retry budget.
            cancelScanScheduling();
            mContext.unregisterReceiver(mWifiBroadcastReceiver);
            mCameraDiscoveryState = CameraDiscoveryState.STOPPED;
        }
    }

    private static final IntentFilter getWifiIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        return filter;
    }

    private class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                
                List<ScanResult>  scanResults = mWifiManager.getScanResults();

                ArrayList<Camera> cameraServiceList = new ArrayList<Camera>();

                // Each raw ScanResult is wrapped so that the filter and the Camera constructor
                // both work on the same WifiScanResult.
                for (ScanResult currentResult : scanResults) {
                    Logger.info(TAG,
                            "WifiScanResult : " + currentResult.SSID + " " + currentResult.BSSID);
                    WifiScanResult scanResult = new WifiScanResult(currentResult);
                    if (WifiDiscoveryFilter.isScannedDeviceCamera(scanResult)) {
                        Logger.info(TAG,
                                "WifiScanResult : " + scanResult.getSsid() + " "
                                        + scanResult.getBssid());
                        cameraServiceList.add(new Camera(scanResult));
                    }
                }

                // An empty match list sends no callback, so clients keep their previous list
                // rather than seeing it cleared.
                if (cameraServiceList.size() > 0) {
                    mCameraDiscoveryCallback.onCameraListChanged(cameraServiceList);
                }

                // Rescheduling happens on every results broadcast, including those from retry
                // scans, which keeps the retry chain going until the count limit stops it.
                scheduleScan();
            }
        }
    }
    
    /** Schedules a scan retry if no timer is pending and the retry limit
    hasn't been exceeded. */
    private void scheduleScan() {
        // A pending timer means a retry is already queued, so extra broadcasts do not stack
        // further retries.
        if (mTimer == null) {
            if (mRetryCount <= MAXIMUM_NUMBER_OF_RETRIES) {
                mTimer = new Timer();
                mTimerTask = new TimerTask() {

                    @Override
                    public void run() {
                        retryTimeout();
                    }
                };

                // The task runs once, after RETRY_TIMEOUT, on the Timer's own background thread
                // rather than the thread delivering broadcasts.
                mTimer.schedule(mTimerTask, RETRY_TIMEOUT);
            }
        }
    }

    /** Resets the retry count and cancels the current scan timers. */
    private void cancelScanScheduling() {
        Logger.info(TAG, "Stopping scan...");
        mRetryCount = 0;
        cancelScanTimers();
    }

    /** Cancels the current Wi-Fi scan timers. */
    private void cancelScanTimers() {
        Logger.info(TAG, "Cancelling scan timers.");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /** Invoked after the retry timeout; counts the retry and starts a new scan. */
    private void retryTimeout() {
        // Example: with mRetryCount at 10 this makes it 11, so the next results broadcast fails
        // the check in scheduleScan and the chain ends.
        mRetryCount++;
        // Clearing mTimer here lets scheduleScan create a new timer when this scan's results
        // arrive; cancelling from inside the running task still lets that task finish.
        cancelScanTimers();
        boolean result = mWifiManager.startScan();

        Logger.info(TAG, "Retrying scan : " + result);
    }
   
}
