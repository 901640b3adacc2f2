package com.obsatro.fitui.roundbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.SquareImageView;
import com.obsatro.malibu.viewkit.R;

/**
 * RoundButton is a custom layout view that can be used to show buttons that are backed with a circular image. The main
 * purpose of this is to provide a button that will be still circular even if it is assigned a rectangular view.
 *
 */
public class RoundButton extends RelativeLayout {

    private static final String TAG = "RoundButton";

    protected SquareImageView mBackgroundImage;

    protected ImageView mImage;

    private Drawable mPendingBackground;

    /**
     * <p>
     * Constructor for RoundButton.
     * </p>
     *
     * @param context
     *            the context to use
     */
    public RoundButton(Context context) {
        this(context, null);
    }

    /**
     * <p>
     * Constructor for RoundButton.
     * </p>
     *
     * @param context
     *            the context to use
     * @param attrs
     *            the attribute set to use
     */
    public RoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.roundButtonStyle);
    }

    /**
     * <p>
     * Constructor for RoundButton.
     * </p>
     *
     * @param context
     *            the context to use
     * @param attrs
     *            the attribute set to use
     * @param defStyle
     *            the default style to use
     */
    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Child views are created during construction. Subclasses overriding initViews must still
        // assign mBackgroundImage and mImage, because setImage, and setBackground once construction
        // has finished, use them with no null check.
        initViews(context);
    }

    /**
     * <p>
     * Creates the circular background view and the centered image view.
     * </p>
     *
     * @param context
     *            the context to use
     */
    protected void initViews(Context context) {
        // The background is added first, so it is drawn beneath the icon.
        initBackgroundImage(context);
        initImage(context);
    }

    private void initBackgroundImage(Context context) {
        mBackgroundImage = new SquareImageView(context);
        mBackgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.selector_btn_round));
        if (mPendingBackground != null) {
            mBackgroundImage.setImageDrawable(mPendingBackground);
        }

        // Fixed pixel size from dimens, centred in the parent, so the image does not stretch with
        // the layout's own bounds.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getResources()
                .getDimensionPixelSize(R.dimen.round_button_height), getResources().getDimensionPixelSize(
                R.dimen.round_button_width));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mBackgroundImage, lp);
    }

    private void initImage(Context context) {
        // Same size and centring as the background, so the icon sits in the middle of the circle.
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(getResources()
                .getDimensionPixelSize(R.dimen.round_button_height), getResources().getDimensionPixelSize(
                R.dimen.round_button_width));
        imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mImage = new ImageView(context);
        addView(mImage, imageLayoutParams);
    }

    /**
     * Sets the image for the button. This image is the centered icon on the circular background.
     *
     * @param drawable
     *            the image to use
     */
    public void setImage(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    /**
     * Sets the background image for the button. This image is the circular background.
     *
     * @param drawable
     *            the image to use
     */
    @Override
    public void setBackground(Drawable drawable) {
        if (mBackgroundImage == null) {
            // Called by the superclass constructor before the child views exist.
            mPendingBackground = drawable;
            return;
        }
        mBackgroundImage.setImageDrawable(drawable);
    }
}
