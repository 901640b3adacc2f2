/*
 * Converts highlight tags between the camera API's Highlight interface and the view layer's
 * TagModel, in both directions. toHighlight wraps the tag's parent identifier in a minimal
 * VideoModel and builds a HighlightModel from the tag's timing fields, value and type. toTagModel
 * reads the same fields back out of any Highlight. Tag types go through TagTypeConverter each way,
 * and it maps several camera types onto one view type, so a round trip need not return the
 * starting type. HighlightModel and VideoModel are small in-memory implementations of the camera
 * interfaces that serialize themselves with the Gson from CameraApiUtil.getDateHandlingGson.
 */
package com.obsatro.malibu.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.SensorDataCollection;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.util.CameraApiUtil;
import com.obsatro.malibu.viewkit.model.TagModel;

import java.util.Date;
import java.util.List;

/**
 * Model converter to convert between a camera highlight object and a view tag model
 *
 */
public class TagConverter {
    private static final String TAG = TagConverter.class.getSimpleName();

    /**
     * Converts from a view tag model to a camera highlight model
     * @param tagModel The tag to be converted
     * @return a camera version of the tag model
     */
    public static Highlight toHighlight(TagModel tagModel) {
        // The video carries only the parent identifier. HighlightModel derives its file
        // identifier, playable id and thumbnail path from it, while the other video getters return
        // fixed constants.
        VideoModel videoFile = new VideoModel(tagModel.getParentExternalIdentifier());
        videoFile.setVideoId(tagModel.getParentExternalIdentifier());
        // Argument order follows the HighlightModel constructor: offset, length, start. The view
        // type is converted here, so MANUAL becomes TAG_MOBILE and a view type with no case
        // becomes TAG_UNKNOWN; a null type throws NullPointerException.
        HighlightModel tag = new HighlightModel(videoFile,
                        tagModel.getExternalIdentifier(),
                        tagModel.getOffset(),
                        tagModel.getLength(),
                        tagModel.getStart(),
                        new TagTypeConverter(tagModel.getType()).getTagCameraType(),
                        tagModel.getTagValue());
        return tag;
    }

    /**
     * Converts from a camera highlight model to a view tag model
     * @param tag The tag to be converted
     * @return a view version of the tag model
     */
    public static TagModel toTagModel(Highlight tag) {
        // Both tag and tag.getVideo() must be non-null, because the video length is read through
        // the video. The type must also be non-null, because TagTypeConverter switches on it.
        TagModel tagModel = new TagModel();
        tagModel.setTagValue(tag.getValue());
        tagModel.setLength(tag.getDurationSecs());
        tagModel.setStart(tag.getStartSecs());
        tagModel.setOffset(tag.getHighlightPositionOffsetSecs());
        tagModel.setExternalIdentifier(tag.getId());
        // For a HighlightModel, getFileIdentifier is the video's id, which is where toHighlight
        // stored the parent identifier.
        tagModel.setParentExternalIdentifier(tag.getFileIdentifier());
        // Several camera types collapse to MANUAL here, such as TAG_BUTTON and TAG_REMOTE, so
        // converting back with toHighlight yields TAG_MOBILE.
        tagModel.setType(new TagTypeConverter(tag.getHighlightType()).getTagViewType());
        // For a highlight built by toHighlight the video is a VideoModel, whose getDurationSecs
        // returns 0, so the length set here is 0.
        tagModel.setVideoLength(tag.getVideo().getDurationSecs());
        return tagModel;
    }

    /**
     * Holds a tag's timing in seconds: mStart is where it begins, mDuration is its length, and
     * mOffset is the value returned by getHighlightPositionOffsetSecs. The attached video supplies
     * identifiers and mute state.
     */
    static class HighlightModel implements Highlight {
        @Expose private Video mVideo;
        /**
         * Holds the runtime class name, serialized under "class_type", e.g.
         * "com.obsatro.malibu.model.TagConverter$HighlightModel".
         */
        @Expose @SerializedName("class_type") private String mClassType = this.getClass().getName();
        @Expose private String mId;
        @Expose private float mOffset;
        @Expose private float mDuration;
        @Expose private float mStart;
        @Expose private Type mType;
        @Expose private Object mValue;
        private SensorDataCollection mSensorDataCollection;

        HighlightModel(Video video, String tagId, float positionOffsetSecs, float durationSecs, float startSecs, Type type, Object value) {
            mVideo = video;
            mId = tagId;
            mOffset = positionOffsetSecs;
            mDuration = durationSecs;
            mStart = startSecs;
            mType = type;
            mValue = value;
        }

        @Override
        public String getId() {
            return this.mId;
        }

        @Override
        public Video getVideo() {
            return mVideo;
        }

        @Override
        public void setVideo(Video video) {
            mVideo = video;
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
            return mType;
        }

        @Override
        public float getStartSecs() {
            return mStart;
        }

        @Override
        public void setStartSecs(float startSecs) {
            mStart = startSecs;
        }

        /**
         * The end is derived, so a start of 12.5 and a duration of 4 give 16.5.
         */
        @Override
        public float getEndSecs() {
            return mStart + mDuration;
        }

