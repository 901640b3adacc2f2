/*
 * Static accessors over the SecureSharedPreferences singleton keep the firmware update state: the
 * download network choice, the auto-update choice, the version being downloaded and the one
 * already downloaded, the local file path, the DownloadManager id, and the download and upload
 * in-progress flags. The intent service sets the in-progress flag, the downloading version and the
 * id before a download. The receiver later moves the downloading version to downloaded, stores the
 * path and clears the flag. The uploader reads the versions and the path. Every write uses commit,
 * so it is written before the setter returns.
 */
package com.obsatro.malibu.update.firmware;

import com.obsatro.util.security.SecureSharedPreferences;

public class FirmwareSharedPreferences {
    private static final String TAG = FirmwareSharedPreferences.class.getSimpleName();

    public static final String AUTO_UPDATE_FIRMWARE = "AutoDownloadFirmware";
    public static final String DATA_SETTING_DOWNLOAD_FIRMWARE = "DownloadFirmware";
    /**
     * Value meaning Wi-Fi only, also returned when nothing is stored; 1 means Wi-Fi or mobile, as
     * mapped in FirmwareUpdateIntentService.
     */
    private static final int DEFAULT_FIRMWARE_DOWNLOAD = 2;
    public static final String DOWNLOADING_FIRMWARE = "DownloadingFirmware";
    public static final String DOWNLOADED_FIRMWARE = "DownloadedFirmware";
    public static final String DATA_SETTING_DOWNLOAD_FIRMWARE_LOCAL_PATH = "DownloadFirmwareLocalPath";
    public static final String DATA_SETTING_FIRMWARE_DOWNLOAD_ID = "FirmwareDownloadId";
    public static final String DATA_SETTING_DOWNLOAD_IN_PROGRESS = "FirmwareDownloadInProgress";
    public static final String DATA_SETTING_UPLOAD_IN_PROGRESS = "FirmwareUploadInProgress";

    private FirmwareSharedPreferences() {
    }

    /**
     * Normalises the stored value to 1 or 2: a stored 1 returns 1, while 2, no value or anything
     * else, such as 5, returns 2, so a caller switching on 1 and 2 always hits a case.
     */
    public static int getDownloadFirmwareNetworkSetting() {
        int netPreference;
        int networkPreference = SecureSharedPreferences.getInstance().getInt(DATA_SETTING_DOWNLOAD_FIRMWARE, DEFAULT_FIRMWARE_DOWNLOAD);
        switch (networkPreference) {
            case 1:
                netPreference = 1;
                break;
            case DEFAULT_FIRMWARE_DOWNLOAD:
            default:
                netPreference = 2;
                break;
        }
        return netPreference;
    }

    /**
     * Stores the value as given, with no range check; an out-of-range value is read back as 2.
     */
    public static void setDownloadFirmwareNetworkSetting(int value) {
        SecureSharedPreferences.getInstance().edit().putInt(DATA_SETTING_DOWNLOAD_FIRMWARE, value).commit();
    }

    public static boolean shouldAutoUpdateFirmware() {
        return SecureSharedPreferences.getInstance().getBoolean(AUTO_UPDATE_FIRMWARE, false);
    }

    public static void setAutoUpdateFirmwareChoice(boolean accepted) {
        SecureSharedPreferences.getInstance().edit().putBoolean(AUTO_UPDATE_FIRMWARE, accepted).commit();
    }

    /**
     * The version is saved as encrypted JSON through Gson. A null argument writes nothing, keeps
     * any earlier stored version and returns false; otherwise the commit result is returned.
     */
    public static boolean setDownloadedFirmwareVersion(FirmwareVersion value) {
        if (value != null) {
            return SecureSharedPreferences.getInstance().edit().putEncryptedString(DOWNLOADED_FIRMWARE, value.toJsonString()).commit();
        }
        return false;
    }

    /**
     * With no stored entry the null default reaches Gson, whose fromJson returns null for null
     * input, so this can return null.
     */
    public static FirmwareVersion getDownloadedFirmwareVersion() {
        return FirmwareVersion.fromJsonString(SecureSharedPreferences.getInstance().getDecryptedString(DOWNLOADED_FIRMWARE, null));
    }

    public static boolean setDownloadingFirmwareVersion(FirmwareVersion value) {
        if (value != null) {
            return SecureSharedPreferences.getInstance().edit().putEncryptedString(DOWNLOADING_FIRMWARE, value.toJsonString()).commit();
        }
        return false;
    }

    public static FirmwareVersion getDownloadingFirmwareVersion() {
        return FirmwareVersion.fromJsonString(SecureSharedPreferences.getInstance().getDecryptedString(DOWNLOADING_FIRMWARE, null));
    }

    public static void clearDownloadingVersion() {
        SecureSharedPreferences.getInstance().edit().remove(DOWNLOADING_FIRMWARE).commit();
    }

    public static String getDownloadedFirmwareLocalPath() {
        return SecureSharedPreferences.getInstance().getString(DATA_SETTING_DOWNLOAD_FIRMWARE_LOCAL_PATH, null);
    }

    public static void setDownloadedLocalPath(String value) {
        SecureSharedPreferences.getInstance().edit().putString(DATA_SETTING_DOWNLOAD_FIRMWARE_LOCAL_PATH, value).commit();
    }

    /**
     * Long.MIN_VALUE stands for no recorded download; FirmwareUpdateReceiver compares each
     * completed download id against this value.
     */
    public static long getDownloadedId() {
        return SecureSharedPreferences.getInstance().getLong(DATA_SETTING_FIRMWARE_DOWNLOAD_ID, Long.MIN_VALUE);
    }

    public static void setDownloadedId(long value) {
        SecureSharedPreferences.getInstance().edit().putLong(DATA_SETTING_FIRMWARE_DOWNLOAD_ID, value).commit();
    }

    public static boolean isDownloadInProgress() {
        return SecureSharedPreferences.getInstance().getBoolean(DATA_SETTING_DOWNLOAD_IN_PROGRESS, false);
    }

    public static void setDownloadInProgress(boolean value) {
        SecureSharedPreferences.getInstance().edit().putBoolean(DATA_SETTING_DOWNLOAD_IN_PROGRESS, value).commit();
    }

    public static boolean isUploadInProgress() {
        return SecureSharedPreferences.getInstance().getBoolean(DATA_SETTING_UPLOAD_IN_PROGRESS, false);
    }

    public static void setUploadInProgress(boolean value) {
        SecureSharedPreferences.getInstance().edit().putBoolean(DATA_SETTING_UPLOAD_IN_PROGRESS, value).commit();
    }
}
