/*
 * Asks the camera to stop the preview described by the given PreviewCommand and posts a
 * PreviewStoppedEvent as sticky in each outcome, so EventBus keeps the latest one for subscribers
 * that register later. On success it holds the returned Preview with OK and 200. On an error the
 * preview is null and the HTTP status is kept; on a failure the preview is null with FAILED and
 * -1.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.PreviewStoppedEvent;
import com.obsatro.camera.api.model.Preview;
import com.obsatro.camera.preview.AbstractPreviewVideo;

import de.greenrobot.event.EventBus;

/**
 * Command class to stop the camera's preview stream; the result stays on the bus (sticky).
 */
public class StopPreviewCommand extends AbstractCameraCommand<Preview> {

	private final AbstractPreviewVideo.PreviewCommand mPreviewCommand;

	public StopPreviewCommand(AbstractPreviewVideo.PreviewCommand previewCommand) {
		mPreviewCommand = previewCommand;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.stopPreview(mPreviewCommand, this);
	}

	@Override
	public void success(Preview preview) {
		EventBus.getDefault().postSticky(new PreviewStoppedEvent(preview, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		// Being sticky, this null-preview event replaces any earlier stored PreviewStoppedEvent.
		EventBus.getDefault().postSticky(new PreviewStoppedEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().postSticky(new PreviewStoppedEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
