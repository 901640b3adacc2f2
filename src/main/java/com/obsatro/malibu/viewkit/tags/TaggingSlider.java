/*
 * Hosts a slider with a row of tag views laid out along its track, each placed at the horizontal
 * point matching its model's offset. Adding a tag goes through tagAtProgress, which stores the
 * view in mTags and its model at the same index in mProgressValuesForTag. onMeasure later turns
 * each model offset into a left offset. Instance state saves only the models. After a restore they
 * are held until the next size change and then re-added through addTag. Pin display follows
 * landscape orientation at creation and on restore, and togglePins applies it to every tag.
 */
package com.obsatro.malibu.viewkit.tags;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewDebug;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.Slider;
import com.obsatro.malibu.viewkit.TouchDetector;
import com.obsatro.malibu.viewkit.model.TagModel;

import java.util.ArrayList;

public class TaggingSlider extends RelativeLayout {
    /**
     * Scale between TagModel offsets and slider progress: an offset of 12 matches progress 12000.
     */
    private static final long MILISECONDS = 1000;

    public static interface OnTagSelectedListener {
        public void onTagSelectedForEdit(Tag tag);

        public void onTagClicked(Tag tag);
    }

    private Slider mSlider;
    private RelativeLayout mTagLayout;
    private ArrayList<Tag> mTags;
    private boolean mPinsShowing;
    private OnTagSelectedListener mOnTagSelectedListener;
    /**
     * Parallel to mTags, so entry i is the model of tag i; onMeasure and clearTags depend on the
     * two lists staying aligned.
     */
    private ArrayList<TagModel> mProgressValuesForTag;
    /**
     * Set only by onRestoreInstanceState and consumed once by restoreTags on the next size change.
     */
    private ArrayList<TagModel> mRestoredProgressValuesForTag;

    protected TaggingSlider(Context context) {
        super(context);
        init();
    }

    public TaggingSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TaggingSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * setup runs first because it inflates the layout that assigns mSlider and mTagLayout, which
     * every later method uses.
     */
    protected void init() {
        setup();
        mTags = new ArrayList<Tag>(0);
        mProgressValuesForTag = new ArrayList<TagModel>(0);
        mPinsShowing = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void setup() {
        setupMainLayout();
        setupTagLayout();
        setupSlider();
    }

    /**
     * Inflates with a null parent, then gives this view and the inflated child the same full-width
     * params whose height is getFullHeight().
     */
    protected void setupMainLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(
                R.layout.tagging_slider, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, getFullHeight());
        setLayoutParams(layoutParams);
        mainLayout.setLayoutParams(layoutParams);
        mSlider = (Slider) mainLayout.findViewById(R.id.slider);
        mTagLayout = (RelativeLayout) mainLayout.findViewById(R.id.tagLayout);
        addView(mainLayout);
    }

