package com.obsatro.malibu.model;

/**
 * A row in the overlay-choice dialog: an overlay type code, a title, a subtitle, and left and
 * right image resources.
 */
public class ChooseOverlayDialogItem {

    private int mOverlayType;
    private int mLeftImageResource;
    private int mRightImageResource;
    private String mTitle;
    private String mSubtitle;

    /**
     * The overlay type comes first in the argument list, ahead of the text and images.
     */
    public ChooseOverlayDialogItem(int overlayType, String title, String subtitle, int leftImageResource, int rightImageResource) {
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mLeftImageResource = leftImageResource;
        this.mRightImageResource = rightImageResource;
        this.mOverlayType = overlayType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public int getLeftImageResource() {
        return mLeftImageResource;
    }

    public int getRightImageResource() {
        return mRightImageResource;
    }

    /**
     * The right image is the only value that can change after construction.
     */
    public void setRightImageResource(int rightImageResource) {
        mRightImageResource = rightImageResource;
    }

    public int getOverlayType() {
        return mOverlayType;
    }
}
