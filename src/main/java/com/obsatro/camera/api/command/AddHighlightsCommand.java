/*
 * Asks the camera, through the executor, to add a list of highlights to one video, then posts a
 * single HighlightsAddedEvent on the default EventBus. On success, the highlights the camera
 * returns are copied into a new list and each is linked back to the video given at construction.
 * On an HTTP error or a failure the event carries a null list, with the status code or -1.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.HighlightsAddedEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoHighlights;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Command class to add highlights to a video. The event holds the highlights as the camera made
 * them, with their ids, each linked to the video.
 */
public class AddHighlightsCommand extends AbstractCameraCommand<VideoHighlights> {

	private final Video mVideo;
	private final List<Highlight> mHighlights;

	public AddHighlightsCommand(Video video, List<Highlight> highlights) {
		mVideo = video;
		mHighlights = highlights;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.addHighlights(mVideo.getVideoId(), mHighlights, this);
	}

	@Override
	public void success(VideoHighlights videoHighlights) {
		// A new ArrayList is built, so adding or removing items in the event's list leaves the
		// reply object's own list as it was.
		List<Highlight> created = new ArrayList<>(videoHighlights.getVideoHighlights());
		for (Highlight highlight : created) {
			highlight.setVideo(mVideo);
		}
		EventBus.getDefault().post(new HighlightsAddedEvent(created, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new HighlightsAddedEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new HighlightsAddedEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
