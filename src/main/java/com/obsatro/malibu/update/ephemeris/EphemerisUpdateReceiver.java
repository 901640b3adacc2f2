/*
 * Ephemeris subclass of the update receiver. It re-arms a six-hour alarm, starts
 * EphemerisUpdateIntentService when the network setting allows, and handles finished downloads. A
 * completion is matched to GPS or GLONASS by comparing its id with the stored ids, and the
 * in-progress flag is cleared. On success the file is copied into the files directory under the
 * source URL's last segment, its path is stored, and an EphemerisDownloadCompletedEvent is posted.
 */
package com.obsatro.malibu.update.ephemeris;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.update.AbstractUpdateDownloadReceiver;
import com.obsatro.util.DiskUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class EphemerisUpdateReceiver extends AbstractUpdateDownloadReceiver
{
    private static final String TAG = "EphemerisUpdateReceiver";

    private static final String ALARM_ACTION = "com.obsatro.bandit.update.EPHEMERIS";

    /**
     * 21,600,000 ms between alarm-driven checks.
     */
    private static final long SIX_HOURS = 1000L * 60 * 60 * 6; // 1000L * 60 * 60 * 6 = 6 hours

    @Override
    protected int getNetworkPreference()
    {
        // The same 1-or-2 setting decides whether a check runs and which networks the download may
        // use.
        return EphemerisSharedPreferences.getDownloadNetworkSetting();
    }

    @Override
    @NonNull
    protected String getAlarmIntentAction()
    {
        return ALARM_ACTION;
    }

    @Override
    protected long getAlarmDelay() {
        return SIX_HOURS;
    }

    @Override
    protected void downloadUpdate(Context context)
    {
        Intent updateIntent = new Intent(context, EphemerisUpdateIntentService.class);
        ContextCompat.startForegroundService(context, updateIntent);
    }

    @Override
    protected void downloadCompleted(Context context, long id, String uri, int status, Uri downloadFromUri)
    {
        int ephemerisType;
        if (id == EphemerisSharedPreferences.getFileDownloadedId(EphemerisType.GPS.ordinal())) {
            ephemerisType = EphemerisType.GPS.ordinal();
        } else if (id == EphemerisSharedPreferences.getFileDownloadedId(EphemerisType.GLONASS.ordinal())) {
            ephemerisType = EphemerisType.GLONASS.ordinal();

        } else {
            // this is not a download file that we created by EphemerisUpdateIntentService
            Logger.debug(TAG, "Download id: " + id + " is not ephemeris file");
            return;
        }

        // Cleared for any status, so after a failed download the next service run can enqueue
        // again.
        EphemerisSharedPreferences.setFileDownloadInProgress(false, ephemerisType);

        // A non-successful status posts no event; only the flag is cleared.
        if (status == DownloadManager.STATUS_SUCCESSFUL)
        {
            Logger.debug(TAG, "Download completed for " + (ephemerisType == EphemerisType.GPS.ordinal() ? "Gps" : "Glonass") + " ephemeris with file path:" + uri + " and file id:" + id + ". Is upload in progress: " + EphemerisSharedPreferences.isFileUploadInProgress(ephemerisType));
            // When an upload is in progress or no file path was given, the copy is skipped and a
            // failed event is posted instead.
            if (!EphemerisSharedPreferences.isFileUploadInProgress(ephemerisType) && uri != null)
            {
                //set path for downloaded file
                Logger.debug(TAG, "downloaded file is at:" + uri);
                File downloaded = new File(uri);
                // The name comes from the download URL's last segment, not from the name of the
                // local copy.
                String cachedFileName = context.getFilesDir().getAbsolutePath() + "/" + downloadFromUri.getLastPathSegment();

                Logger.debug(TAG, "Copy file to:" + cachedFileName);

                File cached = new File(cachedFileName);

                boolean copySuccess = DiskUtils.copyFile(downloaded, cached);

                if (copySuccess)
                {
                    Logger.debug(TAG, "Copy was successful.");
                    EphemerisSharedPreferences.setFileDownloadedLocalPath(cachedFileName, ephemerisType);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Once the cached copy's path is stored, the DownloadManager entry and its
                    // file are removed.
                    dm.remove(id);
                }
                else
                {
                    Logger.exception(new Exception("Downloaded " + (ephemerisType == EphemerisType.GPS.ordinal() ? "Gps" : "Glonass") + " ephemeris file copy failed."));
                    // If the copy fails, the path received from the base class is stored instead,
                    // so a path is still recorded while the event reports failure.
                    EphemerisSharedPreferences.setFileDownloadedLocalPath(uri, ephemerisType);
                }

                EventBus.getDefault().post(new EphemerisDownloadCompletedEvent(copySuccess, ephemerisType));
            }
            else
            {
                EventBus.getDefault().post(new EphemerisDownloadCompletedEvent(false, ephemerisType));
            }
        }
    }
}