    protected void setupTagLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTagLayout
                .getLayoutParams();
        Resources r = getResources();
        // Changes the existing params object in place, so the new height applies when the layout
        // is first measured.
        params.height = r.getDimensionPixelSize(R.dimen.tag_height);
    }

    protected void setupSlider() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSlider
                .getLayoutParams();
        Resources r = getResources();
        // Pushes the slider down so its bottom lines up with the full height. The side margins are
        // half a tag width minus getSideOffset(), so a tag centred on either track end stays
        // inside the view; with tag_width 40 and side offset 10 each margin is 10.
        int topMargin = getFullHeight()
                - r.getDimensionPixelSize(R.dimen.slider_height);
        double sideOffset = r.getDimensionPixelSize(R.dimen.tag_width) / 2.0
                - getSideOffset();
        params.setMargins((int) sideOffset, topMargin, (int) sideOffset,
                params.bottomMargin);
    }

    /**
     * Tag row height plus the side offset; the same value sets this view's height and the slider's
     * top margin.
     */
    private int getFullHeight() {
        final int fullHeight = getResources().getDimensionPixelSize(
                R.dimen.tag_height)
                + getSideOffset();
        return fullHeight;
    }

    public void tag() {
        tagManualAtProgress(mSlider.getProgress());
    }

    public void tagManualAtProgress(final int progress) {
        tagManualAtProgress(progress, null);
    }

    /**
     * With no model, builds a manual one from the current progress and max, each divided by 1000
     * with integer division: progress 12500 and max 60000 give 12 and 60.
     */
    public void tagManualAtProgress(final int progress, TagModel tagModel) {
        tagAtProgress(new TagManual(getContext(), tagModel == null ? TagModel
                .createManualTag(progress / MILISECONDS, mSlider.getMax()
                        / MILISECONDS) : tagModel));
    }

    public void tagHeartRateAtProgress(TagModel tagModel) {
        tagAtProgress(new TagHeartrate(getContext(), tagModel));
    }

    public void tagMaxAccelerationAtProgress(TagModel tagModel) {
        tagAtProgress(new TagMaxAcceleration(getContext(), tagModel));
    }

    public void tagMaxDecelerationAtProgress(TagModel tagModel) {
        tagAtProgress(new TagMaxDeceleration(getContext(), tagModel));
    }

    public void tagMaxGForceAtProgress(TagModel tagModel) {
        tagAtProgress(new TagMaxGForce(getContext(), tagModel));
    }

    public void tagMaxRatesAtProgress(TagModel tagModel) {
        tagAtProgress(new TagMaxRates(getContext(), tagModel));
    }

    public void tagMaxSpeedAtProgress(TagModel tagModel) {
        tagAtProgress(new TagMaxSpeed(getContext(), tagModel));
    }

    public void tagVerticalSpeedAtProgress(TagModel tagModel) {
        tagAtProgress(new TagVerticalSpeed(getContext(), tagModel));
    }

    /**
     * Drops a tag whose scaled offset is past the slider's end: an offset of 61 with max 60000
     * gives 61000 and is skipped. Otherwise it adds the view and its model at matching indices,
     * copies the current pin state and routes single and double touches to the listener. It then
     * requests a layout so onMeasure can place the new tag.
     */
    private void tagAtProgress(final Tag tag) {
        if (tag.getTagModel().getOffset() * MILISECONDS > mSlider.getMax()) {
            return;
        }
        mTagLayout.addView(tag);
        mTags.add(tag);
        tag.togglePin(mPinsShowing);
        tag.setAdditionalTouchListener(new TouchDetector.OnTouchAdditionalListener() {

            @Override
            public void onSingleTouch() {
                if (mOnTagSelectedListener != null) {
                    mOnTagSelectedListener.onTagClicked(tag);
                }
            }

            @Override
            public void onDoubleTouch() {
                if (mOnTagSelectedListener != null) {
                    mOnTagSelectedListener.onTagSelectedForEdit(tag);
                }
            }
        });
        mProgressValuesForTag.add(tag.getTagModel());
        if (!isLayoutRequested()) {
            requestLayout();
        }
    }

    /**
     * Maps progress across the usable track width (measured slider width minus thumb width), then
     * shifts it by half a dot or half a tag depending on pin state. With progress 30000 of 60000,
     * width 500 and thumb 20, the base is 240. The result is only meaningful after the slider has
     * been measured.
     */
    private int getLeftMarginForTag(final int progress) {
        Resources r = getResources();
        final double thumbOffset = (double) r
                .getDimensionPixelSize(R.dimen.slider_thumb_width);
        final double d = isPinsShowing() ? (double) r
                .getDimensionPixelOffset(R.dimen.tag_dot_diameter) / 2
                : r.getDimensionPixelSize(R.dimen.tag_width) / 2.0;
        double leftMargin = ((double) progress / (double) mSlider.getMax())
                * ((double) mSlider.getMeasuredWidth() - thumbOffset);
        return (int) (leftMargin + d);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-adds tags held from a restore once the view has a size; their positions come from the
        // following measure pass.
        restoreTags();
    }

    /**
     * Runs after the children are measured, so getLeftMarginForTag sees the slider's current
     * width; each tag is placed from the model at its own index.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int counter = 0; counter < mTags.size(); counter++) {
            Tag tag = mTags.get(counter);
            tag.setLeftOffset(getLeftMarginForTag((int) (mProgressValuesForTag
                    .get(counter).getOffset() * MILISECONDS)));
        }
    }

    private void restoreTags() {
        addTagsForProgressValuesAndTypes(mRestoredProgressValuesForTag);
        // Cleared so later size changes do not add the restored tags again.
        mRestoredProgressValuesForTag = null;
    }

    private void addTagsForProgressValuesAndTypes(
            ArrayList<TagModel> progressValues) {
        if (progressValues == null) {
            return;
        }
        for (TagModel tagModel : progressValues) {
            addTag(tagModel);
        }
    }

    /**
     * A null model is ignored, and so is any type not listed in the switch. For MANUAL the model
     * is passed through, so the progress argument goes unused and the model's own offset decides
     * placement.
     */
    public void addTag(TagModel tagModel) {
        if (tagModel != null) {
            switch (tagModel.getType()) {
            case MANUAL:
                tagManualAtProgress((int) tagModel.getOffset(), tagModel);
                break;
            case MAX_ACCELERATION:
                tagMaxAccelerationAtProgress(tagModel);
                break;
            case MAX_DECELERATION:
                tagMaxDecelerationAtProgress(tagModel);
                break;
            case MAX_GFORCE:
                tagMaxGForceAtProgress(tagModel);
                break;
            case MAX_HEARTRATE:
                tagHeartRateAtProgress(tagModel);
                break;
            case MAX_RATES:
                tagMaxRatesAtProgress(tagModel);
                break;
            case MAX_SPEED:
                tagMaxSpeedAtProgress(tagModel);
                break;
            case VERTICAL_SPEED:
                tagVerticalSpeedAtProgress(tagModel);
            }
        }
    }

    /**
     * Half the slider height minus half the dot diameter (the latter in integer division): a
     * slider of 30 and a dot of 10 give 10.
     */
    private int getSideOffset() {
        Resources r = getResources();
        final double sideOffset = (double) r
                .getDimensionPixelSize(R.dimen.slider_height) / 2.0;
        return (int) (sideOffset - r
                .getDimensionPixelSize(R.dimen.tag_dot_diameter) / 2);
    }

    public void showPins() {
        togglePins(true);
    }

    public void hidePins() {
        togglePins(false);
    }

    /**
     * Storing the flag makes later tags start in the same state; it also switches the half-width
     * used in getLeftMarginForTag on the next measure pass.
     */
    public void togglePins(final boolean toggle) {
        mPinsShowing = toggle;
        for (int i = 0; i < mTags.size(); i++) {
            mTags.get(i).togglePin(toggle);
        }
    }

    /**
     * Returns the live list, so changes made by callers also touch the list that must stay
     * index-aligned with the models.
     */
    public ArrayList<Tag> getTags() {
        return mTags;
    }

    public boolean isPinsShowing() {
        return mPinsShowing;
    }

    /* BEGIN delegating SeekBar methods */

    public void incrementSecondaryProgressBy(int diff) {
        mSlider.incrementSecondaryProgressBy(diff);
    }

    @ViewDebug.ExportedProperty(category = "progress")
    public int getMax() {
        return mSlider.getMax();
    }

    public void setIndicatorType(Slider.SeekbarIndicator mIndicatorType) {
        mSlider.setIndicatorType(mIndicatorType);
    }

    @ViewDebug.ExportedProperty(category = "progress")
    public int getProgress() {
        return mSlider.getProgress();
    }

    public void setProgress(int progress) {
        mSlider.setProgress(progress);
    }

    public void setIndeterminate(boolean indeterminate) {
        mSlider.setIndeterminate(indeterminate);
    }

    @ViewDebug.ExportedProperty(category = "progress")
    public boolean isIndeterminate() {
        return mSlider.isIndeterminate();
    }

    public void incrementProgressBy(int diff) {
        mSlider.incrementProgressBy(diff);
    }

    @ViewDebug.ExportedProperty(category = "progress")
    public int getSecondaryProgress() {
        return mSlider.getSecondaryProgress();
    }

    public Slider.SeekbarIndicator getIndicatorType() {
        return mSlider.getIndicatorType();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        mSlider.setSecondaryProgress(secondaryProgress);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        mSlider.setOnSeekBarChangeListener(l);
    }

    public void setMax(int max) {
        mSlider.setMax(max);
    }

    /* End delegating SeekBar methods */

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the models are saved; the tag views are rebuilt from them after a restore.
        return new TagsState(superState, mProgressValuesForTag);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects a state produced by onSaveInstanceState above. Pin state is not saved
        // but recomputed from the current orientation.
        TagsState tagsState = (TagsState) state;
        mPinsShowing = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mRestoredProgressValuesForTag = tagsState.getProgressList();
        super.onRestoreInstanceState(tagsState.getSuperState());
    }

    @Override
    protected void dispatchRestoreInstanceState(
            SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
    }

    public void setOnTagSelectedListener(OnTagSelectedListener onTagSelectedListener) {
        mOnTagSelectedListener = onTagSelectedListener;
    }

    /**
     * Clears the views and both lists together so they stay aligned; does nothing when there are
     * no tags.
     */
    public void clearTags() {
        if (mTags.size() > 0) {
            mTags.clear();
            mTagLayout.removeAllViews();
            mProgressValuesForTag.clear();
        }
    }

    /**
     * Parcel form of the saved models. The count is written before the items so the parcel
     * constructor knows how many to read back, in the same order.
     */
    private static class TagsState extends View.BaseSavedState {
        private int size;
        private ArrayList<TagModel> progressList;

        public TagsState(Parcelable superState,
                ArrayList<TagModel> progressValues) {
            super(superState);
            // Copies the list so later tag changes do not alter the saved state.
            progressList = new ArrayList<TagModel>(progressValues);
            size = progressList.size();
        }

        private TagsState(Parcel in) {
            super(in);
            size = in.readInt();
            progressList = new ArrayList<TagModel>(size);
            for (int i = 0; i < size; i++) {
                progressList.add((TagModel) in.readParcelable(TagModel.class
                        .getClassLoader()));
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(size);
            for (int i = 0; i < progressList.size(); i++) {
                dest.writeParcelable(progressList.get(i), flags);
            }
        }

        public ArrayList<TagModel> getProgressList() {
            return progressList;
        }

        @SuppressWarnings("unused")
        // It's used by Android, so not an error
        public static final Parcelable.Creator<TagsState> CREATOR = new Parcelable.Creator<TagsState>() {
            @Override
            public TagsState createFromParcel(Parcel in) {
                return new TagsState(in);
            }

            @Override
            public TagsState[] newArray(int size) {
                return new TagsState[size];
            }
        };
    }
}
