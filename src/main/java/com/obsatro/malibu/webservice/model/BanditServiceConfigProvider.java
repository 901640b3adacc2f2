/*
 * Loads the active ServiceConfig by parsing JSON kept in shared preferences, using the stored
 * config when it is non-empty and the stored default otherwise. initDefaultServiceConfig fills
 * that default slot once, copying the JSON of a bundled asset file when the slot is empty. The
 * fallback in getServiceConfig therefore depends on that initialization having run first.
 * getAssetContent reads the asset whole; open or read errors are only logged and produce an empty
 * string.
 */
package com.obsatro.malibu.webservice.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.util.MalibuSharedPreferences;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides the actual {@link ServiceConfig} (type combined with end-points) stored in the shared preferences,
 * falling back to the default config when none is stored.
 */
public class BanditServiceConfigProvider implements ServiceConfigProvider {

    private static final String SERVICE_CONFIG_JSON_PATH = "defaultConfigUrlFilenameProd.json";

    private static final String TAG = "ServiceConfProvider";

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceConfig getServiceConfig() {
        String serviceConfig = MalibuSharedPreferences.getServiceConfig();
        if (TextUtils.isEmpty(serviceConfig)) {
            serviceConfig = MalibuSharedPreferences.getDefaultServiceConfig();
        }
        Gson gson = new Gson();
        return gson.fromJson(serviceConfig, ServiceConfig.class);
    }

    /**
     * Initializes the default service config from the bundled asset file, if it is not stored yet.
     *
     * @param context Android application context.
     */
    public static void initDefaultServiceConfig(Context context) {
        if (TextUtils.isEmpty(MalibuSharedPreferences.getDefaultServiceConfig())) {
            String json = getAssetContent(SERVICE_CONFIG_JSON_PATH, context);
            assert (!TextUtils.isEmpty(json));
            Gson gson = new Gson();
            // The parse result is used only as a check; the raw asset text is what gets stored
            // below.
            ServiceConfig config = gson.fromJson(json, ServiceConfig.class);
            assert (config != null);
            MalibuSharedPreferences.setDefaultServiceConfig(json);
        }
    }

    private static String getAssetContent(final String fileSrc, final Context context) {
        final AssetManager am = context.getAssets();

        InputStream is = null;
        String content = "";
        try {
            is = am.open(fileSrc);
            int size = is.available();

            byte[] buffer = new byte[size];
            int offset = 0;
            int read;
            // read may return fewer bytes than requested, so it loops until the buffer is full or
            // the stream reports end (-1).
            while (offset < size && (read = is.read(buffer, offset, size - offset)) != -1) {
                offset += read;
            }
            // Decoding only offset bytes leaves out any unfilled tail of the buffer if the stream
            // ended early.
            content = new String(buffer, 0, offset);
        } catch (IOException e) {
            Logger.debug(TAG, "Couldn't proccess asset " + fileSrc);
        } finally {
            // is stays null when open threw, so there is nothing to close.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.debug(TAG, "Couldn't close asset " + fileSrc);
                }
            }
        }
        return content;
    }
}
