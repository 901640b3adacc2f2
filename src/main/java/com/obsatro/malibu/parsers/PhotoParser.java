/*
 * Turns a list of camera images into the list of items to display. Invalid images are dropped, and
 * each image is handled by its session type: single photos stay as they are, while images of the
 * same burst or continuous session are wrapped into one session object. parsePhotos calls
 * filterOutInvalidPhotos first, then gathers grouped images in two maps keyed by session number.
 * It finally merges everything into a set ordered by CameraFileSorter's descending date
 * comparator.
 */
package com.obsatro.malibu.parsers;

import android.support.annotation.NonNull;

import com.obsatro.camera.CameraFileSorter;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Image;
import com.obsatro.malibu.model.photo.session.BurstPhotoSession;
import com.obsatro.malibu.model.photo.session.ContinuousPhotoSession;
import com.obsatro.malibu.model.photo.session.PhotoSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class PhotoParser {

    private static final String TAG = "PhotoParser";
    /**
     * Static synchronized, so concurrent callers take turns on the class lock. The caller's list
     * is not changed because filtering builds a new list. Example: a single image A plus images B
     * and C of burst session "7" give two items, A and one BurstPhotoSession holding B and C,
     * ordered newest first. An empty input gives an empty list.
     */
    public static synchronized ArrayList<CameraFile> parsePhotos(@NonNull ArrayList<Image> photos) {
        // Single photos are added as they are, burst and continuous photos are grouped
        // by their session number into one session each. Other session types are ignored.

        photos = filterOutInvalidPhotos(photos);

        // Ordering comes from the comparator rather than from insertion order. A TreeSet treats
        // any item the comparator ranks equal to one already present as a duplicate and does not
        // add it.
        TreeSet<CameraFile> resultCameraFilesList =
                new TreeSet<>(CameraFileSorter.DESCENDING_DATE_CREATED_COMPARATOR);


        HashMap<String, ArrayList<Image>> burstPhotosHashMap = new HashMap<>();
        HashMap<String, ArrayList<Image>> continuousPhotosHashMap = new HashMap<>();

        int photoSize = photos.size();
        for (int i = 0; i < photoSize; i++) {
            Image image = photos.get(i);

            int photoSessionType = PhotoSession.getPhotoSessionType(image);
            // The session number is the map key, so images of the same type and number end up in
            // one list, in input order.
            String photoBurstGroup = PhotoSession.getSessionNumber(photoSessionType, image);

            ArrayList<Image> imageList;

            switch (photoSessionType) {
                // Add the continuous and burst photos to the HashMap<String, ArrayList<Image>>,
                // using the session number as the key
                case 4: // continuous
                    imageList = continuousPhotosHashMap.get(photoBurstGroup);
                    if (imageList == null) {
                        imageList = new ArrayList<>();
                        imageList.add(image);

                        continuousPhotosHashMap.put(photoBurstGroup, imageList);
                    } else {
                        imageList.add(image);
                    }
                    break;

                case 3: // burst
                    imageList = burstPhotosHashMap.get(photoBurstGroup);
                    if (imageList == null) {
                        imageList = new ArrayList<>();
                        imageList.add(image);

                        burstPhotosHashMap.put(photoBurstGroup, imageList);
                    } else {
                        imageList.add(image);
                    }
                    break;

                case 1: // single
                    resultCameraFilesList.add(image);
                    break;

                default:
                    break;
            }
        }

        // Each collected list becomes exactly one session object. Map iteration order does not
        // matter because the TreeSet re-sorts.
        Iterator<ArrayList<Image>> burstIter = burstPhotosHashMap.values().iterator();
        while (burstIter.hasNext()) {
            resultCameraFilesList.add(new BurstPhotoSession(burstIter.next()));
        }

        Iterator<ArrayList<Image>> continuousIter = continuousPhotosHashMap.values().iterator();
        while (continuousIter.hasNext()) {
            resultCameraFilesList.add(new ContinuousPhotoSession(
                    continuousIter.next()));
        }

        return new ArrayList<>(resultCameraFilesList);
    }

    private static ArrayList<Image> filterOutInvalidPhotos(ArrayList<Image> photos) {
        ArrayList<Image> filteredResult = new ArrayList<>();

        for (Image item : photos) {
            if (item.isValid()) {
                filteredResult.add(item);
            }
        }

        return filteredResult;
    }

}
