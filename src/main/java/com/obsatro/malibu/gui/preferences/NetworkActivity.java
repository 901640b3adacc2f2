/*
 * Lets the user choose whether a background download runs on Wi-Fi only or on Wi-Fi or mobile
 * data. It serves either camera firmware or QuickGPSFix data, depending on the
 * NETWORK_ACTIVITY_STATE extra. onCreate binds the views first, then resolves the state, which
 * sets the title and footer and preselects a radio button from the stored preference. A click that
 * leaves a button checked stores its choice (1 or 2) in that state's preference store. On Android
 * N and later the same click also reschedules the matching job with that choice, which is why
 * mState must be set before any click reaches setChecked.
 */
package com.obsatro.malibu.gui.preferences;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obsatro.fitui.radiobutton.TTRadioButton;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.SlideInOutActivity;
import com.obsatro.malibu.update.ephemeris.EphemerisSharedPreferences;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;
import com.obsatro.malibu.util.JobSchedulerUtils;

public class NetworkActivity extends SlideInOutActivity implements View.OnClickListener {

    public static final String NETWORK_ACTIVITY_STATE = "NETWORK_ACTIVITY_STATE";

    private static final String TAG = "NetworkActivity";

    private RadioGroup mRadioGroup;
    private TTRadioButton mWiFiOnly;
    private TTRadioButton mWiFiOrMobileData;
    private TextView mFooterView;
    /**
     * Stays null until prepareNetworkActivityState runs; setChecked switches on it.
     */
    private NetworkActivityState mState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        prepareNetworkActivityState();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network;
    }

    private void initViews() {
        showBackButton();

        mRadioGroup = (RadioGroup) findViewById(R.id.network_choice_radio_group);

        mWiFiOnly = (TTRadioButton) findViewById(R.id.wifi_only_radio_button);
        mWiFiOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the click left this button checked, so only the selected option
                // reaches setChecked.
                if (((TTRadioButton) v).isChecked()) {
                    Logger.info(TAG, "Only WiFi checked");
                    // 2 = Wi-Fi only
                    setChecked(2);
                }
            }
        });

        mWiFiOrMobileData = (TTRadioButton) findViewById(R.id.wifi_or_mobile_data_radio_button);
        mWiFiOrMobileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((TTRadioButton) v).isChecked()) {
                    Logger.info(TAG, "WiFi or Mobile checked");
                    // 1 = Wi-Fi or mobile data
                    setChecked(1);
                }
            }
        });

        mFooterView = (TextView) findViewById(R.id.network_footer_textview);
        mFooterView.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
   }

    /**
     * Closes the screen when a view that uses this activity as its click listener is clicked.
     */
    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * For example, QUICKGPSFIX_UPDATE with Wi-Fi only stores 2 through EphemerisSharedPreferences
     * and, on API 24 or higher, schedules job 1 with 2; below Android N only the preference is
     * stored.
     */
    private void setChecked(int networkChoice) {
        switch (mState) {
            case CAMERA_UPDATE:
                FirmwareSharedPreferences.setDownloadFirmwareNetworkSetting(networkChoice);
                // Job id 2: firmware download
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                    JobSchedulerUtils.scheduleJobService(this, 2, networkChoice);
                break;
            case QUICKGPSFIX_UPDATE:
                EphemerisSharedPreferences.setDownloadNetworkSetting(networkChoice);
                // Job id 1: QuickGPSFix download
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                    JobSchedulerUtils.scheduleJobService(this, 1, networkChoice);
                break;
            default:
                Logger.info(TAG, "Wrong Network activity state");
                break;
        }
    }

    private void prepareNetworkActivityState() {
        // Any value other than CAMERA_UPDATE's 1 selects QUICKGPSFIX_UPDATE, including a missing
        // key, which getInt reads as 0.
        int networkActivityNumValueState = getIntent().getExtras().getInt(NETWORK_ACTIVITY_STATE);
        if (networkActivityNumValueState == NetworkActivityState.CAMERA_UPDATE.getNumValue()) {
            setNetworkActivityState(NetworkActivityState.CAMERA_UPDATE);
        } else {
            setNetworkActivityState(NetworkActivityState.QUICKGPSFIX_UPDATE);
        }
    }

    private void setNetworkActivityState(NetworkActivityState state) {
        mState = state;
        // Both states share the footer text; they differ only in the title and in which preference
        // preselects the radio group.
        switch (state) {
            case CAMERA_UPDATE:
                mActionBar.setTitle(getResources().getString(R.string.network_activity_camera_updates_title));
                mFooterView.setText(getResources().getString(R.string.network_activity_info));
                prepareRadioGroup(FirmwareSharedPreferences.getDownloadFirmwareNetworkSetting());
                break;
            case QUICKGPSFIX_UPDATE:
                mActionBar.setTitle(getResources().getString(R.string.network_activity_quickgps_update_title));
                mFooterView.setText(getResources().getString(R.string.network_activity_info));
                prepareRadioGroup(EphemerisSharedPreferences.getDownloadNetworkSetting());
                break;
            default:
                Logger.info(TAG, "Wrong Network activity state");
                break;
        }
    }

    /**
     * A stored value other than 1 or 2 leaves the group as the layout defines it and is only
     * logged.
     */
    private void prepareRadioGroup(int networkChoice) {
        if (networkChoice == 1) {
            mRadioGroup.check(R.id.wifi_or_mobile_data_radio_button);
        } else if (networkChoice == 2) {
            mRadioGroup.check(R.id.wifi_only_radio_button);
        } else {
            Logger.info(TAG, "Wrong Network activity choice value");
        }
    }

    /**
     * numValue is what callers put in NETWORK_ACTIVITY_STATE; only CAMERA_UPDATE's value is
     * compared when the extra is read.
     */
    public enum NetworkActivityState {
        CAMERA_UPDATE(1),
        QUICKGPSFIX_UPDATE(2);

        private int numValue;

        NetworkActivityState(int numValue) {
            this.numValue = numValue;
        }

        public int getNumValue() {
            return numValue;
        }
    }
}
