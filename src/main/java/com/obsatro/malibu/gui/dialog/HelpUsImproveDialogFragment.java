/*
 * Presents a titled prompt with three buttons, read more, yes and no, each of which calls its own
 * method on OnHelpUsImproveDialogFragmentListener and then dismisses. The listener is handed in
 * through the three-argument show, which stores it before showing, so there is no separate setter.
 * The body text comes from the dialog's own layout rather than the shared alert layout; only its
 * typeface is set here, not its text.
 */
package com.obsatro.malibu.gui.dialog;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.R;

/**
 * Help us improve dialog fragment.
 */
public class HelpUsImproveDialogFragment extends AbstractDialogFragment {

    /**
     * Tag for logging.
     */
    public static final String TAG = HelpUsImproveDialogFragment.class.getSimpleName();

    /**
     * The change listener for the dialog.
     */
    private OnHelpUsImproveDialogFragmentListener mOnHelpUsImproveDialogFragmentListener;

    @Override
    public void initDialogFragment(LayoutInflater inflater, ViewGroup container) {
        setTitle(R.string.help_us_improve_dialog_title);

        View rootView = inflater.inflate(R.layout
                .fragment_dialog_help_us_improve, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.help_us_improve_text);
        textView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));

        // Read more is the neutral button; like the others, it closes the dialog after its
        // callback, so the dialog is gone whichever button is pressed.
        setNeutralButton(R.string.help_us_improve_button_read_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnHelpUsImproveDialogFragmentListener != null) {
                    mOnHelpUsImproveDialogFragmentListener.onReadMore();
                }
                dismiss();
            }
        });

        setPositiveButton(R.string.help_us_improve_button_yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnHelpUsImproveDialogFragmentListener != null) {
                    mOnHelpUsImproveDialogFragmentListener.onYes();
                }
                dismiss();
            }
        });

        // No also sends a callback, so each of the three choices, not only yes, reaches the
        // listener.
        setNegativeButton(R.string.help_us_improve_button_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnHelpUsImproveDialogFragmentListener != null) {
                    mOnHelpUsImproveDialogFragmentListener.onNo();
                }
                dismiss();
            }
        });

        setContentView(rootView);
    }

    /**
     * Show dialog.
     *
     * @param manager                              fragment manager
     * @param tag                                  the tag of the fragment
     * @param onHelpUsImproveDialogFragmentListener The OnHelpUsImproveDialogFragmentListener
     */
    public void show(FragmentManager manager, String tag, OnHelpUsImproveDialogFragmentListener
            onHelpUsImproveDialogFragmentListener) {
        // The listener is stored before the two-argument show runs, so it is in place before the
        // dialog and its buttons are created; a null listener is allowed and only silences the
        // callbacks.
        mOnHelpUsImproveDialogFragmentListener = onHelpUsImproveDialogFragmentListener;
        show(manager, tag);
    }

    /**
     * On Help us improve dialog fragment listener.
     */
    public interface OnHelpUsImproveDialogFragmentListener {
        /**
         * On "no" dialog button clicked.
         */
        void onNo();

        /**
         * On "yes" dialog button clicked.
         */
        void onYes();

        /**
         * On "read more" dialog button clicked.
         */
        void onReadMore();
    }
}
