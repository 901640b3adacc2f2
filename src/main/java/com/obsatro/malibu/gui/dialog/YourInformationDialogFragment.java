/*
 * Shows the user's information page in a full-screen, non-cancelable dialog whose WebView loads a
 * local file whose path AssetsReaderUtil supplies. The action bar back button dismisses it.
 * Dismissing empties and destroys the WebView before the base dismissal runs.
 */
package com.obsatro.malibu.gui.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obsatro.malibu.R;
import com.obsatro.malibu.util.AssetsReaderUtil;
import com.obsatro.malibu.viewkit.MalibuFitActionBar;

/**
 * Your information dialog.
 */
public class YourInformationDialogFragment extends DialogFragment {

    public static final String TAG = "YourInformationDialogFragment";

    private static final String FILE_PATH = "file:///%s";

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps do not close it; the action bar back button dismisses it.
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_your_information, container, false);

        final MalibuFitActionBar actionBar = (MalibuFitActionBar) view
                .findViewById(R.id.your_information_actionbar);
        mWebView = (WebView) view.findViewById(R.id.your_information_webview);
        final ProgressBar loading = (ProgressBar) view.findViewById(R.id.your_information_loading);

        actionBar.setTitle(getString(R.string.about_section_your_information));
        actionBar.showBackButton();
        actionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Looked up from the activity on each view creation, so a new view loads whatever path is
        // current.
        String filePath = AssetsReaderUtil.getYourInfoAssetsFilePath(getActivity());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner is shown for each page load and hidden again when that page
                // finishes.
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        mWebView.loadUrl(String.format(FILE_PATH, filePath));

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A blank page replaces the content first, then the WebView is paused, cleared, and
        // destroyed, and the field is nulled so the destroyed view is not used again; the base
        // dismissal runs last.
        mWebView.loadUrl("about:blank");
        mWebView.onPause();
        mWebView.destroyDrawingCache();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.freeMemory();
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        super.onDismiss(dialog);
    }
}
