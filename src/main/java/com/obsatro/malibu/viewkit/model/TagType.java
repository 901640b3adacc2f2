/*
 * Lists the tag kinds, each bound to an icon drawable, a normal colour resource id and a pressed
 * colour resource id, which the getters return. getByName turns a stored name back into a
 * constant, which TagModel uses when it rebuilds itself from a Parcel.
 */
package com.obsatro.malibu.viewkit.model;

import com.obsatro.malibu.viewkit.R;

/**
 * Enum that represent different types of tags available.
 */
public enum TagType {

    /**
     * The arguments are the icon drawable, the normal colour and the pressed colour, in that
     * order.
     */
    MANUAL (R.drawable.ic_player_highlight_manual, R.color.tomtom_green, R.color.dark_green),
    MAX_HEARTRATE(R.drawable.ic_thumbnails_maxheartrate, R.color.orange_red, R.color.orange_red_pressed),
    MAX_ACCELERATION(R.drawable.ic_thumbnails_maxacc, R.color.cobalt, R.color.cobalt_pressed),
    MAX_DECELERATION(R.drawable.ic_thumbnails_maxdec, R.color.rose, R.color.rose_pressed),
    MAX_GFORCE(R.drawable.ic_thumbnails_maxgforce, R.color.pacific, R.color.pacific_pressed),
    MAX_RATES(R.drawable.ic_thumbnails_maxrates, R.color.teal, R.color.teal_pressed),
    MAX_SPEED(R.drawable.ic_thumbnails_maxspeed, R.color.dark_orchid, R.color.dark_orchid_pressed),
    VERTICAL_SPEED(R.drawable.ic_thumbnails_maxverticalspeed, R.color.dark_cyan, R.color.dark_cyan_pressed),
    ;

    private int mImageResourceId;
    private int mColoResourceId;
    private int mColoPressedResourceId;

    TagType(int imageResourceId, int coloResourceId, int coloPressedResourceId) {
        this.mImageResourceId = imageResourceId;
        this.mColoResourceId = coloResourceId;
        this.mColoPressedResourceId = coloPressedResourceId;
    }

    public int getImageResourceId() {
        return mImageResourceId;
    }

    public int getColoResourceId() {
        return mColoResourceId;
    }

    public int getColoPressedResourceId() {
        return mColoPressedResourceId;
    }

    /**
     * Matches the constant name exactly, including case; it returns null for a null or unknown
     * name instead of throwing as valueOf would.
     */
    public static TagType getByName(String name) {
        if(name != null) {
            for (TagType typeEnum : values()) {
                if(typeEnum.name().equals(name)) {
                    return typeEnum;
                }
            }
            return null;
        }
        return null;
    }
}
