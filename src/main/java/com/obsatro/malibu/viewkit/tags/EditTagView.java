/*
 * Builds, in code, a tag editor row: a play button and a begin-time label on the left, an audio
 * button and a length label on the right, and a central slider holding two DraggableView handles
 * with a thumb image between them. setTag loads colours and sizes from a TagModel. Each handle
 * drag comes back through onMove, which writes the new percentage into the model and tells the
 * OnTagChangedListener. show and animateOpen size the handles from the tag's offset and place the
 * thumb on their boundary; if the view has no width yet, a flag defers that work to onLayout.
 * animateClose chains timed animations that end with the view GONE and an OnAnimationListener
 * callback, so setTag must come before any show, open or close.
 */
package com.obsatro.malibu.viewkit.tags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.QuantityLabelCTime;
import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.TouchDetector;
import com.obsatro.malibu.viewkit.WidthAnimation;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.timeline.AudioButton;
import com.obsatro.malibu.viewkit.timeline.PlayButton;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Allows editing a tag visually on the timeline.
 */
public class EditTagView extends RelativeLayout implements DraggableView.OnDragListener {

    /**
     * Values for the Orientation IntDef taken by show(int, boolean, int): PORTRAIT hides the
     * labels and buttons, and any other value shows them.
     */
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;

    /**
     * Milliseconds for the thumb's slide to its target when show is asked to animate.
     */
    private static final int TRANSLATE_IMAGE_BUTTON_ANIMATION_DURATION = 300;
    /**
     * Milliseconds handed to each handle's animateOpen once the thumb slide ends.
     */
    private static final int RESIZE_DRAGGABLE_VIEW_ANIMATION_DURATION = 100;

    private ThumbViewWithBackground mCenterImageView;
    private QuantityLabelCTime mBeginTimeLabel;
    private QuantityLabelCTime mLengthTimeLabel;
    private PlayButton mPlayButton;
    private AudioButton mAudioButton;

    /**
     * Set by setTag or setCenterImageDrawable, but only applied to the thumb inside animateOpen,
     * and only when non-null.
     */
    private Drawable mCenterImageDrawable;

    /**
     * Becomes true once handle widths have been set from a real layout, so later onLayout passes
     * do not run updateLayout again and overwrite widths set by show or animateOpen.
     */
    private boolean mInitialPositionUpdated = false;
    /**
     * Set when animateOpen runs before the view has a width; onLayout clears it and reruns
     * animateOpen with no animation.
     */
    private boolean mFireAnimationAfterOnLayout = false;
    /**
     * Same deferral as above, but for show().
     */
    private boolean mShowAfterOnLayout = false;

    private DraggableView mLeftDraggableView;
    private DraggableView mRightDraggableView;
    private RelativeLayout mSlider;
    private TagModel mTag;
    private OnTagChangedListener mOnTagChangedListener;

    /**
     * Called once, at the very end of the animateClose chain.
     */
    public OnAnimationListener mOnAnimationListener;

    /**
     * Thumb X inside the slider, set only when animateOpen gets a positive fromRawX; animateClose
     * uses it as the starting width of the left handle and stays at 0 otherwise.
     */
    private float mCurrentLeft = 0;

    /**
     * Mirrors the play button's checked state; togglePlay reads this flag, not the button.
     */
    private boolean mIsPlayed;
    /**
     * Receives the thumb's raw touch events; its extra listener is attached only while the view is
     * in a window.
     */
    private TouchDetector mTouchDetector;
    private TouchDetector.OnTouchAdditionalListener mAdditionalTouchListener;

    public EditTagView(final Context context) {
        this(context, null);
    }

