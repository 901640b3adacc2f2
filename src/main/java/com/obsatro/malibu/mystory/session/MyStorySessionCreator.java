/*
 * Gathers a shake config, an ordered video-to-highlights map, transcoding capabilities and an
 * optional soundtrack path, and hands them to a MyStorySessionStrategy that produces the session.
 */
package com.obsatro.malibu.mystory.session;

import android.support.annotation.NonNull;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.malibu.mystory.ShakeConfig;
import com.obsatro.malibu.mystory.session.strategy.MyStorySessionStrategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MyStorySessionCreator {

    private static final String TAG = "MyStoryBuilder";

    /**
     * LinkedHashMap keeps the videos in the order they were inserted.
     */
    LinkedHashMap<Video, ArrayList<Highlight>> mVideoTagMap;
    TranscodingCapabilities mTranscoderCapabilities;
    ShakeConfig mShakeConfig;
    String mSoundtrackPath;

    public MyStorySessionCreator(@NonNull ShakeConfig shakeConfig,
                                 LinkedHashMap<Video, ArrayList<Highlight>> videoTagMap,
                                 TranscodingCapabilities transcoderCapabilities) {
        this.mShakeConfig = shakeConfig;
        this.mVideoTagMap = videoTagMap;
        this.mTranscoderCapabilities = transcoderCapabilities;
    }

    public MyStorySession build() {
        // A new strategy is built from the shake config on each call; setSoundtrackPath must be
        // called before build for the path to reach the strategy, otherwise null is passed.
        MyStorySessionStrategy strategy = new MyStorySessionStrategy.Builder(mShakeConfig).build();
        return strategy.build(mTranscoderCapabilities, mVideoTagMap,
                mSoundtrackPath);
    }

    public void setSoundtrackPath(String absolutePath) {
        mSoundtrackPath = absolutePath;
    }
}
