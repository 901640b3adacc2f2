/*
 * Turns the camera's external microphone on or off and reports the result as an
 * ExternalMicStateSetEvent. Every event, including NOT_SUPPORTED, ERROR and FAILED, carries the
 * requested state, so subscribers know which change was attempted.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.event.ExternalMicStateSetEvent;

import de.greenrobot.event.EventBus;

/**
 * Command class to set external microphone's state
 */
public class SetExternalMicStateCommand extends AbstractCameraCommand<Void> {

    private boolean mIsEnabled;

    /**
     * Command to enable or disable the external microphone class
     * @param enableMic true for enable, false for disable
     */
    public SetExternalMicStateCommand(boolean enableMic) {
        mIsEnabled = enableMic;
    }

    @Override
    protected void execute(CameraRestExecutor cameraRestExecutor) {
        // A NotSupportedException thrown by the executor does not propagate; it becomes a
        // NOT_SUPPORTED event with status -1.
        try {
            cameraRestExecutor.setExternalMicEnabled(mIsEnabled, this);
        } catch (NotSupportedException e) {
            EventBus.getDefault().post(new ExternalMicStateSetEvent(mIsEnabled, AbstractCameraApiResponseEvent.State.NOT_SUPPORTED, -1));
        }
    }

    @Override
    public void success(Void aVoid) {
        EventBus.getDefault().post(new ExternalMicStateSetEvent(mIsEnabled, AbstractCameraApiResponseEvent.State.OK, 200));
    }

    @Override
    public void error(int statusCode) {
        EventBus.getDefault().post(new ExternalMicStateSetEvent(mIsEnabled, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
    }


    @Override
    public void failure(Throwable throwable) {
        // Runs the base class's failure handling first, and then posts the FAILED event.
        super.failure(throwable);
        EventBus.getDefault().post(new ExternalMicStateSetEvent(mIsEnabled, AbstractCameraApiResponseEvent.State.FAILED, -1));
    }
}
