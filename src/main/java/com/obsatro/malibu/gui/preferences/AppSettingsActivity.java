/*
 * Lets the user pick the units for highlights, imperial or metric, and a preferred video export
 * quality, best, 1080p or 720p, in two radio groups. The click listener on each radio button
 * writes its choice straight to MalibuSharedPreferences, so there is no separate save step. After
 * all listeners are attached, initViews checks the buttons that match the stored values, so the
 * screen opens showing the current settings.
 */
package com.obsatro.malibu.gui.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.fitui.radiobutton.TTRadioButton;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.SlideInOutActivity;
import com.obsatro.malibu.util.MalibuSharedPreferences;

public class AppSettingsActivity extends SlideInOutActivity {

    public static final String TAG = "AppSettingsActivity";
    private TTRadioButton mChooseImperialRadioButton;
    private TTRadioButton mChooseMetricRadioButton;
    private TTRadioButton mChooseBestQualityRadioButton;
    private TTRadioButton mChoose1080pRadioButton;
    private TTRadioButton mChoose720pRadioButton;
    private RadioGroup mAppSettingsHighlightUnitsRadioGroup;
    private RadioGroup mAppSettingsVideoQualityRadioGroup;
    private TextView mAppSettingsHighlightUnitsHeader;
    private TextView mAppSettingsVideoQualityHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        showBackButton();
        mActionBar.setTitle(getResources().getString(R.string.preferences_app_settings));

        mAppSettingsHighlightUnitsRadioGroup = (RadioGroup) findViewById(R.id.app_settings_highlight_unit_radio_group);
        mAppSettingsVideoQualityRadioGroup = (RadioGroup) findViewById(R.id.app_settings_video_quality_radio_group);

        mAppSettingsHighlightUnitsHeader = (TextView) findViewById(R.id.app_settings_highlight_unit_header_textview);
        mAppSettingsVideoQualityHeader = (TextView) findViewById(R.id.app_settings_video_quality_header_textview);

        // Both section headers use the bold typeface; the radio buttons keep their own styling.
        mAppSettingsHighlightUnitsHeader.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
        mAppSettingsVideoQualityHeader.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
        mChooseImperialRadioButton = (TTRadioButton) findViewById(R.id.app_settings_radio_button_imperial);
        mChooseImperialRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTRadioButton radioButton = (TTRadioButton) v;
                // A value is stored only when the tapped button is checked.
                if (radioButton.isChecked()) {
                    Logger.info(TAG, "imperial radio button checked");
                    // true records the imperial choice that isHighlightUnitsChoiceImperial reads
                    // back below.
                    MalibuSharedPreferences.setHighlightUnitsChoice(
                            true);
                }
            }
        });

        mChooseMetricRadioButton = (TTRadioButton) findViewById(R.id.app_settings_radio_button_metric);
        mChooseMetricRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTRadioButton radioButton = (TTRadioButton) v;
                if (radioButton.isChecked()) {
                    Logger.info(TAG, "metric radio button checked");
                    // false records metric, which the restore code below shows for any
                    // non-imperial value.
                    MalibuSharedPreferences.setHighlightUnitsChoice(
                            false);
                }
            }
        });

        mChooseBestQualityRadioButton = (TTRadioButton) findViewById(R.id.app_settings_radio_button_best_quality);
        mChooseBestQualityRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTRadioButton radioButton = (TTRadioButton) v;
                if (radioButton.isChecked()) {
                    Logger.info(TAG, "best quality radio button checked");
                    // null stands for best quality; the restore code maps a null setting back to
                    // the best-quality button.
                    MalibuSharedPreferences.setPrefferedVideoExportQualitySetting(null);
                }
            }
        });

        mChoose1080pRadioButton = (TTRadioButton) findViewById(R.id.app_settings_radio_button_high_1080p);
        mChoose1080pRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTRadioButton radioButton = (TTRadioButton) v;
                if (radioButton.isChecked()) {
                    Logger.info(TAG, "1080p radio button checked");
                    // Stored as full HD at 30 fps; on restore only the resolution height is
                    // compared, so the frame rate does not decide which button is checked.
                    MalibuSharedPreferences.setPrefferedVideoExportQualitySetting(
                            new VideoQualitySetting(Resolution.RES_FHD, Framerate.FPS_30));
                }
            }
        });

        mChoose720pRadioButton = (TTRadioButton) findViewById(R.id.app_settings_radio_button_medium_720p);
        mChoose720pRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TTRadioButton radioButton = (TTRadioButton) v;
                if (radioButton.isChecked()) {
                    Logger.info(TAG, "720p radio button checked");
                    // Stored as HD at 30 fps; like 1080p, it is matched on restore by resolution
                    // height alone.
                    MalibuSharedPreferences.setPrefferedVideoExportQualitySetting(
                            new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_30));
                }
            }
        });

        // Metric is checked whenever the stored flag is false, imperial only when it is true.
        if (!MalibuSharedPreferences.isHighlightUnitsChoiceImperial()) {
            mAppSettingsHighlightUnitsRadioGroup.check(R.id.app_settings_radio_button_metric);
        } else {
            mAppSettingsHighlightUnitsRadioGroup.check(R.id.app_settings_radio_button_imperial);
        }

        // Example: a stored RES_HD setting at any frame rate has the same height as RES_HD and
        // checks 720p; a setting whose height matches neither RES_FHD nor RES_HD leaves the group
        // with no button checked.
        VideoQualitySetting prefferedVideoQualitySetting = MalibuSharedPreferences.getPrefferedVideoExportQualitySetting();
        if (prefferedVideoQualitySetting == null) {
            mAppSettingsVideoQualityRadioGroup.check(R.id.app_settings_radio_button_best_quality);
        } else if (prefferedVideoQualitySetting.getResolution().getHeightPx() == Resolution.RES_FHD.getHeightPx()) {
            mAppSettingsVideoQualityRadioGroup.check(R.id.app_settings_radio_button_high_1080p);
        } else if (prefferedVideoQualitySetting.getResolution().getHeightPx() == Resolution.RES_HD.getHeightPx()) {
            mAppSettingsVideoQualityRadioGroup.check(R.id.app_settings_radio_button_medium_720p);
        }

    }

    @Override
    protected int getLayoutId() {
        // Supplies this screen's layout resource to the base class.
        return R.layout.activity_app_settings;
    }
}
