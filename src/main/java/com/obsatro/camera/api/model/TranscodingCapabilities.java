/*
 * Maps each input video quality to the output qualities the camera can transcode it to, using a
 * Guava multimap that holds several outputs per input.
 */
package com.obsatro.camera.api.model;

import com.google.common.collect.ArrayListMultimap;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;

import java.util.List;

/**
 * For each quality the camera records in, the qualities it can deliver a clip in.
 */
public class TranscodingCapabilities {

    private final ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> mInputOutputMultimap;

    public TranscodingCapabilities(ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> inputOutputMultimap) {
        mInputOutputMultimap = inputOutputMultimap;
    }

    public ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> getInputOutputVideoQualitySettingMultimap() {
        return mInputOutputMultimap;
    }

    /**
     * Guava's get never returns null: an input with no entry yields an empty list, which is a live
     * view of the map.
     */
    public List<VideoQualitySetting> getPossibleOutputVideoQualitySettings(VideoQualitySetting input) {
        return mInputOutputMultimap.get(input);
    }
}
