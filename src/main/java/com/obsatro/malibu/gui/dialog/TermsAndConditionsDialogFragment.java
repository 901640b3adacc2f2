/*
 * Shows the terms and conditions in a full-screen, non-cancelable dialog whose WebView loads a
 * bundled HTML asset for the device language, falling back to English when no such asset exists.
 * Accepting notifies an OnTermsAndConditionsDialogFragmentListener and then dismisses. That
 * listener is supplied through the show overload or taken from the host activity in onCreate. The
 * action bar back button only dismisses. On dismiss the WebView is emptied and destroyed before
 * the base dismissal runs.
 */
package com.obsatro.malibu.gui.dialog;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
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

import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.viewkit.MalibuFitActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Terms and conditions dialog, shows dynamic html depending on locale.
 */
public class TermsAndConditionsDialogFragment extends DialogFragment {

    public static final String TAG = "TermsAndConditionsDialogFragment";

    /**
     * Localized asset name pattern; %s takes the language code, e.g. "de" gives
     * generaltermsconditions.de.html.
     */
    private static final String TERMS_AND_CONDITIONS = "generaltermsconditions.%s.html";

    private static final String TERMS_AND_CONDITIONS_EN = "generaltermsconditions.en.html";

    /**
     * URL prefix for files under assets/html, which WebView reads from the app's assets.
     */
    private static final String FILE_PATH = "file:///android_asset/html/%s";

    private WebView mWebView;

    private OnTermsAndConditionsDialogFragmentListener mOnTermsAndConditionsDialogFragmentListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps do not close it; only the two buttons below dismiss it.
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_NoTitleBar_Fullscreen);
        // A dialog recreated with its activity, as on rotation, reports to that activity again.
        if (mOnTermsAndConditionsDialogFragmentListener == null
                && getActivity() instanceof OnTermsAndConditionsDialogFragmentListener) {
            mOnTermsAndConditionsDialogFragmentListener = (OnTermsAndConditionsDialogFragmentListener) getActivity();
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_terms_and_conditions, container,
                false);

        final MalibuFitActionBar actionBar = (MalibuFitActionBar) view
                .findViewById(R.id.terms_conditions_actionbar);
        mWebView = (WebView) view.findViewById(R.id.terms_conditions_webview);
        final PrimaryButton acceptButton = (PrimaryButton) view
                .findViewById(R.id.terms_conditions_accept_button);
        final ProgressBar loading = (ProgressBar) view.findViewById(R.id.terms_conditions_loading);

        actionBar.setTitle(getString(R.string.terms_and_conditions_title));
        actionBar.showBackButton();
        actionBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set through the show overload below, or is the activity that
                // recreated the dialog. Without it, accepting still dismisses the dialog.
                if (mOnTermsAndConditionsDialogFragmentListener != null) {
                    mOnTermsAndConditionsDialogFragmentListener.onAccepted();
                }
                dismiss();
            }
        });

        // Language code only, without country, so every regional variant of a language shares one
        // file.
        final String locale = Locale.getDefault().getLanguage();

        // Set to default
        String assetsFileReference = TERMS_AND_CONDITIONS_EN;

        InputStream inputStream = null;
        try {
            final String languageFileReference = String.format(TERMS_AND_CONDITIONS, locale);
            // Opened only to test that the asset exists; the stream is closed in finally and the
            // WebView later loads the file by URL.
            inputStream = getResources().getAssets().open("html/" + languageFileReference);
            // Only switch to the localized file when it exists in the assets
            assetsFileReference = languageFileReference;
        } catch (IOException e) {
            // A missing localized file is logged, and the English default stays selected.
            Logger.exception(new Exception(
                    String.format("No available terms and condition file for locale %s", locale)));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }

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
        mWebView.loadUrl(String.format(FILE_PATH, assetsFileReference));

        return view;
    }

    public void show(final FragmentTransaction fragmentTransaction, final String tag,
            OnTermsAndConditionsDialogFragmentListener onTermsAndConditionsDialogFragmentListener) {
        // Stored before showing so the accept button already finds it; when the inherited show is
        // used instead, onCreate falls back to the activity.
        mOnTermsAndConditionsDialogFragmentListener = onTermsAndConditionsDialogFragmentListener;
        show(fragmentTransaction, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A blank page replaces the content first, then the WebView is paused, its caches and
        // history are cleared, and it is destroyed; the field is nulled so the destroyed view is
        // not used again.
        mWebView.loadUrl("about:blank");
        mWebView.onPause();
        mWebView.destroyDrawingCache();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.freeMemory();
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        // Base dismissal runs last, after the WebView has been released.
        super.onDismiss(dialog);
    }

    /**
     * Callback for the accept button; it is not called when the dialog is closed with the back
     * button.
     */
    public interface OnTermsAndConditionsDialogFragmentListener {

        void onAccepted();
    }
}
