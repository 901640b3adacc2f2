package com.obsatro.camera.event;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Video;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Event holding highlights per video. The ordered list, not the map's own order, sets the order of
 * getAllHighlights.
 */
public class CameraHighlights {

    /** The Map of video files and their Highlights. */
    private LinkedHashMap<Video, ArrayList<Highlight>> mVideoHighlightsMap;

    /** The list of ordered video files. */
    private ArrayList<Video> mOrderedVideoFiles;

    /** Indicates whether highlights were changed or not. */
    private boolean mChanged;

    public CameraHighlights(LinkedHashMap<Video, ArrayList<Highlight>> videoHighlightsMap,
            ArrayList<Video> orderedVideoFiles) {
        mVideoHighlightsMap = videoHighlightsMap;
        mOrderedVideoFiles = orderedVideoFiles;
    }

    /**
     * Returns all Highlights per video for all videos in a flat list as per their ordering.
     * 
     * @return ArrayList of Highlights.
     */
    public ArrayList<Highlight> getAllHighlights() {
        ArrayList<Highlight> tagCollection = new ArrayList<Highlight>();
        for (int videoCounter = 0, videoCount = mOrderedVideoFiles.size(); videoCounter < videoCount; videoCounter++) {
            // Every video in the ordered list must be a key of the map. A missing one gives null
            // and addAll throws NullPointerException. Videos that are in the map but not in the
            // list are left out.
            tagCollection.addAll(mVideoHighlightsMap.get(mOrderedVideoFiles.get(videoCounter)));
        }

        return tagCollection;
    }

    /**
     * Get Highlights for a given video.
     * 
     * @param videoFile Video object.
     * @return ArrayList of Highlights.
     */
    public ArrayList<Highlight> getHighlightsForVideo(Video videoFile) {
        // Returns null for a video that is not in the map.
        return mVideoHighlightsMap.get(videoFile);
    }

    /**
     * Get the Map containing videos and their highlights.
     * 
     * @return The map of videos containing the highlights.
     */
    public LinkedHashMap<Video, ArrayList<Highlight>> getVideoHighlightsMap() {
        return mVideoHighlightsMap;
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void setChanged(boolean isChanged) {
        mChanged = isChanged;
    }
}
