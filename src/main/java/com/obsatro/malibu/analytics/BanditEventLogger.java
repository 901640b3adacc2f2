package com.obsatro.malibu.analytics;

import android.support.annotation.StringDef;

import com.crashlytics.android.answers.Answers;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.util.security.CrashlyticsSharedPreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Helper class to log different user events in the application.
 */
public class BanditEventLogger {

    /**
     * Source-retention annotations are checked by lint at compile time only. Nothing validates the
     * from argument at runtime.
     */
    @StringDef({LIBRARY, SINGLE, MULTISELECT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HighlightAddedFrom {
    }

    @StringDef({PREVIEW, MY_STORY, SHAKE_TO_CREATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HighlightRemovedFrom {
    }

    /**
     * These strings are sent verbatim as the Source attribute, so changing one changes the
     * reported value.
     */
    public static final String LIBRARY = "Library/Single add";
    public static final String SINGLE = "Library/Single";
    public static final String MULTISELECT = "Multiselect";

    public static final String MY_STORY = "MyStory";
    public static final String PREVIEW = "Preview";
    public static final String SHAKE_TO_CREATE = "Shake to create";

    /**
     * Log failed permission requests.
     *
     * @param permissionName Permission name that the user denied
     * @param activityName   The activity name where the permission was denied
     */
    public static void logPermissionDenied(String permissionName, String activityName) {
        // Every method in this class does nothing while Crashlytics is disabled.
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            Answers.getInstance().logCustom(new PermissionDeniedEvent(permissionName, activityName));
        }
    }

    /**
     * Log when the user was able to connect to the camera.
     *
     * @param firmwareVersion the firmware version of the connected camera
     */
    public static void logConnectedToCamera(String firmwareVersion) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            Answers.getInstance().logCustom(new CameraConnectedEvent(firmwareVersion));
        }
    }

    /**
     * Log when the user shares the created MyStory.
     *
     * @param session MyStory session from which all the required information will be retrieved
     */
    public static void logMyStorySessionShared(MyStorySession session) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            // Null sessions are skipped because MyStorySharedEvent reads the session without null
            // checks.
            if (session != null) {
                Answers.getInstance().logCustom(new MyStorySharedEvent(session));
            }
        }
    }

    /**
     * Log when a highlight was added to Mystory.
     *
     * @param from          from where the user added the highlight
     * @param highlightType the type of the added highlight
     */
    public static void logHighlightAddedToStory(@HighlightAddedFrom String from, Highlight.Type highlightType) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            // Null types are skipped because the event constructors call type.value(). The from
            // argument is passed on unchecked.
            if (highlightType != null) {
                Answers.getInstance().logCustom(new HighlightAddedEvent(from, highlightType));
            }
        }
    }

    /**
     * Log when a highlight was removed from Mystory.
     *
     * @param from          from where the user removed the highlight
     * @param highlightType the type of the removed highlight
     */
    public static void logHighlightRemovedFromStory(@HighlightRemovedFrom String from, Highlight.Type highlightType) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            if (highlightType != null) {
                Answers.getInstance().logCustom(new HighlightRemovedEvent(from, highlightType));
            }
        }
    }

    /**
     * Log when a highlight from the MyStory was edited.
     *
     * @param highlightType the type of the edited highlight
     */
    public static void logHighlightEdited(Highlight.Type highlightType) {
        if (CrashlyticsSharedPreferences.isCrashlyticsEnabled()) {
            if (highlightType != null) {
                Answers.getInstance().logCustom(new HighlightEditedEvent(highlightType));
            }
        }
    }
}
