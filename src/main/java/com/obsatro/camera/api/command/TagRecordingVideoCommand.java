/*
 * Asks the camera to mark a highlight in the video being recorded and posts a
 * HighlightRecordingVideoResponse that holds only a state and a code: OK with 200, ERROR with the
 * HTTP status, or FAILED with -1 after the base class has handled the throwable. No highlight data
 * comes back.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.HighlightRecordingVideoResponse;

import de.greenrobot.event.EventBus;

/**
 * Command class to make a highlight in the video being recorded.
 */
public class TagRecordingVideoCommand extends AbstractCameraCommand<Void> {

	public TagRecordingVideoCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.tagRecordingVideo(this);
	}

	@Override
	public void success(Void aVoid) {
		EventBus.getDefault().post(new HighlightRecordingVideoResponse(AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new HighlightRecordingVideoResponse(AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new HighlightRecordingVideoResponse(AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
