/*
 * Lets the user request a password reset for an email address. onCreate builds the web service
 * client, styles the labels and wires the reset button and the email field. A tap on the button
 * checks only that the field is not empty, then resetPassword shows a progress dialog and sends a
 * User built from the field text, with a ForgotPasswordCallback, to the client. The callback
 * reaches the activity only through a weak reference. Each outcome closes the dialog if it is
 * showing and shows an alert; error and failure also put the email field into warn mode.
 */
package com.obsatro.malibu.gui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obsatro.fitui.inputfield.TTInputField;
import com.obsatro.fitui.inputfield.TTInputFieldInterface;
import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.dialog.AlertDialogFragment;
import com.obsatro.malibu.util.MalibuTextUtil;
import com.obsatro.malibu.webservice.MySportsWebServiceClient;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ErrorDetail;
import com.obsatro.malibu.webservice.model.MySportsErrorResponse;
import com.obsatro.malibu.webservice.model.ServiceConfigProvider;
import com.obsatro.malibu.webservice.model.User;

import java.lang.ref.WeakReference;

/**
 * This activity will allow the user to reset his password.
 */
public class ForgotPasswordActivity extends BaseActivity {
    /** The tag used for logging. */
    public static final String TAG = "ForgotPasswordActivity";

    private TTLabel mTitle;
    private TTLabel mForgotPasswordText;
    private PrimaryButton mBtnResetPassword;

    private TTInputField mEmail;

    /**
     * Null until the first reset request; created by resetPassword and closed by whichever
     * callback outcome arrives.
     */
    private ProgressDialog mPrgDialog;

    /**
     * Built once in onCreate; every reset request goes through this client.
     */
    private MySportsWebServiceClient mWebServiceClient;

    /**
     * Static, so it holds no hidden reference to the activity; the WeakReference is its only link,
     * and a collected activity makes each callback return without touching the UI.
     */
    private static class ForgotPasswordCallback implements MySportsWebServiceClient.PasswordResetCallback {

        WeakReference<ForgotPasswordActivity> mActivity;

        ForgotPasswordCallback(final ForgotPasswordActivity forgotPasswordActivity) {
            mActivity = new WeakReference<>(forgotPasswordActivity);
        }

        @Override
        public void onPasswordResetRequested() {
            Logger.debug(TAG, "User reset password with success");
            final ForgotPasswordActivity activity;
            // Assigns and tests in one expression: the callback stops here if the activity has
            // already been collected.
            if ((mActivity == null) || (((activity = mActivity.get()) == null))) {
                return;
            }

            // Guards against dismissing a dialog that was never created or has already been
            // closed.
            if ((activity.mPrgDialog != null) && (activity.mPrgDialog.isShowing())) {
                activity.mPrgDialog.dismiss();
            }
            activity.showAlert(R.string.forgot_password_reset_success_title,
                    activity.getResources().getString(R.string.forgot_password_reset_success_message));
        }

