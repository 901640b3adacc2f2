package com.obsatro.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Orientation and size facts of the device the app runs on.
 */
public final class DeviceUtil {

    /**
     * Smallest screen width, in dp, from which a device counts as a tablet.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private DeviceUtil() {
    }

    public static boolean isPortrait(Context context) {
        return getCurrentDeviceOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isTabletDevice(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * One of Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getCurrentDeviceOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
