/*
 * For each doUpdate intent, on the IntentService worker thread, it asks the web service for the
 * latest firmware version of one fixed model id and compares it with the version already
 * downloaded. When the new version is higher it enqueues a DownloadManager download. Before
 * enqueueing it records the in-progress flag, the downloading version and the download id in
 * FirmwareSharedPreferences. FirmwareUpdateReceiver reads these when the download finishes and
 * then clears them.
 */
package com.obsatro.malibu.update.firmware;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.webservice.MySportsWebServiceClient;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ServiceConfigProvider;
import com.obsatro.util.ServiceUtil;
import com.obsatro.util.security.SecureSharedPreferences;

public class FirmwareUpdateIntentService extends IntentService {

    private static final String TAG = "FirmwareUpdate";
    public static final String DO_UPDATE = "doUpdate";

    public FirmwareUpdateIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O, a service started with startForegroundService must call startForeground
        // promptly or the system stops it; FirmwareUpdateReceiver starts this service that way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(ServiceUtil.getNotificationId(), ServiceUtil.getNotification(FirmwareUpdateIntentService.this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null || !intent.getAction().equals(DO_UPDATE)) {
            return;
        }

        // Holding the preferences singleton's lock keeps the in-progress check and the later
        // setDownloadInProgress(true) together, as against other code that locks the same object.
        synchronized (SecureSharedPreferences.getInstance()) {
            Logger.debug(TAG, "onHandleIntent:" + intent.getAction());
            if (FirmwareSharedPreferences.isDownloadInProgress()) {
                Logger.debug(TAG, "Download is already in progress");
            } else {
                ServiceConfigProvider serviceConfigProvider = new BanditServiceConfigProvider();
                String modelId = "758B98DA";
                MySportsWebServiceClient client = new MySportsWebServiceClient(serviceConfigProvider.getServiceConfig());
                FirmwareVersion firmwareVersion = client.getFirmwareVersion(modelId);
                if (firmwareVersion != null) {
                    if (firmwareVersion.isValid()) {
                        Logger.debug(TAG, "Received " + firmwareVersion.toJsonString());

                        FirmwareVersion downloadedFirmwareVersion = FirmwareSharedPreferences.getDownloadedFirmwareVersion();
                        // isValidUpdateFor accepts any valid server version when no valid version
                        // is stored; otherwise it needs a higher major, minor or revision. For
                        // example, stored 2.1.0 and server 2.1.0 with a new build compare EQUAL,
                        // so nothing is downloaded.
                        if (firmwareVersion.isValidUpdateFor(downloadedFirmwareVersion) && !FirmwareSharedPreferences.isDownloadInProgress()) {
                            Logger.debug(TAG, "The update versions don't match, downloading the update file:" + firmwareVersion.getUrl());
                            // The flag and the version are stored before enqueueing, so the
                            // receiver can finish the download and a later intent skips the fetch
                            // while it runs.
                            FirmwareSharedPreferences.setDownloadInProgress(true);
                            FirmwareSharedPreferences.setDownloadingFirmwareVersion(firmwareVersion);
                            Uri remoteUri = Uri.parse(serviceConfigProvider.getServiceConfig().getFirmwareDownloadUrl(modelId, firmwareVersion.getUrl()));
                            downloadFile(remoteUri);
                        } else {
                            Logger.debug(TAG, "The update versions match, skipping download");
                        }
                    } else {
                        Logger.warning(TAG, "Failed to get a valid xml file from the update server.");
                    }
                } else {
                    Logger.debug(TAG, "FirmwareVersion is null");
                }
            }
        }
    }

    private void downloadFile(Uri remoteUri) {
        DownloadManager.Request request = new DownloadManager.Request(remoteUri);
        int networkPreference;

        // The getter returns only 1 or 2: 1 allows Wi-Fi or mobile, and 2 allows Wi-Fi only.
        switch (FirmwareSharedPreferences.getDownloadFirmwareNetworkSetting()) {
            case 1:
                networkPreference = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;
                break;
            case 2:
                networkPreference = DownloadManager.Request.NETWORK_WIFI;
                break;
            default:
                throw new IllegalStateException("Unknown download preference.");
        }

        request.setAllowedNetworkTypes(networkPreference);
        request.setAllowedOverRoaming(false);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // a null destination keeps the download manager's default location
        request.setDestinationUri(null);
        Logger.warning(TAG, "Downloading update file from:" + remoteUri);
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is stored so FirmwareUpdateReceiver can tell this download's
        // completion apart from others.
        long fileId = dm.enqueue(request);
        FirmwareSharedPreferences.setDownloadedId(fileId);
    }
}
