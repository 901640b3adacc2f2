/*
 * Wraps a design-library Snackbar with fixed styling behind a fluent builder. make() builds a
 * short snackbar with empty text, the setters fill in the message and action and return the same
 * instance, and show() and dismiss() pass straight through. Shown and dismissed events come from
 * the snackbar view attaching to and detaching from the window. Action clicks are forwarded
 * together with this wrapper, so the handler can act on it.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;

public class MalibuSnackbar {
    private Snackbar mSnackBar;
    private MalibuSnackbarCallback mMalibuSnackbarCallback;
    private MalibuSnackbarOnClickListener mMalibuSnackbarOnClickListener;

    public static MalibuSnackbar make(View view, Context context) {
        return new MalibuSnackbar(view, context);
    }

    private MalibuSnackbar(View view, Context context) {
        // The message starts empty and needs setMessageText before show(). The duration is fixed
        // at the short length.
        mSnackBar = Snackbar.make(view, "", Snackbar.LENGTH_SHORT);
        // The callback field is read when each attach or detach event fires, so a callback set
        // later through the fluent setter still gets events. With no callback set, the events are
        // dropped.
        mSnackBar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (mMalibuSnackbarCallback != null) {
                    mMalibuSnackbarCallback.onShown();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (mMalibuSnackbarCallback != null) {
                    mMalibuSnackbarCallback.onDismissed();
                }
            }
        });
        mSnackBar.setActionTextColor(context.getResources().getColor(R.color.tomtom_green));

        // These ids belong to the design library's own snackbar layout, so the casts rely on that
        // layout holding both text views.
        TextView textView = (TextView) mSnackBar.getView().findViewById(R.id.snackbar_text);
        textView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
        textView.setTextColor(context.getResources().getColor(R.color.white_color));

        TextView actionTextView = (TextView) mSnackBar.getView().findViewById(R.id.snackbar_action);
        actionTextView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));
    }

    public MalibuSnackbar setMessageText(String messageText) {
        mSnackBar.setText(messageText);
        return this;
    }

    public MalibuSnackbar setActionText(String actionText) {
        // Calling this also gives the snackbar an action button. The forwarding listener reads the
        // click listener only when the click happens, so the two setters can be called in either
        // order.
        mSnackBar.setAction(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMalibuSnackbarOnClickListener != null) {
                    mMalibuSnackbarOnClickListener.onClick(v, MalibuSnackbar.this);
                }
            }
        });

        return this;
    }

    public MalibuSnackbar setMalibuSnackbarCallback(MalibuSnackbarCallback malibuSnackbarCallback) {
        mMalibuSnackbarCallback = malibuSnackbarCallback;
        return this;
    }

    public MalibuSnackbar setMalibuSnackbarOnClickListener(MalibuSnackbarOnClickListener malibuSnackbarOnClickListener) {
        mMalibuSnackbarOnClickListener = malibuSnackbarOnClickListener;
        return this;
    }

    public void show() {
        mSnackBar.show();
    }

    public void dismiss() {
        mSnackBar.dismiss();
    }

    public interface MalibuSnackbarCallback {
        void onShown();
        void onDismissed();
    }

    public interface MalibuSnackbarOnClickListener {
        void onClick(View view, MalibuSnackbar snackbar);
    }
}
