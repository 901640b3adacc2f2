/*
 * Fetches the camera's current settings and publishes them as a sticky SettingsEvent on the
 * default EventBus.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.SettingsEvent;
import com.obsatro.camera.api.model.Settings;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve the cameras settings
 */
public class GetSettingsCommand extends AbstractCameraCommand<Settings> {
	/**
	 * Class constructor
	 */
	public GetSettingsCommand() {
		super();
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getSettings(this);
	}

	@Override
	public void success(Settings settings) {
		// Posted sticky so that screens subscribing after the response still get the latest
		// settings; a later ERROR or FAILED event replaces this one as the stored SettingsEvent.
		EventBus.getDefault().postSticky(new SettingsEvent(settings, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().postSticky(new SettingsEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		EventBus.getDefault().postSticky(new SettingsEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
