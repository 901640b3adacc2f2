/*
 * Mutable model for one drawer row. The parser fills in id, title, icon and type, the adapters
 * read them to build views, and the base adapter later changes the active flag and the count in
 * place.
 */
package com.obsatro.malibu.viewkit.drawer.menu;

import android.support.annotation.DrawableRes;

public class DrawerListModel {

    public enum Type {
        /**
         * HEADER rows are built with no icon; only ITEM rows get an icon resource and show a
         * count.
         */
        ITEM, HEADER
    }

    private int mId;
    private String mTitle;
    /**
     * Starts at 0 until setCountForItem changes it.
     */
    private int mCount;
    private int mIconResId;
    /**
     * At most one row is active at a time when ids are unique, since setActiveItem clears every
     * other row.
     */
    private boolean mIsActive;
    private Type mItemType;
    private boolean mIsDividerVisible;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(@DrawableRes int iconResId) {
        mIconResId = iconResId;
    }

    public Type getItemType() {
        return mItemType;
    }

    public void setItemType(Type itemType) {
        mItemType = itemType;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

    public void setIsActive(boolean active) {
        mIsActive = active;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setDividerVisible(boolean isVisible) {
        this.mIsDividerVisible = isVisible;
    }

    public boolean isIsDividerVisible() {
        return mIsDividerVisible;
    }
}
