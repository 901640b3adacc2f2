/*
 * Uploads an ephemeris file to the camera and picks the REST call by an integer type: 0 sends
 * quick GPS data and 1 sends GLONASS data. Each outcome is posted as an
 * EphemerisUploadCompletedEvent that carries the type back, so subscribers can tell which upload
 * finished. The event holds OK with 200, ERROR with the HTTP code, or FAILED with -1.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.EphemerisUploadCompletedEvent;
import com.obsatro.logger.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.HttpURLConnection;

public class UploadEphemerisCommand extends AbstractCameraCommand<Void> {

    private static final String TAG = "UploadEphemerisCommand"; //$NON-NLS-1$

    private final File mEphemerisFile;
    /**
     * The type is kept after the request so that every posted event can name the upload it
     * answers.
     */
    private int mEphemerisType;

    public UploadEphemerisCommand(File ephemerisFile, int ephemerisType) {
        mEphemerisFile = ephemerisFile;
        mEphemerisType = ephemerisType;
    }

    public UploadEphemerisCommand(String ephemerisFilePath, int ephemerisType) {
        this(new File(ephemerisFilePath), ephemerisType);
    }

    @Override
    protected void execute(CameraRestExecutor cameraRestExecutor) {
        switch (mEphemerisType) {
            // quick GPS data
            case 0:
                cameraRestExecutor.updateQuickGps(mEphemerisFile, this);
                break;

            // GLONASS data
            case 1:
                cameraRestExecutor.updateGlonass(mEphemerisFile, this);
                break;

            // For any other type, such as 2, the error is only logged. No request is sent, so
            // nothing here posts a completion event for it.
            default:
                Logger.error(TAG, "Unknown ephemeris type: " + mEphemerisType); //$NON-NLS-1$
        }
    }

    @Override
    public void success(Void v) {
        EventBus.getDefault().post(new EphemerisUploadCompletedEvent(mEphemerisType,
                AbstractCameraApiResponseEvent.State.OK, HttpURLConnection.HTTP_OK));
    }

    @Override
    public void error(int httpCode) {
        EventBus.getDefault().post(new EphemerisUploadCompletedEvent(mEphemerisType, AbstractCameraApiResponseEvent.State.ERROR,
                httpCode));
    }

    @Override
    public void failure(Throwable throwable) {
        // A failure has no HTTP status, so -1 is posted as the code.
        EventBus.getDefault().post(new EphemerisUploadCompletedEvent(mEphemerisType, AbstractCameraApiResponseEvent.State.FAILED, -1));
    }
}
