/*
 * Deletes highlights strictly one at a time: every reply, whether success, HTTP error or failure,
 * is stored as a HighlightDeletedEvent and then triggers the next request. When the list is used
 * up, one TagsDeletedEvent with all results is posted. The size of the result list doubles as the
 * cursor into the highlight list, so results keep the highlights' order.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.HighlightDeletedEvent;
import com.obsatro.camera.api.event.TagsDeletedEvent;
import com.obsatro.camera.api.model.Highlight;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Command class to delete highlights from the camera, one request after the other. Once every reply
 * is in, one TagsDeletedEvent holds a HighlightDeletedEvent per highlight.
 */
public class DeleteHighlightsCommand extends AbstractCameraCommand<Void> {

	private final List<? extends Highlight> mHighlights;
	private final List<HighlightDeletedEvent> mEvents = new ArrayList<>();
	private CameraRestExecutor mCameraRestExecutor;

	public DeleteHighlightsCommand(List<? extends Highlight> highlights) {
		// Copied so that later changes to the caller's list cannot shift the indexes the cursor
		// relies on.
		mHighlights = new ArrayList<>(highlights);
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		mCameraRestExecutor = cameraRestExecutor;
		deleteNext();
	}

	private void deleteNext() {
		// With an empty list the aggregate event is posted at once and holds no results.
		if (mEvents.size() < mHighlights.size()) {
			Highlight highlight = mHighlights.get(mEvents.size());
			mCameraRestExecutor.deleteHighlight(highlight.getFileIdentifier(), highlight.getId(), this);
		} else {
			EventBus.getDefault().post(new TagsDeletedEvent(mEvents));
		}
	}

	private void addResult(AbstractCameraApiResponseEvent.State state, int responseCode) {
		// The size read before add is the index of the highlight whose request just ended; with
		// two results stored, highlight index 2 is recorded.
		mEvents.add(new HighlightDeletedEvent(mHighlights.get(mEvents.size()), state, responseCode));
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
