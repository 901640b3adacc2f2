package com.obsatro.fitui.util;

import android.content.Context;
import android.view.View;

/**
 * Helpers for the view kit's own XML attributes.
 */
public final class ViewUtil {

    /**
     * Values of the kit's visibility enum attributes.
     */
    private static final int VISIBILITY_INVISIBLE = 1;
    private static final int VISIBILITY_GONE = 2;

    private ViewUtil() {
    }

    /**
     * Maps the kit's visibility attribute (0 visible, 1 invisible, 2 gone) to a View visibility.
     */
    public static int getAndroidVisibilityFromTomTom(Context context, int visibility) {
        switch (visibility) {
            case VISIBILITY_INVISIBLE:
                return View.INVISIBLE;
            case VISIBILITY_GONE:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }
}
