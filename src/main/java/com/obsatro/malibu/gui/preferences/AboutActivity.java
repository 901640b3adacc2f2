/*
 * Builds the about screen from three tappable items and one info text line. Two items pass a title
 * and an assets file path to openLocalWebViewActivity, and the third starts OpenSourceActivity.
 * The info line uses the text defined in the layout as a format pattern and fills it with the
 * current year and a fixed string literal.
 */
package com.obsatro.malibu.gui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.SlideInOutActivity;
import com.obsatro.malibu.util.AssetsReaderUtil;

import java.util.Calendar;

public class AboutActivity extends SlideInOutActivity {
    private static final String TAG = "AboutActivity";

    private TTAboutItem mTermsCondition;
    private TTAboutItem mYourInformation;
    private TTAboutItem mOpenSource;
    private TextView mTomTomInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onResume () {
        super.onResume ();
    }

    private void initViews() {
        showBackButton();
        // The title and the items are set up once in onCreate; onResume only defers to the base
        // class.
        mActionBar.setTitle(getResources().getString(R.string.about_activitiy_title));

        mTermsCondition = (TTAboutItem) findViewById(R.id.terms_condition);
        mTermsCondition.setTitle(getResources().getString(R.string.about_section_terms_and_condition));
        mTermsCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and asset path are resolved at click time from this activity's resources.
                openLocalWebViewActivity(getResources().getString(R.string.about_section_terms_and_condition),
                        AssetsReaderUtil.getTermsAndConditionsAssetsFilePath(AboutActivity.this));
            }
        });

        mYourInformation = (TTAboutItem) findViewById(R.id.your_information);
        mYourInformation.setTitle(getResources().getString(R.string.about_section_your_information));
        mYourInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocalWebViewActivity(getResources().getString(R.string.about_section_your_information),
                        AssetsReaderUtil.getYourInfoAssetsFilePath(AboutActivity.this));
            }
        });

        mOpenSource = (TTAboutItem) findViewById(R.id.open_source);
        mOpenSource.setTitle(getResources().getString(R.string.about_section_open_source));
        mOpenSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity (new Intent (AboutActivity.this, OpenSourceActivity.class));
            }
        });

        mTomTomInfo = (TextView) findViewById(R.id.about_tomtom_info);
        // The TextView's layout text is the format pattern; for example, a pattern with two %s
        // placeholders becomes the current year followed by the fixed literal. Extra arguments are
        // ignored if the pattern has fewer placeholders.
        String infoText = String.format(mTomTomInfo.getText().toString(),
                Integer.toString(Calendar.getInstance().get(Calendar.YEAR)),
                "1.6.9.025b152");
        mTomTomInfo.setText(infoText);
    }

    @Override
    protected int getLayoutId() {
        // Supplies this screen's layout resource to the base class.
        return R.layout.activity_about;
    }
}
