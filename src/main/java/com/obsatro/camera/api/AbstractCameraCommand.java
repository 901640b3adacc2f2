/*
 * Base class for camera requests. A subclass implements execute by calling one method of the
 * CameraRestExecutor. Because the class implements CameraApiCallback<T>, the subclass can pass
 * itself as the callback, and the outcome then comes back through success, error or failure. The
 * executor interface lists every REST call the camera offers, and each call reports later rather
 * than returning a value. This class implements only failure, which logs the error and re-posts
 * RetrofitErrors on the default EventBus; success and error are left to the subclasses.
 */
package com.obsatro.camera.api;

import android.graphics.Bitmap;

import com.obsatro.camera.api.model.CameraLicenseFile;
import com.obsatro.camera.api.model.CameraStatus;
import com.obsatro.camera.api.model.CameraTime;
import com.obsatro.camera.api.model.Capabilities;
import com.obsatro.camera.api.model.Firmware;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.ImageMode;
import com.obsatro.camera.api.model.Images;
import com.obsatro.camera.api.model.LogFile;
import com.obsatro.camera.api.model.Preview;
import com.obsatro.camera.api.model.RecordingStatus;
import com.obsatro.camera.api.model.Scene;
import com.obsatro.camera.api.model.SensorDataCollection;
import com.obsatro.camera.api.model.Settings;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.VideoHighlights;
import com.obsatro.camera.api.model.VideoMode;
import com.obsatro.camera.api.model.Videos;
import com.obsatro.camera.api.model.ViewfinderStatus;
import com.obsatro.camera.util.Logger;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A request to the camera. It is posted on the EventBus; the camera service hands it to the REST
 * client, which runs it through {@link #execute} and reports the outcome to the command's
 * callback methods, which post the result event.
 */
public abstract class AbstractCameraCommand<T> implements CameraApiCallback<T> {

    /**
     * Log tag for the warning written by failure.
     */
    private static final String TAG = "AbstractCameraCommand";

    /**
     * The camera's REST calls. Each one is asynchronous and reports to its callback.
     */
    public interface CameraRestExecutor {

        /**
         * The reply arrives through the callback rather than as a return value; every call of this
         * interface works that way, so a command learns its result only in success, error or
         * failure.
         */
        void getCameraStatus(CameraApiCallback<CameraStatus> callback);

        /**
         * A NotSupportedException from this method, or from the other methods that declare it,
         * reaches the caller of the method and not the callback, so the command sees it inside
         * execute.
         */
        void getCameraTime(CameraApiCallback<CameraTime> callback) throws NotSupportedException;

        void setTime(Date date, CameraApiCallback<Void> callback) throws NotSupportedException;

        void getFirmware(CameraApiCallback<Firmware> callback);

        /**
         * The file is sent as the request body; success carries no value.
         */
        void upgradeFirmwareFile(File firmwareFile, CameraApiCallback<Void> callback);

        void updateQuickGps(File ephemerisFile, CameraApiCallback<Void> callback);

        void updateGlonass(File ephemerisFile, CameraApiCallback<Void> callback);

        void getSettings(CameraApiCallback<Settings> callback);

        void setGpsEnabled(boolean enabled, CameraApiCallback<Void> callback);

        void setExternalMicEnabled(boolean enabled, CameraApiCallback<Void> callback) throws NotSupportedException;

        void setImageRotation(boolean enabled, CameraApiCallback<Void> callback);

        void switchToVideoMode(Video.Mode mode, CameraApiCallback<VideoMode> callback);

        void switchToImageMode(Image.Mode mode, CameraApiCallback<ImageMode> callback);

        void setVideoMode(VideoMode videoMode, CameraApiCallback<Void> callback);

        void setImageMode(ImageMode imageMode, CameraApiCallback<Void> callback);

        void setScene(Scene scene, CameraApiCallback<Void> callback);

        void getCapabilities(CameraApiCallback<Capabilities> callback);

        void getLicense(CameraApiCallback<CameraLicenseFile> callback);

        void getLog(CameraApiCallback<LogFile> callback);

        /**
         * count limits how many videos the reply lists.
         */
        void getVideoFiles(int count, CameraApiCallback<Videos> callback);

        void deleteVideo(String videoId, CameraApiCallback<Void> callback);

        /**
         * secondsOffset picks the point in the video that the thumbnail shows.
         */
        void getVideoThumbnail(String videoId, float secondsOffset, CameraApiCallback<Bitmap> callback);

        /**
         * The reply is the raw Response, so the photo bytes are handed over unparsed.
         */
        void getPhotoFromVideo(String videoId, float offsetSecs, CameraApiCallback<Response> callback)
            throws NotSupportedException;

        /**
         * Each map entry becomes one query parameter of the request.
         */
        void getVideoActionData(String videoId, Map<String, String> params, CameraApiCallback<SensorDataCollection> callback);

        void getVideoHighlights(String videoFileIdentifier, CameraApiCallback<VideoHighlights> callback);

        void getHighlight(String videoFileIdentifier, String highlightId, CameraApiCallback<Highlight> callback);

        /**
         * The callback receives the video's highlights as the camera returns them after the add.
         */
        void addHighlights(String videoId, List<Highlight> highlights, CameraApiCallback<VideoHighlights> callback);

        void updateHighlight(String videoFileIdentifier, String highlightId, Highlight highlight,
                             CameraApiCallback<Void> callback);

        void deleteHighlight(String videoFileIdentifier, String highlightId, CameraApiCallback<Void> callback);

        void getHighlightActionData(String videoId, String tagId, CameraApiCallback<SensorDataCollection> callback);

        void getImages(Map<String, String> params, CameraApiCallback<Images> callback);

        void getImage(String imageId, CameraApiCallback<Image> callback);

        void deleteImage(String imageId, CameraApiCallback<Void> callback);

        void startRecording(CameraApiCallback<RecordingStatus> callback);

        void stopRecording(CameraApiCallback<RecordingStatus> callback);

        void tagRecordingVideo(CameraApiCallback<Void> callback);

        /**
         * The port is sent to the camera in the request body.
         */
        void startViewfinder(int port, CameraApiCallback<ViewfinderStatus> callback);

        void stopViewfinder(CameraApiCallback<ViewfinderStatus> callback);

        /**
         * @param previewCommand what to stream, sent as the request's JSON body
         */
        void startPreview(Object previewCommand, CameraApiCallback<Preview> callback);

        /**
         * Takes a command body just as startPreview does, and also reports a Preview.
         */
        void stopPreview(Object previewCommand, CameraApiCallback<Preview> callback);
    }

    /**
     * Nothing to set up here; any state a request needs is held by the subclass.
     */
    public AbstractCameraCommand() {
    }

    /**
     * A subclass makes its executor call here; the result reaches the callback methods later, so
     * execute itself returns before the camera has answered.
     */
    protected abstract void execute(CameraRestExecutor cameraRestExecutor);

    /**
     * Logs a request that got no reply, and posts a RetrofitError on the bus for the screens that
     * show it.
     */
    @Override
    public void failure(Throwable throwable) {
        // getClass names the concrete command, so the warning shows which subclass failed.
        Logger.warning(TAG, getClass().getSimpleName() + " failed: " + throwable);
        // Only RetrofitErrors are posted. An IOException from reading a license or log body is
        // only logged. An HTTP reply with a status goes to error instead, so what arrives here is
        // a network, conversion or unexpected failure.
        if (throwable instanceof RetrofitError) {
            // The error itself is the event, so subscribers receive it by its RetrofitError type
            // and cannot tell which command it came from.
            EventBus.getDefault().post(throwable);
        }
    }
}
