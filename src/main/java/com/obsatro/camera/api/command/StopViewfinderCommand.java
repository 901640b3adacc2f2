/*
 * Asks the camera to stop its viewfinder stream and posts a ViewfinderStatusEvent on the default
 * EventBus. Every outcome carries a ViewfinderStatus: the one the camera returns on success, one
 * built here from the status code on an error, or an inactive one on a failure.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.ViewfinderStatusEvent;
import com.obsatro.camera.api.model.ViewfinderStatus;

import de.greenrobot.event.EventBus;

/**
 * Command class to stop the viewfinder stream. A 409 means it was not streaming, so the event's
 * status is inactive then.
 */
public class StopViewfinderCommand extends AbstractCameraCommand<ViewfinderStatus> {

	public StopViewfinderCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.stopViewfinder(this);
	}

	@Override
	public void success(ViewfinderStatus viewfinderStatus) {
		EventBus.getDefault().post(new ViewfinderStatusEvent(viewfinderStatus, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		// Any other error code, for example 500, yields true, so the stream is taken to be still
		// running when the stop was refused.
		EventBus.getDefault().post(new ViewfinderStatusEvent(new ViewfinderStatus(statusCode != 409), AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new ViewfinderStatusEvent(new ViewfinderStatus(false), AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
