/*
 * Shows a confirmation alert asking whether to leave the application, built from the shared alert
 * layout with a title, a message and two buttons. The positive button reports the choice through
 * OnExitConfirmationListener, which is set beforehand with setOnExitConfirmationListener, and then
 * dismisses; the negative button only dismisses.
 */
package com.obsatro.malibu.gui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;

/**
 * Exit dialog fragment.
 */
public class ExitDialogFragment extends AbstractDialogFragment {
    /**
     * The tag for logging.
     */
    public static final String TAG = ExitDialogFragment.class.getSimpleName();

    /**
     * The OnExitConfirmationListener.
     */
    private OnExitConfirmationListener mOnExitConfirmationListener;

    @Override
    public void initDialogFragment(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.alert_exit_application_title);

        View rootView = inflater.inflate(R.layout.fragment_dialog_alert, container, false);
        TextView messageTextView = (TextView) rootView.findViewById(R.id.alert_message);

        messageTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        messageTextView.setText(R.string.alert_exit_application_message);

        // The listener is checked for null at click time, so the dialog still closes when no
        // listener was registered; the callback always runs before dismiss.
        setPositiveButton(R.string.alert_exit_application_positive_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnExitConfirmationListener != null) {
                            mOnExitConfirmationListener.onConfirmExit();
                        }
                        dismiss();
                    }
                });

        // Declining only closes the dialog; no callback is made.
        setNegativeButton(R.string.alert_exit_application_negative_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        // Being cancelable, the dialog may also be closed by the user, for example with the back
        // key, which bypasses both button handlers and so never calls onConfirmExit.
        setCancelable(true);
        setContentView(rootView);
    }

    /**
     * Set OnExitConfirmationListener.
     *
     * @param onExitConfirmationListener onExitConfirmationListener
     */
    public void setOnExitConfirmationListener(
            OnExitConfirmationListener onExitConfirmationListener) {
        mOnExitConfirmationListener = onExitConfirmationListener;
    }

    /**
     * Trigger on user confirm exit.
     */
    public interface OnExitConfirmationListener {

        /**
         * Triggered when user confirm exit.
         */
        void onConfirmExit();
    }
}
