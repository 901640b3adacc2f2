/*
 * Lists up to a requested number of video files on the camera and posts the items as a
 * VideosRetrievedEvent.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.VideosRetrievedEvent;
import com.obsatro.camera.api.model.Videos;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve video files from the camera
 */
public class GetVideosCommand extends AbstractCameraCommand<Videos> {

	/**
	 * An upper bound offered to callers; nothing in this class checks mCount against it.
	 */
	public final static int MAX_VIDEOS_COUNT = 1024;
	int mCount;

	/**
	 * Class constructor
	 * @param itemsToBeRetrieved the number of videos to retrieve
	 */
	public GetVideosCommand(int itemsToBeRetrieved) {
		mCount = itemsToBeRetrieved;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		// The count goes to the executor exactly as it was given to the constructor.
		cameraRestExecutor.getVideoFiles(mCount, this);
	}

	@Override
	public void success(Videos videoFiles) {
		// Only the item list is forwarded; any other content of the Videos response is dropped.
		EventBus.getDefault().post(new VideosRetrievedEvent(videoFiles.getItems(), AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new VideosRetrievedEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		EventBus.getDefault().post(new VideosRetrievedEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
