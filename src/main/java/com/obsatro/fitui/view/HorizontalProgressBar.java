/*
 * Progress bar that takes the platform's horizontal style as its default and caps progress at 100,
 * so callers set percentages.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Thin horizontal progress bar from 0 to 100, determinate unless set indeterminate.
 */
public class HorizontalProgressBar extends android.widget.ProgressBar {

    private static final int MAX_PROGRESS = 100;

    public HorizontalProgressBar(Context context) {
        this(context, null);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        // The style attribute goes in as defStyleAttr, so layout attributes can still override it.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(MAX_PROGRESS);
    }
}
