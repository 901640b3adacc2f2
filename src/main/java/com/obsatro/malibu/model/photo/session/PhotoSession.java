/*
 * Base for a session that groups several camera images into one CameraFile and keeps its own copy
 * of the image list. The first image supplies the session's file identifier and creation date. The
 * static helpers classify an image path by the subclasses' patterns and extract the three-digit
 * session number, so callers can group images before building sessions.
 */
package com.obsatro.malibu.model.photo.session;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.util.RegexUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * Session of photos.
 *
 */

public abstract class PhotoSession implements CameraFile {
    private static final String TAG = PhotoSession.class.getSimpleName();
    private ArrayList<Image> mImageList;

    public PhotoSession(ArrayList<Image> imageList){
        // Copies the list so that later changes to the caller's list do not alter the session; the
        // Image objects themselves are shared.
        mImageList = new ArrayList<>(imageList);
    }

    @Override
    public String getFileIdentifier() {
        // Unlike getDateCreated, this does not guard against an empty list and throws
        // IndexOutOfBoundsException for one.
        return mImageList.get(0).getFileIdentifier();
    }

    /**
     * Returns the internal list, so changes made through it alter this session.
     */
    public ArrayList<Image> getImageList() {
        return mImageList;
    }

    @Override
    public boolean equals(Object o){
        if (o instanceof PhotoSession){
            PhotoSession photoSession = (PhotoSession) o;
            if (photoSession.getImageList().size() == mImageList.size()) {
                for (int i = 0, size = mImageList.size(); i < size; i++) {
                    if (!photoSession.getImageList().get(i).equals(mImageList.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public String toJsonString(){
        Gson value = new Gson();
        return value.toJson(this);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public Date getDateCreated() {
        return mImageList != null && mImageList.size() > 0 ? mImageList.get(0).getDateCreated() : null;
    }

    public static int getPhotoSessionType(@NonNull Image image) {
        // The burst pattern is tried first. "/MEDIA/100/I042AB.JPG" gives 3,
        // "/MEDIA/100/C007AB.JPG" gives 4, and any other path gives 1.
        return RegexUtil.getMatcher(BurstPhotoSession.PATTERN, image.getPath()).matches() ?
            3 : RegexUtil.getMatcher(ContinuousPhotoSession.PATTERN, image.getPath()).matches() ?
                4 : 1;
    }

    public static String getSessionNumber(int sessionType, @NonNull Image image) {
        String sessionNumber = null;
        // Type 3 or 4 selects the matching pattern and returns group 1, so the continuous path
        // above gives "007". Any other type returns null.
        switch (sessionType) {
            case 3:
                Matcher matcher = RegexUtil.getMatcher(BurstPhotoSession.PATTERN, image.getPath());
                sessionNumber = matcher.group(1);
                break;
            case 4:
                matcher = RegexUtil.getMatcher(ContinuousPhotoSession.PATTERN, image.getPath());
                sessionNumber = matcher.group(1);
                break;
            default:
        }
        return sessionNumber;
    }
}
