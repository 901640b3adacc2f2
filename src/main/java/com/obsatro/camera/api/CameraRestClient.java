/*
 * Carries out the executor calls for one camera at one API version. Two V1 proxies share the same
 * endpoint: mApi uses the default executors, while mPreviewApi uses one static thread shared by
 * every client, so preview starts and stops run in order. Each method turns its app model into a
 * wire body, calls V1, and adapts the reply with toRetrofitCallback, toVoidCallback or a raw-body
 * reader. The revision is parsed once; calls that need a higher revision throw before any request
 * goes out. Downloads block the caller and keep the latest Response in a volatile field so that
 * another thread can cancel it.
 */
package com.obsatro.camera.api;

import android.graphics.Bitmap;

import com.obsatro.camera.api.model.CameraApiVersion;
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
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.v1.ImageModeV1;
import com.obsatro.camera.api.v1.SceneV1;
import com.obsatro.camera.api.v1.VideoModeV1;
import com.obsatro.camera.util.Logger;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The REST client of one camera and one API version. It runs each command against the camera and
 * reports the outcome to the command; the file downloads run synchronously on the caller's thread.
 * Time, external microphone and photos from videos came with API revision 1: an older camera does
 * not offer them.
 */
public class CameraRestClient implements AbstractCameraCommand.CameraRestExecutor {

    /**
     * Log tag for the debug line written by executeCommand.
     */
    private static final String TAG = "CameraRestClient";

    /** The first API revision with camera time, external microphone and photos from videos. */
    static final int REVISION_TIME_MIC_PHOTO = 1;

    /**
     * Media type of the uploaded firmware and ephemeris files.
     */
    private static final String OCTET_STREAM = "application/octet-stream";

    /** The preview's stops and starts, one after another, so that the camera gets them in the order sent. */
    private static final Executor PREVIEW_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Proxy for every call except preview start and stop.
     */
    private final CameraApi.V1 mApi;
    /**
     * Proxy on the same endpoint whose requests run on PREVIEW_EXECUTOR.
     */
    private final CameraApi.V1 mPreviewApi;
    /**
     * The camera's API revision as a number, 0 when it could not be parsed.
     */
    private final int mRevision;
    /**
     * volatile because the download methods set it on one thread while cancelCurrentDownload reads
     * and clears it from another; it holds only the most recent download.
     */
    private volatile Response mCurrentDownload;

    public CameraRestClient(String baseUrl, CameraApiVersion version) {
        String endpoint = baseUrl + "/" + version.getVersion();
        mApi = CameraApi.createRestAdapter(endpoint).create(CameraApi.V1.class);
        mPreviewApi = CameraApi.createRestAdapter(endpoint, PREVIEW_EXECUTOR).create(CameraApi.V1.class);
        // Parsed once here, so requireRevision only compares ints on each call.
        mRevision = parseRevision(version.getRevision());
    }

    /**
     * "2" gives 2, while null or "1.2" throw NumberFormatException and give 0, in which case every
     * revision-gated call throws NotSupportedException.
     */
    private static int parseRevision(String revision) {
        try {
            return Integer.parseInt(revision);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only logs and hands the client to the command; which REST call runs is decided by the
     * command's execute.
     */
    public void executeCommand(AbstractCameraCommand<?> command) {
        Logger.debug(TAG, "execute " + command.getClass().getSimpleName());
        command.execute(this);
    }

    /**
     * Maps a Retrofit outcome on the command's callback: an HTTP error gives its status, anything
     * else without a reply is a failure.
     */
    static <T> Callback<T> toRetrofitCallback(final CameraApiCallback<? super T> callback) {
        // Wraps a CameraApiCallback as a Retrofit Callback. The Response on success is dropped and
        // only the converted body is passed on.
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                callback.success(t);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only an HTTP-kind error that has a response counts as an error. A 404 reply, for
                // instance, gives callback.error(404).
                if (error.getKind() == RetrofitError.Kind.HTTP && error.getResponse() != null) {
                    callback.error(error.getResponse().getStatus());
                } else {
                    // Network, conversion and unexpected errors, including a 2xx reply whose JSON
                    // fails to convert, go to failure with the RetrofitError itself.
                    callback.failure(error);
                }
            }
        };
    }

    /**
     * For calls whose reply carries nothing the app reads.
     */
    private static Callback<Response> toVoidCallback(final CameraApiCallback<Void> callback) {
        // Used for the calls whose reply is declared as a raw Response that nobody reads.
        return new Callback<Response>() {
            @Override
            public void success(Response t, Response response) {
                // Void has no instance, so success always carries null.
                callback.success(null);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are mapped exactly as in toRetrofitCallback.
                toRetrofitCallback(callback).failure(error);
            }
        };
    }

