/*
 * A two-line item with a right-hand status icon aligned to the bottom of the title. setStatus
 * picks a check for SUCCESS or a cross for FAILED, and the icon stays empty until setStatus is
 * first called.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.malibu.viewkit.R;

public class TTTwoLineItemStatus extends TTTwoLineItem {

    private static final String TAG = TTTwoLineItemStatus.class.getSimpleName();

    private ImageView mStatusImageView;

    public TTTwoLineItemStatus(final Context context) {
        // Null attributes pass through the two-argument constructor to the twoLineItemStyle
        // default, so all three constructors end in the same setup.
        this(context, null);
    }

    public TTTwoLineItemStatus(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.twoLineItemStyle);
    }

    public TTTwoLineItemStatus(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    @Override
    protected void initViews(final Context context, final AttributeSet attrs, final int defStyle) {
        // Must run before initImageView, which anchors the icon to mTitle's id.
        super.initViews(context, attrs, defStyle);
        initImageView();
    }

    private void initImageView() {
        mStatusImageView = new ImageView(getContext());
        mStatusImageView.setId(R.id.two_line_item_status);
        final RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Right edge, bottom aligned with the title, inset by the regular margin.
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mTitle.getId());
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_regular), 0);
        this.addView(mStatusImageView, layoutParams);
    }

    /**
     * Sets the Status of item
     * @param status the status
     */
    public void setStatus(final Status status) {
        // A null status throws NullPointerException here, and the enum has no value that clears
        // the icon.
        switch (status) {
            case SUCCESS:
                mStatusImageView.setImageResource(R.drawable.ic_check);
                break;
            case FAILED:
                mStatusImageView.setImageResource(R.drawable.ic_cross);
                break;
        }
    }

    public enum Status {
        SUCCESS,
        FAILED
    }
}
