/*
 * Drives the sign-in screen: onCreate styles the labels, attaches focus-loss checks to the email
 * and password fields and wires the links and buttons. Tapping login checks that both fields are
 * filled, saves the "help us improve" choice and opens the terms dialog; only its onAccepted
 * callback calls loginUser. loginUser shows a progress dialog, stores the request in shared
 * preferences and sends it through the web service client. The result comes back to a static
 * callback that holds the activity weakly: success opens pairing, while errors and failures show a
 * bad-credentials alert. The stored request is removed on success or error, but onFailure leaves
 * it stored.
 */
package com.obsatro.malibu.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;

import com.obsatro.fitui.checkbox.TTCheckBox;
import com.obsatro.fitui.inputfield.TTInputField;
import com.obsatro.fitui.inputfield.TTInputFieldInterface;
import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.dialog.AlertDialogFragment;
import com.obsatro.malibu.gui.dialog.TermsAndConditionsDialogFragment;
import com.obsatro.malibu.gui.preferences.LocalWebViewActivity;
import com.obsatro.malibu.util.AssetsReaderUtil;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.util.MalibuTextUtil;
import com.obsatro.malibu.webservice.MySportsWebServiceClient;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ErrorDetail;
import com.obsatro.malibu.webservice.model.MySportsErrorResponse;
import com.obsatro.malibu.webservice.model.ServiceConfigProvider;
import com.obsatro.malibu.webservice.request.MySportsLoginRequest;
import com.obsatro.util.StringHelper;

import java.lang.ref.WeakReference;

/**
 * Implementing the terms listener lets the dialog call back onAccepted, which is the only route to
 * loginUser.
 */
public class SignInActivity extends BaseActivity implements TermsAndConditionsDialogFragment.OnTermsAndConditionsDialogFragmentListener {
    public static final String TAG = "SignInActivity";

    private TTLabel mTitle;
    private TTLabel mSignInText;
    private TTLabel mForgotPassword;
    private TTInputField mEmail;
    private TTInputField mPassword;
    private TTCheckBox mHelpUsImprove;
    private TTLabel mTxtHowWeUseInfo;
    private PrimaryButton mBtnLogin;
    private TTAboutItem mBtnDontHaveAnAccount;
    /**
     * Created in loginUser and dismissed by the login callback, which reads this field through its
     * weak reference.
     */
    private ProgressDialog mPrgDialog;
    /**
     * Holds the latest callback strongly from the activity side, while the callback itself refers
     * back to this activity only weakly.
     */
    private MySportsLoginCallback mMySportsLoginCallback;
    /**
     * Built once in onCreate; loginUser depends on it being set before the login button can lead
     * there.
     */
    private MySportsWebServiceClient mWebServiceClient;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_signin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider supplies the service configuration that the client is built with.
        ServiceConfigProvider serviceConfigProvider = new BanditServiceConfigProvider();
        mWebServiceClient = new MySportsWebServiceClient(serviceConfigProvider.getServiceConfig());

