/*
 * Persists device transcoding settings in SecureSharedPreferences: a flag marking that the options
 * query from the device has started, and the options object itself stored as a JSON string. Each
 * setter opens a fresh editor and commits it.
 */
package com.obsatro.malibu.transcode;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obsatro.malibu.mediakit.model.DeviceTranscodingOptions;
import com.obsatro.util.security.SecureSharedPreferences;

public class DeviceTranscodingSharedPreferences
{

    private static final String TAG = "MyStorySharedPrefs";

    private static final String CURRENT_ANDROID_BUILD = Build.FINGERPRINT;

    /**
     * serializeNulls writes null fields as explicit JSON nulls, so every field of the options
     * object appears in the stored string.
     */
    private static final Gson sGson = new GsonBuilder().serializeNulls().create();

    /**
     * Notifies whether the transcode options have been started querying from the device.
     */
    private static final String KEY_DEVICE_TRANSCODING_OPTIONS_INIT_IN_PROGRESS = "devTranscodeOptInProgress";

    public static boolean isTranscodeOptionInitInProgress()
    {
        // Returns false when the flag was never written.
        return SecureSharedPreferences.getInstance().getBoolean(KEY_DEVICE_TRANSCODING_OPTIONS_INIT_IN_PROGRESS, false);
    }

    public static void setTranscodeOptionInitInProgress(boolean inProgress)
    {
        SecureSharedPreferences.getInstance().edit().putBoolean(KEY_DEVICE_TRANSCODING_OPTIONS_INIT_IN_PROGRESS, inProgress).commit();
    }

    private static final String KEY_DEVICE_TRANSCODING_OPTIONS = "devTranscodeOpt";

    public static DeviceTranscodingOptions getDeviceTranscodingOptions()
    {
        String storedOptions;
        // The null default tells a missing entry apart from a stored value.
        storedOptions = SecureSharedPreferences.getInstance().getString(KEY_DEVICE_TRANSCODING_OPTIONS, null);

        // A missing key gives null without parsing. A stored string is turned back into
        // DeviceTranscodingOptions by the same Gson instance that wrote it.
        return (storedOptions != null) ? sGson.fromJson(storedOptions, DeviceTranscodingOptions.class) : null;
    }

    public static void setDeviceTranscodingOptions(DeviceTranscodingOptions deviceTranscodingOptions)
    {
        // Null input removes the key instead of storing JSON null, so the getter then returns
        // null.
        if (deviceTranscodingOptions != null)
        {
            SecureSharedPreferences.getInstance().edit().putString(KEY_DEVICE_TRANSCODING_OPTIONS, sGson.toJson(deviceTranscodingOptions)).commit();
        }
        else
        {
            SecureSharedPreferences.getInstance().edit().remove(KEY_DEVICE_TRANSCODING_OPTIONS).commit();
        }

    }
}
