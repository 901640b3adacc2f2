package com.obsatro.malibu.viewkit.timeline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.model.TabBarItemModel;

/**
 * Custom view of a tab: an optional icon above an optional text. The text colour follows the
 * selected state that the tab layout sets.
 */
public class TabItem extends LinearLayout {

    /**
     * Icon id of a text-only tab.
     */
    private static final int NO_ICON = -1;

    public TabItem(Context context, TabBarItemModel model) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        if (model.getIconId() != NO_ICON) {
            final ImageView icon = new ImageView(context);
            icon.setImageResource(model.getIconId());
            addView(icon);
        }
        if (model.getText() != null) {
            final TextView text = new TextView(context);
            text.setText(model.getText());
            text.setGravity(Gravity.CENTER);
            text.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
            text.setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                    new int[]{getResources().getColor(R.color.tomtom_green), getResources().getColor(R.color.dim_gray)}));
            addView(text);
        }
        setSelected(model.isSelected());
    }
}
