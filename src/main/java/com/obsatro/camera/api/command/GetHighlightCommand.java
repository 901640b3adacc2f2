/*
 * Looks up one highlight of a video on the camera and reports it as a sticky
 * HiglightRetrievedEvent. The request names the video by its file identifier. On success the
 * returned highlight is linked back to the Video object held here, and then the event is posted.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.HiglightRetrievedEvent;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Video;

import de.greenrobot.event.EventBus;

/**
 * Command class for retrieving information about a highlight
 */
public class GetHighlightCommand extends AbstractCameraCommand<Highlight> {
	Video mVideo;
	String mHighlightId;

	/**
	 * Class constructor
	 * @param video the video containing the highlight
	 * @param highlightId the identifier of the highlight
	 */
	public GetHighlightCommand(Video video, String highlightId) {
		mVideo = video;
		mHighlightId = highlightId;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getHighlight(mVideo.getFileIdentifier(), mHighlightId, this);
	}

	@Override
	public void success(Highlight highlight) {
		// A null result still posts an OK event, only without the video link.
		if (highlight != null) {
			highlight.setVideo(mVideo);
		}
		// postSticky keeps the latest event of this type on the bus, so a subscriber that
		// registers later still receives it; each new post replaces the stored one.
		EventBus.getDefault().postSticky(new HiglightRetrievedEvent(highlight, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().postSticky(new HiglightRetrievedEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		EventBus.getDefault().postSticky(new HiglightRetrievedEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