        @Override
        public void onError(final MySportsErrorResponse error) {
            // First, let's log the errorcode...
            ErrorDetail.ErrorCode errorCode = null;
            // A null response, a null detail list or an empty one all become ERROR_UNKNOWN;
            // otherwise only the first detail counts, so a response with two details logs just the
            // first code.
            if ((error == null) || (error.getDetails() == null) || (error.getDetails().isEmpty())) {
                Logger.warning(TAG, "No ErrorCode received");
                errorCode = ErrorDetail.ErrorCode.ERROR_UNKNOWN;
            } else {
                final ErrorDetail errorDetail = error.getDetails().get(0);
                errorCode = errorDetail.getErrorCode();
            }
            Logger.warning(TAG, "Error registering user " + errorCode);

            final ForgotPasswordActivity activity;
            // The code above is logged before this check, so it is logged even when the activity
            // is gone.
            if ((mActivity == null) || (((activity = mActivity.get()) == null))) {
                return;
            }

            // On error the progress dialog closes, an alert is shown and the email field is set to
            // warn mode.
            if ((activity.mPrgDialog != null) && (activity.mPrgDialog.isShowing())) {
                activity.mPrgDialog.dismiss();
            }

            // The alert and the field mode change are posted to the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showAlert(R.string.forgot_password_invalid_email_title,
                            activity.getResources().getString(R.string.forgot_password_invalid_email_message));
                    activity.mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                }
            });
        }

        @Override
        public void onFailure() {
            Logger.debug(TAG, "Failure, possible no network or wrong username/password. Proceed to pairing...");

            final ForgotPasswordActivity activity;
            if ((mActivity == null) || (((activity = mActivity.get()) == null))) {
                return;
            }

            if ((activity.mPrgDialog != null) && (activity.mPrgDialog.isShowing())) {
                activity.mPrgDialog.dismiss();
            }

            // Shows the same alert and warn mode as onError, so the user sees one message for both
            // outcomes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.get().showAlert(R.string.forgot_password_invalid_email_title,
                            mActivity.get().getResources().getString(R.string.forgot_password_invalid_email_message));
                    mActivity.get().mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
                }
            });
        }
    }

    /**
     * Holds the most recent callback; each call to resetPassword replaces it with a new one.
     */
    private ForgotPasswordCallback mForgotPasswordCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ServiceConfigProvider serviceConfigProvider = new BanditServiceConfigProvider();
        mWebServiceClient = new MySportsWebServiceClient(serviceConfigProvider.getServiceConfig());

        // mTitle
        mTitle = (TTLabel) findViewById(R.id.txt_forgot_password_title);
        mTitle.setNewText(getResources().getString(R.string.forgot_password_title));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the pixel size read from the dimension is
        // applied as is, without scaling.
        mTitle.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.text_medium));
        mTitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

        // mForgotPasswordText
        mForgotPasswordText = (TTLabel) findViewById(R.id.txt_forgot_password_text);
        mForgotPasswordText.setNewText(getResources().getString(R.string.forgot_password_text));
        mForgotPasswordText.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.text_regular));
        mForgotPasswordText.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

        // mBtnResetPassword
        mBtnResetPassword = (PrimaryButton) findViewById(R.id.btn_reset_password);
        mBtnResetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Only emptiness is checked here; the address format is checked by the focus
                // listener below.
                if (isValidEmailField()) {
                    resetPassword();
                }
            }
        });

        // mEmail
        mEmail = (TTInputField) findViewById(R.id.txt_email);

        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Validation runs only when focus leaves the field.
                if (hasFocus) {
                    return;
                }
                // Empty text passes untouched; a malformed value such as "abc" is cleared and an
                // alert is shown.
                if (!(TextUtils.isEmpty(mEmail.getText().toString()))
                        && !(MalibuTextUtil.isValidEmail(mEmail.getText().toString()))) {
                    mEmail.setText("");
                    showAlert(R.string.sign_up_invalid_email_title,
                            getResources().getString(R.string.sign_up_invalid_email_message));
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forgot_password;
    }

    private void resetPassword() {
        // The same title string serves as both the dialog title and its message.
        mPrgDialog = ProgressDialog.show(this, getResources().getString(R.string.forgot_password_title), getResources()
                .getString(R.string.forgot_password_title));
        // The raw field text is sent as is, with no trimming.
        final User user = new User(mEmail.getText().toString());
        mForgotPasswordCallback = new ForgotPasswordCallback(this);
        mWebServiceClient.requestPasswordChange(user, mForgotPasswordCallback);
    }

    /**
     * The title is passed as a resource id and the message as an already resolved string; each
     * call shows a new fragment under the tag "AlertDialogFragment".
     */
    private void showAlert(final int alertTitleStringId, final String alertString) {
        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setAlertTitle(alertTitleStringId);
        alertDialogFragment.setAlertMessage(alertString);
        alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    private boolean isValidEmailField() {
        boolean ok = true;
        // TextUtils.isEmpty is true only for null or zero length, so text made only of spaces
        // passes and is sent.
        if (TextUtils.isEmpty(mEmail.getText())) {
            showAlert(R.string.sign_up_invalid_email_title,
                    getResources().getString(R.string.sign_up_invalid_email_message));
            mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
            ok = false;
        }
        return ok;
    }
}