    /**
     * Returns an empty array rather than null when the reply has no body, so CameraLicenseFile and
     * LogFile always receive an array.
     */
    private static byte[] readBody(Response response) throws IOException {
        return response.getBody() != null ? ByteStreams.toByteArray(response.getBody().in()) : new byte[0];
    }

    /**
     * With mRevision 0 and a required revision of 1, this throws "API revision 0". It throws
     * before any request, so the callback is never called for that request.
     */
    private void requireRevision(int revision) throws NotSupportedException {
        if (mRevision < revision) {
            throw new NotSupportedException("API revision " + mRevision);
        }
    }

    /**
     * Builds a one-entry JSON object, for example body("gps_enabled", true) gives {"gps_enabled":
     * true}.
     */
    private static Map<String, Object> body(String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        body.put(key, value);
        return body;
    }

    /**
     * The fields of a highlight that the camera takes.
     */
    private static Map<String, Object> toHighlightBody(Highlight highlight) {
        // LinkedHashMap keeps insertion order, so the JSON fields are serialized in the order put
        // here.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("offset_secs", highlight.getHighlightPositionOffsetSecs());
        body.put("duration_secs", highlight.getDurationSecs());
        body.put("start_secs", highlight.getStartSecs());
        body.put("type", highlight.getHighlightType());
        body.put("value", highlight.getValue());
        return body;
    }

    @Override
    public void getCameraStatus(CameraApiCallback<CameraStatus> callback) {
        mApi.getStatus(toRetrofitCallback(callback));
    }

    @Override
    public void getCameraTime(CameraApiCallback<CameraTime> callback) throws NotSupportedException {
        // The revision check comes first, so an older camera never receives the request.
        requireRevision(REVISION_TIME_MIC_PHOTO);
        mApi.getTime(toRetrofitCallback(callback));
    }

    @Override
    public void setTime(Date date, CameraApiCallback<Void> callback) throws NotSupportedException {
        requireRevision(REVISION_TIME_MIC_PHOTO);
        // The Date is sent under "date" and formatted by the adapter's date-handling Gson.
        mApi.setTime(body("date", date), toVoidCallback(callback));
    }

    @Override
    public void getFirmware(CameraApiCallback<Firmware> callback) {
        mApi.getFirmware(toRetrofitCallback(callback));
    }

    @Override
    public void upgradeFirmwareFile(File firmwareFile, CameraApiCallback<Void> callback) {
        // The whole file is sent as the body; success carries null.
        mApi.uploadFirmware(new TypedFile(OCTET_STREAM, firmwareFile), toVoidCallback(callback));
    }

    @Override
    public void updateQuickGps(File ephemerisFile, CameraApiCallback<Void> callback) {
        mApi.uploadGpsEphemeris(new TypedFile(OCTET_STREAM, ephemerisFile), toVoidCallback(callback));
    }

    @Override
    public void updateGlonass(File ephemerisFile, CameraApiCallback<Void> callback) {
        mApi.uploadGlonassEphemeris(new TypedFile(OCTET_STREAM, ephemerisFile), toVoidCallback(callback));
    }

    @Override
    public void getSettings(CameraApiCallback<Settings> callback) {
        mApi.getSettings(toRetrofitCallback(callback));
    }

    @Override
    public void setGpsEnabled(boolean enabled, CameraApiCallback<Void> callback) {
        // setGpsEnabled, setExternalMicEnabled and setImageRotation share this endpoint, and each
        // sends only its own key, so the other settings are not touched.
        mApi.setCameraSettings(body("gps_enabled", enabled), toVoidCallback(callback));
    }

    @Override
    public void setExternalMicEnabled(boolean enabled, CameraApiCallback<Void> callback) throws NotSupportedException {
        requireRevision(REVISION_TIME_MIC_PHOTO);
        // Only the external microphone setting is gated on the revision; the two sibling settings
        // are not.
        mApi.setCameraSettings(body("external_mic_enabled", enabled), toVoidCallback(callback));
    }

    @Override
    public void setImageRotation(boolean enabled, CameraApiCallback<Void> callback) {
        mApi.setCameraSettings(body("image_rotation_enabled", enabled), toVoidCallback(callback));
    }

    @Override
    public void switchToVideoMode(Video.Mode mode, CameraApiCallback<VideoMode> callback) {
        // switchToVideoMode and switchToImageMode use the same endpoint. The body key, video_mode
        // or image_mode, decides which mode the camera takes, and the reply converts to the
        // matching V1 type.
        mApi.switchToVideoMode(body("video_mode", mode), toRetrofitCallback(callback));
    }

    @Override
    public void switchToImageMode(Image.Mode mode, CameraApiCallback<ImageMode> callback) {
        mApi.switchToImageMode(body("image_mode", mode), toRetrofitCallback(callback));
    }

