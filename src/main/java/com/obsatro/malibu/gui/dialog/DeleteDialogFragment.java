/*
 * Asks the user to confirm a delete, with a message and two buttons. The choice goes to an
 * optional OnDeleteConfirmationListener before the dialog dismisses. The fragment instance is
 * retained across configuration changes, so the message and listener fields survive rotation
 * without being written to the instance state.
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
 * A delete confirmation dialog with a positive and a negative button
 */
public class DeleteDialogFragment extends AbstractDialogFragment
{
    public static final String TAG = "DeleteDialogFragment";

    private String mMessageText;

    private OnDeleteConfirmationListener mOnDeleteConfirmationListener;

    /**
     * Listener interface to notify DeleteDialogFragment's owner about the user interaction.
     */
    public interface OnDeleteConfirmationListener
    {
        /**
         * Called when the positive button is clicked
         */
        void onConfirmDelete();

        /**
         * Called when cancel is requested.
         */
        void onCancel();
    }

    @Override
    public void initDialogFragment(final LayoutInflater inflater, final ViewGroup container)
    {
        // Reuses the alert layout, so the message sits in the same alert_message view that
        // AlertDialogFragment uses.
        View v = inflater.inflate(R.layout.fragment_dialog_alert, container, false);

        final TextView messageView = (TextView) v.findViewById(R.id.alert_message);
        messageView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        messageView.setText(mMessageText);

        setPositiveButton(R.string.alert_delete_files_positive_button, new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                if (mOnDeleteConfirmationListener != null)
                {
                    mOnDeleteConfirmationListener.onConfirmDelete();
                }
                dismiss();
            }
        });

        setNegativeButton(R.string.alert_delete_files_negative_button, new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                if (mOnDeleteConfirmationListener != null)
                {
                    mOnDeleteConfirmationListener.onCancel();
                }
                dismiss();
            }
        });

        setContentView(v);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView()
    {
        // For a retained dialog, the dismiss message is cleared before the view goes away. Tearing
        // down the view during a configuration change then delivers no dismiss that would close
        // the dialog for the recreated activity.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Must be set before the view is built, because initDialogFragment reads it once.
     */
    public void setAlertMessage(final String message)
    {
        mMessageText = message;
    }

    public void setAlertTitle(final int titleResId)
    {
        setTitle(titleResId);
    }

    public void setOnDeleteConfirmationListener(final OnDeleteConfirmationListener listener)
    {
        // The listener is held strongly and stays with the retained instance across recreation.
        mOnDeleteConfirmationListener = listener;
    }
}
