/*
 * Holds one highlight read from the camera's JSON, linked to its video either by a full Video
 * object or only by the video's id. setVideo keeps the two in step, and the file identifier,
 * thumbnail URL, playable id and equality all read the id through getFileIdentifier, which prefers
 * the object. Sensor data is attached afterwards through its setter and is transient, so Gson
 * neither reads nor writes it. The clip runs from start_secs for duration_secs, while offset_secs
 * is the highlight's own position.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.SensorDataCollection;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.util.CameraApiUtil;

import java.util.Date;

/**
 * A highlight as camera API version 1 describes it. The offset is the moment of the highlight in
 * its video; start and duration are the clip around it, in seconds.
 */
public class HighlightV1 implements Highlight {

    /**
     * Set only when the JSON nests a video object; otherwise only mVideoId is filled and the video
     * id comes from there.
     */
    @Expose @SerializedName("video")
    private Video mVideo;
    @Expose @SerializedName("video_id")
    private String mVideoId;
    @Expose @SerializedName("id")
    private String mId;
    @Expose @SerializedName("offset_secs")
    private float mOffsetSecs;
    @Expose @SerializedName("duration_secs")
    private float mDurationSecs;
    @Expose @SerializedName("start_secs")
    private float mStartSecs;
    @Expose @SerializedName("type")
    private Type mType;
    @Expose @SerializedName("value")
    private Object mValue;
    @Expose @SerializedName("delivered_length_secs")
    private Float mDeliveredLengthSecs;
    @Expose @SerializedName("delivered_offset_secs")
    private Float mDeliveredOffsetSecs;
    /**
     * transient, so toJsonString leaves it out; a clone shares the same collection object.
     */
    private transient SensorDataCollection mSensorDataCollection;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public Video getVideo() {
        return mVideo;
    }

    @Override
    public void setVideo(Video video) {
        mVideo = video;
        // A null video clears mVideo but keeps the old mVideoId, so getFileIdentifier still
        // returns the last known id.
        if (video != null) {
            mVideoId = video.getVideoId();
        }
    }

    @Override
    public Object getValue() {
        return mValue;
    }

    @Override
    public void setValue(Object value) {
        mValue = value;
    }

    @Override
    public void setSensorDataCollection(SensorDataCollection sensorDataCollection) {
        mSensorDataCollection = sensorDataCollection;
    }

    @Override
    public SensorDataCollection getSensorDataCollection() {
        return mSensorDataCollection;
    }

    @Override
    public Type getHighlightType() {
        // A missing or unrecognised type reads as TAG_UNKNOWN instead of null, so
        // getKeyForFiltering can call value() on it.
        return mType != null ? mType : Type.TAG_UNKNOWN;
    }

    @Override
    public float getStartSecs() {
        return mStartSecs;
    }

    @Override
    public void setStartSecs(float startSecs) {
        mStartSecs = startSecs;
    }

    @Override
    public float getEndSecs() {
        // The end is start plus duration: start 12.5 and duration 4 give 16.5.
        return mStartSecs + mDurationSecs;
    }

    @Override
    public void setDurationSecs(float duration) {
        mDurationSecs = duration;
    }

    @Override
    public Float getDeliveredLengthSecs() {
        return mDeliveredLengthSecs;
    }

    @Override
    public Float getDeliveredOffsetSecs() {
        return mDeliveredOffsetSecs;
    }

    @Override
    public float getHighlightPositionOffsetSecs() {
        return mOffsetSecs;
    }

    @Override
    public void setOffsetSecs(float offsetSecs) {
        mOffsetSecs = offsetSecs;
    }

    @Override
    public String getThumbnailUrl() {
        // Built from the video id and the highlight id: video V7 and highlight 3 give
        // videos/V7/tags/3/thumb/.
        return "videos/" + getFileIdentifier() + "/tags/" + mId + "/thumb/";
    }

    @Override
    public String getPlayableId() {
        return getFileIdentifier();
    }

    @Override
    public float getStartOffsetSecs() {
        return mStartSecs;
    }

    @Override
    public float getDurationSecs() {
        return mDurationSecs;
    }

    @Override
    public boolean isMuted() {
        return mVideo != null && mVideo.isMuted();
    }

    @Override
    public int getType() {
        // 2 marks a highlight among CameraFile types; VideoV1 returns 0 and ImageV1 returns 1.
        return 2;
    }

    @Override
    public boolean isValid() {
        return mId != null;
    }

    @Override
    public String getFileIdentifier() {
        return mVideo != null ? mVideo.getVideoId() : mVideoId;
    }

    @Override
    public String getComparableId() {
        return mId;
    }

    @Override
    public String getKeyForFiltering() {
        return getHighlightType().value();
    }

    @Override
    public Date getDateCreated() {
        return mVideo != null ? mVideo.getDateCreated() : null;
    }

    @Override
    public String toJsonString() {
        return CameraApiUtil.getDateHandlingGson().toJson(this);
    }

    @Override
    public int compareTo(CameraFile another) {
        // Orders by highlight id string only, so "10" sorts before "9". Against a file that is not
        // a Highlight, or when either id is missing, it returns -1.
        if (another instanceof Highlight && another.getComparableId() != null && mId != null) {
            return mId.compareTo(another.getComparableId());
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Highlight) {
            Highlight other = (Highlight) o;
            // Equal only when both the highlight id and the video id match, while hashCode uses
            // the highlight id alone, so equal highlights still share a hash.
            return mId != null && getFileIdentifier() != null && mId.equals(other.getId())
                && getFileIdentifier().equals(other.getFileIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : 0;
    }

    @Override
    public HighlightV1 clone() throws CloneNotSupportedException {
        // A shallow copy: the Video object and the sensor data are shared with the original.
        return (HighlightV1) super.clone();
    }
}
