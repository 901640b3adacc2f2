/*
 * Requests a still image of a video at a given offset in seconds and posts it as a sticky
 * GetThumbnailEvent. Every outcome wraps the video identifier and offset in a private Thumbnail
 * holder, so subscribers can match a result to its request. Only success fills in the bitmap.
 */
package com.obsatro.camera.api.command;

import android.graphics.Bitmap;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.GetThumbnailEvent;
import com.obsatro.camera.api.model.Thumbnail;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve a thumbnail image for a video at a specified offset
 *
 */
public class GetVideoThumbnailCommand extends AbstractCameraCommand<Bitmap> {

	final String mVideoId;
	final float mSecondsOffset;

	/**
	 * Class constructor
	 * @param videoId the identifier of the video.  See Video.getFileIdentifier() for more information.
	 * @param secondsOffset the offset of the video to snap the picture from
	 */
	public GetVideoThumbnailCommand(String videoId, float secondsOffset) {
		mVideoId = videoId;
		mSecondsOffset = secondsOffset;
	}


	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getVideoThumbnail(mVideoId, mSecondsOffset, this);
	}

	@Override
	public void success(Bitmap bitmap) {
		ThumbnailResponse mThumbnail = new ThumbnailResponse(mVideoId, mSecondsOffset);
		mThumbnail.setThumbBitmap(bitmap);
		// Sticky posting keeps only the most recent GetThumbnailEvent; when several thumbnails are
		// requested, a subscriber that registers later sees only the last one posted.
		EventBus.getDefault().postSticky(new GetThumbnailEvent(mThumbnail, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		// The holder is still built on error so the event names the video and offset involved; its
		// bitmap stays null.
		ThumbnailResponse mThumbnail = new ThumbnailResponse(mVideoId, mSecondsOffset);
		EventBus.getDefault().postSticky(new GetThumbnailEvent(mThumbnail, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		ThumbnailResponse mThumbnail = new ThumbnailResponse(mVideoId, mSecondsOffset);
		EventBus.getDefault().postSticky(new GetThumbnailEvent(mThumbnail, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}

	/**
	 * A minimal Thumbnail value holder. The bitmap stays null unless setThumbBitmap is called, and
	 * only success calls it.
	 */
	static private class ThumbnailResponse implements Thumbnail {

		Bitmap mThumb;
		String mVideoId;
		float mOffset;

		ThumbnailResponse(String videoId, float offset) {
			mVideoId = videoId;
			mOffset = offset;
		}

		@Override
		public float getOffsetSecs() {
			return mOffset;
		}

		@Override
		public String getVideoId() {
			return mVideoId;
		}

		@Override
		public Bitmap getThumbBitmap() {
			return mThumb;
		}

		private void setThumbBitmap(Bitmap thumbBitmap) {
			mThumb = thumbBitmap;
		}
	}
}
