/*
 * Declares what a video settings presenter offers: attaching and detaching a VideoSettingsView,
 * choosing or undoing settings, reacting to dialogs and status events, and handling back.
 */
package com.obsatro.malibu.gui.presenter;

import com.obsatro.malibu.gui.view.VideoSettingsView;

public interface VideoSettingsPresenter {
    void attachView(final VideoSettingsView view);

    void detachView();

    void showDefault();

    void resetToPreviousSetting();

    void chooseSetting(final int index);

    void undoDialogDismissed();

    void externalMicrophoneConfirmed();

    void updateCameraSettingsSubmenuByStatusEvent(final int modeId, final boolean isRecording);

    boolean goBack();
}
