/*
 * Asks the user whether to disable GPS, in an untitled alert with a disable button and a cancel
 * button. Both buttons report through OnSwitchDialogListener, calling onDisableClicked or
 * onCancelClicked, and then dismiss. As in the external microphone dialog, the message view is
 * kept in a field so that onCreateView can set its text again on a restore.
 */
package com.obsatro.malibu.gui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;

/**
 * Gps dialog dialog Fragment.
 */
public class GpsDialogFragment extends AbstractDialogFragment {

    /**
     * Tag for logging.
     */
    public static final String TAG = GpsDialogFragment.class.getSimpleName();

    /**
     * The OnSwitchDialogListener.
     */
    private OnSwitchDialogListener mOnSwitchDialogListener;

    /**
     * The message TextView.
     */
    private TextView mMessageText;

    @Override
    public void initDialogFragment(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_alert, container, false);

        mMessageText = (TextView) rootView.findViewById(R.id.alert_message);
        mMessageText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        mMessageText.setText(R.string.alert_disable_gps_message);

        // Cancel is reported as well, not just dismissed, so the caller hears about either choice.
        setNegativeButton(R.string.alert_disable_gps_cancel_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSwitchDialogListener != null) {
                    mOnSwitchDialogListener.onCancelClicked();
                }
                dismiss();
            }
        });
        // Both handlers run the callback before dismiss, and they skip it when no listener was set
        // through setSwitchDialogListener.
        setPositiveButton(R.string.alert_disable_gps_disable_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSwitchDialogListener != null) {
                    mOnSwitchDialogListener.onDisableClicked();
                }
                dismiss();
            }
        });

        setContentView(rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This relies on mMessageText having been assigned by initDialogFragment during the base
        // call, since it is dereferenced below whenever savedInstanceState is non-null.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            mMessageText.setText(R.string.alert_disable_gps_message);
        }

        return rootView;
    }

    /**
     * Set SwitchDialogListener.
     *
     * @param onSwitchDialogListener The listener to set.
     */
    public void setSwitchDialogListener(OnSwitchDialogListener onSwitchDialogListener) {
        // Replaces any earlier listener; passing null silences both callbacks, while the buttons
        // still dismiss the dialog.
        mOnSwitchDialogListener = onSwitchDialogListener;
    }

    /**
     * Switch dialog listener.
     */
    public interface OnSwitchDialogListener {
        /**
         * On disable button clicked.
         */
        void onDisableClicked();

        /**
         * On cancel button clicked.
         */
        void onCancelClicked();
    }
}
