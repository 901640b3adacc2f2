/*
 * Requests the camera's licence file through the executor and posts a LicenceEvent on the default
 * EventBus: the file with state OK and code 200 on success, null with the HTTP status on an error,
 * or null with state FAILED and code -1 when the request fails. In that last case the base class's
 * failure handling runs before the event is posted.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.LicenceEvent;
import com.obsatro.camera.api.model.CameraLicenseFile;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve the camera's open-source licence page.
 */
public class GetCameraLicenseCommand extends AbstractCameraCommand<CameraLicenseFile> {

	public GetCameraLicenseCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getLicense(this);
	}

	@Override
	public void success(CameraLicenseFile licenseFile) {
		EventBus.getDefault().post(new LicenceEvent(licenseFile, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new LicenceEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new LicenceEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
