/*
 * Shows a local file in a WebView with JavaScript enabled. Callers such as HelpUsImproveActivity
 * and OpenSourceActivity pass the action-bar title and the file path as intent extras. A progress
 * bar appears when a page starts loading and disappears when it finishes. Leaving the screen
 * clears and blanks the WebView and pauses WebView timers, and onDestroy resumes them.
 */
package com.obsatro.malibu.gui.preferences;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.SlideInOutActivity;

public class LocalWebViewActivity extends SlideInOutActivity {

    public static final String FILE_PATH = "filePath";
    public static final String WEB_VIEW_TITLE = "webViewTitle";

    /**
     * Turns a filesystem path into a file URL by placing it after the file scheme prefix.
     */
    private static final String ROOT_FILE_PATH = "file:///%s";
    private static final String TAG = "LocalWebViewActivity";

    protected WebView mLocalWebView;
    private ProgressBar mPrgLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Callers must start this activity with extras; without a FILE_PATH entry the WebView is
        // left empty.
        Bundle bundleData = getIntent().getExtras();

        initViews(bundleData.getString(WEB_VIEW_TITLE));

        if (bundleData.getString(FILE_PATH) != null)
            loadLocalPageWithBaseUrl(bundleData.getString(FILE_PATH));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_local_webview;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(final String actionBarTitle) {

        showBackButton();
        mActionBar.setTitle(actionBarTitle);

        mLocalWebView = (WebView) findViewById(R.id.local_webview);
        mPrgLoading = (ProgressBar) findViewById(R.id.prg_loading);

        mLocalWebView.getSettings().setJavaScriptEnabled(true);
        // These callbacks bracket every load, including the about:blank load in finish(), and
        // toggle the progress bar each time.
        mLocalWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading();
            }
        });
    }

    protected void loadLocalPageWithBaseUrl(String filePath) {
        mLocalWebView.loadUrl(String.format(ROOT_FILE_PATH, filePath));
    }

    protected void showLoading() {
        mPrgLoading.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mPrgLoading.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        // Teardown runs before super.finish() and ends by nulling mLocalWebView, so nothing may
        // touch the WebView through that field after this. pauseTimers() applies to every WebView
        // in the process, so onDestroy() resumes them.
        mLocalWebView.clearHistory();
        mLocalWebView.clearCache(true);
        mLocalWebView.loadUrl("about:blank");
        mLocalWebView.freeMemory();
        mLocalWebView.pauseTimers();
        mLocalWebView = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Looks the WebView up by id rather than through mLocalWebView, which finish() has already
        // set to null.
        View webView = findViewById(R.id.local_webview);
        if (webView instanceof WebView)
            ((WebView) webView).resumeTimers();
        super.onDestroy();
    }
}
