package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.ActionDataEvent;
import com.obsatro.camera.api.model.SensorDataCollection;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve action data belonging to a highlight
 */
public class GetHighlightActionDataCommand extends AbstractCameraCommand<SensorDataCollection> {
	/**
	 * Both ids are repeated in every event, whatever the outcome, so subscribers can match the
	 * reply to this request.
	 */
	String mVideoId;
	String mTagId;

	/**
	 * Class constructor
	 * @param videoId the identifier of the video.  See Video.getFileIdentifier() for more information.
	 * @param tagId the tag id
	 */
	public GetHighlightActionDataCommand(String videoId, String tagId) {
		mVideoId = videoId;
		mTagId = tagId;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getHighlightActionData(mVideoId, mTagId, this);
	}

	@Override
	public void success(SensorDataCollection sensorData) {
		EventBus.getDefault().post(new ActionDataEvent(mVideoId, mTagId, sensorData, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new ActionDataEvent(mVideoId, mTagId, null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		// -1 marks a failure that produced no HTTP status; the sensor data is always null here.
		EventBus.getDefault().post(new ActionDataEvent(mVideoId, mTagId, null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
