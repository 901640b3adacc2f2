package com.obsatro.malibu.gui;

import android.content.Intent;
import android.view.View;

import com.obsatro.malibu.gui.preferences.LocalWebViewActivity;
import com.obsatro.util.eventbus.EventBusHelper;

/**
 * Base of the screens opened on top of another one and left with the action bar's back button:
 * it shows that button, opens local web pages, and has the screen receive EventBus events while it
 * is resumed.
 */
public abstract class SlideInOutActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.registerSafe(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregisterSafe(this);
    }

    /**
     * Shows the action bar's back button, which closes this screen.
     */
    protected void showBackButton() {
        mActionBar.showBackButton();
        mActionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Opens a page of the app's own files (e.g. "android_asset/html/openSource.html") under the
     * given title.
     */
    protected void openLocalWebViewActivity(String title, String filePath) {
        Intent intent = new Intent(this, LocalWebViewActivity.class);
        intent.putExtra(LocalWebViewActivity.WEB_VIEW_TITLE, title);
        intent.putExtra(LocalWebViewActivity.FILE_PATH, filePath);
        startActivity(intent);
    }
}
