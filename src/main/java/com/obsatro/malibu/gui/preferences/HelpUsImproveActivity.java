/*
 * Builds the "help us improve" settings screen from three parts. A feedback item opens the user's
 * mail app with a prefilled message. A crash-report text ends in a link that opens
 * LocalWebViewActivity on a local information page. A switch is bound to the crash-reporting
 * preference. initViews runs from onCreate after super.onCreate, because it uses mActionBar and
 * findViewById. The switch reads and writes MalibuSharedPreferences directly, so the activity
 * keeps no preference state of its own.
 */
package com.obsatro.malibu.gui.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obsatro.camera.CameraSession;
import com.obsatro.camera.api.model.Firmware;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.SlideInOutActivity;
import com.obsatro.malibu.util.AssetsReaderUtil;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.util.StringHelper;

public class HelpUsImproveActivity extends SlideInOutActivity implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "HelpUsImproveActivity";

    /**
     * Single recipient, later wrapped in a one-element String array because EXTRA_EMAIL takes an
     * array of addresses.
     */
    public static final String TOMTOM_SUPPORT_MAIL = "feedback@camera.example";
    public static final String TOMTOM_SUBJECT_MAIL = "Feedback";

    private Switch mSendLogSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help_us_improve;
    }

    private void initViews() {

        showBackButton();
        mActionBar.setTitle(getResources().getString(R.string.help_us_improve_title));

        TTAboutItem sendUsFeedbackItem = (TTAboutItem) findViewById(R.id.help_us_improve_send_us_feedback_item);
        sendUsFeedbackItem.setTitle(getResources().getString(R.string.help_us_improve_send_us_feedback));
        sendUsFeedbackItem.setTitleTypeface(Typefaces.get(getApplicationContext(), Typefaces.Font.GOTHAM_BOLD));
        sendUsFeedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                composeEmail();
            }
        });

        TextView sendCrashesLogTitle = (TextView) findViewById(R.id.send_crashes_log_title);
        sendCrashesLogTitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        TextView sendCrashesLogMessage = (TextView) findViewById(R.id.send_crashes_log_message);
        sendCrashesLogMessage.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        // The shown message becomes the original text, one space, then the link label; a
        // 40-character message with a 10-character label gives a 51-character string.
        StringBuilder readMoreText = new StringBuilder();
        readMoreText.append(sendCrashesLogMessage.getText().toString());
        readMoreText.append(" ");
        readMoreText.append(getResources().getString(R.string.help_us_improve_send_crash_logs_link));

        String path = AssetsReaderUtil.getYourInfoAssetsFilePath(this);

        Intent intent = new Intent(this, LocalWebViewActivity.class);
        intent.putExtra(LocalWebViewActivity.FILE_PATH, path);
        intent.putExtra(LocalWebViewActivity.WEB_VIEW_TITLE, getResources().getString(R.string.about_section_your_information));

        // The link starts right after the original message and the separating space
        int startSpan = sendCrashesLogMessage.getText().length() + 1;
        // The length behind startSpan is read before this setText replaces the text, so it
        // measures the original message; with 40 characters it is 41, the first character of the
        // link label.
        sendCrashesLogMessage.setText(StringHelper.setActivityForLinkedText(this, intent,
                readMoreText.toString(), startSpan));
        // Without LinkMovementMethod the clickable span set above would not respond to taps.
        sendCrashesLogMessage.setMovementMethod(LinkMovementMethod.getInstance());

        mSendLogSwitch = (Switch) findViewById(R.id.crashlytics_switch);
        // The listener is attached before setChecked, so restoring the stored value can fire
        // onCheckedChanged and write that same value back to preferences.
        if (mSendLogSwitch != null) {
            mSendLogSwitch.setOnCheckedChangeListener(this);
            mSendLogSwitch.setChecked(isCrashlyticsEnabled());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setCrashlyticsEnabled(isChecked);
    }

    private void setCrashlyticsEnabled(boolean send) {
        MalibuSharedPreferences.setCrashlyticsEnabled(send);
    }

    private boolean isCrashlyticsEnabled() {
        return MalibuSharedPreferences.isCrashlyticsEnabled();
    }

    private void composeEmail() {
        Intent intent = getSendUsFedbackIntent();
        // resolveActivity returns null when no installed app handles the mailto intent; the tap
        // then does nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private String getTemplateForFeedback() {
        String version;
        Firmware firmware = CameraSession.getFirmware();
        // Firmware comes from the current camera session; major 1, minor 2 and revision 3 give
        // "1.2.3", and no firmware gives an empty version argument.
        if (firmware != null) {
            version = firmware.getMajor() + "." + firmware.getMinor() + "." + firmware.getRevision();
        } else {
            version = "";
        }

        // The format resource gets three arguments in order: a fixed app version string, the
        // Android API level, and the camera firmware version.
        String feedbackTemplate = getResources().getString(R.string.help_us_improve_send_us_feedback_template,
                "1.6.9.025b152", Build.VERSION.SDK_INT, version);

        return feedbackTemplate;
    }

    private Intent getSendUsFedbackIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto URI limits the choice to mail apps; recipient, subject
        // and body come from the extras.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{TOMTOM_SUPPORT_MAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, TOMTOM_SUBJECT_MAIL);
        intent.putExtra(Intent.EXTRA_TEXT, getTemplateForFeedback());
        return intent;
    }
}
