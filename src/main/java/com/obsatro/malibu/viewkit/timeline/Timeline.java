package com.obsatro.malibu.viewkit.timeline;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obsatro.fitui.view.QuantityLabelCTime;
import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.tags.TaggingSlider;

/**
 * Playback timeline: play button, current time, a slider carrying the highlight pins, total time
 * and sound button. Times are in milliseconds; pins are placed by their offset (seconds) within
 * the maximum time, so the maximum must be set before pins are added.
 */
public class Timeline extends RelativeLayout {

    /**
     * Told of every time change of the slider, from the user's drag or from code, and of the
     * start and end of a drag.
     */
    public interface OnTimelineChangedListener {
        void onTimeChanged(int currentTime, boolean fromUser);

        void onStartTrackingTouch();

        void onStopTrackingTouch();
    }

    private PlayButton mPlayButton;
    private AudioButton mAudioButton;
    private QuantityLabelCTime mCurrentTimeLabel;
    private QuantityLabelCTime mTotalTimeLabel;
    private TaggingSlider mTaggingSlider;
    private OnTimelineChangedListener mOnTimelineChangedListener;

    public Timeline(Context context) {
        this(context, null);
    }

    public Timeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int height = getResources().getDimensionPixelSize(R.dimen.timeline_height);
        final int labelWidth = getResources().getDimensionPixelSize(R.dimen.timeline_label_width);

        mPlayButton = new PlayButton(context);
        mPlayButton.setId(R.id.timeline_play_button);
        LayoutParams layoutParams = new LayoutParams(height, height);
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        addView(mPlayButton, layoutParams);

        mCurrentTimeLabel = createTimeLabel(context, R.id.timeline_current_time);
        layoutParams = new LayoutParams(labelWidth, height);
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(RIGHT_OF, R.id.timeline_play_button);
        addView(mCurrentTimeLabel, layoutParams);

        mAudioButton = new AudioButton(context);
        mAudioButton.setId(R.id.timeline_audio_button);
        layoutParams = new LayoutParams(height, height);
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        addView(mAudioButton, layoutParams);

        mTotalTimeLabel = createTimeLabel(context, R.id.timeline_total_time);
        layoutParams = new LayoutParams(labelWidth, height);
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(LEFT_OF, R.id.timeline_audio_button);
        addView(mTotalTimeLabel, layoutParams);

        mTaggingSlider = new TaggingSlider(context, null);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.addRule(RIGHT_OF, R.id.timeline_current_time);
        layoutParams.addRule(LEFT_OF, R.id.timeline_total_time);
        addView(mTaggingSlider, layoutParams);
        mTaggingSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentTimeLabel.setTime(progress);
                if (mOnTimelineChangedListener != null) {
                    mOnTimelineChangedListener.onTimeChanged(progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mOnTimelineChangedListener != null) {
                    mOnTimelineChangedListener.onStartTrackingTouch();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mOnTimelineChangedListener != null) {
                    mOnTimelineChangedListener.onStopTrackingTouch();
                }
            }
        });
        setMaxTime(0);
    }

    private static QuantityLabelCTime createTimeLabel(Context context, int id) {
        final QuantityLabelCTime label = new QuantityLabelCTime(context);
        label.setId(id);
        label.setValueTypeface(Typeface.DEFAULT_BOLD);
        label.setTime(0);
        return label;
    }

    /**
     * Length of the whole timeline in milliseconds.
     */
    public void setMaxTime(int maxTimeMillis) {
        mTaggingSlider.setMax(maxTimeMillis);
        mTotalTimeLabel.setTime(maxTimeMillis);
    }

    /**
     * Moves the slider to the given time in milliseconds; the listener hears it as not from the
     * user.
     */
    public void setTime(int timeMillis) {
        mTaggingSlider.setProgress(timeMillis);
    }

    /**
     * The slider's time in milliseconds.
     */
    public int getCurrentProgress() {
        return mTaggingSlider.getProgress();
    }

    public void setPlay(boolean isPlaying) {
        mPlayButton.setChecked(isPlaying);
    }

    public void setSound(boolean isSoundOn) {
        mAudioButton.setChecked(isSoundOn);
    }

    public void setSoundButtonEnabled(boolean enabled) {
        mAudioButton.setEnabled(enabled);
    }

    public void setPlayButtonClickListener(OnClickListener onClickListener) {
        mPlayButton.setOnClickListener(onClickListener);
    }

    public void setAudioButtonClickedListener(OnClickListener onClickListener) {
        mAudioButton.setOnClickListener(onClickListener);
    }

    public void setTimelineChangedListener(OnTimelineChangedListener onTimelineChangedListener) {
        mOnTimelineChangedListener = onTimelineChangedListener;
    }

    public void setOnTagSelectedListener(TaggingSlider.OnTagSelectedListener onTagSelectedListener) {
        mTaggingSlider.setOnTagSelectedListener(onTagSelectedListener);
    }

    /**
     * Adds a pin for the tag at its offset; a tag beyond the maximum time is dropped.
     */
    public void tag(TagModel tagModel) {
        mTaggingSlider.addTag(tagModel);
    }

    /**
     * Removes every pin.
     */
    public void clear() {
        mTaggingSlider.clearTags();
    }
}