        mTitle = (TTLabel) findViewById(R.id.txt_signin_title);
        mTitle.setNewText(getResources().getString(R.string.sign_in_title));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));
        mTitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        mSignInText = (TTLabel) findViewById(R.id.txt_signin_text);
        mSignInText.setNewText(getResources().getString(R.string.sign_up_text));
        mSignInText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_regular));
        mSignInText.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        mEmail = (TTInputField) findViewById(R.id.txt_email);
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    // Only non-empty text that fails the email check is cleared and reported. An
                    // empty field is left to areValidInputFields when login is tapped.
                    if (!TextUtils.isEmpty(mEmail.getText().toString()) && !MalibuTextUtil.isValidEmail(mEmail.getText().toString())) {
                        mEmail.setText("");
                        showAlert(R.string.sign_up_invalid_email_title, getResources().getString(R.string.sign_up_invalid_email_message));
                    }
                }
            }
        });
        mPassword = (TTInputField) findViewById(R.id.txt_password);
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    // Minimum password length is 6, and the same 6 is formatted into the alert
                    // message. For example, "abc12" (5 characters) is cleared and the alert shows;
                    // empty text is ignored here.
                    if (!TextUtils.isEmpty(mPassword.getText().toString()) && mPassword.length() < 6) {
                        mPassword.setText("");
                        showAlert(R.string.sign_up_invalid_password_title, String.format(getResources().getString(R.string.sign_up_invalid_password_message), 6));
                    }
                }
            }
        });

        mHelpUsImprove = (TTCheckBox) findViewById(R.id.chk_help_us_improve);

        // SIGN UP BUTTON
        mBtnDontHaveAnAccount = (TTAboutItem) findViewById(R.id.btn_dont_have_an_account);
        mBtnDontHaveAnAccount.setTitle(getResources().getString(R.string.sign_in_don_t_have_account));
        mBtnDontHaveAnAccount.setSeparatorLineVisibility(View.GONE);
        mBtnDontHaveAnAccount.setTitleTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        mForgotPassword = (TTLabel) findViewById(R.id.txt_forgot_password);
        mForgotPassword.setNewText(getResources().getString(R.string.sign_in_forgot_pass));
        mForgotPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_regular));
        mForgotPassword.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class));
            }
        });

        mTxtHowWeUseInfo = (TTLabel) findViewById(R.id.txt_signin_how_we_use_info);
        mTxtHowWeUseInfo.setNewText(getResources().getString(R.string.sign_up_learn_how_we_use_your_info));
        mTxtHowWeUseInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_regular));
        mTxtHowWeUseInfo.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        // The final label text is the original text, then ", ", then the tap-here phrase. The link
        // span covers only that phrase.
        StringBuilder stringBuilder =
                new StringBuilder(mTxtHowWeUseInfo.getText().toString()).append(", ").append(getResources().getString(R.string.sign_up_learn_how_we_use_your_info_tap_here));
        // The intent opens a local web view on an asset file and passes its title as an extra.
        // StringHelper attaches the intent to the linked span.
        String assetsFilePath = AssetsReaderUtil.getYourInfoAssetsFilePath(SignInActivity.this);
        Intent learnMoreIntent = new Intent(SignInActivity.this, LocalWebViewActivity.class);
        learnMoreIntent.putExtra("filePath", assetsFilePath);
        learnMoreIntent.putExtra("webViewTitle", getResources().getString(R.string.about_section_your_information));
        // the link starts after the original text and the ", " separator
        int startSpan = mTxtHowWeUseInfo.getText().length() + 2;
        mTxtHowWeUseInfo.setText(StringHelper.setActivityForLinkedText(SignInActivity.this, learnMoreIntent, stringBuilder.toString(), startSpan));
        // Without LinkMovementMethod, the span is drawn but taps on it do nothing.
        mTxtHowWeUseInfo.setMovementMethod(LinkMovementMethod.getInstance());

        mBtnDontHaveAnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignInActivity.this.startActivity(new Intent(SignInActivity.this, SignUpActivity.class));
                // Finishing means Back from the sign-up screen does not return here.
                finish();
            }
        });

        // LOGIN BUTTON
        mBtnLogin = (PrimaryButton) findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The opt-in choice is saved before the terms dialog, so it is kept even if the
                // user never accepts the terms.
                if (areValidInputFields()) {
                    if (mHelpUsImprove.isChecked()) {
                        MalibuSharedPreferences.setCrashlyticsEnabled(true);
                    } else {
                        MalibuSharedPreferences.setCrashlyticsEnabled(false);
                    }

                    showTermsAndConditionsDialog();
                }
            }
        });
    }

    /**
     * Each call builds a fresh request from the current field text, passing true as the third
     * argument. It persists the request before sending it and creates a new callback, so results
     * are delivered to the activity that started this attempt.
     */
    private void loginUser() {
        // The dialog uses the sign-in title string for both its title and its message.
        mPrgDialog = ProgressDialog.show(this, getResources().getString(R.string.sign_in_title), getResources().getString(R.string.sign_in_title));

        MySportsLoginRequest mySportsLoginRequest = new MySportsLoginRequest(mEmail.getText().toString(), mPassword.getText().toString(), true);
        MalibuSharedPreferences.setMySportsLoginRequest(mySportsLoginRequest);
        mMySportsLoginCallback = new MySportsLoginCallback(this);
        mWebServiceClient.loginUser(mySportsLoginRequest, mMySportsLoginCallback);
    }

    private void startPairingActivity() {
        startActivity(new Intent(this, PairingActivity.class));
        // Fades into pairing; finish() removes sign-in from the back stack.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void showTermsAndConditionsDialog() {
        TermsAndConditionsDialogFragment termsAndConditionsDialogFragment = new TermsAndConditionsDialogFragment();
        // Passes this activity as the listener that receives onAccepted.
        termsAndConditionsDialogFragment.show(getFragmentManager().beginTransaction(), "TermsAndConditionsDialogFragment", this);
    }

    @Override
    public void onAccepted() {
        // Acceptance is recorded before the request is sent, so it is stored whatever the login
        // result.
        MalibuSharedPreferences.setTermsAndConditionsChoice(true);
        loginUser();
    }

    /**
     * Uses the support fragment manager, while the terms dialog goes through getFragmentManager().
     */
    private void showAlert(int titleId, String message) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setAlertTitle(titleId);
        alertDialogFragment.setAlertMessage(message);
        //showing the dialog
        alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Checks only for empty fields, email first, so at most one alert and one WARN field result
     * from each tap. Format and length rules are applied only by the focus-loss listeners.
     */
    private boolean areValidInputFields() {
        boolean isValid = false;

        if (TextUtils.isEmpty(mEmail.getText())) {
            mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
            showAlert(R.string.sign_up_invalid_email_title, getResources().getString(R.string.sign_up_invalid_email_message));
        } else if (TextUtils.isEmpty(mPassword.getText())) {
            mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
            showAlert(R.string.sign_up_invalid_password_title, String.format(getResources().getString(R.string.sign_up_invalid_password_message), 6));
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Static, with a WeakReference, so a pending request does not keep a finished activity from
     * being garbage collected. Each handler checks get() before touching the UI.
     */
    private static class MySportsLoginCallback implements MySportsWebServiceClient.LoginCallback {
        WeakReference<SignInActivity> mActivity;

        MySportsLoginCallback(SignInActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onLoginSuccessful() {
            Logger.debug(TAG, "User logged in");
            MalibuSharedPreferences.removeMySportsLoginRequest();
            if (mActivity != null && mActivity.get() != null) {
                if (mActivity.get().mPrgDialog != null && mActivity.get().mPrgDialog.isShowing()) {
                    mActivity.get().mPrgDialog.dismiss();
                }
                mActivity.get().startPairingActivity();
            }
        }

        @Override
        public void onError(MySportsErrorResponse response) {
            ErrorDetail.ErrorCode errorCode;
            // Only the first detail's code is used. A null response, null details or an empty list
            // all fall back to ERROR_UNKNOWN.
            if (response != null && response.getDetails() != null && !response.getDetails().isEmpty()) {
                errorCode = response.getDetails().get(0).getErrorCode();
                Logger.error(TAG, "Error registering user: " + errorCode.name());
            } else {
                Logger.warning(TAG, "ErrorCode not received");
                errorCode = ErrorDetail.ErrorCode.ERROR_UNKNOWN;
            }

            // The stored request is cleared even when the activity is gone and no UI is updated.
            MalibuSharedPreferences.removeMySportsLoginRequest();
            // UI is touched only while the activity is alive and not finishing, so no dialog is
            // shown on a closing screen.
            if (mActivity != null && mActivity.get() != null && !mActivity.get().isDestroyed() && !mActivity.get().isFinishing()) {
                if (mActivity.get().mPrgDialog != null && mActivity.get().mPrgDialog.isShowing()) {
                    mActivity.get().mPrgDialog.dismiss();
                }
                // Both branches show the same alert. Only email-exists and wrong-password also
                // switch both fields to WARN mode.
                if (errorCode == ErrorDetail.ErrorCode.ERROR_EMAIL_EXISTS || errorCode == ErrorDetail.ErrorCode.ERROR_WRONG_PASSWORD) {
                    // runOnUiThread runs the view updates on the main thread, whichever thread
                    // delivers the callback.
                    mActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.get().mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                            mActivity.get().mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                            mActivity.get().showAlert(R.string.sign_in_bad_credentials_title,
                                    mActivity.get().getResources().getString(R.string.sign_in_bad_credentials_message));
                        }
                    });
                } else {
                    mActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.get().showAlert(R.string.sign_in_bad_credentials_title,
                                    mActivity.get().getResources().getString(R.string.sign_in_bad_credentials_message));
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure() {
            Logger.debug(TAG, "Failure, possible no network or wrong username/password. Proceed to pairing...");
            if (mActivity != null && mActivity.get() != null) {
                if (mActivity.get().mPrgDialog != null && mActivity.get().mPrgDialog.isShowing()) {
                    mActivity.get().mPrgDialog.dismiss();
                }
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.get().mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                        mActivity.get().mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                        mActivity.get().showAlert(R.string.sign_in_bad_credentials_title,
                                mActivity.get().getResources().getString(R.string.sign_in_bad_credentials_message));
                    }
                });
            }
        }
    }
}
