package com.obsatro.fitui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.malibu.viewkit.R;

/**
 * This class represents a Progressbar, which can be activated and deactivated.
 * 
 * Sub classes must describe all the necessary resources, as well as any additional views which may be needed for them
 * to display additional, context specific functionality when the progressbar is active or deactivated, by implementing
 * the following methods:<br>
 * 
 * {@link #getProgressBarActiveDrawableId()}<br>
 * {@link #getProgressBarPassiveDrawableId()}<br>
 * {@link #hideProgressBarWhenPassive()}<br>
 * {@link #initAdditionalViews(Context)}<br>
 * {@link #setAdditionalViewsActive()}<br>
 * {@link #setAdditionalViewsPassive()}<br>
 * 
 */
public abstract class ProgressBar extends RelativeLayout {

    /**
     * Class doc: the subclass hooks run inside this class's constructor, before the subclass's own
     * fields are initialised, so those hooks cannot rely on such fields.
     */
    private ImageView mProgressBar;
    private Animation mRotation;

    /**
     * Class constructor taking a context. Use this constructor to create Progressbar objects from your own code.
     * 
     * @param context
     *            The context to create the Progressbar in.
     */
    public ProgressBar(final Context context) {
        super(context);
        init(context);
    }

    /**
     * Class constructor taking a context and a set of attributes. This constructor allows to create Progressbar objects
     * from a layout.
     * 
     * @param context
     *            The context to create the Progressbar in.
     * @param attrs
     *            The attributes containing the set attributes from a layout.
     */
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Class constructor taking a context and a set of attributes. This constructor allows to create Progressbar objects
     * from a layout.
     * 
     * @param context
     *            The context to create the Progressbar in.
     * @param attrs
     *            The attributes containing the set attributes from a layout.
     * @param defaultStyle
     *            The default style for the Progressbar.
     */
    public ProgressBar(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        init(context);
    }

    /**
     * Handles any global setup which may need to be setup when the view is created. Presently init inflates the
     * Progressbar layout and requests a layout pass.
     * 
     * @param context
     *            The context to use
     */
    public final void init(Context context) {
        // This is final and runs from every constructor. It inflates the layout and calls the
        // subclass hooks.
        initViews(context);
        requestLayout();
    }

    /**
     * Initializes the layout of the Progressbar
     * 
     * @param context
     *            The context to use
     */
    private void initViews(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.progress_bar, this);

        mProgressBar = ((ImageView) findViewById(R.id.mysports_progressbar_bar));

        // A single rotation animation is shared by every start and stop.
        mRotation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_bar_rotator);

        mProgressBar.setImageDrawable(getProgressBarPassiveDrawableId());
        if (hideProgressBarWhenPassive()) {
            // The bar starts out INVISIBLE, which keeps its space. After stopProgress it becomes
            // GONE, which takes none.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        initAdditionalViews(context);
    }

    /**
     * Activates the progress bar.
     */
    public final void startProgress() {
        mProgressBar.setImageDrawable(getProgressBarActiveDrawableId());
        if (hideProgressBarWhenPassive()) {
            mProgressBar.setVisibility(View.VISIBLE);

        }
        // Starting again restarts the rotation.
        mProgressBar.startAnimation(mRotation);
        setAdditionalViewsActive();

        requestLayout();
    }

    /**
     * Deactivates the progress bar.
     */
    public final void stopProgress() {
        // The animation is cancelled and then reset, so the next start begins from the initial
        // rotation.
        mRotation.cancel();
        mRotation.reset();
        mProgressBar.clearAnimation();
        mProgressBar.setImageDrawable(getProgressBarPassiveDrawableId());
        if (hideProgressBarWhenPassive()) {
            mProgressBar.setVisibility(View.GONE);

        }
        setAdditionalViewsPassive();

        requestLayout();
    }

    /**
     * @return Drawable for the progressbar when activated
     */
    protected abstract Drawable getProgressBarActiveDrawableId();

    /**
     * @return Drawable for the progressbar when deactivated
     */
    protected abstract Drawable getProgressBarPassiveDrawableId();

    /**
     * @return true when the progress bar should be hidden when it's deactivated, false otherwise
     */
    protected abstract boolean hideProgressBarWhenPassive();

    /**
     * Inflate, load and do any additional operations on any additional views required for your layout.
     * 
     * @param context
     *            The context to use
     */
    protected abstract void initAdditionalViews(Context context);

    /**
     * Do any operations on any additional views required for your layout, when activated
     */
    protected abstract void setAdditionalViewsActive();

    /**
     * Do any operations on any additional views required for your layout, when deactivated
     */
    protected abstract void setAdditionalViewsPassive();

}
