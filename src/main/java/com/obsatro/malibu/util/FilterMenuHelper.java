/*
 * Maps string keys that describe camera files (highlight tag types, video modes and image modes)
 * to the id of the filter menu item they are grouped under. The table is filled once, in the
 * static initializer, and read only through getKeyForFilteringMap, which returns null for a key
 * with no entry. Several keys share one menu id, so one menu item can cover more than one kind of
 * file.
 */
package com.obsatro.malibu.util;

import android.support.v4.util.ArrayMap;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Video;
import com.obsatro.malibu.R;

/**
 * Class that provides helper methods for filtering menu
 */
public class FilterMenuHelper {

    private static final String TAG = "FilterMenuHelper";

    /**
     * ArrayMap suits this small, fixed table; lookups binary-search the key hashes rather than
     * using hash buckets.
     */
    private static ArrayMap<String, Integer> sKeysForGroupedCameraFilesForFilteringMap;

    static {
        // If two constants produce the same string value, the later put replaces the earlier
        // entry's menu id.
        sKeysForGroupedCameraFilesForFilteringMap = new ArrayMap<>();
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_ACCELERATION.value(), R.id.filter_menu_highlights_acceleration);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_DECELERATION.value(), R.id.filter_menu_highlights_deceleration);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_MAX_G_FORCE.value(), R.id.filter_menu_highlights_g_force);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_MAX_HEART_RATE.value(), R.id.filter_menu_highlights_heartrate);

        // Button, mobile and remote tags all map to the same menu item, so highlights from any of
        // the three are filtered together.
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_BUTTON.value(), R.id.filter_menu_highlights_highlights_button);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_MOBILE.value(), R.id.filter_menu_highlights_highlights_button);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_REMOTE.value(), R.id.filter_menu_highlights_highlights_button);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_MAX_ROTATION.value(), R.id.filter_menu_highlights_rotation);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_MAX_SPEED.value(), R.id.filter_menu_highlights_speed);
        sKeysForGroupedCameraFilesForFilteringMap.put(Highlight.Type.TAG_MAX_VERTICAL_SPEED.value(), R.id.filter_menu_highlights_vertical_descent);

        sKeysForGroupedCameraFilesForFilteringMap.put(Video.Mode.NORMAL.value(), R.id.filter_menu_video_video);
        sKeysForGroupedCameraFilesForFilteringMap.put(Video.Mode.CINEMATIC.value(), R.id.filter_menu_video_cinematic);
        sKeysForGroupedCameraFilesForFilteringMap.put(Video.Mode.SLOW_MOTION.value(), R.id.filter_menu_video_slow_motion);
        sKeysForGroupedCameraFilesForFilteringMap.put(Video.Mode.TIME_LAPSE.value(), R.id.filter_menu_video_time_lapse);
        sKeysForGroupedCameraFilesForFilteringMap.put(Video.Mode.NIGHT_LAPSE.value(), R.id.filter_menu_video_night_lapse);
        // Video files whose mode is UNKNOWN are grouped under the time-lapse item alongside
        // TIME_LAPSE.
        sKeysForGroupedCameraFilesForFilteringMap.put(Video.Mode.UNKNOWN.value(), R.id.filter_menu_video_time_lapse);

        sKeysForGroupedCameraFilesForFilteringMap.put(Image.Mode.SINGLE.value(), R.id.filter_menu_photo_normal);
        // The burst entry is keyed by the literal string "3" rather than an Image.Mode constant,
        // so a lookup must pass exactly "3" to reach it.
        sKeysForGroupedCameraFilesForFilteringMap.put(String.valueOf(3), R.id.filter_menu_photo_burst);
        sKeysForGroupedCameraFilesForFilteringMap.put(Image.Mode.CONTINUOUS.value(), R.id.filter_menu_photo_continuous);
    }

    /**
     * Returns the menu item id, or null for an unmapped key; callers that unbox the result to int
     * must check for null first.
     */
    public static Integer getKeyForFilteringMap(String key) {
        return sKeysForGroupedCameraFilesForFilteringMap.get(key);
    }

}
