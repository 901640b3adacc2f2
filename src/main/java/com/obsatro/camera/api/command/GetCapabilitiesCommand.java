/*
 * Requests the camera's capabilities and posts a CapabilitiesEvent on the default EventBus: the
 * parsed capabilities with OK on success, null with the HTTP status on an error, or null with
 * FAILED and -1 on a failure.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.CapabilitiesEvent;
import com.obsatro.camera.api.model.Capabilities;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve what the camera can do.
 */
public class GetCapabilitiesCommand extends AbstractCameraCommand<Capabilities> {

	public GetCapabilitiesCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getCapabilities(this);
	}

	@Override
	public void success(Capabilities capabilities) {
		// success receives only the parsed body, so the code 200 is fixed here.
		EventBus.getDefault().post(new CapabilitiesEvent(capabilities, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new CapabilitiesEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new CapabilitiesEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
