/*
 * Decides, from the versions in FirmwareSharedPreferences, whether a camera's firmware should be
 * updated and whether a downloaded file path is recorded. Comparisons use
 * FirmwareVersion.compareTo, which looks only at major, minor and revision, so build numbers never
 * decide the outcome.
 */
package com.obsatro.malibu.update.firmware;

import com.obsatro.camera.api.model.Firmware;
import com.obsatro.logger.Logger;

public class FirmwareUploader {
    private static final String TAG = FirmwareUploader.class.getSimpleName();

    /**
     * Null firmware gives false. Otherwise the downloaded or downloading version must exceed the
     * camera's current one. If the camera reports a pending version, the downloaded one must
     * exceed that too; for example, current 1.2.0, downloaded 1.3.0 and pending 1.3.0 give false.
     */
    public static boolean shouldBeUpdated(Firmware currentVersion) {
        return (currentVersion != null && (isGreaterThanCurrent(currentVersion) && (pendingExists(currentVersion) ? isGreaterThanPending(currentVersion) : true)));
    }

    public static boolean isUpdateReadyForUpload(){
        // The path is set when a download completes, either to the copied file or to the
        // DownloadManager location.
        return FirmwareSharedPreferences.getDownloadedFirmwareLocalPath() != null;
    }

    private static boolean isGreaterThanCurrent(Firmware currentFirmware) {
        FirmwareVersion currentFirmwareVersion = new FirmwareVersion(currentFirmware.getMajor(),
                currentFirmware.getMinor(), currentFirmware.getRevision(), currentFirmware.getBuild(), "empty");
        FirmwareVersion downloadedVersion = FirmwareSharedPreferences.getDownloadedFirmwareVersion();
        FirmwareVersion downloadingVersion = FirmwareSharedPreferences.getDownloadingFirmwareVersion();
        boolean downloadedIsGreaterThanCurrent = downloadedVersion != null && downloadedVersion.compareTo(currentFirmwareVersion) == FirmwareVersion.GREATER_THAN;
        boolean downloadingIsGreaterThanCurrent = downloadingVersion != null && downloadingVersion.compareTo(currentFirmwareVersion) == FirmwareVersion.GREATER_THAN;

        Logger.debug(TAG, "Downloaded update version is higher than current:" + downloadedIsGreaterThanCurrent);
        Logger.debug(TAG, "Downloading update version is higher than current:" + downloadingIsGreaterThanCurrent);

        return downloadedIsGreaterThanCurrent || downloadingIsGreaterThanCurrent;
    }

    private static boolean pendingExists(Firmware currentFirmware) {
        // The pending build is not checked, so a pending version of 0.0.0 with any build counts as
        // none.
        boolean pendingFirmwareExists = currentFirmware.getPendingMajor() != 0
                || currentFirmware.getPendingMinor() != 0
                || currentFirmware.getPendingRevision() != 0;
        Logger.debug(TAG, "Camera has pending update file:" + pendingFirmwareExists);

        return pendingFirmwareExists;
    }

    private static boolean isGreaterThanPending(Firmware currentFirmware) {
        FirmwareVersion currentFirmwareVersion = new FirmwareVersion(currentFirmware.getPendingMajor(),
                currentFirmware.getPendingMinor(), currentFirmware.getPendingRevision(), currentFirmware.getPendingBuild(), "empty");
        // Only the finished download is compared with the pending version; a version still
        // downloading is not considered here.
        FirmwareVersion downloadedVersion = FirmwareSharedPreferences.getDownloadedFirmwareVersion();
        boolean downloadedIsGreaterThanCurrent = downloadedVersion != null && downloadedVersion.compareTo(currentFirmwareVersion) == FirmwareVersion.GREATER_THAN;

        Logger.debug(TAG, "Download update version is different than pending:" + downloadedIsGreaterThanCurrent);
        return downloadedIsGreaterThanCurrent;
    }
}
