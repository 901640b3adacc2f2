package com.obsatro.util.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Location services: whether they are on (Wi-Fi scan results need them from Android 6 on), and the
 * dialog that asks the user to turn them on.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * @return true when the GPS or the network location provider is on
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Asks the user to turn location services on: the positive button opens the system's location
     * settings, the negative one runs the given listener.
     */
    public static void showStartLocationServiceDialog(final Activity activity, String message, String positiveText,
            String negativeText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
