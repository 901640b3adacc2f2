/*
 * Shows the first-launch welcome screen and drives a chain of consent dialogs before pairing. Skip
 * opens the help-us-improve dialog. Either answer stores a preference in MalibuSharedPreferences
 * and opens the terms dialog, and accepting the terms stores that choice and replaces this screen
 * with PairingActivity. The yes button stores the automatic firmware update choice and opens
 * SignUpActivity without finishing. The no-camera view opens a web page through ACTION_VIEW.
 */
package com.obsatro.malibu.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.dialog.HelpUsImproveDialogFragment;
import com.obsatro.malibu.gui.dialog.TermsAndConditionsDialogFragment;
import com.obsatro.malibu.gui.dialog.YourInformationDialogFragment;
import com.obsatro.malibu.update.firmware.FirmwareSharedPreferences;
import com.obsatro.malibu.util.MalibuSharedPreferences;

/**
 * A activity to show welcome screen on first launch.
 */
public class WelcomeActivity extends BaseActivity
    implements TermsAndConditionsDialogFragment.OnTermsAndConditionsDialogFragmentListener,
    HelpUsImproveDialogFragment.OnHelpUsImproveDialogFragmentListener {

    /** Log tag to use in logcat for this class. */
    public static final String TAG = "WelcomeActivity";

    /**
     * Opened with ACTION_VIEW, so any installed app that handles web links can show it.
     */
    private static final String ACTION_SPORTS_LINK = "http://www.camera-maker.example/actionsports";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tapping skip does not leave the screen; it starts the dialog chain that ends in
        // onAccepted.
        TextView skip = (TextView) findViewById(R.id.welcome_skip);
        skip.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpUsImproveDialog();
            }
        });

        findViewById(R.id.welcome_yes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved before navigating. SignUpActivity opens without finish, so back returns to
                // this screen.
                FirmwareSharedPreferences.setAutoUpdateFirmwareChoice(true);
                startActivity(new Intent(WelcomeActivity.this, SignUpActivity.class));
            }
        });

        findViewById(R.id.welcome_no_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri link = Uri.parse(ACTION_SPORTS_LINK);
                Intent openSportsSite = new Intent(Intent.ACTION_VIEW, link);
                startActivity(openSportsSite);
            }
        });

        TextView title = (TextView) findViewById((R.id.welcome_title));
        title.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        TextView messageFunctionalityAndImprovements = (TextView) findViewById((R.id.welcome_message_functionality_and_improvements));
        messageFunctionalityAndImprovements.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        TextView messageAutomaticallyUpdate = (TextView) findViewById((R.id.welcome_message_automatically_update));
        messageAutomaticallyUpdate.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        TextView noCamera = (TextView) findViewById((R.id.welcome_no_camera_text));
        noCamera.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.debug(TAG, "onBackPressed");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }

    /**
     * Passes this activity as listener, so accepting the terms calls back into onAccepted.
     */
    private void showTermsAndConditionsDialog() {
        TermsAndConditionsDialogFragment termsAndConditionsDialogFragment =
            new TermsAndConditionsDialogFragment();
        termsAndConditionsDialogFragment.show(getFragmentManager().beginTransaction(),
            "TermsAndConditionsDialogFragment", this);
    }

    @Override
    public void onAccepted() {
        MalibuSharedPreferences.setTermsAndConditionsChoice(true);
        startPairingActivity();
    }

    /**
     * Finishing removes the welcome screen from the back stack once the terms are accepted.
     */
    private void startPairingActivity() {
        startActivity(new Intent(this, PairingActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Both onYes and onNo store the choice and continue to the terms dialog, so declining does not
     * stop onboarding.
     */
    @Override
    public void onYes() {
        MalibuSharedPreferences.setCrashlyticsEnabled(true);
        showTermsAndConditionsDialog();
    }

    @Override
    public void onNo() {
        MalibuSharedPreferences.setCrashlyticsEnabled(false);
        showTermsAndConditionsDialog();
    }

    /**
     * Opens the information dialog without storing any choice.
     */
    @Override
    public void onReadMore() {
        showYourInformationDialog();
    }

    private void showYourInformationDialog() {
        YourInformationDialogFragment yourInformationDialogFragment = new YourInformationDialogFragment();
        yourInformationDialogFragment.show(getFragmentManager(), "YourInformationDialogFragment");
    }

    /**
     * Uses the support fragment manager, unlike the other two dialogs, and registers this activity
     * for onYes, onNo and onReadMore.
     */
    private void showHelpUsImproveDialog() {
        HelpUsImproveDialogFragment helpUsImproveDialogFragment = new HelpUsImproveDialogFragment();
        helpUsImproveDialogFragment.show(getSupportFragmentManager(), "HelpUsImproveDialogFragment", this);
    }
}