        /**
         * The playable id, mute state and file identifier are delegated to mVideo, so each of them
         * throws NullPointerException if the video has been set to null.
         */
        @Override
        public String getPlayableId() {
            return mVideo.getPlayableId();
        }

        /**
         * Returns the same value as getStartSecs. getDeliveredOffsetSecs and
         * getDeliveredLengthSecs likewise return mStart and mDuration, boxed as Float.
         */
        @Override
        public float getStartOffsetSecs() {
            return mStart;
        }

        @Override
        public float getDurationSecs() {
            return mDuration;
        }

        @Override
        public boolean isMuted() {
            return mVideo.isMuted();
        }

        @Override
        public void setDurationSecs(float duration) {
            mDuration = duration;
        }

        @Override
        public Float getDeliveredLengthSecs() {
            return mDuration;
        }

        @Override
        public Float getDeliveredOffsetSecs() {
            return mStart;
        }

        @Override
        public float getHighlightPositionOffsetSecs() {
            return mOffset;
        }

        @Override
        public void setOffsetSecs(float offsetSecs) {

        }

        /**
         * Fills the path template, so video id "V1" and tag id "T7" give
         * "videos/V1/tags/T7/thumb/". String.replace throws on a null replacement, so both ids
         * must be set.
         */
        @Override
        public String getThumbnailUrl() {
            return "videos/{video_id}/tags/{tag_id}/thumb/".replace("{video_id}", getFileIdentifier()).replace("{tag_id}", mId);
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public String getFileIdentifier() {
            return mVideo.getVideoId();
        }

        @Override
        public String getComparableId() {
            return this.mId;
        }

        /**
         * Highlights are grouped for filtering by the string value of their camera type, so mType
         * must be non-null.
         */
        @Override
        public String getKeyForFiltering() {
            return mType.value();
        }

        @Override
        public Date getDateCreated() {
            return null;
        }

        @Override
        public String toJsonString() {
            return CameraApiUtil.getDateHandlingGson().toJson(this);
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public int compareTo(CameraFile another) {
            return 0;
        }

        /**
         * Two highlights are equal only when both ids and both videos' file identifiers are
         * non-null and match. Any null makes the result false, even when an object is compared
         * with itself. The other side may be any Highlight, not only a HighlightModel.
         */
        @Override
        public boolean equals(Object o){
            if (o instanceof Highlight){
                Highlight compareTag = (Highlight) o;
                return (compareTag.getId() != null && compareTag.getVideo() != null && compareTag.getVideo().getFileIdentifier() != null &&
                        this.mId != null && this.mVideo != null && this.mVideo.getFileIdentifier() != null &&
                        compareTag.getId().equals(this.mId) && compareTag.getVideo().getFileIdentifier().equals(this.mVideo.getFileIdentifier()));
            }
            return false;
        }

        /**
         * Object.clone copies field references, so when it succeeds the copy shares mVideo, mValue
         * and mSensorDataCollection with this object.
         */
        @Override
        public HighlightModel clone() throws CloneNotSupportedException {
            return (HighlightModel) super.clone();
        }
    }

    /**
     * A minimal Video that carries only an identifier. The file identifier, comparable id,
     * playable id and video id all return mVideoId, and the remaining getters return zero, false
     * or null.
     */
    static class VideoModel implements Video{
        @Expose String mVideoId;

        VideoModel(String videoId) {
            mVideoId = videoId;
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String getFileIdentifier() {
            return mVideoId;
        }

        @Override
        public String getComparableId() {
            return mVideoId;
        }

        @Override
        public String getKeyForFiltering() {
            return null;
        }

        @Override
        public Date getDateCreated() {
            return null;
        }

        @Override
        public String toJsonString() {
            return CameraApiUtil.getDateHandlingGson().toJson(this);
        }

        @Override
        public void setVideoId(String videoId) {

        }

        @Override
        public String getVideoId() {
            return mVideoId;
        }

        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public String getPlayableId() {
            return mVideoId;
        }

        @Override
        public float getStartOffsetSecs() {
            return 0;
        }

        @Override
        public float getDurationSecs() {
            return 0;
        }

        @Override
        public String getFilePathOnCamera() {
            return null;
        }

        @Override
        public int getNumberOfHighlights() {
            return 0;
        }

        @Override
        public void setNumberOfHighlights(int numberOfHighlights) {

        }

        @Override
        public String getRatio() {
            return null;
        }

        @Override
        public Mode getMode() {
            return null;
        }

        @Override
        public boolean isMuted() {
            return false;
        }

        @Override
        public Resolution getResolution() {
            return null;
        }

        @Override
        public Framerate getFramerate() {
            return null;
        }

        @Override
        public List<Highlight> getHighlights() {
            return null;
        }

        @Override
        public void setHighlights(List<Highlight> highlightList) {

        }

        @Override
        public void incrementNumberOfHighlights() {

        }

        @Override
        public void decrementNumberOfHighlights() {

        }

        @Override
        public String getThumbnailUrl() {
            return null;
        }

        @Override
        public int compareTo(CameraFile another) {
            return 0;
        }

        @Override
        public VideoModel clone() throws CloneNotSupportedException {
            return (VideoModel) super.clone();
        }
    }
}
