/*
 * Adapter for a filter drawer: header rows become DrawerMenuHeaderView with an upper-cased title.
 * Item rows are inflated from a filter layout and get an icon, a round button background, a count
 * and a divider that is hidden on the last item of a section. convertView is ignored, so each call
 * builds a fresh view.
 */
package com.obsatro.malibu.viewkit.drawer.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.drawer.DrawerMenuHeaderView;
import com.obsatro.malibu.viewkit.drawer.DrawerMenuItemView;

public class DrawerFilterListAdapter extends DrawerBaseAdapter {


    public DrawerFilterListAdapter(Context context, int menuResId) {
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
            // Inflated with no parent, so layout attributes on the layout's root are not applied;
            // the casts below need that root to be a DrawerMenuItemView.
            itemView = LayoutInflater.from(mContext).inflate(R.layout.filter_drawer_menu_item, null);
            ((DrawerMenuItemView) itemView).setTitle(item.getTitle().toUpperCase());
            ((DrawerMenuItemView) itemView).setItemImage(mContext.getResources().getDrawable(item.getIconResId()));
            ((DrawerMenuItemView) itemView).setImageBackground(mContext.getResources().getDrawable(R.drawable.selector_filter_round_green_btn));
            ((DrawerMenuItemView) itemView).setCount(item.getCount());

            if (isLastItemInSection(position)) {
                ((DrawerMenuItemView) itemView).setDividerVisibility(View.GONE);
            } else {
                ((DrawerMenuItemView) itemView).setDividerVisibility(View.VISIBLE);
            }
        }

        // The row view takes the menu item id, and its activated state follows the model flag that
        // setActiveItem sets.
        itemView.setId(item.getId());
        itemView.setActivated(item.isActive());

        return itemView;
    }
}
