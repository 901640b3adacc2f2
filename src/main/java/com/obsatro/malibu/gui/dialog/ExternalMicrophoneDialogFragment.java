/*
 * Asks the user to choose between the external and the internal microphone, in an alert without a
 * title. Only the external choice is reported, through
 * OnExternalMicrophoneDialogListener.onExternalClicked; choosing internal just closes the dialog.
 * The message view is kept in a field so that onCreateView can set its text again when the
 * fragment is rebuilt from saved state.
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
 * ExternalMicrophoneDialogFragment.
 */
public class ExternalMicrophoneDialogFragment extends AbstractDialogFragment {

    /**
     * Tag for logging.
     */
    public static final String TAG = ExternalMicrophoneDialogFragment.class.getSimpleName();

    /**
     * The OnExternalMicrophoneDialogListener.
     */
    private OnExternalMicrophoneDialogListener mOnExternalMicrophoneDialogListener;

    /**
     * The message TextView.
     */
    private TextView mMessageText;

    @Override
    public void initDialogFragment(LayoutInflater inflater, ViewGroup container) {
        View rootView =
                inflater.inflate(R.layout.fragment_dialog_alert, container, false);

        mMessageText = (TextView) rootView.findViewById(R.id.alert_message);
        mMessageText.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        mMessageText.setText(R.string.alert_disable_external_microphone_message);

        // The negative button is the internal option and reports nothing, so a caller learns of
        // this choice only because onExternalClicked never arrives.
        setNegativeButton(R.string.alert_disable_external_microphone_internal_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        setPositiveButton(R.string.alert_disable_external_microphone_external_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is checked at click time; with none set, the dialog still
                        // dismisses.
                        if (mOnExternalMicrophoneDialogListener != null) {
                            mOnExternalMicrophoneDialogListener.onExternalClicked();
                        }
                        dismiss();
                    }
                });

        setContentView(rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mMessageText is read below, so this relies on initDialogFragment having run inside the
        // base call; otherwise the field would still be null on a restore.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The message is reset only when restoring from saved state; on a first creation the text
        // set in initDialogFragment is kept.
        if (savedInstanceState != null) {
            mMessageText.setText(R.string.alert_disable_external_microphone_message);
        }

        return rootView;
    }

    /**
     * Set ExternalMicrophoneDialogListener.
     *
     * @param onExternalMicrophoneDialogListener The listener to set.
     */
    public void setExternalMicrophoneListener(OnExternalMicrophoneDialogListener
                                                      onExternalMicrophoneDialogListener) {
        mOnExternalMicrophoneDialogListener = onExternalMicrophoneDialogListener;
    }

    /**
     * External microphone dialog listener.
     */
    public interface OnExternalMicrophoneDialogListener {

        /**
         * On external button clicked.
         */
        void onExternalClicked();
    }
}
