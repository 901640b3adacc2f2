package com.obsatro.camera;

import com.obsatro.camera.api.model.CameraFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Defines file sorting for Camera files.
 */
public class CameraFileSorter {

    /**
     * Any Class that implements CameraFile can be sorted by using this comparator.
     */
    public static final Comparator<CameraFile> DESCENDING_DATE_CREATED_COMPARATOR = Collections.reverseOrder(
            new Comparator<CameraFile>() {

                // The inner order treats a null file or a missing date as smaller; reverseOrder
                // then flips it, so dated files come newest first and undated ones come last.
                private int LEFT_CAMERA_FILE_GREATER_THEN_RIGHT = 1;
                private int RIGHT_CAMERA_FILE_GREATER_THEN_LEFT = -1;

                @Override
                public int compare(CameraFile left, CameraFile right) {
                    int result;
                    if (left != null && left.getDateCreated() != null) {
                        if (right != null && right.getDateCreated() != null) {
                            result = left.getDateCreated().compareTo(right.getDateCreated());
                        } else {
                            result = LEFT_CAMERA_FILE_GREATER_THEN_RIGHT;
                        }
                    } else if (right != null && right.getDateCreated() != null) {
                        result = RIGHT_CAMERA_FILE_GREATER_THEN_LEFT;
                    } else {
                        result = 0;
                    }
                    return result;
                }
            });

    /**
     * Sorts the list of CameraFile objects by Date Created (descending order).
     *
     * @param cameraFiles The files to sort. The list will be sorted.
     */
    public static synchronized void sortByNewestFirst(ArrayList<? extends CameraFile> cameraFiles) {
        // Sorts the given list in place; the lock is on the class, so all calls run one at a time.
        Collections.sort(cameraFiles, DESCENDING_DATE_CREATED_COMPARATOR);
    }
}
