/*
 * Extends the two-line item with a QuickGPS update indicator: a right-aligned percentage text, a
 * right-aligned check or cross icon and a thin progress bar along the bottom edge. initViews
 * builds these three views once the base views exist, then starts the item in the FAILED state.
 * setQuickGPSUpdatingStatus stores the status and, through setProgress, chooses what is visible:
 * percentage, bar and subtitle while in progress, or icon and separator once finished.
 * setUpdatingProgress changes only the number and the bar fill, never the status.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.HorizontalProgressBar;
import com.obsatro.malibu.viewkit.R;

public class TTTwoLineItemQuickGPS extends TTTwoLineItem {

    private static final String TAG = TTTwoLineItemQuickGPS.class.getSimpleName();

    TextView mQuickGPSPercent;
    ImageView mQuickGPSStatusImage;
    HorizontalProgressBar mHorizontalProgressBar;
    /**
     * Last status passed to setQuickGPSUpdatingStatus; FAILED once initViews has run.
     */
    QuickGPSUpdatingStatus mUpdatingStatus;

    public TTTwoLineItemQuickGPS(final Context context) {
        super(context);
    }

    public TTTwoLineItemQuickGPS(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.twoLineItemStyle);
    }

    public TTTwoLineItemQuickGPS(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews(final Context context, final AttributeSet attrs, final int defStyle) {
        // The base views must exist first, because the percentage view is positioned relative to
        // mSubtitle's id.
        super.initViews(context, attrs, defStyle);
        final TypedArray mAttributes = context.obtainStyledAttributes(attrs, R.styleable.TwoLineItem_QuickGPS,
                defStyle, R.style.TwoLineItem_QuickGPS);
        initQuickGPSPercentView(mAttributes);
        initQuickGPSStatusImageView();
        initHorizontalProgressBar();
        // Recycled only after initQuickGPSPercentView has read its text size and color from the
        // array.
        mAttributes.recycle();
        // Runs last because it changes the visibility of all three new views. The start state
        // shows the cross icon and separator and hides the percentage, bar and subtitle.
        setQuickGPSUpdatingStatus(QuickGPSUpdatingStatus.FAILED);
    }

    private void initQuickGPSPercentView(final TypedArray attributes) {
        final float quickGPSPercentTextSize = getAttributesDimension(attributes,
                R.styleable.TwoLineItem_QuickGPS_quickGpsPercent_textSize, -1);
        final int quickGPSTextColor = getAttributedColor(attributes,
                R.styleable.TwoLineItem_QuickGPS_quickGpsPercent_textColor);

        mQuickGPSPercent = new TextView(getContext());
        mQuickGPSPercent.setId(R.id.two_line_item_quick_gps_percent);
        mQuickGPSPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, quickGPSPercentTextSize);
        mQuickGPSPercent.setTextColor(quickGPSTextColor);
        mQuickGPSPercent.setGravity(Gravity.RIGHT);
        mQuickGPSPercent.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD_MONO));

        final RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Puts the percentage at the right edge, level with the top of the subtitle.
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mSubtitle.getId());
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_regular), 0);

        this.addView(mQuickGPSPercent, layoutParams);
    }

    private void initQuickGPSStatusImageView() {
        mQuickGPSStatusImage = new ImageView(getContext());
        mQuickGPSStatusImage.setId(R.id.two_line_item_quick_gps_status_image);
        // Starts hidden until setProgress(false) shows it. It shares the right edge with the
        // percentage view, and setProgress keeps only one of the two visible.
        mQuickGPSStatusImage.setVisibility(View.INVISIBLE);

        final RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_regular), 0);

        this.addView(mQuickGPSStatusImage, layoutParams);
    }

    private void initHorizontalProgressBar() {
        mHorizontalProgressBar = new HorizontalProgressBar(getContext());
        mHorizontalProgressBar.setId(R.id.horizontal_progress_bar);
        this.addView(mHorizontalProgressBar);

        // addView has already given the bar default params from this layout, so they are fetched,
        // cast to this layout's params type and extended rather than built anew.
        final LayoutParams layoutParams = (LayoutParams) mHorizontalProgressBar.getLayoutParams();
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        layoutParams.width = LayoutParams.MATCH_PARENT;
        // Full width along the bottom, as tall as the tiny margin dimension.
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.margin_tiny);
        mHorizontalProgressBar.setLayoutParams(layoutParams);
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space in the layout. The guard skips
     * setVisibility when nothing would change, and the other show and hide helpers follow the same
     * pattern.
     */
    private void hideQuickGPSPercentView() {
        if (mQuickGPSPercent.getVisibility() == View.VISIBLE) {
            mQuickGPSPercent.setVisibility(View.INVISIBLE);
        }
    }

    private void showQuickGPSPercentView() {
        if (mQuickGPSPercent.getVisibility() != View.VISIBLE) {
            mQuickGPSPercent.setVisibility(View.VISIBLE);
        }
    }

    private void hideQuickGPSStatusImageView() {
        if (mQuickGPSStatusImage.getVisibility() == View.VISIBLE) {
            mQuickGPSStatusImage.setVisibility(View.INVISIBLE);
        }
    }

    private void showQuickGPSStatusImageView() {
        if (mQuickGPSStatusImage.getVisibility() != View.VISIBLE) {
            mQuickGPSStatusImage.setVisibility(View.VISIBLE);
        }
    }

    private void hideHorizontalProgressBar() {
        if (mHorizontalProgressBar.getVisibility() == View.VISIBLE) {
            mHorizontalProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showHorizontalProgressBar() {
        if (mHorizontalProgressBar.getVisibility() != View.VISIBLE) {
            mHorizontalProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The value is truncated toward zero for both the text and the bar, with no clamping: 42.9
     * shows "42%" and sets progress 42. The status is left unchanged, so the percentage is only
     * seen while IN_PROGRESS.
     */
    public void setUpdatingProgress(final float updatingProgress) {
        mQuickGPSPercent.setText(String.format("%d%%", (int)updatingProgress));
        mHorizontalProgressBar.setProgress((int)updatingProgress);
    }

    public QuickGPSUpdatingStatus getQuickGPSUpdatingStatus() {
        return mUpdatingStatus;
    }

    /**
     * Sets the status of QuickGPS file updating
     * @param updatingStatus the QuickGPSUpdatingStatus
     */
    public void setQuickGPSUpdatingStatus(final QuickGPSUpdatingStatus updatingStatus) {
        mUpdatingStatus = updatingStatus;
        // A null status is stored and then throws NullPointerException at this switch.
        switch(updatingStatus) {
            case IN_PROGRESS:
                setProgress(true);
                break;
            case SUCCESS:
                setProgress(false);
                // Only the finished states change the icon; IN_PROGRESS keeps the previous icon,
                // hidden.
                mQuickGPSStatusImage.setImageResource(R.drawable.ic_check);
                break;
            case FAILED:
                setProgress(false);
                mQuickGPSStatusImage.setImageResource(R.drawable.ic_cross);
                break;
        }
    }

    /**
     * true shows subtitle, bar and percentage and hides separator and icon; false inverts each of
     * the five.
     */
    private void setProgress(final boolean isInProgress) {
        if (isInProgress) {
            showSubtitle();
            showHorizontalProgressBar();
            hideSeparatorView();
            showQuickGPSPercentView();
            hideQuickGPSStatusImageView();
        } else {
            hideSubtitle();
            hideHorizontalProgressBar();
            showSeparatorView();
            hideQuickGPSPercentView();
            showQuickGPSStatusImageView();
        }
    }
    /**
     * FAILED is also the initial state applied in initViews.
     */
    public enum QuickGPSUpdatingStatus {
        IN_PROGRESS,
        SUCCESS,
        FAILED
    }
}
