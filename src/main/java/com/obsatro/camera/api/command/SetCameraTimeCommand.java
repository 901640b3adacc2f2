/*
 * Sends a date to the camera to set its clock and reports the outcome as a CameraTimeSetEvent. If
 * the executor throws NotSupportedException, execute posts a NOT_SUPPORTED event itself. Only an
 * OK event carries the date; every other state carries null.
 */
package com.obsatro.camera.api.command;

import android.support.annotation.NonNull;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.event.CameraTimeSetEvent;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * Command class to set current date time in the camera
 */
public class SetCameraTimeCommand extends AbstractCameraCommand<Void> {

    private Date mCurrentDate;

    /**
     * Command class to set current date time in the camera
     * @param currentDate the date to be set in the camera
     */
    public SetCameraTimeCommand(@NonNull Date currentDate) {
        mCurrentDate = currentDate;
    }


    @Override
    protected void execute(CameraRestExecutor cameraRestExecutor) {
        try {
            cameraRestExecutor.setTime(mCurrentDate, this);
        } catch (NotSupportedException e) {
            EventBus.getDefault().post(new CameraTimeSetEvent(null, AbstractCameraApiResponseEvent.State.NOT_SUPPORTED, -1));
        }
    }

    @Override
    public void success(Void aVoid) {
        // The success payload is empty, so the date that was sent is echoed back instead.
        EventBus.getDefault().post(new CameraTimeSetEvent(mCurrentDate, AbstractCameraApiResponseEvent.State.OK, 200));
    }

    @Override
    public void error(int statusCode) {
        EventBus.getDefault().post(new CameraTimeSetEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
    }

    @Override
    public void failure(Throwable throwable) {
        // The base class's failure handling runs first, and then the FAILED event is posted.
        super.failure(throwable);
        EventBus.getDefault().post(new CameraTimeSetEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
    }
}
