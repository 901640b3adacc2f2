package com.obsatro.malibu.model.photo.session;

import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.util.RegexUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Session of burst photos. It is identified by the three digits after "I" in the first image's
 * file name.
 */
public class BurstPhotoSession extends PhotoSession {
    // /MEDIA/folder/IXXXfileName.JPG where:
    // XXX = 3 digits
    // fileName = remaining part up until .JPG
    //  eg: IXXXABCDEF.JPG
    private static final int BURST_ID_PATTERN_POSITION = 1;
    /**
     * Group 1 is the three-digit session number, e.g. "/MEDIA/100/I042ABC.JPG" gives "042".
     */
    public static final String PATTERN = "\\/.*\\/I(\\d{3})(.*).JPG";
    private String mComparableId;

    public BurstPhotoSession(ArrayList<Image> imageList) {
        super(imageList);
        if (imageList.size() > 0) {
            // Only the first image determines the session id. An empty list leaves it null.
            Matcher matcher = RegexUtil.getMatcher(PATTERN, imageList.get(0).getPath());
            mComparableId = matcher.group(BURST_ID_PATTERN_POSITION);
        }
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public String getComparableId() {
        return mComparableId;
    }

    @Override
    public int compareTo(CameraFile another) {
        // Ids are zero-padded to three digits, so string order equals numeric order ("009" <
        // "042"). A missing id sorts before any id. Other session kinds always give -1.
        if (another instanceof BurstPhotoSession) {
            String id = getComparableId();
            String otherId = another.getComparableId();
            if (id == null || otherId == null) {
                return id == null ? (otherId == null ? 0 : -1) : 1;
            }
            return id.compareTo(otherId);
        }
        return -1;
    }

    @Override
    public String getKeyForFiltering() {
        return String.valueOf(3);
    }
}
