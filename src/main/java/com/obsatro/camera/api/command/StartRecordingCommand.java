/*
 * Asks the camera to start recording and posts a RecordingStartedEvent on the default EventBus:
 * the RecordingStatus the camera returns with OK and 200, or null with the HTTP status on an
 * error, or null with FAILED and -1 on a failure.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.RecordingStartedEvent;
import com.obsatro.camera.api.model.RecordingStatus;

import de.greenrobot.event.EventBus;

/**
 * Command class to start recording; in a photo mode the camera takes the photos instead.
 */
public class StartRecordingCommand extends AbstractCameraCommand<RecordingStatus> {

	public StartRecordingCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.startRecording(this);
	}

	@Override
	public void success(RecordingStatus recordingStatus) {
		// The status comes from the camera's reply; the 200 is fixed here because success gets
		// only the body.
		EventBus.getDefault().post(new RecordingStartedEvent(recordingStatus, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new RecordingStartedEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new RecordingStartedEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
