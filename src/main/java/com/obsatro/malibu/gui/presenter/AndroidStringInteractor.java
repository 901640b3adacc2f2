/*
 * Resolves string resource ids to text through the resources of the application context, which it
 * takes from the Context given at construction.
 */
package com.obsatro.malibu.gui.presenter;

import android.content.Context;
import android.support.annotation.StringRes;

public class AndroidStringInteractor implements StringInteractor {
    Context mContext;

    public AndroidStringInteractor(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public String getString(@StringRes int stringId) {
        return mContext.getResources().getString(stringId);
    }
}
