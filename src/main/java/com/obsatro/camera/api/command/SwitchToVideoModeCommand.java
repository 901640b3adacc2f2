/*
 * Switches the camera to a video mode and posts a VideoModeSetEvent with the settings the camera
 * returns for it. On an error or failure the mode is null. SetVideoModesCommand posts the same
 * event type with the sent mode, so subscribers get both kinds of event.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.VideoModeSetEvent;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoMode;

import de.greenrobot.event.EventBus;

/**
 * Command class to switch the camera to a video mode; the event holds the camera's settings of that mode.
 */
public class SwitchToVideoModeCommand extends AbstractCameraCommand<VideoMode> {

	private final Video.Mode mMode;

	public SwitchToVideoModeCommand(Video.Mode mode) {
		mMode = mode;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.switchToVideoMode(mMode, this);
	}

	@Override
	public void success(VideoMode videoMode) {
		// Unlike SetVideoModesCommand, the mode here is read back from the camera's reply.
		EventBus.getDefault().post(new VideoModeSetEvent(videoMode, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new VideoModeSetEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new VideoModeSetEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
