package com.obsatro.malibu.gui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;

/**
 * Email already used dialog dialog Fragment which is displayed when the Sign Up process failed
 * because of an existing account for the given e-mail address.
 */
public class EmailAlreadyUsedDialogFragment extends AbstractDialogFragment {
    /**
     * The tag for logging.
     */
    public static final String TAG = EmailAlreadyUsedDialogFragment.class.getSimpleName();

    /**
     * The OnLoginListener.
     */
    private OnLoginListener mOnLoginListener;

    /**
     * Uses the shared alert layout with a fixed title and message. The positive button offers
     * login to the existing account.
     */
    @Override
    public void initDialogFragment(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.sign_up_exist_email_title);


        View rootView = inflater.inflate(R.layout.fragment_dialog_alert, container, false);
        TextView messageTextView = (TextView) rootView.findViewById(R.id.alert_message);

        messageTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        messageTextView.setText(R.string.sign_up_exist_email_message);

        setPositiveButton(R.string.sign_up_exist_email_message_positive_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is optional; the dialog dismisses either way.
                        if (mOnLoginListener != null) {
                            mOnLoginListener.onLogin();
                        }
                        dismiss();
                    }
                });

        setNegativeButton(R.string.sign_up_exist_email_message_negative_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes without notifying any listener.
                        dismiss();
                    }
                });

        // Back may also close it, and that path calls no listener here.
        setCancelable(true);
        setContentView(rootView);
    }

    /**
     * Set OnLoginListener.
     *
     * @param onLoginListener onLoginListener.
     */
    public void setOnLoginListener(OnLoginListener onLoginListener) {
        mOnLoginListener = onLoginListener;
    }

    /**
     * Triggered upon user confirm login to existing account.
     */
    public interface OnLoginListener {

        /**
         * For user confirm login to the existing account.
         */
        void onLogin();
    }
}
