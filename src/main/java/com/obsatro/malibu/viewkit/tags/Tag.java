/*
 * Base view for a tag marker that switches between a larger pin image and a small dot image, with
 * each subclass supplying its two backgrounds and its TagType. togglePin swaps the background and
 * shifts the RelativeLayout margins, and init runs it on then off so every new tag starts as a dot
 * with layout params attached. Touches go to a TouchDetector before normal ImageView handling, and
 * an additional listener set on the tag is handed to that detector.
 */
package com.obsatro.malibu.viewkit.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.TouchDetector;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.model.TagType;

/**
 * Main class for displaying Tags.
 */
public abstract class Tag extends ImageView {
    /**
     * Set only by the model constructor; the other constructors leave it null.
     */
    protected TagModel mTagModel;
    private TouchDetector mTouchDetector;
    private TouchDetector.OnTouchAdditionalListener mAdditionalTouchListener;

    /**
     * Starts false so the first togglePin(true) in init is not skipped.
     */
    private boolean mToggled = false;

    /**
     * Constructor
     */
    public Tag(final Context context) {
        super(context);
        init();
    }

    public Tag(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public Tag(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    /**
     * Constructor with tag model
     */
    public Tag(final Context context, final TagModel data) {
        super(context);
        mTagModel = data;

        init();
    }

    public void init() {
        // Created before any touch can arrive, since onTouchEvent and setAdditionalTouchListener
        // use it without a null check.
        mTouchDetector = new TouchDetector();
        setBackgroundResource(R.drawable.tag_pin);
        setClickable(true);

        // Initialize shape
        togglePin(true);
        // Ends in the dot state: the left margin goes to minus the side margin and back to 0, and
        // the top margin becomes tag_dot_margin_top.
        togglePin(false);
    }

    /**
     * Toggle the pin view on or off.
     */
    public void togglePin(final boolean toggle) {
        // A call with the current state changes nothing, so a margin shift is never applied twice
        // in a row.
        if (toggle != mToggled) {
            RelativeLayout.LayoutParams relativeLayoutParams =
                    (RelativeLayout.LayoutParams) getLayoutParams();

            // A tag not yet attached has no params, so a WRAP_CONTENT set with zero margins is
            // made.
            if (relativeLayoutParams == null) {
                relativeLayoutParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.setMargins(0, 0, 0, 0);
            }

            mToggled = toggle;

            if (toggle) {
                // Set pin view
                setFullBackground();
                // Moves left by the side margin and clears top and bottom; with leftMargin 100 and
                // a side margin of 8 the pin sits at 92, and toggling back returns it to 100.
                relativeLayoutParams.setMargins(relativeLayoutParams.leftMargin -
                                                        getResources().getDimensionPixelSize(
                                                                R.dimen.tag_dot_margin_sides), 0,
                                                relativeLayoutParams.rightMargin, 0);
            } else {
                // Set dot view
                setDotBackground();
                // Moves right by the side margin and down by the top margin, undoing the pin's
                // shift.
                relativeLayoutParams.setMargins(relativeLayoutParams.leftMargin +
                                                        getResources().getDimensionPixelSize(
                                                                R.dimen.tag_dot_margin_sides),
                                                getResources().getDimensionPixelSize(
                                                        R.dimen.tag_dot_margin_top),
                                                relativeLayoutParams.rightMargin, 0);
            }

            setLayoutParams(relativeLayoutParams);
        }
    }

    protected abstract void setFullBackground();

    protected abstract void setDotBackground();

    public abstract TagType getTagType();

    /**
     * Move the Tag to the offset passed to the function.
     * Updates the left margin of the view.
     */
    public void setLeftOffset(final int offset) {
        // Assumes RelativeLayout params as set up by init; the offset replaces the left margin
        // that togglePin later shifts.
        RelativeLayout.LayoutParams relativeLayoutParams =
                (RelativeLayout.LayoutParams) getLayoutParams();
        relativeLayoutParams.setMargins(
                offset, relativeLayoutParams.topMargin, relativeLayoutParams.rightMargin,
                relativeLayoutParams.bottomMargin);
        setLayoutParams(relativeLayoutParams);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The detector sees every event first; returning the ImageView result keeps normal click
        // handling.
        mTouchDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public TagModel getTagModel() {
        return mTagModel;
    }

    public void setAdditionalTouchListener(
            final TouchDetector.OnTouchAdditionalListener additionalTouchListener) {
        this.mAdditionalTouchListener = additionalTouchListener;
        mTouchDetector.setOnTouchAdditionalListener(mAdditionalTouchListener);
    }

}
