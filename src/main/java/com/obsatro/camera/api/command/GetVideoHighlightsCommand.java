/*
 * Retrieves the highlights of one video from the camera and posts them, together with that Video,
 * as a VideoFileTagsRetrievedEvent. The request uses the video's file identifier. On success each
 * highlight is first linked back to the Video, and then the list is copied into the event.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.VideoFileTagsRetrievedEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoHighlights;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Command class for retrieving highlights in a video
 */
public class GetVideoHighlightsCommand extends AbstractCameraCommand<VideoHighlights> {

	Video mVideoFile;

	/**
	 * Class constructor
	 * @param videoFile the video to retrieve the highlights from
	 */
	public GetVideoHighlightsCommand(Video videoFile) {
		mVideoFile = videoFile;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getVideoHighlights(mVideoFile.getFileIdentifier(), this);
	}

	@Override
	public void success(VideoHighlights highlights) {
		for (Highlight highlight : highlights.getVideoHighlights()) {
			highlight.setVideo(mVideoFile);
		}
        // The event gets a new ArrayList copy, so changing that list does not alter the
        // VideoHighlights object; the Highlight objects themselves are shared.
        EventBus.getDefault().post(new VideoFileTagsRetrievedEvent(mVideoFile, new ArrayList<>(highlights.getVideoHighlights()), AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
        // Error events still carry the video, so subscribers can tell which request did not
        // succeed.
        EventBus.getDefault().post(new VideoFileTagsRetrievedEvent(mVideoFile, null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
        EventBus.getDefault().post(new VideoFileTagsRetrievedEvent(mVideoFile, null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
