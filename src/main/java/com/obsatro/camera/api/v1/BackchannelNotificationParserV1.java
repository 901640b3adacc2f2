/*
 * Turns one back-channel message string into a typed notification object. parse first reads the
 * message as a JSONObject only to get its "type" string and maps that name to an enum constant.
 * getNotificationClass then picks the matching nested class, and Gson deserialises the whole
 * string into it, filling the fields named by @SerializedName and ignoring "type" itself. Each
 * nested class returns a fixed notification type, so a result's type comes from the class chosen,
 * not from the JSON.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.notification.BackchannelNotification;
import com.obsatro.camera.api.notification.BackchannelNotificationType;
import com.obsatro.camera.api.notification.model.HighlightCreatedNotification;
import com.obsatro.camera.api.notification.model.MemoryLowNotification;
import com.obsatro.camera.api.notification.model.PhotoCapturedNotification;
import com.obsatro.camera.api.notification.model.RecordingStartedNotification;
import com.obsatro.camera.api.notification.model.RecordingStoppedNotification;
import com.obsatro.camera.api.notification.model.ShuttingDownNotification;
import com.obsatro.camera.api.notification.model.TranscodingProgressNotification;
import com.obsatro.camera.api.notification.model.ViewfinderStartedNotification;
import com.obsatro.camera.api.notification.model.ViewfinderStoppedNotification;
import com.obsatro.camera.api.notification.model.WifiStoppedNotification;
import com.obsatro.camera.notification.BackchannelNotificationsParser;
import com.obsatro.camera.util.CameraApiUtil;
import com.obsatro.camera.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the back-channel messages of camera API version 1: one JSON object each, whose "type" is
 * a {@link BackchannelNotificationType} name and whose other keys are the notification's data,
 * e.g. {"type":"MEMORY_LOW","available_bytes":12345}. Videos, images and highlights in it are
 * written as the REST API writes them.
 */
public class BackchannelNotificationParserV1 implements BackchannelNotificationsParser {
    private static final String TAG = "NotificationParserV1";

    /**
     * Shared by every parse call and built by the same factory that ImageV1, VideoV1 and
     * HighlightV1 use in toJsonString, so nested objects are read with the same Gson setup they
     * are written with.
     */
    private final Gson mGson = CameraApiUtil.getDateHandlingGson();

    /**
     * @return the notification, or null for a type this version doesn't know
     */
    @Override
    public BackchannelNotification parse(String notification) throws JSONException {
        // The constructor throws JSONException when the text is not a JSON object, and getString
        // throws it when "type" is missing; both reach the caller instead of giving null. Gson
        // parses the same string a second time below.
        String type = new JSONObject(notification).getString("type");
        Class<? extends BackchannelNotification> notificationClass;
        try {
            // valueOf needs the exact constant name, case included, so "memory_low" or any name
            // not in the enum throws IllegalArgumentException and lands in the catch.
            notificationClass = getNotificationClass(BackchannelNotificationType.valueOf(type));
        } catch (IllegalArgumentException e) {
            Logger.warning(TAG, "Unknown notification type " + type);
            // An unknown type gives null instead of an exception, so callers must check the result
            // for null.
            return null;
        }
        // Gson fills only the keys the chosen class declares; a missing key leaves a boolean
        // false, a number 0 and an object null.
        return mGson.fromJson(notification, notificationClass);
    }

    /**
     * Pairs each enum constant with its nested class; TAG_CREATED maps to HighlightCreated.
     */
    private static Class<? extends BackchannelNotification> getNotificationClass(BackchannelNotificationType type) {
        switch (type) {
            case PHOTO_CAPTURED:
                return PhotoCaptured.class;
            case SHUTTING_DOWN:
                return ShuttingDown.class;
            case TAG_CREATED:
                return HighlightCreated.class;
            case TRANSCODING_PROGRESS:
                return TranscodingProgress.class;
            case VIEWFINDER_STARTED:
                return ViewfinderStarted.class;
            case VIEWFINDER_STOPPED:
                return ViewfinderStopped.class;
            case WIFI_STOPPED:
                return WifiStopped.class;
            case MEMORY_LOW:
                return MemoryLow.class;
            case RECORDING_STOPPED:
                return RecordingStopped.class;
            // The default branch receives RECORDING_STARTED, the only constant not named above;
            // any constant without its own case would also come back as a RecordingStarted.
            default:
                return RecordingStarted.class;
        }
    }

    /**
     * {"type":"PHOTO_CAPTURED","photo_ids":["P0013"],"images":[image, ...]}
     */
    public static class PhotoCaptured implements PhotoCapturedNotification {
        @SerializedName("photo_ids")
        private String[] mPhotoIds;
        @SerializedName("images")
        private ArrayList<ImageV1> mImages;

