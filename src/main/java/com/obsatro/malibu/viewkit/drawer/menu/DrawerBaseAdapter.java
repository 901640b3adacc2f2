/*
 * Backs a drawer list with a flat list of header and item rows built by DrawerMenuParser from a
 * menu XML resource, and leaves row views to subclasses. setMenuList swaps the whole list.
 * setActiveItem and setCountForItem change the row models in place and then notify the list so
 * that rows are rebuilt. Row ids are simply positions.
 */
package com.obsatro.malibu.viewkit.drawer.menu;

import android.content.Context;
import android.widget.BaseAdapter;

import com.obsatro.malibu.viewkit.drawer.menu.parser.DrawerMenuParser;

import java.util.ArrayList;

public abstract class DrawerBaseAdapter extends BaseAdapter {

    protected ArrayList<DrawerListModel> mItemList;
    protected Context mContext;

    public DrawerBaseAdapter(Context context, int menuResId) {
        // Stored as the application context, which setMenuList later uses for parsing and
        // subclasses use for building views.
        mContext = context.getApplicationContext();
        mItemList = DrawerMenuParser.getMenuItemList(context, menuResId);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setActiveItem(int activeItemId) {
        //clear previous active item
        for (int i = 0; i < mItemList.size(); i++) {
            DrawerListModel item = mItemList.get(i);
            if (item.getId() == activeItemId) {
                item.setIsActive(true);
            } else {
                item.setIsActive(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first row with a matching id is updated, and the list is notified only when the
     * count really changes; an unknown id does nothing.
     */
    public void setCountForItem(int itemId, int newCount) {
        for (int i = 0; i < mItemList.size(); i++) {
            DrawerListModel item = mItemList.get(i);
            if (item.getId() == itemId) {
                if (item.getCount() != newCount) {
                    item.setCount(newCount);
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }

    public void setMenuList(int menuResourceId) {
        mItemList = DrawerMenuParser.getMenuItemList(mContext, menuResourceId);
        notifyDataSetChanged();
    }

    /**
     * True when the next row is a header or there is no next row, since getItemType returns null
     * past the end; with [HEADER, ITEM, ITEM, HEADER], position 2 is last.
     */
    protected boolean isLastItemInSection(int position) {
        return getItemType(position + 1) != DrawerListModel.Type.ITEM;
    }

    private DrawerListModel.Type getItemType(int position) {
        return (position < mItemList.size()) ? mItemList.get(position).getItemType() : null;
    }
}
