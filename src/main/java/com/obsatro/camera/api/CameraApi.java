/*
 * Declares the camera's Retrofit interfaces and the factory that builds adapters for them. Every
 * adapter runs over the one shared OkHttp client and converts with the Gson converter from
 * CameraApiUtil.getDateHandlingGson. Version queries the base URL for the API version;
 * CameraRestClient then builds V1 against the base URL plus that version. V1 methods that take a
 * Callback are asynchronous and return nothing. The three @Streaming methods instead return a
 * Response on the calling thread and leave the body unbuffered.
 */
package com.obsatro.camera.api;

import android.graphics.Bitmap;

import com.obsatro.camera.api.converter.CameraApiGsonConverter;
import com.obsatro.camera.api.model.CameraApiVersion;
import com.obsatro.camera.api.model.CameraStatus;
import com.obsatro.camera.api.model.CameraTime;
import com.obsatro.camera.api.model.Capabilities;
import com.obsatro.camera.api.model.Firmware;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Images;
import com.obsatro.camera.api.model.Preview;
import com.obsatro.camera.api.model.RecordingStatus;
import com.obsatro.camera.api.model.SensorDataCollection;
import com.obsatro.camera.api.model.VideoHighlights;
import com.obsatro.camera.api.model.Videos;
import com.obsatro.camera.api.model.ViewfinderStatus;
import com.obsatro.camera.api.v1.HighlightV1;
import com.obsatro.camera.api.v1.ImageModeV1;
import com.obsatro.camera.api.v1.SettingsV1;
import com.obsatro.camera.api.v1.VideoModeV1;
import com.obsatro.camera.model.Camera;
import com.obsatro.camera.util.CameraApiUtil;

import java.util.Map;
import java.util.concurrent.Executor;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

/**
 * The camera's REST API: the unversioned version call, and the calls of API version 1, relative
 * to the camera's base URL plus the version (e.g. http://camera/api/1).
 */
public class CameraApi {

    /**
     * Builds the Retrofit adapter for an endpoint of the camera, on the shared camera client and
     * the camera's JSON conventions.
     */
    static RestAdapter createRestAdapter(String endpoint) {
        // Uses Retrofit's default executors: the requests run in the background, and on Android
        // the callbacks run on the main thread.
        return newRestAdapterBuilder(endpoint).build();
    }

    /**
     * As createRestAdapter, with the calls run on the given executor and their replies on the
     * main thread.
     */
    static RestAdapter createRestAdapter(String endpoint, Executor httpExecutor) {
        // When the executor passed in has a single thread, the requests run one at a time in the
        // order they were submitted, while their callbacks still arrive on the main thread.
        return newRestAdapterBuilder(endpoint).setExecutors(httpExecutor, new MainThreadExecutor()).build();
    }

    /**
     * Each adapter gets its own OkClient wrapper around the one shared OkHttpClient, so all
     * adapters share its connection pool and its 10 s connect and 30 s read timeouts.
     */
    private static RestAdapter.Builder newRestAdapterBuilder(String endpoint) {
        return new RestAdapter.Builder()
            .setEndpoint(endpoint)
            .setClient(new OkClient(BanditOkHttpClient.getSharedInstance()))
            .setConverter(new CameraApiGsonConverter(CameraApiUtil.getDateHandlingGson()));
    }

    /**
     * The unversioned call that tells which API version the camera speaks.
     */
    public static class Version {

        /**
         * The path hangs off the base URL itself, with no version segment, because the version is
         * exactly what this call is for.
         */
        interface VersionService {
            @GET("/version")
            void getApiVersion(Callback<CameraApiVersion> callback);
        }

        /**
         * Asks the camera at its base URL for its API version.
         */
        public static void getApiVersion(CameraApiCallback<CameraApiVersion> callback) {
            // A fresh adapter and service proxy are built on every call. Through
            // toRetrofitCallback, an HTTP error status reaches callback.error and anything else
            // without a reply reaches callback.failure.
            createRestAdapter(new Camera().getBaseUrl()).create(VersionService.class)
                .getApiVersion(CameraRestClient.toRetrofitCallback(callback));
        }
    }

    /**
     * The calls of camera API version 1.
     */
    interface V1 {
        @GET("/status")
        void getStatus(Callback<CameraStatus> callback);

        @GET("/time")
        void getTime(Callback<CameraTime> callback);

        /**
         * The body is a map with one key, serialized by the date-handling Gson so the Date takes
         * the camera's format.
         */
        @PUT("/time")
        void setTime(@Body Map<String, Object> body, Callback<Response> callback);

        @GET("/firmware")
        void getFirmware(Callback<Firmware> callback);

        /**
         * The file's bytes are the whole request body; the raw Response reply is not read.
         */
        @POST("/firmware")
        void uploadFirmware(@Body TypedFile file, Callback<Response> callback);

        @POST("/gps/ephemeris/gps")
        void uploadGpsEphemeris(@Body TypedFile file, Callback<Response> callback);

        @POST("/gps/ephemeris/glonass")
        void uploadGlonassEphemeris(@Body TypedFile file, Callback<Response> callback);

        @GET("/settings")
        void getSettings(Callback<SettingsV1> callback);

        /**
         * One endpoint serves several camera settings, and the key in the body names the setting
         * being changed.
         */
        @PUT("/settings/camera")
        void setCameraSettings(@Body Map<String, Object> body, Callback<Response> callback);

