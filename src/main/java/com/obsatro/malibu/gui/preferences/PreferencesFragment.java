/*
 * Top-level preferences menu with four items, each opening its own settings activity. Titles are
 * set once when the view is created. Click listeners exist only between onFragmentPresented and
 * onFragmentDismissed, so the items ignore taps outside that window. All launches go through the
 * hosting BaseMenuActivity.
 */
package com.obsatro.malibu.gui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.BaseMenuActivity;
import com.obsatro.malibu.gui.fragment.BaseFragment;

public class PreferencesFragment extends BaseFragment {

    public static final String TAG = "PreferencesFragment";

    private TTAboutItem mAppSettings;
    private TTAboutItem mDataSettings;
    private TTAboutItem mHelpUsImprove;
    private TTAboutItem mAbout;

    public static PreferencesFragment newInstance() {
        return new PreferencesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the root layout parameters are not resolved against
        // container; the view is returned for the host to attach.
        View view = inflater.inflate(R.layout.fragment_preferences, null);
        initViews(view);
        return view;
    }

    @Override
    protected void onFragmentPresented() {
        super.onFragmentPresented();
        setListeners();
        // Presenting this menu also hides the right action-bar button.
        mActionBar.hideRightBarButton();
    }

    @Override
    protected void onFragmentDismissed(boolean willActivityGoBackground) {
        super.onFragmentDismissed(willActivityGoBackground);
        // Removing the listeners on dismissal pairs with setListeners, which creates fresh
        // listeners each time the fragment is presented.
        removeListeners();
    }

    private void initViews(View view) {
        mAppSettings = (TTAboutItem) view.findViewById(R.id.app_settings);
        mAppSettings.setTitle(getResources().getString(R.string.preferences_app_settings));

        mDataSettings = (TTAboutItem) view.findViewById(R.id.data_settings);
        mDataSettings.setTitle(getResources().getString(R.string.preferences_data_settings));

        mHelpUsImprove = (TTAboutItem) view.findViewById(R.id.help_us_improve);
        mHelpUsImprove.setTitle(getResources().getString(R.string.preferences_help_us_improve));

        mAbout = (TTAboutItem) view.findViewById(R.id.about);
        mAbout.setTitle(getResources().getString(R.string.preferences_about));
    }

    private void setListeners() {
        mAppSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(AppSettingsActivity.class);
            }
        });

        mDataSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(DataSettingsActivity.class);
            }
        });

        mHelpUsImprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(HelpUsImproveActivity.class);
            }
        });

        mAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(AboutActivity.class);
            }
        });
    }

    private void removeListeners() {
        mAppSettings.setOnClickListener(null);
        mDataSettings.setOnClickListener(null);
        mHelpUsImprove.setOnClickListener(null);
        mAbout.setOnClickListener(null);
    }

    /**
     * Launches from the hosting BaseMenuActivity, so the fragment must be attached when an item is
     * clicked.
     */
    private void openActivity(Class<?> activityClass) {
        BaseMenuActivity activity = getBaseActivity();
        activity.startActivity(new Intent(activity, activityClass));
    }
}
