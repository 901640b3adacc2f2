/*
 * Draws a track with an inner bar whose start edge, marked by a thumb image, follows the finger,
 * and reports the bar's offset as a percentage of the draggable range. Touch events on the whole
 * view go to dragSlidingThumb, which clamps the raw screen x between the limits from
 * calculateLimits, turns it into a left or right margin on the bar depending on orientation, and
 * passes the resulting percentage to an OnDragListener. calculateInitialPosition uses the same
 * scale in reverse, so show, animateOpen and the first onLayout place the bar at the percentage
 * set by setInitialPercentage. setOrientation must run before any color change or touch, because
 * only it creates the background drawable that setPressed and setBackgroundColors recolor.
 */
package com.obsatro.malibu.viewkit.tags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.malibu.viewkit.R;

/**
 * View with a draggable slider.
 * Computes position of slider relative to the view
 */
public class DraggableView extends RelativeLayout {

    /**
     * Length in milliseconds of the close animation; animateOpen takes its duration as an argument
     * instead.
     */
    public static final int ANIMATE_DURATION = 500;

    /**
     * Thumb image placed inside the bar at its start edge; its width sets how far the limits are
     * pulled in.
     */
    private ImageView mSlidingThumb;
    private Orientation mOrientation = Orientation.LEFT_TO_RIGHT;

    /**
     * Bar that fills the view and is shortened from its start side by a margin; that margin is the
     * slider's position.
     */
    private RelativeLayout mVariableSlider;
    /**
     * Margin in pixels matching mInitialPercentage, recomputed each time the limits are
     * recalculated; animateClose starts from it.
     */
    private int mInitialPosition;
    /**
     * Percent of the draggable range on a 0 to 100 scale, since calculateInitialPosition divides
     * it by 100.
     */
    private float mInitialPercentage = 0f;

    private int mCurrentPositionX;
    /**
     * Screen x bounds the touch is clamped to, kept in screen coordinates so they compare directly
     * with MotionEvent.getRawX.
     */
    private int mLeftLimit;
    private int mRightLimit;

    /**
     * Screen x of this view's left and right edges as of the last calculateLimits call.
     */
    private int mLeft;
    private int mRight;
    private int mWidthSlidingThumb;

    /**
     * Set once repositionLayout runs, so onLayout places the slider only on the first layout and
     * later layouts keep the dragged margin.
     */
    private boolean mInitialPositionUpdated = false;

    private OnDragListener mListener;
    private int mBackgroundColor;
    private int mBackgroundColorPressed;
    private PaintDrawable mBackgroundDrawable;

    // Listener for drag event
    public interface OnDragListener {
        /**
         * Receives the bar's margin as a percentage of the range between the limits, e.g. 25.0 for
         * a quarter of the range.
         */
        void onMove(float percentageOfChange, Orientation orientation);

        /**
         * Called on finger up or cancel, whether or not the slider moved.
         */
        void onMovingFinished();
    }

    // Supported display orientations
    public enum Orientation {
        RIGHT_TO_LEFT, LEFT_TO_RIGHT
    }

    public DraggableView(Context context) {
        this(context, null);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public DraggableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    public void setListener(OnDragListener listener) {
        mListener = listener;
    }

    /**
     * Set an initial offset of slider from the start of the element
     *
     * @param initialPercentage
     *         - offset expressed in percentage
     */
    public void setInitialPercentage(float initialPercentage) {
        mInitialPercentage = initialPercentage;
    }

    /**
     * Set the behaviour of the view in LEFT_TO_RIGHT or RIGHT_TO_LEFT mode
     */
    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
        RelativeLayout.LayoutParams sliderLayoutParams =
                (RelativeLayout.LayoutParams) mSlidingThumb.getLayoutParams();

        // Pins the thumb to the start side of the bar; the opposite rule is cleared with 0 so both
        // sides are never set at once.
        if (mOrientation == Orientation.LEFT_TO_RIGHT) {
            sliderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            sliderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            sliderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            sliderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        mSlidingThumb.setLayoutParams(sliderLayoutParams);
        // Refresh background
        createBackgroundShape(mBackgroundColor);
    }

    /**
     * Hide the slider
     */
    public void hideSlider() {
        mVariableSlider.setVisibility(INVISIBLE);
    }

    /**
     * Show the slider
     */
    public void showSlider() {
        mVariableSlider.setVisibility(VISIBLE);
    }

    /**
     * Needs setOrientation to have run first, because updateBackgroundColor recolors the drawable
     * that only createBackgroundShape creates.
     */
    public void setBackgroundColors(int color, int colorPressed) {
        mBackgroundColor = color;
        mBackgroundColorPressed = colorPressed;
        updateBackgroundColor(mBackgroundColor);
    }

    /**
     * Animate open.
     */
    public void animateOpen(int duration) {
        // Use a hardware layer during the animation
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Limits and the target margin come from the current size and screen position, so the view
        // must already be laid out.
        calculateLimits();
        mInitialPosition = calculateInitialPosition();

        // Set margin to be the same size as the view
        setMargin(getWidth());

        // Animate from the current width to the initial position
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getWidth(), mInitialPosition);
        // A starting margin equal to the width leaves the bar no room, so the animation grows it
        // from nothing; width 500 and an initial margin of 115 animate the margin from 500 down to
        // 115 over duration milliseconds.
        valueAnimator.setDuration(duration);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setMargin((Integer) animation.getAnimatedValue());
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Recomputes limits after the animation in case the view moved, and marks the
                // position as applied so onLayout does not reset it.
                repositionLayout();
                // Restore layer type
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimator.start();
    }

