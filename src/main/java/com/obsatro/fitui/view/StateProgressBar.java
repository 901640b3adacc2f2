/*
 * Abstract base for a spinning progress indicator. Each constructor inflates the progress_bar
 * layout into the view itself and keeps its ImageView, along with a rotation animation loaded from
 * progress_bar_rotator. It then calls two hooks that subclasses supply: initAdditionalViews to add
 * their own children, and setInitialState to choose the first visible state. Both hooks run inside
 * the superclass constructor, before any subclass field initialisers have run. From then on,
 * subclasses drive the indicator through the protected show, hide, drawable and rotation methods,
 * which all act on the one ImageView and the one Animation.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.malibu.viewkit.R;

/**
 * Handy implementation of a progress bar with state transitions.
 */
@SuppressWarnings("PMD.UnnecessaryAnnotationEvenIfJustPublic")
public abstract class StateProgressBar extends RelativeLayout
{
    // ///////////////////////////////////////////////////////////////////////
    // Constants
    // ///////////////////////////////////////////////////////////////////////

    @SuppressWarnings("PMD.ValidTagName")
    public static final String TAG = StateProgressBar.class.getSimpleName();
    // ///////////////////////////////////////////////////////////////////////
    // Members
    // ///////////////////////////////////////////////////////////////////////

    private ImageView mProgressBar;

    /**
     * One Animation instance is shared by startRotation, isRotating and stopRotation; isRotating
     * reads its started and ended flags.
     */
    private Animation mRotation;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors
    // ///////////////////////////////////////////////////////////////////////

    public StateProgressBar(final Context context)
    {
        super(context);

        init(context);
    }

    public StateProgressBar(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public StateProgressBar(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        init(context);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////////

    public final void init(final Context context)
    {
        initViews(context);

        // Asks for a new layout pass, since children were added after the super constructor
        // finished.
        requestLayout();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Protected methods
    // ///////////////////////////////////////////////////////////////////////

    protected final void showProgressBar()
    {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected final void hideProgressBar()
    {
        mProgressBar.setVisibility(View.GONE);
    }

    protected final void setProgressBarDrawable(final int drawableID)
    {
        // Replaces the image only; visibility and any running rotation on the view are left as
        // they are.
        mProgressBar.setImageDrawable(getResources().getDrawable(drawableID));
    }

    protected final void startRotation()
    {
        mProgressBar.startAnimation(mRotation);
    }

    protected final boolean isRotating()
    {
        // True only between the animation's first drawn frame and its end; it is false after
        // startRotation until a frame is drawn, and false again once stopRotation has reset the
        // animation.
        return mRotation.hasStarted() && !mRotation.hasEnded();
    }

    protected final void stopRotation()
    {
        // cancel ends the animation, and reset clears its started and ended flags so that
        // isRotating reads false and the same instance can start again. clearAnimation then
        // detaches it from the view.
        mRotation.cancel();
        mRotation.reset();
        mProgressBar.clearAnimation();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private methods
    // ///////////////////////////////////////////////////////////////////////

    private void initViews(final Context context)
    {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout's views directly to this layout, so
        // findViewById below can locate the progress image.
        layoutInflater.inflate(R.layout.progress_bar, this);

        mProgressBar = (ImageView)findViewById(R.id.mysports_progressbar_bar);

        mRotation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_bar_rotator);

        // The hooks run last, after mProgressBar and mRotation exist, so setInitialState may
        // safely call showProgressBar or startRotation.
        initAdditionalViews(context);

        setInitialState();
    }

    protected abstract void setInitialState();

    protected abstract void initAdditionalViews(Context context);
}
