package com.obsatro.camera.api.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.gson.annotations.SerializedName;
import com.obsatro.camera.api.NotSupportedException;
import com.obsatro.camera.api.model.capability.ImageModeSetting;
import com.obsatro.camera.api.model.capability.VideoModeSetting;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.camera.api.v1.SceneV1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the camera can do: its video and photo modes with their settings, its scenes and the
 * qualities it can transcode clips to.
 */
public class Capabilities {

    @SerializedName("video")
    private Map<Video.Mode, ArrayList<VideoModeSetting>> mVideo;
    @SerializedName("image")
    private Map<Image.Mode, ArrayList<ImageModeSetting>> mImage;
    @SerializedName("scene")
    private List<SceneV1> mScenes;
    @SerializedName("transcoding")
    private List<Transcoding> mTranscoding;

    public VideoCapabilities getVideoCapabilities() {
        return mVideo != null ? new VideoCapabilities(mVideo) : null;
    }

    public ImageCapabilities getImageCapabilities() {
        return mImage != null ? new ImageCapabilities(mImage) : null;
    }

    /**
     * @throws NotSupportedException if the camera has no scenes
     */
    public SceneCapabilities getSceneCapabilities() throws NotSupportedException {
        if (mScenes == null) {
            throw new NotSupportedException("scene");
        }
        return new SceneCapabilities(new ArrayList<Scene>(mScenes));
    }

    public TranscodingCapabilities getTranscodingCapabilities() {
        ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> multimap = ArrayListMultimap.create();
        if (mTranscoding != null) {
            for (Transcoding transcoding : mTranscoding) {
                multimap.putAll(transcoding.mInput, transcoding.mOutputs);
            }
        }
        return new TranscodingCapabilities(multimap);
    }

    /**
     * One input quality and the output qualities it can be transcoded to.
     */
    private static class Transcoding {
        @SerializedName("input")
        private VideoQualitySetting mInput;
        @SerializedName("outputs")
        private List<VideoQualitySetting> mOutputs = new ArrayList<>();
    }
}
