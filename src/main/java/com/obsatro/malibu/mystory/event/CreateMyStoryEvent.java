/*
 * Carries one Story creation request: the session, the allowed input-to-output video quality
 * pairs, and an optional preferred quality. The constructor sets all three fields, and nothing but
 * the getters reads them afterwards.
 */
package com.obsatro.malibu.mystory.event;

import android.support.annotation.Nullable;

import com.google.common.collect.ArrayListMultimap;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.malibu.mystory.session.MyStorySession;

public class CreateMyStoryEvent {
    private MyStorySession mMyStorySession;
    /**
     * A Guava multimap, so each input quality key can map to several output qualities, kept as a
     * list that allows duplicates.
     */
    private ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> mInputOutputVideoQualitySettingMultimap;
    private VideoQualitySetting mPrefferedVideoQualitySetting;

    public CreateMyStoryEvent(MyStorySession myStorySession, ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> videoQualitySettingMultimap, @Nullable VideoQualitySetting prefferedVideoQualitySetting) {
        mMyStorySession = myStorySession;
        mInputOutputVideoQualitySettingMultimap = videoQualitySettingMultimap;
        mPrefferedVideoQualitySetting = prefferedVideoQualitySetting;
    }

    public MyStorySession getMyStorySession() {
        return mMyStorySession;
    }

    public ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> getInputOutputVideoQualitySettingMultimap() {
        return mInputOutputVideoQualitySettingMultimap;
    }

    public VideoQualitySetting getPrefferedVideoQualitySetting() {
        return mPrefferedVideoQualitySetting;
    }
}
