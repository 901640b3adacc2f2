/*
 * Holds the video list read from the items key; with no initializer, a reply lacking that key
 * gives null.
 */
package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

/**
 * The videos on the camera.
 */
public class Videos {

    @SerializedName("items")
    private List<Video> mItems;

    public Collection<? extends Video> getItems() {
        return mItems;
    }
}
