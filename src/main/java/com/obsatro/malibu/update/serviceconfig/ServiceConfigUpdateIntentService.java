package com.obsatro.malibu.update.serviceconfig;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.obsatro.logger.Logger;
import com.obsatro.util.ServiceUtil;

/**
 * Refreshes the stored service config through {@link ServiceConfigUpdateHandler}, off the main
 * thread, when started with the "doUpdate" action.
 */
public class ServiceConfigUpdateIntentService extends IntentService {

    private static final String TAG = "ServiceConfigUpdate";
    public static final String DO_UPDATE = "doUpdate";

    public ServiceConfigUpdateIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // a started foreground service must show a notification from API 26 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(ServiceUtil.getNotificationId(), ServiceUtil.getNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && DO_UPDATE.equals(intent.getAction())) {
            Logger.debug(TAG, "onHandleIntent:" + intent.getAction());
            new ServiceConfigUpdateHandler().updateServiceConfig();
        }
    }
}
