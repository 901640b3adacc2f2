/*
 * Asks the camera to start the preview described by the given PreviewCommand and posts a
 * PreviewStartedEvent as sticky in each outcome, so EventBus keeps the latest one for subscribers
 * that register later. On success it holds the returned Preview with OK and 200. On an error the
 * preview is null and the HTTP status is kept; on a failure the preview is null with FAILED and
 * -1.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.PreviewStartedEvent;
import com.obsatro.camera.api.model.Preview;
import com.obsatro.camera.preview.AbstractPreviewVideo;

import de.greenrobot.event.EventBus;

/**
 * Command class to have the camera stream a preview; the result stays on the bus (sticky).
 */
public class StartPreviewCommand extends AbstractCameraCommand<Preview> {

	private final AbstractPreviewVideo.PreviewCommand mPreviewCommand;

	public StartPreviewCommand(AbstractPreviewVideo.PreviewCommand previewCommand) {
		mPreviewCommand = previewCommand;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.startPreview(mPreviewCommand, this);
	}

	@Override
	public void success(Preview preview) {
		EventBus.getDefault().postSticky(new PreviewStartedEvent(preview, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		// Being sticky, this null-preview event replaces any earlier stored PreviewStartedEvent.
		EventBus.getDefault().postSticky(new PreviewStartedEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().postSticky(new PreviewStartedEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
