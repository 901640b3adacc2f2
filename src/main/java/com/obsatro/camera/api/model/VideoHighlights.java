/*
 * Holds one video's highlights read from the tags key; the list starts empty, so a reply without
 * that key yields no highlights.
 */
package com.obsatro.camera.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The highlights of one video on the camera.
 */
public class VideoHighlights {

    @SerializedName("tags")
    private List<Highlight> mHighlights = new ArrayList<>();

    public Collection<? extends Highlight> getVideoHighlights() {
        return mHighlights;
    }
}