    /**
     * Show the slider at its initial position.
     * Used in tests.
     */
    @VisibleForTesting
    public void show() {
        // Same placement as animateOpen without animation; repositionLayout then recalculates and
        // sets the same margin again.
        calculateLimits();
        mInitialPosition = calculateInitialPosition();
        setMargin(mInitialPosition);
        repositionLayout();
    }

    /**
     * Animate close
     */
    public void animateClose() {
        // Use a hardware layer during the animation
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Snaps back to the initial margin first, dropping any dragged offset, then animates the
        // margin to 0 so the bar fills the whole width.
        setMargin(mInitialPosition);
        // Animate from the initial position to 0
        ValueAnimator valueAnimator = ValueAnimator.ofInt(mInitialPosition, 0);
        valueAnimator.setDuration(ANIMATE_DURATION);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setMargin((Integer) animation.getAnimatedValue());
            }
        });

        // The hardware layer is released on both end and cancel.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        valueAnimator.start();
    }

    /**
     * Set the selected state for the slider
     */
    public void select(boolean isSelected) {
        setPressed(isSelected);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The bar is recolored before the framework handles the pressed state; touch down and up
        // reach here through dragSlidingThumb.
        updateBackgroundColor(pressed ? mBackgroundColorPressed : mBackgroundColor);
        super.setPressed(pressed);
    }

    private void createBackgroundShape(int color) {
        // A new drawable replaces the previous one on each call and is painted with the given
        // color.
        mBackgroundDrawable = new PaintDrawable();
        mBackgroundDrawable.setShape(new RectShape());

        float dimenCornerRadius = getResources().getDimension(R.dimen.draggable_view_diameter);
        // Corner radii are eight floats, an x and y radius per corner clockwise from top left;
        // only the start side, where the thumb sits, is rounded.
        if (mOrientation == Orientation.LEFT_TO_RIGHT) {
            mBackgroundDrawable.setCornerRadii(new float[]{
                    dimenCornerRadius, dimenCornerRadius, // top left
                    0, 0, // top right
                    0, 0, // bottom right
                    dimenCornerRadius, dimenCornerRadius}); // bottom left
        } else {
            mBackgroundDrawable.setCornerRadii(new float[]{
                    0, 0, // top left
                    dimenCornerRadius, dimenCornerRadius, // top right
                    dimenCornerRadius, dimenCornerRadius, // bottom right
                    0, 0}); // bottom left
        }
        mBackgroundDrawable.getPaint().setColor(color);

        mVariableSlider.setBackground(mBackgroundDrawable);
    }

    private void updateBackgroundColor(int color) {
        mBackgroundDrawable.getPaint().setColor(color);
        // mutate forces the drawable to update
        mBackgroundDrawable.mutate();
        // Setting the same drawable again and invalidating makes the bar redraw with the new paint
        // color.
        mVariableSlider.setBackground(mBackgroundDrawable);
        mVariableSlider.invalidate();
    }

    /**
     * Shared by onLayout, show and the end of animateOpen.
     */
    private void repositionLayout() {
        // Reset limits
        calculateLimits();
        mInitialPosition = calculateInitialPosition();

        setMargin(mInitialPosition);
        mInitialPositionUpdated = true;
    }

    private void setMargin(int margin) {
        LayoutParams sliderLayoutParams =
                (LayoutParams) mVariableSlider.getLayoutParams();
        // Only the start-side margin is written; the other side's margin keeps its value.
        if (mOrientation == Orientation.LEFT_TO_RIGHT) {
            sliderLayoutParams.leftMargin = margin;
        } else {
            sliderLayoutParams.rightMargin = margin;
        }
        mVariableSlider.setLayoutParams(sliderLayoutParams);
    }

    private void calculateLimits() {
        // Thumb width is 0 until the thumb is laid out. Example: view at screen x 100, width 500,
        // thumb 40 wide gives limits 100 to 560 for LEFT_TO_RIGHT and 140 to 600 for
        // RIGHT_TO_LEFT.
        int[] locationOnScreen = new int[2];
        getLocationOnScreen(locationOnScreen);
        mLeft = locationOnScreen[0];
        mRight = mLeft + getWidth();
        mWidthSlidingThumb = mSlidingThumb.getRight() - mSlidingThumb.getLeft();

        mLeftLimit = mLeft;
        mRightLimit = mRight;

        // Allow the sliding thumb to stay within the boundaries of attached view
        if (mOrientation == Orientation.LEFT_TO_RIGHT) {
            mRightLimit = mRight - mWidthSlidingThumb;
        } else if (mOrientation == Orientation.RIGHT_TO_LEFT) {
            mLeftLimit = mLeft + mWidthSlidingThumb;
        }
    }

    private int calculateInitialPosition() {
        // The range is the view width minus the thumb width; with range 460 and 25 percent the
        // result is (int)(25 * 460 / 100f) = 115, truncated toward zero.
        int maxWidth = mRightLimit - mLeftLimit;
        int initialPosition = (int) (mInitialPercentage * maxWidth / 100f);
        return initialPosition;
    }

    private float calculateChangePercentage(int limitStart, int limitEnd,
                                            LayoutParams sliderLayoutParams) {
        // Inverse of calculateInitialPosition: the active side's margin over the range, so a
        // margin of 115 over 460 gives 25.0.
        int currentPosition = sliderLayoutParams.leftMargin;
        if (mOrientation == Orientation.RIGHT_TO_LEFT) {
            currentPosition = sliderLayoutParams.rightMargin;
        }
        // Floored at 1 so a thumb as wide as the view does not divide by zero.
        int maxWidth = Math.max(limitEnd - limitStart, 1);
        return currentPosition * 100.0f / maxWidth;
    }

    private void initLayout(Context context) {
        // Normal and pressed colors start from the same resource until setBackgroundColors changes
        // them; the view's own background shows beside the bar.
        mBackgroundColor = getResources().getColor(R.color.tomtom_green);
        mBackgroundColorPressed = getResources().getColor(R.color.tomtom_green);
        setBackgroundColor(getResources().getColor(R.color.silver));

        // The thumb must exist before initSlider, which adds it into the bar.
        initSlidingThumb(context);
        initSlider(context);
    }

    // Create main part of the slider
    private void initSlider(Context context) {
        mVariableSlider = new RelativeLayout(context);
        LayoutParams sliderParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        addView(mVariableSlider, sliderParams);

        LayoutParams sliderThumbParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mVariableSlider.addView(mSlidingThumb, sliderThumbParams);

        // Handle slider movement
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dragSlidingThumb(event);
                // Consuming the down event keeps the move and up events of the gesture arriving
                // here.
                return true;
            }
        });
    }

    private void dragSlidingThumb(MotionEvent event) {
        mCurrentPositionX = (int) event.getRawX();
        LayoutParams sliderLayoutParams;
        final int action = event.getAction();
        // ACTION_MASK strips the pointer index bits so multi-touch actions still match these
        // cases.
        switch (action & MotionEvent.ACTION_MASK) {
            // A press only recolors the bar; the slider does not follow the finger until the first
            // move.
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (mListener != null) {
                    mListener.onMovingFinished();
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // If the view is narrower than the thumb the left limit exceeds the right one, the
                // value ends at the right limit and the range check below skips the move.
                if (mCurrentPositionX < mLeftLimit) {
                    mCurrentPositionX = mLeftLimit;
                }
                if (mCurrentPositionX > mRightLimit) {
                    mCurrentPositionX = mRightLimit;
                }

                if (mCurrentPositionX >= mLeftLimit
                        && mCurrentPositionX <= mRightLimit) {
                    sliderLayoutParams = (LayoutParams) mVariableSlider
                            .getLayoutParams();
                    // A second cap that also leaves room for the minimum width; with minimum width
                    // 0 it equals the range, e.g. 500 - 0 - 40 = 460.
                    final int maximalMargin = getWidth() - getMinimumWidth()
                            - mWidthSlidingThumb;
                    if (mOrientation == Orientation.LEFT_TO_RIGHT) {
                        // Distance from the view's left edge: raw x 300 with the left edge at 100
                        // gives a margin of 200.
                        int newMargin = mCurrentPositionX - mLeft;
                        if (newMargin > maximalMargin) {
                            newMargin = maximalMargin;
                        }
                        sliderLayoutParams.leftMargin = newMargin;
                    } else {
                        // Measured from the right edge, so dragging left grows the margin.
                        int newMargin = mRight - mCurrentPositionX;
                        if (newMargin > maximalMargin) {
                            newMargin = maximalMargin;
                        }
                        sliderLayoutParams.rightMargin = newMargin;
                    }
                    mVariableSlider.setLayoutParams(sliderLayoutParams);

                    if (mListener != null) {
                        // The percentage is computed from the margin just set, so the listener
                        // sees the capped value.
                        mListener.onMove(
                                calculateChangePercentage(mLeftLimit, mRightLimit,
                                        sliderLayoutParams), mOrientation);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initSlidingThumb(Context context) {
        mSlidingThumb = new ImageView(context);
        mSlidingThumb.setImageDrawable(
                getResources().getDrawable(R.drawable.slider_small_circle));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs after super.onLayout so the thumb has its laid-out width when the limits are
        // computed.
        super.onLayout(changed, left, top, right, bottom);

        if (!mInitialPositionUpdated) {
            repositionLayout();
        }
    }

}