        @Override
        public BackchannelNotificationType getNotificationType() {
            // Fixed here, not read from the message.
            return BackchannelNotificationType.PHOTO_CAPTURED;
        }

        @Override
        public String[] getPhotoIds() {
            return mPhotoIds;
        }

        @Override
        public ArrayList<ImageV1> getImages() {
            return mImages;
        }
    }

    /**
     * {"type":"SHUTTING_DOWN","overheating":false,"battery_critical":true,"user_initiated":false}
     */
    public static class ShuttingDown implements ShuttingDownNotification {
        /**
         * A flag missing from the message reads as false, since primitive fields keep their
         * default.
         */
        @SerializedName("overheating")
        private boolean mOverheating;
        @SerializedName("battery_critical")
        private boolean mBatteryCritical;
        @SerializedName("user_initiated")
        private boolean mUserInitiated;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.SHUTTING_DOWN;
        }

        @Override
        public boolean isOverheating() {
            return mOverheating;
        }

        @Override
        public boolean isBatteryCritical() {
            return mBatteryCritical;
        }

        @Override
        public boolean isUserInitiated() {
            return mUserInitiated;
        }
    }

    /**
     * {"type":"TAG_CREATED","highlight":highlight}
     */
    public static class HighlightCreated implements HighlightCreatedNotification {
        /**
         * Declared as HighlightV1 so Gson knows which concrete class to build; getCreatedHighlight
         * hands it out through the Highlight interface.
         */
        @SerializedName("highlight")
        private HighlightV1 mHighlight;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.TAG_CREATED;
        }

        @Override
        public Highlight getCreatedHighlight() {
            return mHighlight;
        }
    }

    /**
     * {"type":"TRANSCODING_PROGRESS","progress_percent":40}
     */
    public static class TranscodingProgress implements TranscodingProgressNotification {
        /**
         * Read as a plain int and passed on as sent, with no clamping to 0–100.
         */
        @SerializedName("progress_percent")
        private int mProgressPercent;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.TRANSCODING_PROGRESS;
        }

        @Override
        public int getProgressPercent() {
            return mProgressPercent;
        }
    }

    /**
     * {"type":"VIEWFINDER_STARTED","viewfinder_active":true}
     */
    public static class ViewfinderStarted implements ViewfinderStartedNotification {
        /**
         * Present in both viewfinder messages; the notification type, not this flag, tells start
         * from stop.
         */
        @SerializedName("viewfinder_active")
        private boolean mViewfinderActive;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.VIEWFINDER_STARTED;
        }

        @Override
        public boolean isViewfinderActive() {
            return mViewfinderActive;
        }
    }

    /**
     * {"type":"VIEWFINDER_STOPPED","viewfinder_active":false}
     */
    public static class ViewfinderStopped implements ViewfinderStoppedNotification {
        @SerializedName("viewfinder_active")
        private boolean mViewfinderActive;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.VIEWFINDER_STOPPED;
        }

        @Override
        public boolean isViewfinderActive() {
            return mViewfinderActive;
        }
    }

    /**
     * {"type":"WIFI_STOPPED","wifi_active":false}
     */
    public static class WifiStopped implements WifiStoppedNotification {
        @SerializedName("wifi_active")
        private boolean mWifiActive;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.WIFI_STOPPED;
        }

        @Override
        public boolean isWifiActive() {
            return mWifiActive;
        }
    }

    /**
     * {"type":"MEMORY_LOW","available_bytes":12345}
     */
    public static class MemoryLow implements MemoryLowNotification {
        /**
         * A long, so a free space above the int limit of 2,147,483,647 bytes still fits.
         */
        @SerializedName("available_bytes")
        private long mAvailableBytes;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.MEMORY_LOW;
        }

        @Override
        public long getAvailableBytes() {
            return mAvailableBytes;
        }
    }

    /**
     * {"type":"RECORDING_STOPPED","videos":[video, ...]}
     */
    public static class RecordingStopped implements RecordingStoppedNotification {
        @SerializedName("videos")
        private ArrayList<VideoV1> mVideos;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.RECORDING_STOPPED;
        }

        @Override
        public ArrayList<VideoV1> getVideos() {
            return mVideos;
        }
    }

    /**
     * {"type":"RECORDING_STARTED","recording_active":true}
     */
    public static class RecordingStarted implements RecordingStartedNotification {
        @SerializedName("recording_active")
        private boolean mRecordingActive;

        @Override
        public BackchannelNotificationType getNotificationType() {
            return BackchannelNotificationType.RECORDING_STARTED;
        }

        @Override
        public boolean isRecordingActive() {
            return mRecordingActive;
        }
    }
}
