package com.obsatro.malibu.gui.view;

import com.obsatro.malibu.model.CameraSettingsItem;
import com.obsatro.malibu.model.CameraSettingsMode;

import java.util.ArrayList;

/**
 * Every method here is a void display call, so the caller decides which list, mode header, dialog,
 * undo action or header label to show; implementations only render what they are told.
 */
public interface VideoSettingsView {
    /**
     * Update List with new content.
     * @param menuItems content for the menu
     */
    void setSettingsList(ArrayList<CameraSettingsItem> menuItems);


    /**
     * Set new CameraMode header.
     * @param mode camera mode
     * @param settingName current setting selected
     */
    void setCameraMode(CameraSettingsMode mode, String settingName);

    /**
     * Shows an undo button.
     */
    void showUndoAction();

    /**
     * Shows a dialog reporting an unknown camera mode, so default video settings are set.
     */
    void showUnknownModeDialog();

    /**
     * Show the dialog that advises the user that an external microphone will be used to record audio.
     */
    void showExternalMicrophoneDialogFragment();

    /**
     * Refresh viewfinder icons.
     * This method must be called to update the viewfinder icons after a change to video settings.
     */
    void refreshViewFinderIcons();

    /**
     * Sets Settings headers value visibility and label.
     * @param visibility - BOOL for item visibility
     * @param valueLabel - if visible set label
     */
    void setSettingsHeader(boolean visibility, String valueLabel);
}
