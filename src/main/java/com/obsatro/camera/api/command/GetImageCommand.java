package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.GetImageEvent;
import com.obsatro.camera.api.model.Image;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve a single image from the camera
 */
public class GetImageCommand extends AbstractCameraCommand<Image> {

	private String mImageId;

	/**
	 * Constructor for retrieving an only image
	 * @param imageId the unique identifier of the image
	 */
	public GetImageCommand(String imageId) {
		mImageId = imageId;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getImage(mImageId, this);
	}

	@Override
	public void success(Image image) {
		// Success is always reported with a fixed status of 200.
		EventBus.getDefault().post(new GetImageEvent(image, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new GetImageEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		// -1 marks a failure with no HTTP response, and the throwable is dropped.
		EventBus.getDefault().post(new GetImageEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
