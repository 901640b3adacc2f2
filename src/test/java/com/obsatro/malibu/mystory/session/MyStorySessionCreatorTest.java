package com.obsatro.malibu.mystory.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.common.collect.ArrayListMultimap;
import com.google.gson.Gson;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.TranscodingCapabilities;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.api.model.capability.Framerate;
import com.obsatro.camera.api.model.capability.Resolution;
import com.obsatro.camera.api.model.capability.VideoQualitySetting;
import com.obsatro.camera.api.v1.HighlightV1;
import com.obsatro.camera.api.v1.VideoV1;
import com.obsatro.camera.util.CameraApiUtil;
import com.obsatro.malibu.mystory.ShakeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A shake builds the story from the camera's highlights with the strategy that the shake
 * settings pick (day, range of days, all, automatic), within the chosen duration, in time order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyStorySessionCreatorTest {

    private final Gson mGson = CameraApiUtil.getDateHandlingGson();
    private final TranscodingCapabilities mCapabilities;
    private int mNextId;

    public MyStorySessionCreatorTest() {
        // What the camera can deliver its recordings in; nothing for 4K at 15 fps
        ArrayListMultimap<VideoQualitySetting, VideoQualitySetting> multimap = ArrayListMultimap.create();
        multimap.put(new VideoQualitySetting(Resolution.RES_FHD, Framerate.FPS_30), new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_30));
        multimap.put(new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_60), new VideoQualitySetting(Resolution.RES_HD, Framerate.FPS_30));
        mCapabilities = new TranscodingCapabilities(multimap);
    }

    @Test
    public void eachStrategyPicksHighlightsByDayDurationAndOrder() {
        LinkedHashMap<Video, ArrayList<Highlight>> camera = new LinkedHashMap<>();
        // The camera lists its videos oldest first; every highlight is a 6 s clip
        List<String> early = video(camera, -9, 10, "RES_FHD", "FPS_30", 5, 15);
        List<String> slow = video(camera, -2, 9, "RES_4K", "FPS_15", 5);
        List<String> twoDaysAgo = video(camera, -2, 10, "RES_HD", "FPS_60", 8);
        List<String> yesterday = video(camera, -1, 10, "RES_FHD", "FPS_30", 8);
        List<String> today = video(camera, 0, 10, "RES_FHD", "FPS_30", 30, 10, 20);
        video(camera, 0, 11, "RES_FHD", "FPS_30");

        assertEquals(Arrays.asList(today.get(1), today.get(2), today.get(0)), build(camera, ShakeConfig.DateRange.TODAY, ShakeConfig.Duration.SIXTY_SECS));
        assertEquals(yesterday, build(camera, ShakeConfig.DateRange.YESTERDAY, ShakeConfig.Duration.SIXTY_SECS));
        // The 15 fps video, which the camera can't deliver otherwise, stays out
        assertEquals(Arrays.asList(twoDaysAgo.get(0), yesterday.get(0), today.get(1), today.get(2), today.get(0)),
                build(camera, ShakeConfig.DateRange.LAST_THREE_DAYS, ShakeConfig.Duration.SIXTY_SECS));
        assertFalse(build(camera, ShakeConfig.DateRange.LAST_THREE_DAYS, ShakeConfig.Duration.SIXTY_SECS).contains(slow.get(0)));

        // Two 6 s clips fill 15 s; picked at random, then in time order
        List<String> all = build(camera, ShakeConfig.DateRange.ALL_HIGHLIGHTS, ShakeConfig.Duration.FIFTEEN_SECS);
        assertEquals(2, all.size());
        List<String> everyHighlight = new ArrayList<>(early);
        everyHighlight.addAll(Arrays.asList(twoDaysAgo.get(0), yesterday.get(0), today.get(1), today.get(2), today.get(0)));
        assertTrue(all.toString(), everyHighlight.indexOf(all.get(0)) < everyHighlight.indexOf(all.get(1)));

        // Automatic: a gap of more than 5 days ends the story at the first video, whose first and
        // last highlights always come in
        assertEquals(early, build(camera, ShakeConfig.DateRange.AUTOMATIC, ShakeConfig.Duration.FIFTEEN_SECS));
        // Over three days it opens with the first day and never takes the last day's last highlight
        camera.remove(camera.keySet().iterator().next());
        List<String> automatic = build(camera, ShakeConfig.DateRange.AUTOMATIC, ShakeConfig.Duration.SIXTY_SECS);
        assertEquals(twoDaysAgo.get(0), automatic.get(0));
        assertEquals(yesterday.get(0), automatic.get(1));
        assertTrue(automatic.toString(), automatic.contains(today.get(0)) && !automatic.contains(today.get(2)));
    }

    /**
     * Builds the story as MyStoryFragment does after a shake.
     *
     * @return the ids of the story's highlights, in story order
     */
    private List<String> build(LinkedHashMap<Video, ArrayList<Highlight>> camera, ShakeConfig.DateRange dateRange,
                               ShakeConfig.Duration duration) {
        ShakeConfig shakeConfig = new ShakeConfig();
        shakeConfig.setDateRange(dateRange);
        shakeConfig.setDuration(duration);
        MyStorySession session = new MyStorySessionCreator(shakeConfig, camera, mCapabilities).build();
        List<String> ids = new ArrayList<>();
        for (MyStorySessionItem item : session.getMyStoryItemList()) {
            ids.add(item.getHighlight().getId());
        }
        return ids;
    }

    /**
     * Adds a video recorded at the hour of the day that is days from today, with 6 s highlights
     * at the offsets, as the camera describes them.
     *
     * @return the highlights' ids
     */
    private List<String> video(LinkedHashMap<Video, ArrayList<Highlight>> camera, int days, int hour,
                               String resolution, String framerate, int... offsets) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        date.set(Calendar.HOUR_OF_DAY, hour);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String videoId = "V" + mNextId++;
        Video video = mGson.fromJson("{\"id\":\"" + videoId + "\",\"date_created\":\"" + format.format(date.getTime())
                + "\",\"duration_secs\":60,\"number_of_highlights\":" + offsets.length + ",\"mode\":\"NORMAL\",\"resolution\":\""
                + resolution + "\",\"framerate\":\"" + framerate + "\"}", VideoV1.class);
        ArrayList<Highlight> highlights = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int offset : offsets) {
            HighlightV1 highlight = mGson.fromJson("{\"id\":\"T" + mNextId++ + "\",\"offset_secs\":" + offset
                    + ",\"start_secs\":" + (offset - 3) + ",\"duration_secs\":6,\"type\":\"TAG_BUTTON\"}", HighlightV1.class);
            highlight.setVideo(video);
            highlights.add(highlight);
            ids.add(highlight.getId());
        }
        camera.put(video, highlights);
        return ids;
    }
}
