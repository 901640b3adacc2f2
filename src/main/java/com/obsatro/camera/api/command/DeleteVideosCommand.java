/*
 * Deletes videos strictly one at a time by video id: each reply, whether success, HTTP error or
 * failure, becomes a VideoDeletedEvent and starts the next request, and after the last one a
 * single VideosDeletedEvent with every result is posted. The count of stored results is the index
 * of the video in flight, so results line up with the videos.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.VideoDeletedEvent;
import com.obsatro.camera.api.event.VideosDeletedEvent;
import com.obsatro.camera.api.model.Video;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Command class to delete videos from the camera, one request after the other. Once every reply
 * is in, one VideosDeletedEvent holds a VideoDeletedEvent per video.
 */
public class DeleteVideosCommand extends AbstractCameraCommand<Void> {

	private final List<? extends Video> mVideos;
	private final List<VideoDeletedEvent> mEvents = new ArrayList<>();
	private CameraRestExecutor mCameraRestExecutor;

	public DeleteVideosCommand(List<? extends Video> videos) {
		// The copy keeps the indexes fixed even if the caller edits its list while requests are
		// pending.
		mVideos = new ArrayList<>(videos);
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		mCameraRestExecutor = cameraRestExecutor;
		deleteNext();
	}

	private void deleteNext() {
		// An empty list posts the aggregate event straight away with no results.
		if (mEvents.size() < mVideos.size()) {
			Video video = mVideos.get(mEvents.size());
			mCameraRestExecutor.deleteVideo(video.getVideoId(), this);
		} else {
			EventBus.getDefault().post(new VideosDeletedEvent(mEvents));
		}
	}

	private void addResult(AbstractCameraApiResponseEvent.State state, int responseCode) {
		// Example: with three results stored, the reply belongs to mVideos.get(3), the fourth
		// video.
		mEvents.add(new VideoDeletedEvent(mVideos.get(mEvents.size()), state, responseCode));
		deleteNext();
	}

	@Override
	public void success(Void aVoid) {
		addResult(AbstractCameraApiResponseEvent.State.OK, 200);
	}

	@Override
	public void error(int statusCode) {
		addResult(AbstractCameraApiResponseEvent.State.ERROR, statusCode);
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		addResult(AbstractCameraApiResponseEvent.State.FAILED, -1);
	}
}
