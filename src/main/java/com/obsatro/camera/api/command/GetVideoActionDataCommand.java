package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.ActionDataEvent;
import com.obsatro.camera.api.model.SensorDataCollection;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * Command class to retrieve action data sensor data associated given a video
 */
public class GetVideoActionDataCommand extends AbstractCameraCommand<SensorDataCollection> {
	private String mVideoId;
	private Map<String, String> mParam;

	/**
	 * Class constructor
	 * @param videoId the identifier of the video.  See Video.getFileIdentifier() for more information.
	 * @param sensorType the type of sensor data to retrieve
	 */
	public GetVideoActionDataCommand(String videoId, String... sensorType) {
		// -1 for offset and count means neither offset_secs nor length_secs is sent.
		this(videoId, -1, -1, sensorType);
	}

	/**
	 * Class constructor
	 * @param videoId the identifier of the video.  See Video.getFileIdentifier() for more information.
	 * @param offset the offset to start the retrieval of the action data
	 * @param count the count of action data in seconds
	 * @param sensorType the type of sensor data to retrieve
	 */
	public GetVideoActionDataCommand(String videoId, float offset, float count, String... sensorType) {
		mVideoId = videoId;
		// The parameters are built once here, so every execution sends the same query.
		mParam = createFilter(offset, count, sensorType);
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getVideoActionData(mVideoId, mParam, this);
	}
	@Override
	public void success(SensorDataCollection sensorData) {
		// The tag id is always null here, which tells this reply apart from highlight action data
		// on the shared event type.
		EventBus.getDefault().post(new ActionDataEvent(mVideoId, null, sensorData, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new ActionDataEvent(mVideoId, null, null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		EventBus.getDefault().post(new ActionDataEvent(mVideoId, null, null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}

	/**
	 * Builds the query parameters. Sensor types are joined with commas, e.g. ("a","b","c") gives
	 * filter=a,b,c, and with no types no filter is sent. An offset of 2.5 gives offset_secs=2.5. A
	 * value of exactly -1 leaves that parameter out, so -1 itself can never be requested.
	 */
	private HashMap<String, String> createFilter(float offset, float length, String... sensorType) {
		HashMap<String, String> params = new HashMap<>();
		if (sensorType .length > 0) {
			//build filter
			StringBuilder filterBuilder = new StringBuilder(sensorType[0]);
			for (int i = 1; i < sensorType.length; i++) {
				filterBuilder.append(",").append(sensorType[i]);
			}
			//add filter as parameter
			params.put("filter", filterBuilder.toString());
		}
		if (offset != -1) {
			params.put("offset_secs", Float.toString(offset));
		}
		if (length != -1) {
			params.put("length_secs", Float.toString(length));
		}
		return params;
	}
}
