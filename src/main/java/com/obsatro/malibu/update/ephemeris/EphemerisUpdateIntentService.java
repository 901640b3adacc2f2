/*
 * Foreground IntentService that enqueues one DownloadManager download each for GPS and GLONASS
 * ephemeris. For each type it skips if a download is already marked in progress, reads the URL
 * from the service config and restricts networks by the stored preference. It then marks the type
 * in progress and records the download id, so EphemerisUpdateReceiver can match the completion
 * broadcast.
 */
package com.obsatro.malibu.update.ephemeris;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ServiceConfigProvider;
import com.obsatro.util.ServiceUtil;

public class EphemerisUpdateIntentService extends IntentService
{
    private static final String TAG = "EphemerisUpdate";

    public EphemerisUpdateIntentService()
    {
        super(TAG);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // a started foreground service must show a notification from API 26 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(ServiceUtil.getNotificationId(), ServiceUtil.getNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        ServiceConfigProvider serviceConfigProvider = new BanditServiceConfigProvider();
        // GPS is set up before GLONASS. Each type is checked and enqueued on its own, so a type
        // that is still downloading does not block the other.
        setUpEphemerisDownload(serviceConfigProvider, EphemerisType.GPS.ordinal());
        setUpEphemerisDownload(serviceConfigProvider, EphemerisType.GLONASS.ordinal());
    }

    private void setUpEphemerisDownload(ServiceConfigProvider serviceConfigProvider, int ephemerisType) {
        Logger.debug(TAG, "Starting " + ephemerisType + " ephemeris download.");
        if (EphemerisSharedPreferences.isFileDownloadInProgress(ephemerisType))
        {
            Logger.debug(TAG, ephemerisType + " ephemeris is currently downloading.");
            return;
        }

        String ephemerisUrl;
        if (ephemerisType == EphemerisType.GLONASS.ordinal()) {
            ephemerisUrl = serviceConfigProvider.getServiceConfig().getEphemerisGlonassUrl(3);
        } else {
            ephemerisUrl = serviceConfigProvider.getServiceConfig().getEphemerisUrl(3);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ephemerisUrl));

        int allowedNetworkTypes;
        int preference = EphemerisSharedPreferences.getDownloadNetworkSetting();
        // getDownloadNetworkSetting returns only 1 or 2, so stored values never reach the default
        // branch.
        switch (preference)
        {
            case 2:
                allowedNetworkTypes = DownloadManager.Request.NETWORK_WIFI;
                break;
            case 1:
                allowedNetworkTypes = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
                break;
            default:
                throw new IllegalStateException("Unknown download preference.");
        }
        request.setAllowedNetworkTypes(allowedNetworkTypes);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // A null destination leaves the file in DownloadManager's default location. The receivers
        // copy it into app storage afterwards.
        request.setDestinationUri(null);

        Logger.debug(TAG, "Downloading ephemeris file from:" + ephemerisUrl);

        DownloadManager dlm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // The flag is set before enqueue, so a later run of this single-threaded service does not
        // enqueue the same type twice. The id is stored right after, because the receiver
        // identifies the type only by this id.
        EphemerisSharedPreferences.setFileDownloadInProgress(true, ephemerisType);
        long id = dlm.enqueue(request);
        EphemerisSharedPreferences.setFileDownloadedId(id, ephemerisType);
    }
}
