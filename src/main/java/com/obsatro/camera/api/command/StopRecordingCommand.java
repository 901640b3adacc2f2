/*
 * Asks the camera to stop recording and posts a RecordingStatusEvent, not a started event, on the
 * default EventBus: the returned RecordingStatus with OK and 200, or null with the HTTP status on
 * an error, or null with FAILED and -1 on a failure.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.RecordingStatusEvent;
import com.obsatro.camera.api.model.RecordingStatus;

import de.greenrobot.event.EventBus;

/**
 * Command class to stop recording.
 */
public class StopRecordingCommand extends AbstractCameraCommand<RecordingStatus> {

	public StopRecordingCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.stopRecording(this);
	}

	@Override
	public void success(RecordingStatus recordingStatus) {
		EventBus.getDefault().post(new RecordingStatusEvent(recordingStatus, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new RecordingStatusEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new RecordingStatusEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
