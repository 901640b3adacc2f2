/*
 * Declares the alarm action, the alarm delay and the download start that subclasses supply. It
 * starts a download whenever the inherited network receiver reports a usable connection.
 */
package com.obsatro.malibu.update;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obsatro.malibu.util.AbstractNetworkChangeReceiver;

public abstract class AbstractUpdateReceiver extends AbstractNetworkChangeReceiver
{
    @NonNull
    protected abstract String getAlarmIntentAction();

    protected abstract  long getAlarmDelay();

    protected abstract void downloadUpdate(Context context);

    @Override
    protected void onConnectionAvailable(Context context)
    {
        downloadUpdate(context);
    }
}
