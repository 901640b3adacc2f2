package com.obsatro.fitui.inputfield;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obsatro.logger.Logger;

/**
 * Use this class together with an input field to specify what the action key should show
 */
public class TTKeyboardHelper {

    private final static String TAG = "Nav4KeyboardHelper";

    private static final String ACTION_INPUT_TYPE = "com.obsatro.pndkeyboard.inputType";
    private static final String ACTION_OPTION = "com.obsatro.pndkeyboard.action";
    private static final String ACTION_SAVE = "save";
    private static final String ACTION_ADD = "add";
    private static final String ACTION_SHOW_ALL = "show_all";
    private static final String ACTION_RENAME = "rename";
    private static final String ACTION_COORDINATE = "coordinate";
    private static final String ACTION_REPORT = "report";

    private static final String ACTION_STATE_CHANGE = "com.obsatro.pndkeyboard.action.ENTER_KEY_STATE_CHANGE";
    private static final String RECEIVER_PACKAGE = "com.obsatro.pnd.nav4keyboard";
    private static final String RECEIVER_CLASS = RECEIVER_PACKAGE + ".receiver.EnterKeyStateReceiver";
    private static final String EXTRAS_FIELD_ID = "fieldId";
    private static final String EXTRAS_ENABLED = "enabled";
    private static final String EXTRAS_CLEAR = "clear";

    /**
     *
     * @param action
     *             Action for which a action string should be returned
     * @return
     *          Returns the ime-option String for a given action and empty string
     *          if it is not supported by the keyboard
     */
    public static final String getPrivateImeOptionForAction(TTInputFieldInterface.InputAction action) {
        // An empty string means no private option. It is returned for DEFAULT, SEARCH and any
        // value not listed, such as WUW_PHRASE.
        String imeOption = "";

        // A null action throws NullPointerException here, as with any switch on an enum.
        switch(action) {
        case ADD:
            imeOption = ACTION_OPTION + '=' + ACTION_ADD;
            break;
        case SHOW_ALL:
            imeOption = ACTION_OPTION + '=' + ACTION_SHOW_ALL;
            break;
        case RENAME:
            imeOption = ACTION_OPTION + '=' + ACTION_RENAME;
            break;
        case COORDINATE:
            // COORDINATE sends two key=value pairs joined by '|', giving
            // "com.obsatro.pndkeyboard.action=show_all|com.obsatro.pndkeyboard.inputType=coordinate".
            imeOption = ACTION_OPTION + '=' + ACTION_SHOW_ALL + '|' + ACTION_INPUT_TYPE + '=' + ACTION_COORDINATE;
            break;
        case SAVE:
            imeOption = ACTION_OPTION + '=' + ACTION_SAVE;
            break;
        case REPORT:
            imeOption = ACTION_OPTION + '=' + ACTION_REPORT;
            break;
        case SEARCH:
        case DEFAULT:
            // Nothing
            break;
        default:
            // Ignore
        }

        return imeOption;
    }

    /**
     *
     * @param textView
     *             The text view whose ime action button should be enabled/disabled
     * @param enabled
     *          Enable/disable the action button of the keyboard.
     */
    public static final void setEnterKeyEnabled(View textView, boolean enabled) {
        // The view id serves as the field id, so the receiver can only tell fields apart if their
        // ids differ. A view without an id sends View.NO_ID.
        setEnterKeyEnabled(textView.getContext(), textView.getId(), enabled);
    }

    /**
     *
     * @param context
     *             The context from which the broadcast should be send.
     * @param fieldId
     *             The id of the field whose ime action button should be enabled/disabled
     * @param enabled
     *          Enable/disable the action button of the keyboard.
     */
    public static final void setEnterKeyEnabled(Context context, int fieldId, boolean enabled) {

        Logger.debug(TAG, "Sending enter key enabled state " + enabled + " for field " + fieldId);
        Intent intent = new Intent(ACTION_STATE_CHANGE);
        intent.putExtra(EXTRAS_FIELD_ID, fieldId);
        intent.putExtra(EXTRAS_ENABLED, enabled);
        // The explicit component delivers the broadcast only to EnterKeyStateReceiver in the
        // keyboard package. If that package is not installed, the broadcast reaches nobody and no
        // error is raised.
        intent.setComponent(new ComponentName(RECEIVER_PACKAGE, RECEIVER_CLASS));
        context.sendBroadcast(intent);
        
    }

    /**
     *
     * @param textView
     *             The text view whose ime action button should be cleared.
     */
    public static final void clearEnterKeyState(View textView) {
        clearEnterKeyState(textView.getContext(), textView.getId());
    }

    /**
     *
     * @param context
     *             The context from which the broadcast should be send.
     * @param fieldId
     *             The id of the field whose ime action button should be cleared.
     */
    public static final void clearEnterKeyState(Context context, int fieldId) {

        Logger.debug(TAG, "Sending clear enter key enabled state for field " + fieldId);
        Intent intent = new Intent(ACTION_STATE_CHANGE);
        intent.putExtra(EXTRAS_FIELD_ID, fieldId);
        // Carries "clear" instead of "enabled". The receiver gets a reset request, not a new
        // state.
        intent.putExtra(EXTRAS_CLEAR, true);
        intent.setComponent(new ComponentName(RECEIVER_PACKAGE, RECEIVER_CLASS));
        context.sendBroadcast(intent);
    }
    
}
