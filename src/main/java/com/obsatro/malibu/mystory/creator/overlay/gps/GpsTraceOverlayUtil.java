/*
 * Keeps a static map from video id to GPS trace that every caller shares, and derives what is
 * needed to draw a highlight's trace: the trace for the highlight's video, how its trace animation
 * links to neighbouring story items, and a colour per highlight type. Traces must be stored with
 * putTraceForVideo before getTraceForHighLight can find them.
 */
package com.obsatro.malibu.mystory.creator.overlay.gps;

import android.content.Context;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.malibu.R;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.mystory.session.MyStorySessionItem;

import java.util.HashMap;
import java.util.LinkedList;

public class GpsTraceOverlayUtil {

    /**
     * Static, so it lives for the whole process and is shared by all callers; a second put for the
     * same video id replaces the earlier trace.
     */
    private static HashMap<String, GpsTrace> mGpsTracesForVideos = new HashMap<>();

    /**
     * Returns null when the highlight is null or when no trace was stored for its video id.
     */
    public static GpsTrace getTraceForHighLight(Highlight highLight) {
        GpsTrace gpsTrace = null;
        if (highLight != null) {
             String videoId = highLight.getVideo().getVideoId();
             gpsTrace = mGpsTracesForVideos.get(videoId);
        }
        return gpsTrace;
    }

    public static boolean containsTraceForVideo(String videoId) {
        return mGpsTracesForVideos.containsKey(videoId);
    }

    public static void putTraceForVideo(String videoId, GpsTrace gpsTrace) {
        mGpsTracesForVideos.put(videoId, gpsTrace);
    }

    // 0: same video as previous and next item, 1: same video as next item only,
    // 2: same video as previous item only, 3: no neighbouring item shares the video
    public static int getTraceAnimationType(Highlight highLight, MyStorySession myStorySession) {
        LinkedList<MyStorySessionItem> storyList = myStorySession.getMyStoryItemList();
        // The returned index is used directly to reach the neighbouring items, so the highlight
        // must be an item of this session.
        int itemIndexInSession = myStorySession.findItem(highLight);
        int noOfHighlights = storyList.size();

        int traceAnimationType;

        // A single item has no neighbours, and returning here also avoids reading index 1 of a
        // one-item list.
        if (noOfHighlights == 1) {
            traceAnimationType = 3;
            return traceAnimationType;
        }

        String currentHighlightVideoId = highLight.getVideo().getVideoId();

        // The first item has no previous item, so only the next one is compared.
        if (itemIndexInSession == 0) {
            String nextHighlightVideoId = storyList.get(itemIndexInSession + 1).getHighlight().getVideo().getVideoId();
            traceAnimationType = currentHighlightVideoId.equals(nextHighlightVideoId) ? 1 : 3;
            return traceAnimationType;
        }

        // The index is at least 1 here, so a previous item always exists.
        String previousHighlightVideoId = storyList.get(itemIndexInSession-1).getHighlight().getVideo().getVideoId();
        // The last item has no next item, so only the previous one is compared.
        if (itemIndexInSession == noOfHighlights - 1) {
            traceAnimationType = currentHighlightVideoId.equals(previousHighlightVideoId) ? 2 : 3;
            return traceAnimationType;
        }

        String nextHighlightVideoId = storyList.get(itemIndexInSession + 1).getHighlight().getVideo().getVideoId();
        // Example: videos A, A, B with the item at index 1: the previous video matches and the
        // next does not, so the type is 2.
        if (currentHighlightVideoId.equals(previousHighlightVideoId) && currentHighlightVideoId.equals(nextHighlightVideoId)) {
             traceAnimationType = 0;
        } else  if (currentHighlightVideoId.equals(previousHighlightVideoId)) {
            traceAnimationType = 2;
        } else  if (currentHighlightVideoId.equals(nextHighlightVideoId)) {
            traceAnimationType = 1;
        } else {
            traceAnimationType = 3;
        }

        return traceAnimationType;
    }

    public static int getHighlightColor(Context context, Highlight.Type highlightType) {
        // The fallback colour for any type not listed in the switch.
        int colorRes = R.color.medium_seagreen;

        switch (highlightType) {
            case TAG_MOBILE:
            case TAG_BUTTON:
            case TAG_REMOTE:
                colorRes = R.color.tomtom_green;
                break;
            case TAG_ACCELERATION:
                colorRes = R.color.cobalt;
                break;
            case TAG_DECELERATION:
                colorRes = R.color.rose;
                break;
            case TAG_MAX_SPEED:
                colorRes = R.color.dark_orchid;
                break;
            case TAG_MAX_VERTICAL_SPEED:
                colorRes = R.color.dark_cyan;
                break;
            case TAG_MAX_HEART_RATE:
                colorRes = R.color.orange_red;
                break;
            case TAG_MAX_G_FORCE:
                colorRes = R.color.pacific;
                break;
            case TAG_MAX_ROTATION:
                colorRes = R.color.teal;
                break;
        }

        // Turns the colour resource id into a packed colour int through the context's resources.
        return context.getResources().getColor(colorRes);
    }
}
