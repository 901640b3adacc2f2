package com.obsatro.malibu.viewkit.library;

/**
 * LibraryItemType value represent how library item content should be rendered
 */
public enum LibraryItemType {

    /**
     * Value is height divided by width. Example: VIDEO at width 1200 gives height 675, and height
     * 675 gives width 1200.
     */
    VIDEO(0.5625f),         // 16:9 width=1200px 9/16 * 1200 = 675px height

    PHOTO(1f),              // 1:1 width=1200px    height=1200px

    HIGHLIGHT(1f),          // (Same to photo tile)

    PHOTO_BURST(1f);        // (Same to photo tile)

    float mVal;

    LibraryItemType(float multiplier) {
        mVal = multiplier;
    }

    public float getHeight(float itemWidth) {
        return mVal * itemWidth;
    }

    public float getWidth(float itemHeight) {
        return itemHeight / mVal;
    }
}
