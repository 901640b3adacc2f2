/*
 * Lets the user pick the duration and the date range in a ShakeConfig loaded from shared
 * preferences. onCreate loads the config before building the views, because each init method
 * checks the radio button that matches its stored value. After that initial check, each group gets
 * a listener that writes the user's choice back into the same config object, and onPause saves
 * that object, so choices persist however the screen is left. Both groups map enum values to
 * button ids in one direction and button ids back to enum values in the other.
 */
package com.obsatro.malibu.gui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.mystory.ShakeConfig;
import com.obsatro.malibu.util.MalibuSharedPreferences;

/**
 * This activity lets the user choose the duration and date range used for shake highlights
 */
public class ShakeSettingsActivity extends SlideInOutActivity {

    private static final String TAG = "ShakePreferencesActivity";

    RadioGroup mDurationRadioGroup;
    TextView mDurationTitle;

    RadioGroup mDateRangeRadioGroup;
    TextView mDateRangeTitle;

    /**
     * Loaded in onCreate and changed in place by both listeners; onPause saves this object.
     */
    @NonNull
    ShakeConfig mShakeConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, since both init methods switch on the loaded values.
        mShakeConfig = MalibuSharedPreferences.getShakeConfig();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, even when nothing was changed.
        MalibuSharedPreferences.setShakeConfig(mShakeConfig);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shake_settings;
    }

    private void initViews() {
        showBackButton();
        mActionBar.setTitle(getResources().getString(R.string.shake_settings_title));
        initDuration();
        initDateRange();
    }

    private void initDuration() {

        mDurationTitle = (TextView) findViewById(R.id.duration_title);
        mDurationTitle.setTypeface(Typefaces.get(ShakeSettingsActivity.this, Typefaces.Font.GOTHAM_BOLD));
        mDurationRadioGroup = (RadioGroup) findViewById(R.id.duration_radio_group);

        Logger.error(TAG, "Should check " + mShakeConfig.getDuration().name());
        // The initial check happens before the listener is set, so restoring the stored value does
        // not call setDuration.
        switch (mShakeConfig.getDuration()) {
            case FIFTEEN_SECS:
                Logger.error(TAG, "Checked 15sec");
                mDurationRadioGroup.check(R.id.fifteen_seconds);
                break;
            case THIRTY_SECS:
                Logger.error(TAG, "Checked 30sec");
                mDurationRadioGroup.check(R.id.thirty_seconds);
                break;
            case SIXTY_SECS:
                Logger.error(TAG, "Checked 60sec");
                mDurationRadioGroup.check(R.id.sixty_seconds);
                break;
            case HUNDRED_TWENTY_SECS:
                Logger.error(TAG, "Checked 120sec");
                mDurationRadioGroup.check(R.id.hundred_twenty_seconds);
                break;
            default:
                // An unexpected value checks sixty seconds on screen, but the config is left as
                // loaded, so onPause saves the old value unless the user picks one.
                Logger.exception(new Exception("Unknown duration option: " + mShakeConfig.getDuration()));
                mDurationRadioGroup.check(R.id.sixty_seconds);
        }

        mDurationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, such as -1 from a cleared selection, matches no case and leaves
                // the duration unchanged.
                switch (checkedId) {
                    case R.id.fifteen_seconds: {
                        mShakeConfig.setDuration(ShakeConfig.Duration.FIFTEEN_SECS);
                        break;
                    }
                    case R.id.thirty_seconds: {
                        mShakeConfig.setDuration(ShakeConfig.Duration.THIRTY_SECS);
                        break;
                    }
                    case R.id.sixty_seconds: {
                        mShakeConfig.setDuration(ShakeConfig.Duration.SIXTY_SECS);
                        break;
                    }
                    case R.id.hundred_twenty_seconds: {
                        mShakeConfig.setDuration(ShakeConfig.Duration.HUNDRED_TWENTY_SECS);
                        break;
                    }
                }
            }
        });


    }

    private void initDateRange() {
        mDateRangeTitle = (TextView) findViewById(R.id.date_range_title);
        mDateRangeTitle.setTypeface(Typefaces.get(ShakeSettingsActivity.this, Typefaces.Font.GOTHAM_BOLD));
        mDateRangeRadioGroup = (RadioGroup) findViewById(R.id.date_range_radio_group);

        Logger.error(TAG, "Should check: " + mShakeConfig.getDateRange());
        // As with duration, the button is checked before the listener exists, so this does not
        // write to the config.
        switch (mShakeConfig.getDateRange()) {
            case TODAY:
                Logger.error(TAG, "Checked today");
                mDateRangeRadioGroup.check(R.id.today);
                break;
            case YESTERDAY:
                Logger.error(TAG, "Checked yerst");
                mDateRangeRadioGroup.check(R.id.yesterday);
                break;
            case LAST_THREE_DAYS:
                Logger.error(TAG, "Checked last3");
                mDateRangeRadioGroup.check(R.id.last_three_days);
                break;
            case ALL_HIGHLIGHTS:
                Logger.error(TAG, "Checked all");
                mDateRangeRadioGroup.check(R.id.all_highlights);
                break;
            case AUTOMATIC:
                Logger.error(TAG, "Checked auto");
                mDateRangeRadioGroup.check(R.id.automatic);
                break;
            default:
                // The fallback checks automatic on screen only; the config keeps its loaded value
                // until the user chooses.
                Logger.exception(new Exception("Unknown date range option: " + mShakeConfig.getDateRange()));
                mDateRangeRadioGroup.check(R.id.automatic);
        }

        mDateRangeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.today: {
                        mShakeConfig.setDateRange(ShakeConfig.DateRange.TODAY);
                        break;
                    }
                    case R.id.yesterday: {
                        mShakeConfig.setDateRange(ShakeConfig.DateRange.YESTERDAY);
                        break;
                    }
                    case R.id.last_three_days: {
                        mShakeConfig.setDateRange(ShakeConfig.DateRange.LAST_THREE_DAYS);
                        break;
                    }
                    case R.id.all_highlights: {
                        mShakeConfig.setDateRange(ShakeConfig.DateRange.ALL_HIGHLIGHTS);
                        break;
                    }
                    // Any id not listed above, including the automatic button and a cleared
                    // selection, maps to AUTOMATIC, whereas the duration group ignores unknown
                    // ids.
                    default: {
                        mShakeConfig.setDateRange(ShakeConfig.DateRange.AUTOMATIC);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void showBackButton() {
        mActionBar.showBackButton();
        // The back arrow only finishes the activity; the resulting onPause then saves the config.
        mActionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
