/*
 * Supplies AbstractUpdateDownloadReceiver with an alarm action, a one-day delay and a network
 * type, starts FirmwareUpdateIntentService to check for and download firmware, and finishes the
 * download when its completion is reported. On success the file is copied into the app's files
 * directory, its path and version are recorded and the DownloadManager entry is removed. On
 * failure the downloading version and the in-progress flag are cleared.
 */
package com.obsatro.malibu.update.firmware;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.update.AbstractUpdateDownloadReceiver;
import com.obsatro.util.DiskUtils;

import java.io.File;
import java.io.IOException;

public class FirmwareUpdateReceiver extends AbstractUpdateDownloadReceiver {

    private static final String TAG = FirmwareUpdateReceiver.class.getSimpleName();
    private static final String ALARM_ACTION = "com.obsatro.bandit.update.FIRMWARE";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, computed in int arithmetic, which stays below
     * Integer.MAX_VALUE.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    @Override
    protected int getNetworkPreference() {
        return DownloadManager.Request.NETWORK_MOBILE;
    }

    @NonNull
    @Override
    protected String getAlarmIntentAction() {
        return ALARM_ACTION;
    }

    @Override
    protected long getAlarmDelay() {
        return ONE_DAY;
    }

    @Override
    protected void downloadUpdate(Context context) {
        Intent downloadIntent = new Intent(context, FirmwareUpdateIntentService.class);
        downloadIntent.setAction(FirmwareUpdateIntentService.DO_UPDATE);
        ContextCompat.startForegroundService(context, downloadIntent);
    }

    @Override
    protected void downloadCompleted(Context context, long id, String downloadPath, int status, Uri uriOfDownload) {
        long downloadedId = FirmwareSharedPreferences.getDownloadedId();
        // Completions for other downloads are ignored. A successful status with no stored version
        // or no path, or any status other than success or failure, changes nothing and leaves the
        // in-progress flag set.
        if (id == downloadedId) {
            Logger.debug(TAG, "Download Completed with status=" + status);
            FirmwareVersion firmwareVersionDownloaded = FirmwareSharedPreferences.getDownloadingFirmwareVersion();
            if (status == DownloadManager.STATUS_SUCCESSFUL && firmwareVersionDownloaded != null && downloadPath != null) {
                Logger.debug(TAG, "Download Completed successfully for firmware with file id:" + id + ":path:" + downloadPath);
                FirmwareSharedPreferences.setDownloadInProgress(false);
                File oldFile = new File(downloadPath);
                // The destination name is the last segment of the download URI, so a URI ending in
                // fw.bin is copied to fw.bin in the files directory.
                String newFileName = context.getFilesDir().getAbsolutePath() + "/" + uriOfDownload.getLastPathSegment();
                Logger.debug(TAG, "Copy file to:" + newFileName);
                File newFile = new File(newFileName);
                // The containment check runs first, so nothing is copied when the name resolves
                // outside the files directory.
                boolean success = isInsideFolder(context.getFilesDir(), newFile) && DiskUtils.copyFile(oldFile, newFile);
                if (success) {
                    Logger.debug(TAG, "Copy was successful.");
                    FirmwareSharedPreferences.setDownloadedLocalPath(newFileName);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.remove(id);
                } else {
                    Logger.exception(new Exception("Downloaded firmware file copy failed."));
                    // When copying fails, the DownloadManager entry is kept and its own path is
                    // stored, so the file can still be reached for upload.
                    FirmwareSharedPreferences.setDownloadedLocalPath(downloadPath);
                }
                FirmwareSharedPreferences.setDownloadedFirmwareVersion(firmwareVersionDownloaded);
                FirmwareSharedPreferences.clearDownloadingVersion();
            } else if (status == DownloadManager.STATUS_FAILED) {
                Logger.debug(TAG, "Download failed for firmware with file id:" + id + ":path: " + downloadPath);
                FirmwareSharedPreferences.clearDownloadingVersion();
                FirmwareSharedPreferences.setDownloadInProgress(false);
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling folder such as files2 does
     * not pass for files; an IOException yields false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Logger.exception(e);
            return false;
        }
    }
}
