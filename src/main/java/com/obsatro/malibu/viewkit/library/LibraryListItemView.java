/*
 * A horizontal LinearLayout row whose weight sum is chosen once, at construction, from whether the
 * device is a tablet and from the current orientation. Callers add weighted children and use
 * getRemainingWeight to see how much of the row is left. They can also record the position of a
 * spacer child. Because orientation is read only in init, a row built in one orientation keeps
 * that sum.
 */
package com.obsatro.malibu.viewkit.library;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;

import com.obsatro.util.DeviceUtil;

public class LibraryListItemView extends LinearLayout {

    private static final String TAG = "LibraryListItemView";

    /**
     * Resulting sums: phone portrait 6, phone landscape 12, tablet portrait 12, tablet landscape
     * 24.
     */
    private static final int WEIGHT_SUM_BASE = 6;
    public static final int WEIGHT_SUM_LAND = 2 * WEIGHT_SUM_BASE;
    public static final int WEIGHT_SUM_PORTRAIT = 1 * WEIGHT_SUM_BASE;

    // Tablets use twice the weight sum
    public static final int WEIGHT_SUM_LAND_TABLET = WEIGHT_SUM_LAND * 2;
    public static final int WEIGHT_SUM_PORTRAIT_TABLET = WEIGHT_SUM_PORTRAIT * 2;

    private Context mContext;
    private int mWeightSum;
    /**
     * -1 means no spacer has been placed; hasSpacerView tests against it.
     */
    private int mSpacerViewPosition = -1;

    public LibraryListItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        if (!DeviceUtil.isTabletDevice(mContext)) {
            if (isPortraitOrientation()) {
                mWeightSum = WEIGHT_SUM_PORTRAIT;
            } else {
                mWeightSum = WEIGHT_SUM_LAND;
            }
        } else {
            if (isPortraitOrientation()) {
                mWeightSum = WEIGHT_SUM_PORTRAIT_TABLET;
            } else {
                mWeightSum = WEIGHT_SUM_LAND_TABLET;
            }
        }

        setWeightSum(mWeightSum);
        setOrientation(HORIZONTAL);
    }

    private boolean isPortraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Every child must carry LinearLayout.LayoutParams for this cast. Its float weight is added
     * into an int, so each step truncates: sum 6 with children weighted 2.5 and 2.5 uses 2 and
     * then 4, leaving 2.
     */
    public int getRemainingWeight() {
        int currentlyUsed = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            currentlyUsed += ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
        }

        return mWeightSum - currentlyUsed;
    }

    public boolean hasSpacerView() {
        return mSpacerViewPosition != -1;
    }

    public void setSpacerViewPosition(int spacerViewPosition) {
        mSpacerViewPosition = spacerViewPosition;
    }

    public int getSpacerViewPosition() {
        return mSpacerViewPosition;
    }
}
