/*
 * Static accessors over SecureSharedPreferences for ephemeris downloads: the network preference,
 * plus a per-type download id, local file path, and download and upload in-progress flags.
 * Per-type keys are the EphemerisType ordinal, an underscore and a base name. For example, GPS
 * (ordinal 0) uses 0_EphemerisDownloadId and GLONASS uses 1_EphemerisDownloadId. The private
 * constructor keeps the class static-only.
 */
package com.obsatro.malibu.update.ephemeris;

import com.obsatro.util.security.SecureSharedPreferences;

public class EphemerisSharedPreferences
{
    private static final String TAG = "EphemerisSharedPreferences";

    private EphemerisSharedPreferences()
    {
    }

    /**
     * The value 1 lets downloads use mobile or Wi-Fi, and 2 limits them to Wi-Fi, as mapped in
     * EphemerisUpdateIntentService.
     */
    private static final int DEFAULT_EPHEMERIS_DOWNLOAD = 1;

    private static final String DATA_SETTING_DOWNLOAD_EPHEMERIS = "UpdateQuickGPS";

    public static int getDownloadNetworkSetting()
    {
        int downloadNetworkSettings = SecureSharedPreferences.getInstance().getInt(DATA_SETTING_DOWNLOAD_EPHEMERIS, DEFAULT_EPHEMERIS_DOWNLOAD);
        // only 2 is kept as stored; any other value falls back to the default
        switch (downloadNetworkSettings)
        {
            case 2:
                return 2;
            default:
                return DEFAULT_EPHEMERIS_DOWNLOAD;
        }
    }

    public static void setDownloadNetworkSetting(int downloadPreference)
    {
        // Any int is stored, but the getter maps every value except 2 back to 1 when read.
        SecureSharedPreferences.getInstance().edit().putInt(DATA_SETTING_DOWNLOAD_EPHEMERIS, downloadPreference).commit();
    }

    private static final String DATA_SETTING_EPHEMERIS_DOWNLOAD_ID = "EphemerisDownloadId";

    private static final String DATA_SETTING_DOWNLOADED_EPHEMERIS_LOCAL_PATH = "DownloadEphemerisLocalPath";

    public static String getFileDownloadedLocalPath(int ephemerisType)
    {
        // Returns null when no file has been recorded for this type.
        return SecureSharedPreferences.getInstance().getString(ephemerisType + "_" + DATA_SETTING_DOWNLOADED_EPHEMERIS_LOCAL_PATH, null);
    }

    public static void setFileDownloadedLocalPath(String filePath, int ephemerisType)
    {
        SecureSharedPreferences.getInstance().edit().putString(ephemerisType + "_" + DATA_SETTING_DOWNLOADED_EPHEMERIS_LOCAL_PATH, filePath).commit();
    }

    private static final String DATA_SETTING_EPHEMERIS_DOWNLOAD_IN_PROGRESS = "EphemerisDownloadInProgress";

    public static long getFileDownloadedId(int ephemerisType)
    {
        // Returns Long.MIN_VALUE when no id was stored. EphemerisUpdateReceiver compares finished
        // download ids against this value to find the type.
        return SecureSharedPreferences.getInstance().getLong(ephemerisType + "_" + DATA_SETTING_EPHEMERIS_DOWNLOAD_ID, Long.MIN_VALUE);
    }

    public static void setFileDownloadedId(long fileDownloadedId, int ephemerisType)
    {
        SecureSharedPreferences.getInstance().edit().putLong(ephemerisType + "_" + DATA_SETTING_EPHEMERIS_DOWNLOAD_ID, fileDownloadedId).commit();
    }

    public static boolean isFileDownloadInProgress(int ephemerisType)
    {
        // Set just before enqueueing and cleared by the receiver when the matching download
        // finishes. While it is true, the intent service skips a new download for this type.
        return SecureSharedPreferences.getInstance().getBoolean(ephemerisType + "_" + DATA_SETTING_EPHEMERIS_DOWNLOAD_IN_PROGRESS, false);
    }

    public static void setFileDownloadInProgress(boolean downloadInProgress, int ephemerisType)
    {
        SecureSharedPreferences.getInstance().edit().putBoolean(ephemerisType + "_" + DATA_SETTING_EPHEMERIS_DOWNLOAD_IN_PROGRESS, downloadInProgress).commit();
    }

    private static final String DATA_SETTING_EPHEMERIS_UPLOAD_IN_PROGRESS = "EphemerisUploadInProgress";

    public static boolean isFileUploadInProgress(int ephemerisType)
    {
        // Read by the receiver. While it is true, a finished download is not copied and a failed
        // event is posted.
        return SecureSharedPreferences.getInstance().getBoolean(ephemerisType + "_" + DATA_SETTING_EPHEMERIS_UPLOAD_IN_PROGRESS, false);
    }

    public static void setFileUploadInProgress(boolean uploadInProgress, int ephemerisType)
    {
        SecureSharedPreferences.getInstance().edit().putBoolean(ephemerisType + "_" + DATA_SETTING_EPHEMERIS_UPLOAD_IN_PROGRESS, uploadInProgress).commit();
    }
}
