/*
 * Holds one photo read from the camera's JSON. Its id alone gives the file identifier, the
 * thumbnail path, the sort order and equality.
 */
package com.obsatro.camera.api.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.util.CameraApiUtil;

import java.util.Date;

/**
 * A photo as camera API version 1 describes it.
 */
public class ImageV1 implements Image {

    @Expose @SerializedName("id")
    private String mId;
    @Expose @SerializedName("path")
    private String mPath;
    @Expose @SerializedName("date_created")
    private Date mDateCreated;

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public String getThumbnailUrl() {
        // Id P0013 gives images/P0013/thumb, without the trailing slash a highlight thumbnail has.
        return "images/" + mId + "/thumb";
    }

    @Override
    public int getType() {
        // 1 marks an image among CameraFile types; VideoV1 returns 0 and HighlightV1 returns 2.
        return 1;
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
        // Every photo filters under the SINGLE mode key, whatever its capture.
        return Mode.SINGLE.value();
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
    public int compareTo(CameraFile another) {
        // Orders by id string, so P10 sorts before P9; returns -1 when either id is missing or the
        // other file is not an Image.
        if (another instanceof Image && another.getComparableId() != null && mId != null) {
            return mId.compareTo(another.getComparableId());
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        // Matches against the other image's file identifier; an image without an id equals
        // nothing, itself included.
        return o instanceof Image && mId != null && mId.equals(((Image) o).getFileIdentifier());
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : 0;
    }
}
