/*
 * Switches the camera to a photo mode and posts an ImageModeSetEvent with the settings the camera
 * returns for it. On an error or failure the mode is null. SetImageModesCommand posts the same
 * event type with the sent mode, so subscribers get both kinds of event.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.ImageModeSetEvent;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageMode;

import de.greenrobot.event.EventBus;

/**
 * Command class to switch the camera to a photo mode; the event holds the camera's settings of that mode.
 */
public class SwitchToImageModeCommand extends AbstractCameraCommand<ImageMode> {

	private final Image.Mode mMode;

	public SwitchToImageModeCommand(Image.Mode mode) {
		mMode = mode;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.switchToImageMode(mMode, this);
	}

	@Override
	public void success(ImageMode imageMode) {
		// Unlike SetImageModesCommand, the mode here is read back from the camera's reply.
		EventBus.getDefault().post(new ImageModeSetEvent(imageMode, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new ImageModeSetEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new ImageModeSetEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
