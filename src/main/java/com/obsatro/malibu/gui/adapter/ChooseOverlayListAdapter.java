/*
 * Shows ChooseOverlayDialogItem entries as TTListItem rows with a title, a subtitle and optional
 * left and right images, and finds an entry by its overlay type. The list is held by reference,
 * and setOverlayItems swaps it without telling the view.
 */
package com.obsatro.malibu.gui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obsatro.fitui.view.item.TTListItem;
import com.obsatro.malibu.R;
import com.obsatro.malibu.model.ChooseOverlayDialogItem;

import java.util.ArrayList;

public class ChooseOverlayListAdapter extends BaseAdapter {
    private ArrayList<ChooseOverlayDialogItem> mDataSet;

    public ChooseOverlayListAdapter(ArrayList<ChooseOverlayDialogItem> dataset) {
        // The list is not copied, so changes the caller makes to it show up on the next redraw.
        mDataSet = dataset;
    }

    public void setOverlayItems(ArrayList<ChooseOverlayDialogItem> overlaysList) {
        // No notify call is made here, so the caller must call notifyDataSetChanged for the view
        // to show the new items.
        mDataSet = overlaysList;
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public Object getItem(int i) {
        return mDataSet.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TTListItem listItem;

        if (view != null) {
            // A reused view is cast straight to TTListItem because this adapter creates no other
            // row type.
            listItem = (TTListItem) view;
        } else {
            listItem = new TTListItem(viewGroup.getContext());
            listItem.setBackgroundResource(R.drawable.choose_overlay_list_background);
        }

        ChooseOverlayDialogItem dataItem = mDataSet.get(i);

        listItem.setTitleText(dataItem.getTitle());
        listItem.setSubtitleText(dataItem.getSubtitle());

        // A resource id above zero means an image is present; zero or a negative value hides that
        // image instead.
        if (dataItem.getLeftImageResource() > 0) {
            listItem.setPrimaryImageResource(dataItem.getLeftImageResource());
        } else {
            listItem.setPrimaryImageVisible(false);
        }

        if (dataItem.getRightImageResource() > 0) {
            listItem.setRightImageVisible(true);
            listItem.setRightImageResource(dataItem.getRightImageResource());
        } else {
            listItem.setRightImageVisible(false);
        }

        return listItem;
    }

    public ChooseOverlayDialogItem getItemByOverlayId(int overlayId) {
        // A linear scan returns the first item whose overlay type matches, or null when none does.
        for (ChooseOverlayDialogItem item : mDataSet) {
            if(item.getOverlayType() == overlayId){
                return item;
            }
        }

        return null;
    }
}
