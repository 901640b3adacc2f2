/*
 * Sends the wanted image rotation flag to the camera and posts a RotationSetEvent for each
 * outcome. The event always carries the requested flag, even on error or failure, so a subscriber
 * must check the state before treating the flag as applied.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.RotationSetEvent;

import de.greenrobot.event.EventBus;

/**
 * Command class to switch the camera's image rotation on or off; the event holds the requested state.
 */
public class SetRotationCommand extends AbstractCameraCommand<Void> {

	private final boolean mIsEnabled;

	public SetRotationCommand(boolean enable) {
		mIsEnabled = enable;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.setImageRotation(mIsEnabled, this);
	}

	@Override
	public void success(Void aVoid) {
		EventBus.getDefault().post(new RotationSetEvent(mIsEnabled, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		// An HTTP error keeps the returned status code; only a failure uses -1.
		EventBus.getDefault().post(new RotationSetEvent(mIsEnabled, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new RotationSetEvent(mIsEnabled, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
