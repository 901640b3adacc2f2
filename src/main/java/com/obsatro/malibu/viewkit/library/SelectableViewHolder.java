/*
 * Base RecyclerView holder that shows selection by scaling the item view: selected items are at
 * full size, unselected ones shrink to 75%, and resetSelection returns to full size. Each subclass
 * implements recycle for a given Mode.
 */
package com.obsatro.malibu.viewkit.library;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base view holder for thumbnails that switch between DEFAULT and MULTISELECT state.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {

    public enum Mode {DEFAULT, MULTISELECT}

    private static final String TAG = "SelectableViewHolder";

    public SelectableViewHolder(View selectableItemView) {
        super(selectableItemView);
    }

    public void setSelected(boolean isSelected) {
        if(isSelected) {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
        } else {
            // Scaling happens around the view's pivot, which is its centre by default.
            itemView.setScaleX(0.75f);
            itemView.setScaleY(0.75f);
        }
    }

    public void resetSelection() {
        itemView.setScaleX(1.0f);
        itemView.setScaleY(1.0f);
    }

    public abstract void recycle(Mode state);

}
