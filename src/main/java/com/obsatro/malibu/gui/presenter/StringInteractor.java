package com.obsatro.malibu.gui.presenter;

import android.support.annotation.StringRes;

/**
 * Interface to get strings from Android resources.
 */

public interface StringInteractor {

    /**
     * Get string from xml resources.
     * @param stringId Resource id
     * @return String of the requested resource
     */
    String getString(@StringRes int stringId);
}
