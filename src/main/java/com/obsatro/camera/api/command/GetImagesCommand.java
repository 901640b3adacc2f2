/*
 * Requests a list of images from the camera, filtered by caller-supplied query parameters, and
 * posts the result as a GetImagesEvent. OK events carry status 200, ERROR events carry the
 * camera's status code, and FAILED events carry -1 and no images.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.GetImagesEvent;
import com.obsatro.camera.api.model.Images;

import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * Command class for retrieving images from the camera
 */
public class GetImagesCommand extends AbstractCameraCommand<Images> {

	/**
	 * The map is stored by reference and read only when execute runs, so any change the caller
	 * makes to it before then alters the request.
	 */
	private Map<String, String> mParams;

	/**
	 * Command class constructor
	 * @param params parameters for filtering the results
	 */
	public GetImagesCommand(Map<String, String> params) {
		mParams = params;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getImages(mParams, this);
	}

	@Override
	public void success(Images images) {
		EventBus.getDefault().post(new GetImagesEvent(images, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new GetImagesEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		EventBus.getDefault().post(new GetImagesEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
