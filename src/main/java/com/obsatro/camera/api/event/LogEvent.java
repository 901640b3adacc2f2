package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.model.LogFile;

/**
 * Notify the application about the {@link LogFile} retrieved from the camera and actual message state and camera http
 * response code.
 * 
 */
public class LogEvent extends AbstractCameraApiResponseEvent {

    /**
     * The LogFile is stored as passed and null is not rejected. State and response code are kept
     * by AbstractCameraApiResponseEvent.
     */
    private LogFile mLogFile;

    /**
     * Notify the application about a retrieved camera log file {@link LogFile}, the actual request state and camera http
     * response code.
     * 
     * @param logFile the {@link LogFile}
     * @param state the request message state
     * @param responseCode the camera http response code
     */
    public LogEvent(LogFile logFile, State state, int responseCode) {
        super(state, responseCode);
        this.mLogFile = logFile;
    }

    /**
     * The log file associated with the message.
     * 
     * @return the log file, the {@link LogFile}
     */
    public LogFile getLog() {
        return mLogFile;
    }
}
