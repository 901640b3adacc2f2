/*
 * Holds one video read from the camera's JSON. Its id drives identity: it is the file identifier,
 * the playable id, the thumbnail path, the sort key and the equality test. The highlight count is
 * read from JSON and then changed through the increment and decrement methods. The highlight list
 * is set through its setter and is never read from or written to JSON.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.util.CameraApiUtil;

import java.util.Date;
import java.util.List;

/**
 * A video as camera API version 1 describes it. One id serves as video id, file identifier and
 * playable id.
 */
public class VideoV1 implements Video {

    /**
     * alternate lets Gson also read the id from a key named mVideoId; when writing, Gson uses only
     * "id".
     */
    @Expose @SerializedName(value = "id", alternate = {"mVideoId"})
    private String mId;
    @Expose @SerializedName("size")
    private long mSize;
    @Expose @SerializedName("file_path")
    private String mFilePath;
    @Expose @SerializedName("date_created")
    private Date mDateCreated;
    @Expose @SerializedName("duration_secs")
    private float mDurationSecs;
    @Expose @SerializedName("number_of_highlights")
    private int mNumberOfHighlights;
    @Expose @SerializedName("ratio")
    private String mRatio;
    @Expose @SerializedName("mode")
    private Mode mMode;
    @Expose @SerializedName("muted")
    private boolean mMuted;
    @Expose @SerializedName("resolution")
    private Resolution mResolution;
    @Expose @SerializedName("framerate")
    private Framerate mFramerate;
    /** Set by the app; the highlights point back at their video, so it is never serialised. */
    private transient List<Highlight> mHighlights;

    @Override
    public int getType() {
        // 0 marks a video among CameraFile types; ImageV1 returns 1 and HighlightV1 returns 2.
        return 0;
    }

    @Override
    public boolean isValid() {
        return mId != null;
    }

    @Override
    public String getFileIdentifier() {
        return mId;
    }

    @Override
    public String getComparableId() {
        return mId;
    }

    @Override
    public String getKeyForFiltering() {
        // Uses the mode's value, UNKNOWN's value when the mode is missing.
        return getMode().value();
    }

    @Override
    public Date getDateCreated() {
        return mDateCreated;
    }

    @Override
    public String toJsonString() {
        return CameraApiUtil.getDateHandlingGson().toJson(this);
    }

    @Override
    public void setVideoId(String videoId) {
        mId = videoId;
    }

    @Override
    public String getVideoId() {
        return mId;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public String getPlayableId() {
        return mId;
    }

    @Override
    public float getStartOffsetSecs() {
        // A whole video plays from its start, unlike a highlight, whose start offset is its
        // start_secs.
        return 0;
    }

    @Override
    public float getDurationSecs() {
        return mDurationSecs;
    }

    @Override
    public boolean isMuted() {
        return mMuted;
    }

    @Override
    public String getFilePathOnCamera() {
        return mFilePath;
    }

    @Override
    public int getNumberOfHighlights() {
        return mNumberOfHighlights;
    }

    @Override
    public void setNumberOfHighlights(int numberOfHighlights) {
        mNumberOfHighlights = numberOfHighlights;
    }

    @Override
    public String getRatio() {
        return mRatio;
    }

    @Override
    public Mode getMode() {
        return mMode != null ? mMode : Mode.UNKNOWN;
    }

    @Override
    public Resolution getResolution() {
        return mResolution;
    }

    @Override
    public Framerate getFramerate() {
        return mFramerate;
    }

    @Override
    public List<Highlight> getHighlights() {
        return mHighlights;
    }

    @Override
    public void setHighlights(List<Highlight> highlightList) {
        mHighlights = highlightList;
    }

    @Override
    public void incrementNumberOfHighlights() {
        mNumberOfHighlights++;
    }

    @Override
    public void decrementNumberOfHighlights() {
        // Stops at 0, so decrementing a video with no highlights leaves 0 instead of going
        // negative.
        if (mNumberOfHighlights > 0) {
            mNumberOfHighlights--;
        }
    }

    @Override
    public String getThumbnailUrl() {
        // Id V7 gives videos/V7/thumb; HighlightV1 builds its thumbnail under the same videos/
        // prefix.
        return "videos/" + mId + "/thumb";
    }

    @Override
    public int compareTo(CameraFile another) {
        // Orders by id string; returns -1 when either id is missing or the other file is not a
        // Video.
        if (another instanceof Video && another.getComparableId() != null && mId != null) {
            return mId.compareTo(another.getComparableId());
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        // Matches against the other video's video id; hashCode uses the same id, so equal videos
        // share a hash.
        return o instanceof Video && mId != null && mId.equals(((Video) o).getVideoId());
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : 0;
    }

    @Override
    public VideoV1 clone() throws CloneNotSupportedException {
        // A shallow copy: the highlight list is shared with the original, so a change made through
        // one is seen by both.
        return (VideoV1) super.clone();
    }
}
