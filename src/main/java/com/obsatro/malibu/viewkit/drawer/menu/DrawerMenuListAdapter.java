/*
 * Adapter for the main drawer, laid out like the filter adapter: header rows show an upper-cased
 * title, and item rows show title, icon, count and a divider that is hidden at the end of a
 * section. Item views are built in code with no extra background, and convertView is ignored, so
 * each call makes a new view.
 */
package com.obsatro.malibu.viewkit.drawer.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.malibu.viewkit.drawer.DrawerMenuHeaderView;
import com.obsatro.malibu.viewkit.drawer.DrawerMenuItemView;

public class DrawerMenuListAdapter extends DrawerBaseAdapter {

    public DrawerMenuListAdapter(Context context, int menuResId) {
        super(context, menuResId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerListModel item = mItemList.get(position);
        View itemView;
        if (item.getItemType() == DrawerListModel.Type.HEADER) {
            itemView = new DrawerMenuHeaderView(mContext);
            ((DrawerMenuHeaderView) itemView).setText(item.getTitle().toUpperCase());
        } else {
            // Constructed directly rather than inflated, so no layout file or background drawable
            // is applied here.
            itemView = new DrawerMenuItemView(mContext);
            ((DrawerMenuItemView) itemView).setTitle(item.getTitle().toUpperCase());
            ((DrawerMenuItemView) itemView).setItemImage(mContext.getResources().getDrawable(item.getIconResId()));
            ((DrawerMenuItemView) itemView).setCount(item.getCount());

            // Hides the divider before a header or after the final row, so sections end without a
            // line.
            if (isLastItemInSection(position)) {
                ((DrawerMenuItemView) itemView).setDividerVisibility(View.GONE);
            } else {
                ((DrawerMenuItemView) itemView).setDividerVisibility(View.VISIBLE);
            }
        }

        itemView.setId(item.getId());
        itemView.setActivated(item.isActive());

        return itemView;
    }

}
