/*
 * Reconciles a stored session with the highlights now available: items whose highlight is gone are
 * removed, and items whose highlight changed in duration, offset or start get the current
 * highlight. The input session is not changed, because the work is done on a JSON copy.
 */
package com.obsatro.malibu.mystory.session;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.logger.Logger;

import java.util.ArrayList;

public class MyStorySessionValidator {

    private static final String TAG = "MyStorySessionValid";

    /**
     * A null old session yields a new empty one. The copy keeps only exposed fields, so the outro
     * path, renderers and item data providers are not carried over.
     */
    public MyStorySession getValidatedSession(MyStorySession oldSession, ArrayList<Highlight> highlights) {
        MyStorySession retVal;
        if (oldSession == null) {
            retVal = new MyStorySession();
        } else {
            Logger.debug(TAG, "Session to be validated: " + oldSession.toJsonString());

            // Make a deep copy of the session
            retVal = MyStorySession.fromString(oldSession.toJsonString());

            Logger.debug(TAG, "Validated session      : " + retVal.toJsonString());

            ArrayList<Highlight> cameraHighlights = new ArrayList<>(highlights);
            // Removals are collected and applied after the loop so the indexes passed to
            // updateHighlight stay valid during iteration.
            ArrayList<Highlight> toBeRemovedTags = new ArrayList<>();

            for (int index = 0; index < retVal.getMyStoryItemList().size(); index++) {
                MyStorySessionItem item = retVal.getMyStoryItemList().get(index);

                // Check if the session item is on the camera
                if (!cameraHighlights.contains(item.getHighlight())) {
                    // If the highlight is not there anymore, mark it for removal
                    toBeRemovedTags.add(item.getHighlight());
                    continue;
                }

                // contains and indexOf rely on Highlight.equals, so the matched camera highlight
                // can still differ in the fields isEdited compares.
                Highlight cameraTag = cameraHighlights.get(
                        cameraHighlights.indexOf(item.getHighlight()));

                // If the highlight has changed, update it
                if (isEdited(item.getHighlight(), cameraTag)) {
                    retVal.updateHighlight(index, cameraTag);
                }
            }

            // Remove all highlights that are not there anymore
            for (Highlight tag : toBeRemovedTags) {
                // Each call drops only the first equal item, and each collected entry triggers one
                // call, so duplicates are removed one per entry.
                retVal.removeHighlight(tag);
            }

            Logger.debug(TAG, "After validation       : " +
                    retVal.toJsonString());
        }
        return retVal;
    }

    /**
     * True when any of duration, position offset or start differs, compared with !=.
     */
    private static boolean isEdited(Highlight highlight1, Highlight highlight2) {
        return highlight1.getDurationSecs() != highlight2.getDurationSecs() ||
                highlight1.getHighlightPositionOffsetSecs() !=
                        highlight2.getHighlightPositionOffsetSecs() ||
                highlight1.getStartSecs() != highlight2.getStartSecs();
    }

}
