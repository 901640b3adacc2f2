/*
 * Composite record control that stacks a background, a spinner, a mode icon, a text label and a
 * timer label in the centre of a RelativeLayout, and shows at most one foreground child at a time.
 * setMode picks the icon and decides whether the active state shows the timer or the text label.
 * setState then applies visibility and enabled flags for the chosen state. setValue and setTime
 * only feed the two labels. The COOLDOWN state posts a delayed callback to a registered listener
 * instead of changing what is shown.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.view.QuantityLabelCTime;
import com.obsatro.fitui.view.SquareImageView;

/**
 * Record button showing an icon, a label, a timer or a progress indicator depending on its state and mode.
 */
public class TTRecordButton extends RelativeLayout {

    private final static String TAG = TTRecordButton.class.getSimpleName();

    /**
     * Delay in milliseconds between entering COOLDOWN and the listener callback, passed straight
     * to Handler.postDelayed.
     */
    private final static int COOL_DOWN_TIME = 3000;

    private SquareImageView mBackgroundImage;
    private ProgressBar mProgressBar;
    private TextView mLabel;
    private QuantityLabelCTime mTimeLabel;
    /**
     * setState and setMode store their argument in these fields; both start null.
     */
    public RecordButtonState state;
    public RecordButtonMode mode;
    /**
     * Set by setMode and read only by the ACTIVE branch of setState: true shows the timer label
     * and false shows the text label. It stays false until a mode is set.
     */
    private boolean mShowingTime = false;
    /**
     * Created in initViews with the no-argument constructor, so it posts to the looper of the
     * thread that builds the view.
     */
    private Handler mHandler;
    /**
     * Pending cooldown callback, kept so that a new cooldown can remove the previous one.
     */
    private Runnable mRunnable;
    private SquareImageView mIcon;
    private OnCoolDownFinishedListener mOnCoolDownFinishedListener;

    /**
     * Each constant's text equals its name, and setState stores that text as the view tag, so the
     * state can be read back with getTag().
     */
    public static enum RecordButtonState {
        DEFAULT("DEFAULT"),
        ACTIVE("ACTIVE"),
        DISABLED("DISABLED"),
        COOLDOWN("COOLDOWN"),
        IN_PROGRESS("IN_PROGRESS"),
        ;

        private final String text;

        private RecordButtonState(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static enum RecordButtonMode {
        VIDEO,
        PHOTO_SINGLE,
        PHOTO_BURST,
        CONTINUOUS,
        SLOW_MOTION,
        TIME_LAPSE,
        NIGHT_LAPSE,
        LOOP,
        CINEMATIC,
    }

    public TTRecordButton(Context context) {
        this(context, null);
    }

    public TTRecordButton(Context context, AttributeSet attrs) {
        // Uses the theme attribute recordButtonStyle as the default style when the view is
        // inflated from XML.
        this(context, attrs, R.attr.recordButtonStyle);
    }

    public TTRecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * Children are added in this order, so later ones draw above earlier ones: background,
     * spinner, icon, text label, timer label. The styled attributes are read only by initLabel, so
     * recycle has to come after that call.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        mHandler = new Handler();
        // Values come from the XML attributes first, then the defStyle theme attribute, then the
        // TTRecordButton style resource.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TTRecordButton, defStyle, R.style.TTRecordButton);
        initBackground();
        initProgressBar();
        initIcon();
        initLabel(attributes);
        attributes.recycle();
    }

