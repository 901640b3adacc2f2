/*
 * Gets the total number of images on the camera by sending the image listing request with a count
 * of zero and keeping only the total from the response. The result goes out as a
 * GetTotalImagesCountEvent.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.GetTotalImagesCountEvent;
import com.obsatro.camera.api.model.Images;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Command class to retrieve the total number of images from the camera
 */
public class GetTotalImagesCountCommand extends AbstractCameraCommand<Images>{

	private static String COUNT_PARAM_NAME = "count";

	/**
	 * Class constructor
	 */
	public GetTotalImagesCountCommand() {
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		HashMap<String, String> params = new HashMap<>();
		// Asking for 0 items requests no image entries; only getTotal of the response is used.
		params.put(COUNT_PARAM_NAME, Integer.toString(0));
		cameraRestExecutor.getImages(params, this);
	}

	@Override
	public void success(Images images) {
		EventBus.getDefault().post(new GetTotalImagesCountEvent(images.getTotal(), AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		// Errors and failures report a count of 0, so subscribers must check the state, not the
		// count, to tell an empty camera from a failed request.
		EventBus.getDefault().post(new GetTotalImagesCountEvent(0, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		EventBus.getDefault().post(new GetTotalImagesCountEvent(0, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
