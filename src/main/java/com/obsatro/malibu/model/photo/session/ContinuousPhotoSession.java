/*
 * Groups continuous-mode photos into one session, ordered against other continuous sessions by a
 * three-digit id. The id is the three digits after C in the first image's file name.
 */
package com.obsatro.malibu.model.photo.session;

import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.util.RegexUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class ContinuousPhotoSession extends PhotoSession {
    // /MEDIA/folder/CXXXfileName.JPG where:
    // XXX = 3 digits
    // fileName = remaining part up until .JPG
    //  ex: CXXXABCDEF.JPG
    private static final int CONTINUOUS_ID_PATTERN_POSITION = 1;
    public static final String PATTERN = "\\/.*\\/C(\\d{3})(.*).JPG";
    private String mComparableId;

    public ContinuousPhotoSession(ArrayList<Image> imageList) {
        super(imageList);
        // An empty list leaves mComparableId null. group(1) relies on the matcher from
        // RegexUtil.getMatcher having already matched, and otherwise throws IllegalStateException.
        if (imageList.size() > 0) {
            Matcher matcher = RegexUtil.getMatcher(PATTERN, imageList.get(0).getPath());
            mComparableId = matcher.group(CONTINUOUS_ID_PATTERN_POSITION);
        }
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String getComparableId() {
        return mComparableId;
    }

    @Override
    public int compareTo(CameraFile another) {
        // The ids are three-digit strings, so "007" sorts before "042". Any other kind of file, or
        // a null id on either side, gives -1.
        if (another instanceof ContinuousPhotoSession && another.getComparableId() != null && getComparableId() != null) {
            return getComparableId().compareTo(another.getComparableId());
        }
        return -1;
    }

    @Override
    public String getKeyForFiltering() {
        return String.valueOf(4);
    }
}
