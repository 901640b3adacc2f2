/*
 * Builds the analytics event sent when a MyStory is shared. Its constructor reads the highlight
 * count, total duration, overlays, soundtrack and outro from the session. getOverlayString turns
 * overlay type ids into readable names, and getOverlaysString joins them into one attribute value.
 */
package com.obsatro.malibu.analytics;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.answers.CustomEvent;
import com.obsatro.malibu.mystory.session.MyStorySession;

/**
 * Event that is sent to crashlytics when a MyStory is shared.
 */
class MyStorySharedEvent extends CustomEvent {
    private static final String EVENT_NAME = "MyStory created event";
    private static final String KEY_NUMBER_OF_HIGHLIGHTS = "Highlight count";
    private static final String KEY_TOTAL_DURATION = "Duration";
    private static final String KEY_OVERLAY = "Overlay";
    private static final String KEY_SOUNDTRACK = "Soundtrack";
    private static final String KEY_OUTRO = "Outro";
    private static final String YES = "Yes";
    private static final String NO = "No";

    /**
     * Constructor for the MyStorySharedEvent
     *
     * @param myStorySession the session from where the extra parameters should be extracted
     */
    public MyStorySharedEvent(@NonNull MyStorySession myStorySession) {
        super(EVENT_NAME);
        // The count is the size of the session's item list, stored as a numeric attribute;
        // BanditEventLogger checks the session for null before constructing this event.
        putCustomAttribute(KEY_NUMBER_OF_HIGHLIGHTS, myStorySession.getMyStoryItemList().size());

        // total stories duration
        putCustomAttribute(KEY_TOTAL_DURATION, myStorySession.getMyStoryTotalDuration());

        putCustomAttribute(KEY_OVERLAY, getOverlaysString(myStorySession));

        // A null or empty soundtrack path counts as no soundtrack.
        putCustomAttribute(KEY_SOUNDTRACK, TextUtils.isEmpty(myStorySession.getSoundtrackPath()) ? NO : YES);
        putCustomAttribute(KEY_OUTRO, myStorySession.hasOutro() ? YES : NO);
    }

    private String getOverlaysString(@NonNull MyStorySession myStorySession){
        int[] overlayIds = myStorySession.getOverlayTypeArray();
        // A null or empty array is reported as id 0, which maps to "No overlay".
        if (overlayIds != null && overlayIds.length > 0) {
            // more than 1 item
            if (overlayIds.length > 1){
                // For ids {1, 3} the loop leaves "Multiple overlays [Speed, Altitude, ". The next
                // statement deletes the last comma, then the last space, giving "Multiple overlays
                // [Speed, Altitude]" once the bracket is appended.
                StringBuilder multipleOverlaysStringBuilder = new StringBuilder();
                multipleOverlaysStringBuilder.append("Multiple overlays [");
                for (int index = 0; index < overlayIds.length; ++index){
                    multipleOverlaysStringBuilder.append(getOverlayString(overlayIds[index])).append(", ");
                }

                // remove extra ", " from the end and add "]"
                multipleOverlaysStringBuilder.deleteCharAt(multipleOverlaysStringBuilder.lastIndexOf(",")).deleteCharAt(multipleOverlaysStringBuilder.lastIndexOf(" "));
                multipleOverlaysStringBuilder.append("]");
                return multipleOverlaysStringBuilder.toString();
            } else {
                // A single id is reported by its name alone, without the "Multiple overlays"
                // wrapper.
                return getOverlayString(overlayIds[0]);
            }
        } else {
            // no overlays
            return getOverlayString(0);
        }
    }

    @NonNull
    private String getOverlayString(int id){
        String overlay;
        switch (id) {
            case 0:
                overlay = "No overlay";
                break;
            case 1:
                overlay = "Speed";
                break;
            case 2:
                overlay = "G Force";
                break;
            case 3:
                overlay = "Altitude";
                break;
            case 4:
                overlay = "HR";
                break;
            case 5:
                overlay = "GPS Trace";
                break;
            // Ids outside 0 to 5 become "Unknown" rather than failing, so unrecognized overlay
            // types still produce an event.
            default:
                overlay = "Unknown";
                break;
        }

        return overlay;
    }
}
