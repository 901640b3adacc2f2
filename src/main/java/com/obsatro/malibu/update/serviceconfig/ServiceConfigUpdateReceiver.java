/*
 * Supplies the base update receiver with an alarm action, a one-day delay and a network preference
 * of 1. Its download step starts ServiceConfigUpdateIntentService with the "doUpdate" action as a
 * foreground service instead of fetching a file, so there is nothing to do on download completion.
 */
package com.obsatro.malibu.update.serviceconfig;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.obsatro.malibu.update.AbstractUpdateDownloadReceiver;

public class ServiceConfigUpdateReceiver extends AbstractUpdateDownloadReceiver {

    private static final String TAG = "ServiceConfigUpdateRec";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, which fits in an int before widening to
     * long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    private static final String ALARM_ACTION = "com.obsatro.bandit.update.SERVICE_CONFIG";

    @Override
    protected int getNetworkPreference() {
        return 1;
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
        Intent i = new Intent(context, ServiceConfigUpdateIntentService.class);
        i.setAction("doUpdate");
        // Starting the service through startForegroundService lets it launch while the app is in
        // the background on newer Android versions.
        ContextCompat.startForegroundService(context, i);
    }

    @Override
    protected void downloadCompleted(Context context, long downloadId, String filename, int type, Uri uri) {
    }

}
