/*
 * Shows a message with a single positive button that dismisses the dialog. Before dismissing, it
 * notifies the host activity if that activity implements
 * DownloadDialogFragment.OnDialogCanceledListener. The message comes from setAlertMessage before
 * the view is built. After recreation it comes from the saved instance state instead, since
 * mMessageText itself is not saved.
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
 * A basic alert/message dialog with a positive button
 */
public class AlertDialogFragment extends AbstractDialogFragment
{
    public static final String TAG = "AlertDialogFragment";

    private static final String KEY_MESSAGE_VALUE = "messageValue";

    private String mMessageText;
    private TextView mMessageTextView;

    @Override
    public void initDialogFragment(final LayoutInflater inflater, final ViewGroup container)
    {
        View v = inflater.inflate(R.layout.fragment_dialog_alert, container, false);

        mMessageTextView = (TextView) v.findViewById(R.id.alert_message);
        mMessageTextView.setTypeface(Typefaces.get(getActivity(), Typefaces.Font.GOTHAM));
        mMessageTextView.setText(mMessageText);

        setPositiveButton(R.string.alert_positive_button, new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The activity is an optional listener. If it does not implement the interface,
                // the button only dismisses.
                if (getActivity() instanceof DownloadDialogFragment.OnDialogCanceledListener)
                {
                    ((DownloadDialogFragment.OnDialogCanceledListener) getActivity()).onDialogCanceled();
                }
                dismiss();
            }
        });

        setContentView(v);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null)
        {
            // Runs after super.onCreateView has already applied mMessageText, which may be null
            // after recreation, so the saved text replaces it.
            mMessageTextView.setText(savedInstanceState.getString(KEY_MESSAGE_VALUE));
        }

        return view;
    }

    public void setAlertTitle(final int titleResId)
    {
        setTitle(titleResId);
    }

    public void setAlertMessage(final String message)
    {
        mMessageText = message;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the text actually shown, so a restored message survives any later recreation as
        // well.
        outState.putString(KEY_MESSAGE_VALUE, mMessageTextView.getText().toString());
    }
}