    private void initBackground() {
        mBackgroundImage = new SquareImageView(getContext());
        mBackgroundImage.setBackground(getResources().getDrawable(R.drawable.selector_btn_record));
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.record_button_width), getResources().getDimensionPixelSize(R.dimen.record_button_height));
        backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mBackgroundImage, backgroundParams);
    }

    private void initProgressBar() {
        // Indeterminate large spinner with a custom drawable, kept hidden until the IN_PROGRESS
        // state.
        mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        mProgressBar.setId(R.id.record_button_progress_bar);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.customprogressbar));
        mProgressBar.setVisibility(View.GONE);
        // Both sides use record_button_width, so the spinner area is square.
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.record_button_width), getResources().getDimensionPixelSize(
            R.dimen.record_button_width));
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mProgressBar, progressParams);
    }

    private void initIcon() {
        mIcon = new SquareImageView(getContext());
        mIcon.setId(R.id.record_button_icon);
        // Wraps its drawable's size; the drawable is only assigned in setMode, so the icon is
        // empty until a mode is set.
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mIcon, iconParams);
    }

    private void initLabel(TypedArray attributes) {
        // Falls back to -1 when the attribute is absent; the same size and colour are applied to
        // both labels.
        float textSize = attributes.getDimension(R.styleable.TTRecordButton_recordButtonLabel_textSize, -1);
        int textColor = attributes.getColor(R.styleable.TTRecordButton_recordButtonLabel_textColor, Color.BLACK);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mLabel = new TextView(getContext());
        mLabel.setId(R.id.record_button_regular_label);
        mLabel.setTextColor(textColor);
        // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling the
        // size a second time.
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mLabel.setVisibility(View.GONE);
        addView(mLabel, labelParams);

        // Unlike the text label, which wraps its content, the timer label has a fixed size from
        // dimension resources.
        RelativeLayout.LayoutParams timeLabelparams =
            new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.record_button_label_width), getResources().getDimensionPixelSize(R.dimen.record_button_label_height));
        timeLabelparams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Starts hidden like the text label; it is revealed only by ACTIVE with a time-showing
        // mode.
        mTimeLabel = new QuantityLabelCTime(getContext(), null, R.style.QuantityLabel);
        mTimeLabel.setId(R.id.record_button_timer_label);
        mTimeLabel.setValueTextColor(textColor);
        mTimeLabel.setValueTextSize(textSize);
        mTimeLabel.setVisibility(View.GONE);

        addView(mTimeLabel, timeLabelparams);
    }

    /**
     * Shows one foreground child per visible state: DEFAULT the icon, ACTIVE one of the two
     * labels, IN_PROGRESS the spinner, and DISABLED none. A null argument throws on toString
     * before any view changes.
     */
    public void setState(final RecordButtonState newState) {
        this.state = newState;
        setTag(newState.toString());

        // A new state first undoes an earlier DISABLED, which turned both flags off; if only one
        // of the flags is off, neither is restored here. setEnabled(true) restores no visibility,
        // so each case below sets it.
        if (!isEnabled() && !mBackgroundImage.isEnabled()) {
            mBackgroundImage.setEnabled(true);
            setEnabled(true);
        }

        switch (state) {
            case DEFAULT :
                mProgressBar.setVisibility(View.GONE);
                mIcon.setVisibility(View.VISIBLE);
                mLabel.setVisibility(View.GONE);
                mTimeLabel.setVisibility(View.GONE);
                break;
            case ACTIVE :
                mProgressBar.setVisibility(View.GONE);
                mIcon.setVisibility(View.GONE);
                // Depends on the mode set earlier: VIDEO shows the timer label and PHOTO_SINGLE
                // shows the text label. Calling setMode after setState(ACTIVE) changes no label
                // until ACTIVE is set again.
                if (mShowingTime) {
                    // These checks only skip redundant calls; the result is always one label
                    // VISIBLE and the other GONE.
                    if (mLabel.getVisibility() == View.VISIBLE) {
                        mLabel.setVisibility(View.GONE);
                    }
                    if (mTimeLabel.getVisibility() == View.GONE || mTimeLabel.getVisibility() == View.INVISIBLE) {
                        mTimeLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mTimeLabel.getVisibility() == View.VISIBLE) {
                        mTimeLabel.setVisibility(View.GONE);
                    }
                    if (mLabel.getVisibility() == View.GONE || mLabel.getVisibility() == View.INVISIBLE) {
                        mLabel.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case DISABLED :
                mProgressBar.setVisibility(View.GONE);
                mIcon.setVisibility(View.GONE);
                mLabel.setVisibility(View.GONE);
                mTimeLabel.setVisibility(View.GONE);
                // setEnabled(false) below also hides the spinner, icon and text label. The timer
                // label is hidden above because setEnabled leaves it alone.
                mBackgroundImage.setEnabled(false);
                this.setEnabled(false);
                break;
            // Leaves every child's visibility and the enabled flags unchanged and only starts the
            // timer; the listener fires about 3 s later.
            case COOLDOWN :
                scheduleCooldown();
                break;
            case IN_PROGRESS :
                mIcon.setVisibility(View.GONE);
                mLabel.setVisibility(View.GONE);
                mTimeLabel.setVisibility(View.GONE);
                // The other children are hidden before the spinner is shown, so the spinner
                // appears alone over the background.
                mProgressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Only stores the icon and the timer flag; visibility changes on the next setState. A null
     * mode throws at the switch. VIDEO, SLOW_MOTION, TIME_LAPSE, NIGHT_LAPSE, LOOP and CINEMATIC
     * show the timer, while PHOTO_SINGLE, PHOTO_BURST and CONTINUOUS use the text label.
     */
    public void setMode(final RecordButtonMode newMode) {
        this.mode = newMode;

        switch (mode) {
            case VIDEO :
                mShowingTime = true;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_video));
                break;
            case PHOTO_SINGLE :
                mShowingTime = false;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recordbutton_photo));
                break;
            case PHOTO_BURST :
                mShowingTime = false;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recordbutton_photoburst));
                break;
            case CONTINUOUS :
                mShowingTime = false;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recordbutton_photocontinuous));
                break;
            case SLOW_MOTION :
                mShowingTime = true;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_slowmotion));
                break;
            case TIME_LAPSE :
                mShowingTime = true;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse));
                break;
            case NIGHT_LAPSE :
                mShowingTime = true;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_viewfinder_button_nightlapse));
                break;
            case LOOP :
                mShowingTime = true;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_loop));
                break;
            case CINEMATIC :
                mShowingTime = true;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_viewfinder_button_cinematic));
                break;
            // Falls back to the video icon with the timer shown.
            default :
                mShowingTime = true;
                mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_video));
                break;
        }
    }

    /**
     * Sets the text that ACTIVE shows in photo modes; it does not change visibility.
     */
    public void setValue(String value) {
        mLabel.setText(value);
    }

    /**
     * Forwards to the timer label, which is visible only in ACTIVE with a time-showing mode.
     */
    public void setTime(int value) {
        mTimeLabel.setTime(value);
    }

    /**
     * Keeps the background's enabled flag in step with the button's own flag.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mBackgroundImage.setEnabled(enabled);

        // Disabling hides the spinner, icon and text label but not the timer label. Enabling shows
        // nothing again; that is left to setState.
        if (!enabled) {
            mProgressBar.setVisibility(View.GONE);
            mIcon.setVisibility(View.GONE);
            mLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any pending cooldown so that only the latest one fires. For example, setting
     * COOLDOWN twice one second apart calls the listener once, 3 s after the second call.
     */
    private void scheduleCooldown() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener is read when the delay ends, so one registered after entering
                // COOLDOWN is still called. With no listener set, the cooldown ends with no
                // effect.
                if (null != mOnCoolDownFinishedListener) {
                    mOnCoolDownFinishedListener.onCoolDownFinished();
                }
            }
        };
        mHandler.postDelayed(mRunnable, COOL_DOWN_TIME);
    }

    /**
     * Replaces any earlier listener; passing null stops the callback.
     */
    public void setOnCoolDownListener(OnCoolDownFinishedListener onCoolDownFinishedListener) {
        mOnCoolDownFinishedListener = onCoolDownFinishedListener;
    }

    public interface OnCoolDownFinishedListener {
        void onCoolDownFinished();
    }
}
