/*
 * Fetches the camera's firmware information and publishes it as a FirmwareEvent on the default
 * EventBus. execute hands this command to the CameraRestExecutor as the callback, so the outcome
 * arrives in success, error or failure, and each of these maps to one event state.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.FirmwareEvent;
import com.obsatro.camera.api.model.Firmware;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve firmware information from the camera
 */

public class GetFirmwareCommand extends AbstractCameraCommand<Firmware> {
	/**
	 * Class constructor
	 */
	public GetFirmwareCommand() {
		super();
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getFirmware(this);
	}

	@Override
	public void success(Firmware firmware) {
		EventBus.getDefault().post(new FirmwareEvent(firmware, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new FirmwareEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		// The throwable is dropped, and the status is reported as -1 because there is no HTTP
		// status.
		EventBus.getDefault().post(new FirmwareEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
