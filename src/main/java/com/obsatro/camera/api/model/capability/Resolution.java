package com.obsatro.camera.api.model.capability;

/**
 * A video resolution. value() is its display name, also used in file names.
 */
public enum Resolution {
    RES_4K("4K", 3840, 2160),
    RES_2_7K("2.7K", 2740, 1524),
    RES_FHD("1080p", 1920, 1080),
    RES_HD("720p", 1280, 720),
    RES_WVGA("480p", 853, 480);

    private final String mValue;
    private final int mWidthPx;
    private final int mHeightPx;

    Resolution(String value, int widthPx, int heightPx) {
        mValue = value;
        mWidthPx = widthPx;
        mHeightPx = heightPx;
    }

    public String value() {
        return mValue;
    }

    public int getWidthPx() {
        return mWidthPx;
    }

    public int getHeightPx() {
        return mHeightPx;
    }

    /**
     * @return the resolution of this size, or null if there is none
     */
    public static Resolution getResolution(int widthPx, int heightPx) {
        for (Resolution resolution : values()) {
            if (resolution.mWidthPx == widthPx && resolution.mHeightPx == heightPx) {
                return resolution;
            }
        }
        return null;
    }
}
