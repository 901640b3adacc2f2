/*
 * Holds one tab bar entry, with its text and icon id fixed at construction and its selected flag
 * and badge text changeable; the badge text stays null until setBadgeText is called.
 */
package com.obsatro.malibu.viewkit.model;

/**
 * Model used by tabBar
 */
public class TabBarItemModel {

    private int mIconId;
    private String mText;
    private String mBadgeText;
    private boolean mSelected;

    public TabBarItemModel(String text, int iconId, boolean selected) {
        mText = text;
        mIconId = iconId;
        mSelected = selected;
    }

    public String getBadgeText() {
        return mBadgeText;
    }

    public void setBadgeText(String mBadgeText) {
        this.mBadgeText = mBadgeText;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public String getText() {
        return mText;
    }

    public int getIconId() {
        return mIconId;
    }
}
