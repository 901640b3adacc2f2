/*
 * Deletes photos strictly one at a time: each reply, whether success, HTTP error or failure,
 * becomes a DeleteImageEvent and starts the next request, and after the last one a single
 * DeleteImagesEvent with every result is posted. The count of stored results is the index of the
 * photo in flight, so results line up with the photos.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.DeleteImageEvent;
import com.obsatro.camera.api.event.DeleteImagesEvent;
import com.obsatro.camera.api.model.Image;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Command class to delete photos from the camera, one request after the other. Once every reply
 * is in, one DeleteImagesEvent holds a DeleteImageEvent per photo.
 */
public class DeleteImagesCommand extends AbstractCameraCommand<Void> {

	private final List<? extends Image> mImages;
	private final List<DeleteImageEvent> mEvents = new ArrayList<>();
	private CameraRestExecutor mCameraRestExecutor;

	public DeleteImagesCommand(List<? extends Image> images) {
		// The copy keeps the indexes fixed even if the caller edits its list while requests are
		// pending.
		mImages = new ArrayList<>(images);
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		mCameraRestExecutor = cameraRestExecutor;
		deleteNext();
	}

	private void deleteNext() {
		// An empty list posts the aggregate event straight away with no results.
		if (mEvents.size() < mImages.size()) {
			Image image = mImages.get(mEvents.size());
			mCameraRestExecutor.deleteImage(image.getFileIdentifier(), this);
		} else {
			EventBus.getDefault().post(new DeleteImagesEvent(mEvents));
		}
	}

	private void addResult(AbstractCameraApiResponseEvent.State state, int responseCode) {
		// Example: with one result stored, the reply belongs to mImages.get(1), the second photo.
		mEvents.add(new DeleteImageEvent(mImages.get(mEvents.size()), state, responseCode));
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
