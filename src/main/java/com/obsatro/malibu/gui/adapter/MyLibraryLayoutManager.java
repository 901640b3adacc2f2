/*
 * A grid layout manager that only passes the context and the span count to GridLayoutManager.
 */
package com.obsatro.malibu.gui.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class MyLibraryLayoutManager extends GridLayoutManager {

    public MyLibraryLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
