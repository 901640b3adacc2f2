package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.ViewfinderStatusEvent;
import com.obsatro.camera.api.model.ViewfinderStatus;

import de.greenrobot.event.EventBus;

/**
 * Command class to have the camera stream its viewfinder to a UDP port of the phone. A 409 means it
 * already streams, so the event's status is active then.
 */
public class StartViewfinderCommand extends AbstractCameraCommand<ViewfinderStatus> {

	private final int mPort;

	public StartViewfinderCommand(int port) {
		mPort = port;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.startViewfinder(mPort, this);
	}

	@Override
	public void success(ViewfinderStatus viewfinderStatus) {
		EventBus.getDefault().post(new ViewfinderStatusEvent(viewfinderStatus, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new ViewfinderStatusEvent(new ViewfinderStatus(statusCode == 409), AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new ViewfinderStatusEvent(new ViewfinderStatus(false), AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