    @Override
    public void setVideoMode(VideoMode videoMode, CameraApiCallback<Void> callback) {
        // The app model is wrapped in its V1 wire form before it is sent; setImageMode and
        // setScene do the same.
        mApi.setVideoMode(new VideoModeV1(videoMode), toVoidCallback(callback));
    }

    @Override
    public void setImageMode(ImageMode imageMode, CameraApiCallback<Void> callback) {
        mApi.setImageMode(new ImageModeV1(imageMode), toVoidCallback(callback));
    }

    @Override
    public void setScene(Scene scene, CameraApiCallback<Void> callback) {
        mApi.setScene(new SceneV1(scene), toVoidCallback(callback));
    }

    @Override
    public void getCapabilities(CameraApiCallback<Capabilities> callback) {
        mApi.getCapabilities(toRetrofitCallback(callback));
    }

    @Override
    public void getLicense(final CameraApiCallback<CameraLicenseFile> callback) {
        // The reply is read as a raw Response so the license text can be taken as plain bytes.
        mApi.getLicense(new Callback<Response>() {
            @Override
            public void success(Response response, Response unused) {
                try {
                    // Retrofit has already buffered this body because the call is not @Streaming,
                    // so reading it here does not touch the network.
                    callback.success(new CameraLicenseFile(readBody(response)));
                } catch (IOException e) {
                    // A read error goes to failure as an IOException. That is not a RetrofitError,
                    // so AbstractCameraCommand.failure only logs it.
                    callback.failure(e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                toRetrofitCallback(callback).failure(error);
            }
        });
    }

    @Override
    public void getLog(final CameraApiCallback<LogFile> callback) {
        mApi.getLog(new Callback<Response>() {
            @Override
            public void success(Response response, Response unused) {
                try {
                    // Handled like the license: the bytes are taken as they are, and a read error
                    // goes to failure.
                    callback.success(new LogFile(readBody(response)));
                } catch (IOException e) {
                    callback.failure(e);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                toRetrofitCallback(callback).failure(error);
            }
        });
    }

    @Override
    public void getVideoFiles(int count, CameraApiCallback<Videos> callback) {
        // count is passed unchanged as the count query parameter.
        mApi.getVideos(count, toRetrofitCallback(callback));
    }

    @Override
    public void deleteVideo(String videoId, CameraApiCallback<Void> callback) {
        mApi.deleteVideo(videoId, toVoidCallback(callback));
    }

    @Override
    public void getVideoThumbnail(String videoId, float secondsOffset, CameraApiCallback<Bitmap> callback) {
        mApi.getVideoThumbnail(videoId, secondsOffset, toRetrofitCallback(callback));
    }

    @Override
    public void getPhotoFromVideo(String videoId, float offsetSecs, CameraApiCallback<Response> callback)
        throws NotSupportedException {
        requireRevision(REVISION_TIME_MIC_PHOTO);
        // The revision gate applies here but not to the thumbnail call above.
        mApi.getPhotoFromVideo(videoId, offsetSecs, toRetrofitCallback(callback));
    }

    @Override
    public void getVideoActionData(String videoId, Map<String, String> params,
                                   CameraApiCallback<SensorDataCollection> callback) {
        mApi.getVideoActionData(videoId, params, toRetrofitCallback(callback));
    }

    @Override
    public void getVideoHighlights(String videoFileIdentifier, CameraApiCallback<VideoHighlights> callback) {
        mApi.getHighlights(videoFileIdentifier, toRetrofitCallback(callback));
    }

    @Override
    public void getHighlight(String videoFileIdentifier, String highlightId, CameraApiCallback<Highlight> callback) {
        mApi.getHighlight(videoFileIdentifier, highlightId, toRetrofitCallback(callback));
    }

    @Override
    public void addHighlights(String videoId, List<Highlight> highlights, CameraApiCallback<VideoHighlights> callback) {
        // Each highlight becomes its own field map, kept in list order. An empty list still sends
        // {"tags": []}.
        List<Map<String, Object>> tags = new ArrayList<>();
        for (Highlight highlight : highlights) {
            tags.add(toHighlightBody(highlight));
        }
        // The callback receives the video's highlights as the camera returns them.
        mApi.addHighlights(videoId, body("tags", tags), toRetrofitCallback(callback));
    }

    @Override
    public void updateHighlight(String videoFileIdentifier, String highlightId, Highlight highlight,
                                CameraApiCallback<Void> callback) {
        // Sends the same fields as addHighlights, but for a single highlight and with no wrapping
        // key.
        mApi.updateHighlight(videoFileIdentifier, highlightId, toHighlightBody(highlight), toVoidCallback(callback));
    }

    @Override
    public void deleteHighlight(String videoFileIdentifier, String highlightId, CameraApiCallback<Void> callback) {
        mApi.deleteHighlight(videoFileIdentifier, highlightId, toVoidCallback(callback));
    }

    @Override
    public void getHighlightActionData(String videoId, String tagId, CameraApiCallback<SensorDataCollection> callback) {
        mApi.getHighlightActionData(videoId, tagId, toRetrofitCallback(callback));
    }

    @Override
    public void getImages(Map<String, String> params, CameraApiCallback<Images> callback) {
        mApi.getImages(params, toRetrofitCallback(callback));
    }

    @Override
    public void getImage(String imageId, CameraApiCallback<Image> callback) {
        mApi.getImage(imageId, toRetrofitCallback(callback));
    }

    @Override
    public void deleteImage(String imageId, CameraApiCallback<Void> callback) {
        mApi.deleteImage(imageId, toVoidCallback(callback));
    }

    @Override
    public void startRecording(CameraApiCallback<RecordingStatus> callback) {
        // The camera receives an empty JSON object as the body; the stop, tag and viewfinder-stop
        // calls below do the same.
        mApi.startRecording(Collections.<String, Object>emptyMap(), toRetrofitCallback(callback));
    }

    @Override
    public void stopRecording(CameraApiCallback<RecordingStatus> callback) {
        mApi.stopRecording(Collections.<String, Object>emptyMap(), toRetrofitCallback(callback));
    }

    @Override
    public void tagRecordingVideo(CameraApiCallback<Void> callback) {
        mApi.tagRecordingVideo(Collections.<String, Object>emptyMap(), toVoidCallback(callback));
    }

    @Override
    public void startViewfinder(int port, CameraApiCallback<ViewfinderStatus> callback) {
        // The port is the only field of the body.
        mApi.startViewfinder(body("port", port), toRetrofitCallback(callback));
    }

    @Override
    public void stopViewfinder(CameraApiCallback<ViewfinderStatus> callback) {
        mApi.stopViewfinder(Collections.<String, Object>emptyMap(), toRetrofitCallback(callback));
    }

    @Override
    public void startPreview(Object previewCommand, CameraApiCallback<Preview> callback) {
        // Sent through mPreviewApi, so this request and stopPreview run one after another on
        // PREVIEW_EXECUTOR, while the replies come back on the main thread.
        mPreviewApi.startPreview(previewCommand, toRetrofitCallback(callback));
    }

    @Override
    public void stopPreview(Object previewCommand, CameraApiCallback<Preview> callback) {
        mPreviewApi.stopPreview(previewCommand, toRetrofitCallback(callback));
    }

    /**
     * Streams a video file. Throws RetrofitError when the camera does not deliver it.
     */
    public Response downloadVideoFile(String videoId) {
        // Blocks the calling thread until the response headers arrive. The field is set only when
        // a Response is returned, and the caller reads the body and closes it.
        return mCurrentDownload = mApi.downloadVideoFile(videoId);
    }

    /**
     * Streams a photo. Throws RetrofitError when the camera does not deliver it.
     */
    public Response downloadPhoto(String imageFileIdentifier) {
        // Handled like downloadVideoFile: the call is synchronous and its Response becomes the
        // download that can be cancelled.
        return mCurrentDownload = mApi.downloadPhoto(imageFileIdentifier);
    }

    /**
     * Streams a highlight clip, transcoded to the resolution and frame rate when both are given,
     * else as recorded. Throws RetrofitError when the camera does not deliver it.
     */
    public Response downloadTag(String videoId, String highlightId, Resolution resolution, Framerate framerate) {
        // Both values are needed. With a resolution but a null framerate, both query parameters
        // are null, Retrofit leaves them out, and the clip comes as recorded.
        boolean transcode = resolution != null && framerate != null;
        return mCurrentDownload = mApi.downloadTag(videoId, highlightId, transcode ? resolution.value() : null,
            transcode ? framerate.value() : null);
    }

    /**
     * Aborts the download now streaming, by closing its body: its reader gets an IOException.
     */
    public void cancelCurrentDownload() {
        // The field is read once into a local, so a download that another thread starts at the
        // same moment is not closed by mistake.
        Response download = mCurrentDownload;
        // Clearing the field first means a second cancel finds nothing and does nothing.
        mCurrentDownload = null;
        if (download != null && download.getBody() != null) {
            try {
                // Closing the stream makes the pending read on the downloading thread fail with an
                // IOException.
                download.getBody().in().close();
            } catch (IOException e) {
                // A failure while closing is logged and not rethrown, because the download is
                // being abandoned either way.
                Logger.exception(e);
            }
        }
    }
}