    public EditTagView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.editTagStyle);
    }

    public EditTagView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mTouchDetector = new TouchDetector();

        // Falls back to the R.style.EditTag style when neither the XML nor the theme attribute
        // supplies values; the TypedArray is only read inside initLayout, so it can be recycled
        // right after.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTagView, defStyleAttr, R.style.EditTag);
        initLayout(context, a);
        a.recycle();
    }

    private void initLayout(final Context context, final TypedArray a) {
        final Drawable centerDrawable = a.getDrawable(R.styleable.EditTagView_centerDrawable);
        // Read in pixels, then divided by screen density before it reaches the labels, e.g. 24 px
        // at density 2.0 gives 12.
        final float timeLabelTextSibePx = a.getDimension(R.styleable.EditTagView_editTagTimeLabel_textSize, -1);
        final float timeLabelTextSizeDp = timeLabelTextSibePx / getResources().getDisplayMetrics().density;
        final int timeLabelTextColor = a.getColor(R.styleable.EditTagView_editTagTimeLabel_textColor, Color.BLACK);

        // The begin label is placed right of the play button by id, and the length label left of
        // the audio button.
        initPlayButton(context);
        initBeginTimeLabel(context, timeLabelTextSizeDp, timeLabelTextColor);
        initSlider(context, centerDrawable);
        initAudioButton(context);
        initLengthTimeLabel(context, timeLabelTextSizeDp, timeLabelTextColor);
    }

    /**
     * ACTION_MASK strips the pointer index bits, so a second finger's POINTER_DOWN/UP is still
     * recognised. MOVE, CANCEL and other actions leave the pressed state as it is.
     */
    private void togglePressedState(MotionEvent motionEvent) {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                togglePressedStateChildren(true);
                break;
            case MotionEvent.ACTION_UP:
                togglePressedStateChildren(false);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                togglePressedStateChildren(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                togglePressedStateChildren(false);
                break;
            default:
                break;
        }
    }

    /**
     * All three slider parts change together, so the tag shows as one pressed shape.
     */
    private void togglePressedStateChildren(boolean pressed) {
        mLeftDraggableView.select(pressed);
        mRightDraggableView.select(pressed);
        mCenterImageView.select(pressed);
    }

    private void initSlider(final Context context, final Drawable centerDrawable) {
        // The slider spans the parent; its side margins, set by showInPortrait or showInLandscape,
        // define the sliding width that getSlidingWidth computes.
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        mSlider = new RelativeLayout(context, null);
        mSlider.setId(R.id.edit_tag_slide);
        addView(mSlider, layoutParams);

        initLeftDraggableView(context);
        initRightDrawableView(context);
        initCenterImageView(context, centerDrawable);
        // Returning false leaves the event unconsumed.
        mSlider.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                togglePressedState(event);
                return false;
            }
        });

    }

    private void initRightDrawableView(final Context context) {
        mRightDraggableView = new DraggableView(context);
        mRightDraggableView.setId(R.id.edit_tag_right_draggable);
        // The right handle is pinned to the slider's right edge and sits right of the left handle;
        // its minimum width is half a tag width, matching the half-width offset used to centre the
        // thumb.
        mRightDraggableView.setOrientation(DraggableView.Orientation.RIGHT_TO_LEFT);
        mRightDraggableView.setListener(this);
        final int tagWidth = (int)getContext().getResources().getDimension(R.dimen.tag_width);
        mRightDraggableView.setMinimumWidth(tagWidth / 2);

        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.edit_tag_left_draggable);
        mSlider.addView(mRightDraggableView, layoutParams);
    }

    /**
     * The thumb has only a vertical rule, so its horizontal place comes entirely from setX and
     * TRANSLATION_X in show and animateOpen.
     */
    private void initCenterImageView(final Context context, final Drawable centerDrawable) {
        mCenterImageView = new ThumbViewWithBackground(context, centerDrawable);
        mCenterImageView.setId(R.id.edit_tag_center_image);

        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mSlider.addView(mCenterImageView, layoutParams);
        mCenterImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the event is not consumed here.
                if (mTouchDetector != null) {
                    mTouchDetector.onTouchEvent(event);
                }
                return false;
            }
        });
    }

    /**
     * Mirror of the right handle: it grows LEFT_TO_RIGHT from the slider's left edge.
     */
    private void initLeftDraggableView(final Context context) {
        mLeftDraggableView = new DraggableView(context);
        mLeftDraggableView.setOrientation(DraggableView.Orientation.LEFT_TO_RIGHT);
        mLeftDraggableView.setId(R.id.edit_tag_left_draggable);
        mLeftDraggableView.setListener(this);
        final int tagWidth = (int)getContext().getResources().getDimension(R.dimen.tag_width);
        mLeftDraggableView.setMinimumWidth(tagWidth / 2);

        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mSlider.addView(mLeftDraggableView, layoutParams);
    }

    private void initBeginTimeLabel(final Context context, final float timeLabelTextSizeDp, final int timeLabelTextColor) {
        mBeginTimeLabel = new QuantityLabelCTime(context, null, R.style.QuantityLabel);
        mBeginTimeLabel.setValueTextColor(timeLabelTextColor);
        mBeginTimeLabel.setValueTextSize(timeLabelTextSizeDp);
        mBeginTimeLabel.setValueTypeface(Typeface.DEFAULT_BOLD);
        mBeginTimeLabel.setId(R.id.edit_tag_begin_time);
        // The label is timeline_label_width wide and timeline_height tall, with a small gap on its
        // right before the slider.
        final LayoutParams layoutParams = new LayoutParams((int) (context.getResources().getDimension(R.dimen.timeline_label_width)), (int) (context.getResources().getDimension(R.dimen.timeline_height)));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.edit_tag_play_button);
        layoutParams.setMargins(0, 0, (int)context.getResources().getDimension(R.dimen.margin_small), 0);
        addView(mBeginTimeLabel, layoutParams);
    }

    private void initPlayButton(final Context context) {
        mPlayButton = new PlayButton(context);
        mPlayButton.setId(R.id.edit_tag_play_button);
        // A square of timeline_height on each side, at the far left.
        final LayoutParams layoutParams = new LayoutParams((int) (context.getResources().getDimension(R.dimen.timeline_height)), (int) (context.getResources().getDimension(R.dimen.timeline_height)));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(mPlayButton, layoutParams);
    }

    private void initAudioButton(final Context context) {
        mAudioButton = new AudioButton(context);
        mAudioButton.setId(R.id.edit_tag_audio_button);
        // A square of timeline_height on each side, at the far right, with a small right margin.
        final LayoutParams layoutParams = new LayoutParams((int) (context.getResources().getDimension(R.dimen.timeline_height)), (int) (context.getResources().getDimension(R.dimen.timeline_height)));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, 0, (int)context.getResources().getDimension(R.dimen.margin_small), 0);
        addView(mAudioButton, layoutParams);
    }

    private void initLengthTimeLabel(final Context context, final float timeLabelTextSizeDp, final int timeLabelTextColor) {
        final LayoutParams layoutParams = new LayoutParams((int) (context.getResources().getDimension(R.dimen.timeline_label_width)), (int) (context.getResources().getDimension(R.dimen.timeline_height)));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.edit_tag_audio_button);
        mLengthTimeLabel = new QuantityLabelCTime(context, null, R.style.QuantityLabel);
        mLengthTimeLabel.setId(R.id.edit_tag_length_time);
        mLengthTimeLabel.setValueTextColor(timeLabelTextColor);
        mLengthTimeLabel.setValueTextSize(timeLabelTextSizeDp);
        mLengthTimeLabel.setValueTypeface(Typeface.DEFAULT_BOLD);
        addView(mLengthTimeLabel, layoutParams);
    }

    /**
     * The tag must be non-null. One normal/pressed colour pair from the tag's type is applied to
     * all three slider parts. If this runs before the first layout, the widths worked out from
     * getWidth are computed again in onLayout while mInitialPositionUpdated is still false.
     */
    public void setTag(final TagModel tag) {
        mTag = tag;
        mCenterImageDrawable = getResources().getDrawable(mTag.getType().getImageResourceId());
        mRightDraggableView.setBackgroundColors(getResources().getColor(mTag.getType().getColoResourceId()),
                getResources().getColor(mTag.getType().getColoPressedResourceId()));
        mLeftDraggableView.setBackgroundColors(getResources().getColor(mTag.getType().getColoResourceId()),
                getResources().getColor(mTag.getType().getColoPressedResourceId()));
        mCenterImageView.setBackgroundColors(getResources().getColor(mTag.getType().getColoResourceId()),
                getResources().getColor(mTag.getType().getColoPressedResourceId()));
        updateLayout();
    }

    @Override
    public TagModel getTag() {
        return mTag;
    }

    /**
     * Left handle width = slidingWidth * maximumRightLength / maximumLength, and the right handle
     * uses maximumLeftLength; e.g. sliding 600, right 4, left 6, maximum 10 gives left 240 and
     * right 360. The length label gets the tag length times 1000, truncated: 2.5 becomes 2500.
     */
    private void updateLayout() {
        LayoutParams layoutParams = (LayoutParams) mLeftDraggableView.getLayoutParams();
        layoutParams.width = (int) (getSlidingWidth() * mTag.getMaximumRightLength() / mTag.getMaximumLength());
        mLeftDraggableView.setLayoutParams(layoutParams);

        layoutParams = (LayoutParams) mRightDraggableView.getLayoutParams();
        layoutParams.width = (int) (getSlidingWidth() * mTag.getMaximumLeftLength() / mTag.getMaximumLength());
        mRightDraggableView.setLayoutParams(layoutParams);

        mLeftDraggableView.setInitialPercentage(mTag.getInitialLeftPositionPercentage());
        mRightDraggableView.setInitialPercentage(mTag.getInitialRightPositionPercentage());
        mBeginTimeLabel.setTime(0L);
        mLengthTimeLabel.setTime((int)(mTag.getLength() * 1000));
    }

    @Override
    public void onMove(float movePercentage, DraggableView.Orientation orientation) {
        if (orientation == DraggableView.Orientation.LEFT_TO_RIGHT) {
            mTag.setLeftPositionPercentage(movePercentage);
        } else {
            mTag.setRightPositionPercentage(movePercentage);
        }
        mTag.recalculateOffsets();

        float offset = mTag.getUpdatedBeginOffset();
        if (orientation == DraggableView.Orientation.RIGHT_TO_LEFT) {
            offset = mTag.getUpdatedEndOffset();
        }
        if (mOnTagChangedListener != null) {
            mOnTagChangedListener.onChange(mTag, offset);
        }
        mLengthTimeLabel.setTime((int)(mTag.getUpdatedLength() * 1000));
    }

    @Override
    public void onMovingFinished() {
        if (mOnTagChangedListener != null) {
            mOnTagChangedListener.onChangingFinished();
        }
    }

    public interface OnTagChangedListener {
        /**
         * position is the updated begin or end offset, depending on which handle moved.
         */
        void onChange(TagModel tag, float position);
        void onChangingFinished();
    }

    public interface OnAnimationListener {
        void animationCloseFinished();
    }

    /**
     * Changes only the begin label; the length label follows tag edits in onMove.
     */
    public void setTime(long timeInMilliseconds) {
        mBeginTimeLabel.setTimeWithoutRequestLayout(timeInMilliseconds);
    }

    public void setOnTagChangedListener(final OnTagChangedListener onTagChangedListener) {
        this.mOnTagChangedListener = onTagChangedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        togglePressedState(ev);
        return false;
    }

    public void setOnAnimationListener(final OnAnimationListener onAnimationListener) {
        this.mOnAnimationListener = onAnimationListener;
    }

    public void setAdditionalTouchListener(TouchDetector.OnTouchAdditionalListener onTouchAdditionalListener) {
        this.mAdditionalTouchListener = onTouchAdditionalListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTouchDetector.setOnTouchAdditionalListener(mAdditionalTouchListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        mTouchDetector.setOnTouchAdditionalListener(null);
        super.onDetachedFromWindow();
    }

    /**
     * Only stored; the thumb shows it on the next animateOpen.
     */
    public void setCenterImageDrawable(Drawable centerImageDrawable) {
        this.mCenterImageDrawable = centerImageDrawable;
    }

    @VisibleForTesting
    public void show() {
        showInPortrait();
        final int tagWidth = (int) (getContext().getResources().getDimension(R.dimen.tag_width));

        int newLeftDraggableWidth = (int) getCenterImgPosition(getSlidingWidth(), mTag);
        LayoutParams layoutParams = (LayoutParams) mLeftDraggableView.getLayoutParams();
        layoutParams.width = newLeftDraggableWidth;
        mLeftDraggableView.setLayoutParams(layoutParams);

        layoutParams = (LayoutParams) mRightDraggableView.getLayoutParams();
        layoutParams.width = getSlidingWidth() - newLeftDraggableWidth;
        mRightDraggableView.setLayoutParams(layoutParams);

        setVisibility(VISIBLE);

        if (getWidth() == 0) {
            mShowAfterOnLayout = true;
        } else {
            // tagWidth / 2 is integer division, so an odd tag width loses half a pixel.
            float centerImageLeftPosition = newLeftDraggableWidth - tagWidth / 2;
            mCenterImageView.setX(centerImageLeftPosition);
            mLeftDraggableView.show();
            mRightDraggableView.show();
        }
    }

    /**
     * Same handle sizing as show. With a positive fromRawX the thumb starts from the touch point,
     * less the slider's start margin, and then TRANSLATION_X is animated to the boundary. With its
     * layout left at zero, the translation equals the X set by setX. Sliders are hidden during the
     * slide, and each handle runs its own open animation afterwards. Zero durations still fire
     * both listener callbacks.
     */
    private void animateOpen(int fromRawX, int animateTranslateImageDuration, final int animateResizeDraggableViewDuration) {
        final int tagWidth = (int) (getContext().getResources().getDimension(R.dimen.tag_width));

        int newLeftDraggableWidth = (int) getCenterImgPosition(getSlidingWidth(), mTag);
        LayoutParams layoutParams = (LayoutParams) mLeftDraggableView.getLayoutParams();
        layoutParams.width = newLeftDraggableWidth;
        mLeftDraggableView.setLayoutParams(layoutParams);

        layoutParams = (LayoutParams) mRightDraggableView.getLayoutParams();
        layoutParams.width = getSlidingWidth() - newLeftDraggableWidth;
        mRightDraggableView.setLayoutParams(layoutParams);

        setVisibility(VISIBLE);

        if (getWidth() == 0) {
            mFireAnimationAfterOnLayout = true;
        } else {
            // Marked before starting, so a later onLayout does not put back the widths from
            // updateLayout.
            mInitialPositionUpdated = true;
            float centerImageLeftPosition = newLeftDraggableWidth - tagWidth / 2;
            if (fromRawX > 0) {
                LayoutParams param = (LayoutParams) mSlider.getLayoutParams();
                mCurrentLeft = fromRawX - param.getMarginStart();
                mCenterImageView.setX(mCurrentLeft);
            }
            ObjectAnimator translateImage = ObjectAnimator.ofFloat(mCenterImageView, View.TRANSLATION_X, centerImageLeftPosition);
            if (mCenterImageDrawable != null) {
                mCenterImageView.setCenterImageDrawable(mCenterImageDrawable);
            }
            translateImage.setDuration(animateTranslateImageDuration);
            translateImage.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mLeftDraggableView.hideSlider();
                    mRightDraggableView.hideSlider();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mLeftDraggableView.showSlider();
                    mRightDraggableView.showSlider();
                    mLeftDraggableView.animateOpen(animateResizeDraggableViewDuration);
                    mRightDraggableView.animateOpen(animateResizeDraggableViewDuration);
                }
            });
            translateImage.start();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!mInitialPositionUpdated && mTag != null) {
            updateLayout();
            mInitialPositionUpdated = true;
        }

        if (mFireAnimationAfterOnLayout) {
            mFireAnimationAfterOnLayout = false;
            animateOpen(0, 0, 0);
        }

        if (mShowAfterOnLayout) {
            mShowAfterOnLayout = false;
            show();
        }
    }

    /**
     * The handles start closing, and after 500 ms, on the Handler of the calling thread's looper,
     * both widths animate for 500 ms. The left goes from mCurrentLeft to slidingWidth *
     * maximumLeftLength / maximumLength and the right from the rest to its complement: sliding
     * 600, left length 6, maximum 10 and start 0 give left 0 to 360 and right 600 to 240. When the
     * right one ends, the thumb image moves up by timeline_label_width, then the view goes GONE
     * and the listener fires.
     */
    public void animateClose() {
        final int left = (int) mCurrentLeft;
        mLeftDraggableView.animateClose();
        mRightDraggableView.animateClose();

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                Animation slideFromLeft = new WidthAnimation(mLeftDraggableView, left, (int) (getSlidingWidth() * mTag.getMaximumLeftLength() / mTag.getMaximumLength()));
                slideFromLeft.setDuration(500);
                mLeftDraggableView.startAnimation(slideFromLeft);
                Animation slideFromRight = new WidthAnimation(mRightDraggableView, getSlidingWidth() - left, (int) (getSlidingWidth() - getSlidingWidth() * mTag.getMaximumLeftLength() / mTag.getMaximumLength()));
                slideFromRight.setDuration(500);
                mRightDraggableView.startAnimation(slideFromRight);

                slideFromRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        TranslateAnimation movePinUp = new TranslateAnimation(0, 0, 0, -getContext().getResources().getDimension(R.dimen.timeline_label_width));

                        movePinUp.setDuration(500);

                        mCenterImageView.getImageView().startAnimation(movePinUp);

                        movePinUp.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                setVisibility(GONE);
                                if (mOnAnimationListener != null) {
                                    mOnAnimationListener.animationCloseFinished();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, 500);
    }

    /**
     * The view width minus the slider's two side margins, chosen by the device's configuration
     * orientation rather than by the mode given to show: width 1080 with a portrait margin of 40
     * gives 1000. Before layout the width is 0, so the result is negative.
     */
    private int getSlidingWidth() {
        int slidingWidth;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            slidingWidth = getWidth() - (int) (getContext().getResources().getDimension(R.dimen.timeline_slider_margin_portrait)) * 2;
        } else {
            slidingWidth = getWidth() - (int) getContext().getResources().getDimension(R.dimen.timeline_slider_margin_left) - (int) getContext().getResources().getDimension(R.dimen.timeline_slider_margin_right);
        }
        return slidingWidth;
    }

    /**
     * Sets the layout mode, then opens either from fromRawX with the two fixed durations or at
     * once with all zeros.
     */
    public void show(@Orientation int orientation, boolean animate, int fromRawX) {
        if(orientation == PORTRAIT) {
            showInPortrait();
        } else {
            showInLandscape();
        }

        if (animate) {
            animateOpen(fromRawX, TRANSLATE_IMAGE_BUTTON_ANIMATION_DURATION, RESIZE_DRAGGABLE_VIEW_ANIMATION_DURATION);
        } else {
            animateOpen(0, 0, 0);
        }
    }

    public void hide() {
        animateClose();
    }

    public void setSound(boolean isSoundOn) {
        if (mAudioButton != null) {
            mAudioButton.setChecked(isSoundOn);
        }
    }

    /**
     * Updates both the button and the mirrored flag, so isPlayed and the button agree after this
     * call.
     */
    public void setPlay(boolean isPlayed) {
        if (mPlayButton != null) {
            mPlayButton.setChecked(isPlayed);
        }
        this.mIsPlayed = isPlayed;
    }

    /**
     * Source-only annotation that lets lint limit int arguments to PORTRAIT or LANDSCAPE.
     */
    @SuppressWarnings("All")
    @IntDef({PORTRAIT, LANDSCAPE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation {}

    public void togglePlay() {
        setPlay(!isPlayed());
    }

    public boolean isPlayed() {
        return mIsPlayed;
    }

    public void setPlayButtonClickListener(OnClickListener onClickListener) {
        mPlayButton.setOnClickListener(onClickListener);
    }

    public void setAudioButtonClickedListener(OnClickListener onClickListener) {
        mAudioButton.setOnClickListener(onClickListener);
    }

    /**
     * Shows the labels and buttons and uses separate left and right slider margins; the width is
     * left as showInPortrait set it.
     */
    private void showInLandscape() {
        mLengthTimeLabel.setVisibility(VISIBLE);
        mBeginTimeLabel.setVisibility(VISIBLE);
        mPlayButton.setVisibility(VISIBLE);
        mAudioButton.setVisibility(VISIBLE);

        LayoutParams lp = (LayoutParams) mSlider.getLayoutParams();
        lp.setMargins((int) getContext().getResources().getDimension(R.dimen.timeline_slider_margin_left), 0,
                (int) getContext().getResources().getDimension(R.dimen.timeline_slider_margin_right), 0);
        mSlider.setLayoutParams(lp);
    }

    /**
     * Hides the labels and buttons so the slider, at full width with equal portrait margins on
     * both sides, fills the row.
     */
    private void showInPortrait() {
        mLengthTimeLabel.setVisibility(GONE);
        mBeginTimeLabel.setVisibility(GONE);
        mPlayButton.setVisibility(GONE);
        mAudioButton.setVisibility(GONE);

        LayoutParams lp = (LayoutParams) mSlider.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.setMargins((int) getContext().getResources().getDimension(R.dimen.timeline_slider_margin_portrait), 0,
                (int) getContext().getResources().getDimension(R.dimen.timeline_slider_margin_portrait), 0);
        mSlider.setLayoutParams(lp);
    }

    /**
     * Goes on the inner image view, not on the thumb wrapper whose touch listener feeds the
     * TouchDetector.
     */
    public void setOnCenterImageViewClickListener(OnClickListener onClickListener) {
        mCenterImageView.getImageView().setOnClickListener(onClickListener);
    }

    /**
     * Scales the tag's begin margin onto the timeline: total = beginMaxDelta + length +
     * endMaxDelta. With 2, 6, 2 and width 1000 this gives 200.
     */
    public float getLeftPosition(int timelineWidth, TagModel tag) {
        float invisibleLength = tag.getBeginMaxDelta() + tag.getLength() + tag.getEndMaxDelta();
        float leftPosition = tag.getBeginMaxDelta() * timelineWidth / invisibleLength;
        return leftPosition;
    }

    /**
     * Thumb position is (beginMaxDelta + offset - start) scaled by width / total: delta 2, offset
     * 3, start 2, total 10 and width 1000 give 300.
     */
    public float getCenterImgPosition(int timelineWidth, TagModel tag) {
        float invisibleLength = tag.getBeginMaxDelta() + tag.getLength() + tag.getEndMaxDelta();
        float centerImgPosition = (tag.getBeginMaxDelta() + tag.getOffset() - tag.getStart()) * timelineWidth / invisibleLength;
        return centerImgPosition;
    }

    /**
     * End of the tag on the timeline: (beginMaxDelta + length) * width / total, so 2, 6, 2 with
     * width 1000 gives 800.
     */
    public float getRightPosition(int timelineWidth, TagModel tag) {
        float invisibleLength = tag.getBeginMaxDelta() + tag.getLength() + tag.getEndMaxDelta();
        float rightPosition = (tag.getBeginMaxDelta() + tag.getLength()) * timelineWidth / invisibleLength;
        return rightPosition;
    }

}
