/*
 * Downloads the camera's log file and posts it in a LogEvent; no parameters are needed. success
 * forwards the LogFile as given, error keeps the HTTP status code, and failure discards the
 * throwable and reports -1.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.LogEvent;
import com.obsatro.camera.api.model.LogFile;

import de.greenrobot.event.EventBus;

/**
 * Command class to retrieve the log from the camera
 */
public class GetLogCommand extends AbstractCameraCommand<LogFile> {
	/**
	 * Class constructor
	 */
	public GetLogCommand() {
		super();
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.getLog(this);
	}

	@Override
	public void success(LogFile logFile) {
		EventBus.getDefault().post(new LogEvent(logFile, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new LogEvent(null, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		EventBus.getDefault().post(new LogEvent(null, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}
