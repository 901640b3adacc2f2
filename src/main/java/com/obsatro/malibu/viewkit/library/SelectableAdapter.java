package com.obsatro.malibu.viewkit.library;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter whose items can be switched between DEFAULT and MULTISELECT mode.
 */
public abstract class SelectableAdapter<VH extends SelectableViewHolder> extends RecyclerView.Adapter<VH> {

    private SelectableViewHolder.Mode mMode = SelectableViewHolder.Mode.DEFAULT;

    public void setMode(SelectableViewHolder.Mode mode) {
        mMode = mode;
    }

    public SelectableViewHolder.Mode getMode() {
        return mMode;
    }
}
