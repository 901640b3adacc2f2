/*
 * Sends a photo mode with its settings to the camera and posts an ImageModeSetEvent for each
 * outcome, always with the mode that was sent. A subscriber has to read the state, OK, ERROR or
 * FAILED, to know whether the camera took it.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.ImageModeSetEvent;
import com.obsatro.camera.api.model.ImageMode;

import de.greenrobot.event.EventBus;

/**
 * Command class to set a photo mode with its settings; the event holds the mode sent.
 */
public class SetImageModesCommand extends AbstractCameraCommand<Void> {

	private final ImageMode mImageMode;

	public SetImageModesCommand(ImageMode imageMode) {
		mImageMode = imageMode;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.setImageMode(mImageMode, this);
	}

	@Override
	public void success(Void aVoid) {
		// success gets no body (Void), so the mode in the event is the one sent, not one read
		// back.
		EventBus.getDefault().post(new ImageModeSetEvent(mImageMode, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new ImageModeSetEvent(mImageMode, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new ImageModeSetEvent(mImageMode, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