        /**
         * This method and switchToImageMode use the same PUT. The body key picks the mode, and
         * only the expected reply type differs.
         */
        @PUT("/settings/mode")
        void switchToVideoMode(@Body Map<String, Object> body, Callback<VideoModeV1> callback);

        @PUT("/settings/mode")
        void switchToImageMode(@Body Map<String, Object> body, Callback<ImageModeV1> callback);

        @PUT("/settings/video_mode")
        void setVideoMode(@Body VideoModeV1 videoMode, Callback<Response> callback);

        @PUT("/settings/image_mode")
        void setImageMode(@Body ImageModeV1 imageMode, Callback<Response> callback);

        /**
         * The parameter is typed Object so that whatever wire form is passed in is serialized as
         * it is.
         */
        @PUT("/settings/scene")
        void setScene(@Body Object scene, Callback<Response> callback);

        @GET("/capabilities")
        void getCapabilities(Callback<Capabilities> callback);

        /**
         * License and log come back as a raw Response so the client can read the bytes itself
         * instead of parsing JSON.
         */
        @GET("/license")
        void getLicense(Callback<Response> callback);

        @GET("/log")
        void getLog(Callback<Response> callback);

        @GET("/videos")
        void getVideos(@Query("count") int count, Callback<Videos> callback);

        @DELETE("/videos/{video_id}")
        void deleteVideo(@Path("video_id") String videoId, Callback<Response> callback);

        /**
         * offset_secs is a float query parameter, so fractions of a second pass through.
         */
        @GET("/videos/{video_id}/thumb")
        void getVideoThumbnail(@Path("video_id") String videoId, @Query("offset_secs") float offsetSecs,
                               Callback<Bitmap> callback);

        @GET("/videos/{video_id}/photo")
        void getPhotoFromVideo(@Path("video_id") String videoId, @Query("offset_secs") float offsetSecs,
                               Callback<Response> callback);

        /**
         * Each entry of params becomes one query parameter.
         */
        @GET("/videos/{video_id}/actiondata")
        void getVideoActionData(@Path("video_id") String videoId, @QueryMap Map<String, String> params,
                                Callback<SensorDataCollection> callback);

        @GET("/videos/{video_id}/tags")
        void getHighlights(@Path("video_id") String videoId, Callback<VideoHighlights> callback);

        /**
         * The body carries the highlights as a list under a single key.
         */
        @POST("/videos/{video_id}/tags")
        void addHighlights(@Path("video_id") String videoId, @Body Map<String, Object> body,
                           Callback<VideoHighlights> callback);

        @GET("/videos/{video_id}/tags/{tag_id}")
        void getHighlight(@Path("video_id") String videoId, @Path("tag_id") String tagId,
                          Callback<HighlightV1> callback);

        @PUT("/videos/{video_id}/tags/{tag_id}")
        void updateHighlight(@Path("video_id") String videoId, @Path("tag_id") String tagId,
                             @Body Map<String, Object> body, Callback<Response> callback);

        @DELETE("/videos/{video_id}/tags/{tag_id}")
        void deleteHighlight(@Path("video_id") String videoId, @Path("tag_id") String tagId,
                             Callback<Response> callback);

        @GET("/videos/{video_id}/tags/{tag_id}/actiondata")
        void getHighlightActionData(@Path("video_id") String videoId, @Path("tag_id") String tagId,
                                    Callback<SensorDataCollection> callback);

        @GET("/images")
        void getImages(@QueryMap Map<String, String> params, Callback<Images> callback);

        @GET("/images/{image_id}")
        void getImage(@Path("image_id") String imageId, Callback<Image> callback);

        @DELETE("/images/{image_id}")
        void deleteImage(@Path("image_id") String imageId, Callback<Response> callback);

        /**
         * The recording and viewfinder calls all POST a JSON body, even when that body is an empty
         * map.
         */
        @POST("/recording/start")
        void startRecording(@Body Map<String, Object> body, Callback<RecordingStatus> callback);

        @POST("/recording/stop")
        void stopRecording(@Body Map<String, Object> body, Callback<RecordingStatus> callback);

        @POST("/recording/tag")
        void tagRecordingVideo(@Body Map<String, Object> body, Callback<Response> callback);

        @POST("/viewfinder/start")
        void startViewfinder(@Body Map<String, Object> body, Callback<ViewfinderStatus> callback);

        @POST("/viewfinder/stop")
        void stopViewfinder(@Body Map<String, Object> body, Callback<ViewfinderStatus> callback);

        /**
         * The preview command is serialized exactly as given, for start and for stop.
         */
        @POST("/preview/start")
        void startPreview(@Body Object previewCommand, Callback<Preview> callback);

        @POST("/preview/stop")
        void stopPreview(@Body Object previewCommand, Callback<Preview> callback);

        @Streaming
        @GET("/videos/{video_id}/file")
        Response downloadVideoFile(@Path("video_id") String videoId);

        @Streaming
        @GET("/images/{image_id}/file")
        Response downloadPhoto(@Path("image_id") String imageId);

        /**
         * Retrofit leaves out a query parameter whose value is null, so with a null resolution and
         * framerate this is a plain request for the clip as recorded.
         */
        @Streaming
        @GET("/videos/{video_id}/tags/{tag_id}/file")
        Response downloadTag(@Path("video_id") String videoId, @Path("tag_id") String tagId,
                             @Query("resolution") String resolution, @Query("framerate") String framerate);
    }
}
