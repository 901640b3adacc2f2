package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

/**
 * A page of the camera's images and the total number of images it holds.
 */
public class Images {

    @SerializedName("images")
    private List<Image> mImages;
    @SerializedName("total")
    private int mTotal;

    public Collection<? extends Image> getImages() {
        return mImages;
    }

    public int getTotal() {
        return mTotal;
    }
}
