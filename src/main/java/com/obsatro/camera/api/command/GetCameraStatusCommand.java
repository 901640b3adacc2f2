/*
 * Requests the camera status and answers with a CameraStatusEvent in each of the three outcomes,
 * posted as sticky. EventBus keeps the latest one and hands it to subscribers that register later,
 * so an error or failure replaces a stored status with an event whose status is null.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.CameraStatusEvent;
import com.obsatro.camera.api.model.CameraStatus;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve the camera's status; the result stays on the bus (sticky).
 */
public class GetCameraStatusCommand extends AbstractCameraCommand<CameraStatus> {

	public GetCameraStatusCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getCameraStatus(this);
	}

	@Override
	public void success(CameraStatus cameraStatus) {
		EventBus.getDefault().postSticky(new CameraStatusEvent(cameraStatus, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().postSticky(new CameraStatusEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		// The base class handles the throwable first, then the sticky failure event follows.
		super.failure(throwable);
		EventBus.getDefault().postSticky(new CameraStatusEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
