package com.obsatro.camera.api.command;

import com.google.common.io.ByteStreams;
import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.event.GetPhotoFromVideoEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import retrofit.client.Response;

/**
 * Command class to retrieve a photo snapped at offset for a video
 */
public class GetPhotoFromVideoCommand extends AbstractCameraCommand<Response> {

	private String mVideoId;
	private float mOffset;

	/**
	 * Class constructor
	 *
	 * @param videoId the identifier of the video.  See Video.getFileIdentifier() for more information.
	 * @param offset  the image offset a video can be requested back from the file system
	 */
	public GetPhotoFromVideoCommand(String videoId, float offset) {
		mVideoId = videoId;
		mOffset = offset;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		// If the executor rejects the request as unsupported, subscribers get NOT_SUPPORTED with
		// status -1 instead of an exception.
		try {
			cameraRestExecutor.getPhotoFromVideo(mVideoId, mOffset, this);
		} catch (NotSupportedException e) {
			EventBus.getDefault().post(new GetPhotoFromVideoEvent(null, AbstractCameraApiResponseEvent.State.NOT_SUPPORTED, -1));
		}

	}

	@Override
	public void success(Response response) {
		try {
			// The whole response body is read into memory. A read error is reported as ERROR with
			// -1, even though the HTTP call itself succeeded.
			byte[] imageData = ByteStreams.toByteArray(response.getBody().in());
			EventBus.getDefault().post(new GetPhotoFromVideoEvent(imageData, AbstractCameraApiResponseEvent.State.OK, 200));
		} catch (IOException e) {
			EventBus.getDefault().post(new GetPhotoFromVideoEvent(null, AbstractCameraApiResponseEvent.State.ERROR, -1));
		}
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new GetPhotoFromVideoEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		// The base class handles the failure first; only then is the FAILED event posted.
		super.failure(throwable);
		EventBus.getDefault().post(new GetPhotoFromVideoEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
