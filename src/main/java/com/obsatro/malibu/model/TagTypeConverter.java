/*
 * Maps tag types between the view layer's TagType and the camera API's Highlight.Type. Each
 * constructor takes one side, records it and derives the other, and the two getters return the
 * pair. The two maps are not inverses: view types without a case become TAG_UNKNOWN, and camera
 * types without their own view type, including TAG_BUTTON, TAG_REMOTE and TAG_UNKNOWN, become
 * MANUAL.
 */
package com.obsatro.malibu.model;

import com.obsatro.camera.api.model.Highlight;
import com.obsatro.malibu.viewkit.model.TagType;

/**
 * Converter to convert tags between the camera API and the UI
 *
 */

public class TagTypeConverter {
    private Highlight.Type mTagCameraType;
    private TagType mTagViewType;

    /**
     * Converts from a ViewKit TagType to a camera TagType
     * @param tagViewType the ViewKit TagType
     */
    public TagTypeConverter(TagType tagViewType) {
        mTagViewType = tagViewType;
        // A switch on a null enum throws NullPointerException, so tagViewType must be non-null.
        switch (mTagViewType) {
            case MAX_ACCELERATION:
                mTagCameraType = Highlight.Type.TAG_ACCELERATION;
                break;
            case MAX_DECELERATION:
                mTagCameraType = Highlight.Type.TAG_DECELERATION;
                break;
            case MAX_GFORCE:
                mTagCameraType = Highlight.Type.TAG_MAX_G_FORCE;
                break;
            case MAX_HEARTRATE:
                mTagCameraType = Highlight.Type.TAG_MAX_HEART_RATE;
                break;
            case MAX_RATES:
                mTagCameraType = Highlight.Type.TAG_MAX_ROTATION;
                break;
            case MAX_SPEED:
                mTagCameraType = Highlight.Type.TAG_MAX_SPEED;
                break;
            case VERTICAL_SPEED:
                mTagCameraType = Highlight.Type.TAG_MAX_VERTICAL_SPEED;
                break;
            // MANUAL maps only to TAG_MOBILE, although the other constructor maps TAG_BUTTON,
            // TAG_MOBILE and TAG_REMOTE all to MANUAL. So TAG_REMOTE converted to the view type
            // and back comes out as TAG_MOBILE.
            case MANUAL:
                mTagCameraType = Highlight.Type.TAG_MOBILE;
                break;
            default:
                mTagCameraType = Highlight.Type.TAG_UNKNOWN;
        }
    }

    /**
     * Converts from a camera TagType to a ViewKit TagType
     * @param tagCameraType the camera TagType
     */
    public TagTypeConverter(Highlight.Type tagCameraType) {
        mTagCameraType = tagCameraType;
        // Also throws NullPointerException when tagCameraType is null.
        switch (mTagCameraType) {
            case TAG_ACCELERATION:
                mTagViewType = TagType.MAX_ACCELERATION;
                break;
            case TAG_DECELERATION:
                mTagViewType = TagType.MAX_DECELERATION;
                break;
            case TAG_MAX_G_FORCE:
                mTagViewType = TagType.MAX_GFORCE;
                break;
            case TAG_MAX_HEART_RATE:
                mTagViewType = TagType.MAX_HEARTRATE;
                break;
            case TAG_MAX_ROTATION:
                mTagViewType = TagType.MAX_RATES;
                break;
            case TAG_MAX_SPEED:
                mTagViewType = TagType.MAX_SPEED;
                break;
            case TAG_MAX_VERTICAL_SPEED:
                mTagViewType = TagType.VERTICAL_SPEED;
                break;
            case TAG_BUTTON:
                mTagViewType = TagType.MANUAL;
                break;
            case TAG_MOBILE:
                mTagViewType = TagType.MANUAL;
                break;
            case TAG_REMOTE:
                mTagViewType = TagType.MANUAL;
                break;
            // Any camera type without a case, such as TAG_UNKNOWN, falls back to MANUAL instead of
            // failing.
            default:
                mTagViewType = TagType.MANUAL;
                break;
        }
    }

    /**
     * Gets the ViewKit TagType
     * @return the ViewKit TagType
     */
    public TagType getTagViewType() {
        return mTagViewType;
    }

    /**
     * Gets the camera TagType
     * @return the camera TagType
     */
    public Highlight.Type getTagCameraType() {
        return mTagCameraType;
    }
}
