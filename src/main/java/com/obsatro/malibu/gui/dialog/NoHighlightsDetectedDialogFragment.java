/*
 * Tells the user that no highlights were detected, using the shared alert layout with a title and
 * two buttons. The positive button asks the caller, through OnNoHighlightsDetectedListener, to
 * open the shake settings and then dismisses; the negative button only dismisses. The message view
 * is kept in a field but is written only here, in initDialogFragment.
 */
package com.obsatro.malibu.gui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;

/**
 * No highlights detected dialog fragment.
 */
public class NoHighlightsDetectedDialogFragment extends AbstractDialogFragment {
    /**
     * The tag for logging.
     */
    public static final String TAG = NoHighlightsDetectedDialogFragment.class.getSimpleName();

    /**
     * The OnNoHighlightsDetectedListener.
     */
    private OnNoHighlightsDetectedListener mOnNoHighlightsDetectedListener;

    /**
     * The alert message TextView.
     */
    private TextView mMessageTextView;

    @Override
    public void initDialogFragment(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_alert, container, false);
        mMessageTextView = (TextView) rootView.findViewById(R.id.alert_message);

        mMessageTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        // The string is resolved through getResources() instead of the resource-id overload the
        // other dialogs use; the text shown comes from the same kind of string resource.
        mMessageTextView.setText(getResources()
                        .getString(R.string.alert_no_highlights_detected_message));

        setPositiveButton(R.string.alert_no_highlights_detected_shake_settings_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null check at click time means that without a listener the button
                        // still closes the dialog.
                        if (mOnNoHighlightsDetectedListener != null) {
                            mOnNoHighlightsDetectedListener.onOpenShakeSettings();
                        }
                        dismiss();
                    }
                });

        setNegativeButton(R.string.alert_no_highlights_detected_dismiss_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        // The title is set after the buttons, and setContentView comes last, as it does in each
        // dialog shown.
        setTitle(R.string.alert_no_highlights_detected_title);
        setContentView(rootView);
    }

    /**
     * Set OnNoHighlightsDetectedListener.
     *
     * @param listener listener to set
     */
    public void setOnNoHighlightsDetectedListener(OnNoHighlightsDetectedListener listener) {
        // Replaces any earlier listener; null is allowed and leaves only the dismiss behaviour.
        mOnNoHighlightsDetectedListener = listener;
    }

    /**
     * On no highlights detected listener.
     */
    public interface OnNoHighlightsDetectedListener {

        /**
         * Open shake settings on dialog click.
         */
        void onOpenShakeSettings();
    }
}
