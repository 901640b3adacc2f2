/*
 * Requests the camera's date and time and posts a CameraTimeEvent on the default EventBus: the
 * time with OK and 200, or null with the HTTP status, or null with FAILED and -1.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.event.CameraTimeEvent;
import com.obsatro.camera.api.model.CameraTime;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve the camera's date and time.
 */
public class GetCameraTimeCommand extends AbstractCameraCommand<CameraTime> {

	public GetCameraTimeCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		try {
			cameraRestExecutor.getCameraTime(this);
		} catch (NotSupportedException e) {
			// Reached when getCameraTime throws NotSupportedException; subscribers still get one
			// event, with state NOT_SUPPORTED and code -1 in place of a time.
			EventBus.getDefault().post(new CameraTimeEvent(null, AbstractCameraApiResponseEvent.State.NOT_SUPPORTED, -1));
		}
	}

	@Override
	public void success(CameraTime cameraTime) {
		EventBus.getDefault().post(new CameraTimeEvent(cameraTime, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new CameraTimeEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new CameraTimeEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
