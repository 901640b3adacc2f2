/*
 * Builds a vertical status column in code: a GPS icon on top, then a battery row and an SD-card
 * row. Each row is a RelativeLayout with an icon on the right and a text label to its left. Sizes
 * and colours for the rows come from styled attributes read once in the constructor. After that,
 * callers push readings through the setters: a battery percent updates a label and animates a
 * bar's width, remaining video seconds or an image count update the SD-card label, and GPS
 * strength picks one of five icons. The visibility setters hide parts as GONE, which frees their
 * space.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;

public class StatusIndicator extends LinearLayout {
    /**
     * Length in milliseconds of each battery-bar width animation.
     */
    protected static final int ANIMATION_DURATION = 200;
    /**
     * Full battery-bar width in dp, which setBatteryLevel scales by screen density.
     */
    protected static final int BATTERY_INDICATOR_VIEW_MAX_WIDTH = 13;
    protected static final int SD_CARD_LEVEL_MINUTE_TIME = 60;
    protected static final int SD_CARD_LEVEL_HOUR_TIME = 3600;
    protected static final int GPS_STRENGTH_NO_SIGNAL = 0;
    protected static final int GPS_STRENGTH_LEVEL_1 = 25;
    protected static final int GPS_STRENGTH_LEVEL_2 = 50;
    protected static final int GPS_STRENGTH_LEVEL_3 = 75;
    /**
     * Above this many hours, the SD-card label stops showing hours and minutes.
     */
    private static final int SD_CARD_LEVEL_MAXIMUM_HOURS = 9;
    private static final String TAG = StatusIndicator.class.getSimpleName();
    protected TTLabel mBatteryLevelLabel;
    protected TTLabel mSDCardLevelLabel;
    protected View mBatteryLevelIndicatorView;
    private ImageView mBatteryLevelImageView;
    private ImageView mSDCardLevelImageView;
    private RelativeLayout mBatteryLevelRelativeLayout;
    private RelativeLayout mSDCardLevelRelativeLayout;
    private ImageView mGPSStatusImageView;
    /**
     * The first format takes the hour cap, and the second takes the hours and then zero-padded
     * minutes.
     */
    private static String SD_CARD_LEVEL_MAXIMUM_HOURS_FORMAT = "%d+ hrs";
    private static String SD_CARD_LEVEL_REGULAR_FORMAT = "%2d:%02dh";

    public StatusIndicator(Context context) {
        this(context, null);
    }

    public StatusIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.StatusIndicator);

    }

    public StatusIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The vertical orientation stacks the children in the order initViews adds them: GPS icon,
        // battery row, then SD-card row.
        setOrientation(LinearLayout.VERTICAL);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // One TypedArray is shared by both row builders and recycled only after both have read
        // from it. The last argument is the fallback style used when neither attrs nor
        // defStyleAttr give a value.
        TypedArray mAttributes = context.obtainStyledAttributes(attrs, R.styleable.StatusIndicator, defStyleAttr, R.style.StatusIndicator);
        initGPSStatus();
        initBatteryRelativeLayout(mAttributes);
        initSDCardRelativeLayout(mAttributes);

        mAttributes.recycle();
    }

    private void initGPSStatus() {
        mGPSStatusImageView = new ImageView(getContext());
        mGPSStatusImageView.setId(R.id.status_indicator_gps_image);
        // The view starts with the no-GPS icon until setGpsLevel or disableGPS changes it.
        mGPSStatusImageView.setImageResource(R.drawable.ic_status_gps_no);

        LinearLayout.LayoutParams relativeLayoutParamsImageView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsImageView.gravity = Gravity.RIGHT;
        relativeLayoutParamsImageView.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.margin_small));

        mGPSStatusImageView.setLayoutParams(relativeLayoutParamsImageView);

        addView(mGPSStatusImageView);
    }

    private void initBatteryRelativeLayout(TypedArray attributes) {
        RelativeLayout.LayoutParams relativeLayoutParamsTextView;
        RelativeLayout.LayoutParams relativeLayoutParamsImageView;
        RelativeLayout.LayoutParams relativeLayoutParamsIndicatorView;

        // A missing attribute gives -1 for the text size and white for both colours.
        float batteryLevelTextSize = attributes.getDimension(R.styleable.StatusIndicator_batteryLevel_textSize, -1);
        int batteryLevelTextColor = attributes.getColor(R.styleable.StatusIndicator_batteryLevel_textColor, Color.WHITE);
        int batteryLevelIndicatorColor = attributes.getColor(R.styleable.StatusIndicator_batteryLevelIndicator_Color, Color.WHITE);

        // Both rows read the same width attribute, so they share one width. Without it, each row
        // wraps its content.
        int relativeLayoutWidth = attributes.getDimensionPixelSize(R.styleable.StatusIndicator_statusIndicatorLayout_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams linearLayoutParamsRelativeLayout = new LinearLayout.LayoutParams(relativeLayoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mBatteryLevelRelativeLayout = new RelativeLayout(getContext());

        relativeLayoutParamsImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mBatteryLevelImageView = new ImageView(getContext());
        // The id has to be set before the label's LEFT_OF rule reads it. Otherwise getId() returns
        // View.NO_ID and the label would not be placed against the icon.
        mBatteryLevelImageView.setId(R.id.status_indicator_battery_image);
        mBatteryLevelImageView.setImageResource(R.drawable.ic_viewfinder_emptybattery);

        mBatteryLevelRelativeLayout.addView(mBatteryLevelImageView, relativeLayoutParamsImageView);

        relativeLayoutParamsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsTextView.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayoutParamsTextView.addRule(RelativeLayout.LEFT_OF, mBatteryLevelImageView.getId());
        relativeLayoutParamsTextView.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_tiny), 0);

        mBatteryLevelLabel = new TTLabel(getContext());
        mBatteryLevelLabel.setId(R.id.status_indicator_battery_text);
        mBatteryLevelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, batteryLevelTextSize);
        mBatteryLevelLabel.setTextColor(batteryLevelTextColor);
        mBatteryLevelLabel.setTextOutline(getContext(), R.style.TextOutline);
        mBatteryLevelLabel.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));

        mBatteryLevelRelativeLayout.addView(mBatteryLevelLabel, relativeLayoutParamsTextView);

        // The bar's size comes only from attributes and defaults to 0 by 0. setBatteryLevel later
        // animates its width.
        relativeLayoutParamsIndicatorView = new RelativeLayout.LayoutParams(
                attributes.getDimensionPixelSize(R.styleable.StatusIndicator_batteryLevelIndicator_width, 0),
                attributes.getDimensionPixelSize(R.styleable.StatusIndicator_batteryLevelIndicator_height, 0));
        relativeLayoutParamsIndicatorView.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayoutParamsIndicatorView.addRule(RelativeLayout.RIGHT_OF, mBatteryLevelLabel.getId());
        relativeLayoutParamsIndicatorView.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_small), 0, 0, 0);

        // A plain View with a solid background colour serves as the battery fill bar.
        mBatteryLevelIndicatorView = new View(getContext());
        mBatteryLevelIndicatorView.setId(R.id.status_indicator_battery_indicator);
        mBatteryLevelIndicatorView.setBackgroundColor(batteryLevelIndicatorColor);

        mBatteryLevelRelativeLayout.addView(mBatteryLevelIndicatorView, relativeLayoutParamsIndicatorView);

        addView(mBatteryLevelRelativeLayout, linearLayoutParamsRelativeLayout);
    }

    private void initSDCardRelativeLayout(TypedArray attributes) {
        RelativeLayout.LayoutParams relativeLayoutParamsTextView;
        RelativeLayout.LayoutParams relativeLayoutParamsImageView;

        float sdCardLevelTextSize = attributes.getDimension(R.styleable.StatusIndicator_sdCardLevel_textSize, -1);
        int sdCardLevelTextColor = attributes.getColor(R.styleable.StatusIndicator_sdCardLevel_textColor, Color.WHITE);

        int relativeLayoutWidth = attributes.getDimensionPixelSize(R.styleable.StatusIndicator_statusIndicatorLayout_width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams linearLayoutParamsRelativeLayout = new LinearLayout.LayoutParams(relativeLayoutWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A top margin separates the SD-card row from the battery row above it.
        linearLayoutParamsRelativeLayout.setMargins(0, getResources().getDimensionPixelSize(R.dimen.margin_small), 0, 0);

        mSDCardLevelRelativeLayout = new RelativeLayout(getContext());

        relativeLayoutParamsImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mSDCardLevelImageView = new ImageView(getContext());
        mSDCardLevelImageView.setId(R.id.status_indicator_sdcard_image);
        mSDCardLevelImageView.setImageResource(R.drawable.ic_viewfinder_sdcard);

        mSDCardLevelRelativeLayout.addView(mSDCardLevelImageView, relativeLayoutParamsImageView);

        relativeLayoutParamsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParamsTextView.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayoutParamsTextView.addRule(RelativeLayout.LEFT_OF, mSDCardLevelImageView.getId());
        relativeLayoutParamsTextView.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_tiny), 0);

        mSDCardLevelLabel = new TTLabel(getContext());
        mSDCardLevelLabel.setId(R.id.status_indicator_sdcard_text);
        mSDCardLevelLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdCardLevelTextSize);
        mSDCardLevelLabel.setTextColor(sdCardLevelTextColor);
        mSDCardLevelLabel.setTextOutline(getContext(), R.style.TextOutline);
        mSDCardLevelLabel.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));

        mSDCardLevelRelativeLayout.addView(mSDCardLevelLabel, relativeLayoutParamsTextView);
        addView(mSDCardLevelRelativeLayout, linearLayoutParamsRelativeLayout);
    }

    public void setBatteryLevel(double batteryLevel) {
        // Rounds to a whole percent, so 87.6 gives "88%".
        mBatteryLevelLabel.setNewText(String.format("%.0f%%", batteryLevel));

        // Example: 50 gives 0.5 × 13 = 6.5, which truncates to 6 dp. Values are not clamped, so
        // 120 gives 15 dp.
        int batteryLevelIndicatorWidth = (int) ((batteryLevel / 100) * BATTERY_INDICATOR_VIEW_MAX_WIDTH);
        float scale = getResources().getDisplayMetrics().density;
        // Multiplying by density turns dp into pixels. At density 2, 6 dp becomes 12 px against a
        // full width of 26 px.
        int newWidth = (int) (batteryLevelIndicatorWidth * scale);
        int maximumWidth = (int) (BATTERY_INDICATOR_VIEW_MAX_WIDTH * scale);

        // Before layout, getWidth() is 0, so the density-based full width is used. After layout,
        // the bar's measured width is passed instead.
        if (mBatteryLevelIndicatorView.getWidth() != 0) {
            maximumWidth = mBatteryLevelIndicatorView.getWidth();
        }

        // Each call starts a new animation, always ANIMATION_DURATION long.
        WidthAnimation animation = new WidthAnimation(mBatteryLevelIndicatorView, maximumWidth, newWidth);
        animation.setDuration(ANIMATION_DURATION);
        mBatteryLevelIndicatorView.startAnimation(animation);
    }

    public void setVideoSDCardLevel(int secondsLeft) {
        // Example: 5430 seconds gives 1 hour with 1830 seconds left, which is 30 minutes, shown as
        // " 1:30h". Leftover seconds are dropped.
        int hours = (secondsLeft / SD_CARD_LEVEL_HOUR_TIME);
        int minutes = (secondsLeft % SD_CARD_LEVEL_HOUR_TIME) / SD_CARD_LEVEL_MINUTE_TIME;

        mSDCardLevelLabel.setNewText(getSdCardLevelText(hours, minutes));
    }

    private String getSdCardLevelText(int hours, int minutes) {
        String output;

        // Only more than 9 hours switches format. 9 hours 59 minutes still shows " 9:59h", while
        // 36000 seconds (10 hours) shows "9+ hrs".
        if (hours > SD_CARD_LEVEL_MAXIMUM_HOURS) {
            output = String.format(SD_CARD_LEVEL_MAXIMUM_HOURS_FORMAT, SD_CARD_LEVEL_MAXIMUM_HOURS);
        } else {
            output = String.format(SD_CARD_LEVEL_REGULAR_FORMAT, hours, minutes);
        }

        return output;
    }

    public void setImageSDCardLevel(int imagesLeft) {
        // Image mode shows the bare count with no unit and replaces any time text.
        mSDCardLevelLabel.setNewText(Integer.toString(imagesLeft));
    }

    public void setBatteryLevelVisibility(boolean isVisible) {
        if (!isVisible) {
            // Hiding acts only on a VISIBLE row, so a row that is already GONE or INVISIBLE is
            // left as it is.
            if (mBatteryLevelRelativeLayout.getVisibility() == View.VISIBLE) {
                mBatteryLevelRelativeLayout.setVisibility(View.GONE);
            }
        } else {
            // Showing acts on any state that is not VISIBLE, including INVISIBLE.
            if (mBatteryLevelRelativeLayout.getVisibility() != View.VISIBLE) {
                mBatteryLevelRelativeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSDCardVisibility(boolean isVisible) {
        if (!isVisible) {
            // Same rule as the battery row: only a VISIBLE row is collapsed to GONE.
            if (mSDCardLevelRelativeLayout.getVisibility() == View.VISIBLE) {
                mSDCardLevelRelativeLayout.setVisibility(View.GONE);
            }
        } else {
            if (mSDCardLevelRelativeLayout.getVisibility() != View.VISIBLE) {
                mSDCardLevelRelativeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setGpsIconVisibility(boolean isVisible) {
        // Unlike the two rows, the GPS icon's visibility is set on every call without checking its
        // current state.
        if (isVisible) {
            mGPSStatusImageView.setVisibility(View.VISIBLE);
        } else {
            mGPSStatusImageView.setVisibility(View.GONE);
        }
    }

    public void disableGPS() {
        // Resets to the icon the view starts with, which differs from the no-signal icon that
        // setGpsLevel(0) shows.
        mGPSStatusImageView.setImageResource(R.drawable.ic_status_gps_no);
    }

    public void setGpsLevel(int gpsStatus) {
        // Zero is checked first and returns early, so it gets the no-signal icon rather than level
        // 1.
        if (gpsStatus == GPS_STRENGTH_NO_SIGNAL) {
            mGPSStatusImageView.setImageResource(R.drawable.ic_status_gps_nosignal);
            return;
        }

        // Each band includes its top value: 1–25 gives the level-1 icon, 26–50 level 2, 51–75
        // level 3, and anything above 75 level 4. A negative value also falls into the first band.
        if (gpsStatus <= GPS_STRENGTH_LEVEL_1) {
            mGPSStatusImageView.setImageResource(R.drawable.ic_status_gps_1);
        } else if (gpsStatus <= GPS_STRENGTH_LEVEL_2) {
            mGPSStatusImageView.setImageResource(R.drawable.ic_status_gps_2);
        } else if (gpsStatus <= GPS_STRENGTH_LEVEL_3) {
            mGPSStatusImageView.setImageResource(R.drawable.ic_status_gps_3);
        } else {
            mGPSStatusImageView.setImageResource(R.drawable.ic_status_gps_4);
        }
    }
}
