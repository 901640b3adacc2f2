/*
 * A QuickGPS two-line item that switches its background between white when enabled and silver when
 * disabled, and keeps its subtitle showing in every updating status.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.R;

public class TTTwoLineItemFileTest extends TTTwoLineItemQuickGPS {

    public TTTwoLineItemFileTest(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TTTwoLineItemFileTest(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TTTwoLineItemFileTest(final Context context) {
        super(context);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setBackgroundColor(getResources().getColor(R.color.white_color));
        } else {
            setBackgroundColor(getResources().getColor(R.color.silver));
        }
    }

    /**
     * Left empty so the finished states, including the FAILED state applied during setup, no
     * longer hide the subtitle.
     */
    @Override
    protected void hideSubtitle() {
        //do nothing
    }
}
