package com.obsatro.malibu.viewkit.drawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.ViewUtil;
import com.obsatro.malibu.viewkit.R;

/**
 * This class provides {@code RelativeLayout} implementation for drawer,
 * menu item.
 * 
 */
public class DrawerMenuItemView extends RelativeLayout {

    /**
     * Child views found in the inflated layout during init. Package visible.
     */
    ImageView mImgDrawerItem;
    TextView mTxtDrawerItemTitle;
    TextView mTxtDrawerItemCount;
    View mDivider;

    /**
     * Public constructor to be used when creating view programmatically.
     * 
     * @param context the {@code Context} to use.
     */
    public DrawerMenuItemView(Context context) {
        this(context, null);
    }

    /**
     * Public constructor to be used when inflating view from XML.
     * 
     * @param context the {@code Context} to use.
     * @param attrs the attributes of XML tag to use.
     */
    public DrawerMenuItemView(Context context, AttributeSet attrs) {
        // Falls back to the theme's drawerListItemStyle attribute for default styling.
        this(context, attrs, R.attr.drawerListItemStyle);
    }

    /**
     * Public constructor to be used when inflating view from XML.
     * 
     * @param context the {@code Context} to use.
     * @param attrs the attributes of XML tag to use.
     * @param defStyle the default style (from theme) to apply to this view, if not explicitly configured
     * via the attributes.
     */
    public DrawerMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The item is built from the inflated layout and styled by attributes. It must inflate first,
     * because findViewById below looks up the inflated children.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Inflates with this view as root, so the children are attached directly.
        inflate(getContext(), R.layout.drawer_list_item, this);

        // Values resolve from XML attributes first, then the theme style in defStyle, then
        // R.style.DrawerListItem.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.DrawerMenuItemView, defStyle, R.style.DrawerListItem);

        // Sized for an AbsListView parent: full width, wrap height. Any params set earlier are
        // replaced.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        // With no background attribute, getDrawable returns null and no background is set.
        setBackground(attributes.getDrawable(R.styleable.DrawerMenuItemView_drawerListItem_background));

        mImgDrawerItem = (ImageView) findViewById(R.id.img_drawer_item);
        mImgDrawerItem.setImageDrawable(attributes.getDrawable(
                R.styleable.DrawerMenuItemView_drawerListItem_image));

        mTxtDrawerItemTitle = (TextView) findViewById(R.id.txt_drawer_item_title);
        mTxtDrawerItemTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        mTxtDrawerItemTitle.setTextColor(attributes.getColorStateList(
                R.styleable.DrawerMenuItemView_drawerListItem_title_text_color));
        // Falls back to text_tiny when no size attribute is given. PX is used because the value is
        // already in pixels.
        mTxtDrawerItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimensionPixelSize(
                R.styleable.DrawerMenuItemView_drawerListItem_title_text_size,
                getResources().getDimensionPixelSize(R.dimen.text_tiny)));

        mTxtDrawerItemCount = (TextView) findViewById(R.id.txt_drawer_item_count);
        mTxtDrawerItemCount.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        mTxtDrawerItemCount.setTextColor(attributes.getColorStateList(
                R.styleable.DrawerMenuItemView_drawerListItem_count_text_color));
        mTxtDrawerItemCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimensionPixelSize(
                R.styleable.DrawerMenuItemView_drawerListItem_count_text_size,
                getResources().getDimensionPixelSize(R.dimen.text_tiny)));
        // A raw int attribute (default 0) that ViewUtil maps to a View visibility constant.
        mTxtDrawerItemCount.setVisibility(ViewUtil.getAndroidVisibilityFromTomTom(getContext(),
                attributes.getInt(R.styleable.DrawerMenuItemView_drawerListItem_count_text_visibility, 0)));

        mDivider = findViewById(R.id.divider);

        // Recycled only after the last read. The TypedArray must not be used afterwards.
        attributes.recycle();
    }

    /**
     * Sets item state to activated.
     * 
     * @param activated {@code true} to activate, {@code false} to deactivate.
     */
    @Override
    public void setActivated(boolean activated) {
        // Super runs first so state-based colors update. The title is then bold while activated
        // and regular otherwise.
        super.setActivated(activated);
        if (activated) {
            mTxtDrawerItemTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM_BOLD));
        } else {
            mTxtDrawerItemTitle.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        }
    }

    /**
     * Sets menu item image.
     * 
     * @param drawable the {@code Drawable} containing image.
     */
    public void setItemImage(Drawable drawable) {
        mImgDrawerItem.setImageDrawable(drawable);
    }

    /**
     * Sets menu item image.
     * 
     * @param bitmap the {@code Bitmap} containing image.
     */
    public void setItemImage(Bitmap bitmap) {
        mImgDrawerItem.setImageBitmap(bitmap);
    }

    /**
     * Sets the background of the menu item image.
     * 
     * @param drawable the {@code Drawable} containing resource.
     */
    public void setImageBackground(Drawable drawable) {
        mImgDrawerItem.setBackground(drawable);
    }

    /**
     * Sets divider line visibility.
     * 
     * @param visibility {@code int} representing visibility state (refer to {@code View} class).
     */
    public void setDividerVisibility(int visibility){
        mDivider.setVisibility(visibility);
    }

    /**
     * Sets the title.
     * 
     * @param title a {@code String} containing the title.
     */
    public void setTitle(String title) {
        mTxtDrawerItemTitle.setText(title);
    }

    /**
     * Sets menu item's number text.
     * 
     * @param count a {@code String} containing the count.
     */
    public void setCount(String count) {
        mTxtDrawerItemCount.setText(count);
    }

    /**
     * Sets menu item's number text. Parameter {@code count} must be positive number, otherwise count is not
     * visible.
     * 
     * @param count an {@code int} containing amount to display.
     */
    public void setCount(int count) {
        // Zero or a negative count shows empty text. The count view keeps its current visibility.
        if (count > 0) {
            setCount(String.valueOf(count));
        } else {
            setCount("");
        }
    }

    /**
     * Sets visibility of {@code TextView} containing count text.
     * 
     * @param visibility an {@code int} indicating the visibility.
     */
    public void setCountVisibility(int visibility) {
        mTxtDrawerItemCount.setVisibility(visibility);
    }
}
