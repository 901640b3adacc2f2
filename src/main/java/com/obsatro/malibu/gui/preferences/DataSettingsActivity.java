/*
 * Shows two data settings items, camera updates and quick GPS fix updates, each with a subtitle
 * naming the network its downloads may use. Tapping an item opens NetworkActivity with an integer
 * extra that selects which setting it edits. Subtitles are read from FirmwareSharedPreferences and
 * EphemerisSharedPreferences in initViews and again in every onResume, so a choice changed in
 * NetworkActivity shows on return.
 */
package com.obsatro.malibu.gui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obsatro.fitui.view.item.TTDataSettingsItem;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.SlideInOutActivity;
import com.obsatro.malibu.update.ephemeris.EphemerisSharedPreferences;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;

public class DataSettingsActivity extends SlideInOutActivity {

    public static final String TAG = "DataSettingsActivity";

    private TTDataSettingsItem mQuickGPSFixUpdates;
    private TTDataSettingsItem mCameraUpdates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes after returning from NetworkActivity, where the stored network choice may have
        // changed.
        refreshNetworkActivityData();
    }

    private void initViews() {
        showBackButton();

        mActionBar.setTitle(getResources().getString(R.string.preferences_data_settings));

        mCameraUpdates = (TTDataSettingsItem) findViewById(R.id.camera_updates_data_settings_item);
        mCameraUpdates.setTitle(getResources().getString(R.string.data_settings_camera_updates_title));
        mCameraUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DataSettingsActivity.this, NetworkActivity.class);
                // Passes the enum's numeric value under this key rather than the enum itself; the
                // same key is used for both items, and only the value differs.
                intent.putExtra("NETWORK_ACTIVITY_STATE", NetworkActivity.NetworkActivityState.CAMERA_UPDATE.getNumValue());
                startActivity(intent);
            }
        });

        mQuickGPSFixUpdates = (TTDataSettingsItem) findViewById(R.id.quickgpsfix_update_data_settings_item);
        mQuickGPSFixUpdates.setTitle(getResources().getString(R.string.data_settings_quick_gps_fix_update_title));
        mQuickGPSFixUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DataSettingsActivity.this, NetworkActivity.class);
                intent.putExtra("NETWORK_ACTIVITY_STATE", NetworkActivity.NetworkActivityState.QUICKGPSFIX_UPDATE.getNumValue());
                startActivity(intent);
            }
        });

        // Fills the subtitles as soon as the views exist; onResume then repeats the same read.
        refreshNetworkActivityData();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_data_settings;
    }



    private void refreshNetworkActivityData() {
        // Each stored integer choice becomes a string resource id, then the text shown as the
        // subtitle.
        mCameraUpdates.setSubTitle(getResources().getString(getNetworkActivityChoiceStringResource(FirmwareSharedPreferences.getDownloadFirmwareNetworkSetting())));
        mQuickGPSFixUpdates.setSubTitle(getResources().getString(getNetworkActivityChoiceStringResource(EphemerisSharedPreferences.getDownloadNetworkSetting())));
    }

    /**
     * Maps a stored network choice to the string resource used as an item's subtitle.
     */
    private int getNetworkActivityChoiceStringResource (int networkChoice) {
        // 2 means Wi-Fi only; every other setting is shown as Wi-Fi or mobile data
        switch (networkChoice) {
            case 2:
                return R.string.radio_group_wifi_only;
            default:
                return R.string.radio_group_wifi_or_mobile_data;
        }
    }

}
