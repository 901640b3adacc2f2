/*
 * Shows a placeholder for an empty library list by inflating a fixed layout into this
 * RelativeLayout and keeping references to its two text views and its icon. Every constructor
 * chains to the three-argument one, which calls init, so the setters can use the views once the
 * object exists. Both texts get the Gotham typeface once at construction, and callers then fill in
 * the text and the icon.
 */
package com.obsatro.malibu.viewkit.library;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

public class MyLibraryEmptyView extends RelativeLayout {

    private TextView mUpperEmptyText;
    private TextView mLowerEmptyText;
    private ImageView mEmptyIcon;


    public MyLibraryEmptyView(Context context) {
        this(context, null);
    }

    public MyLibraryEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLibraryEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Passing this as the root attaches the inflated children to this view, so the
        // findViewById calls below can find them; if an id is absent from the layout, findViewById
        // returns null and the matching setter throws.
        LayoutInflater.from(context).inflate(R.layout.layout_mylibrary_empty, this);
        mUpperEmptyText = (TextView) findViewById(R.id.txt_empty_list_view_description_1);
        mUpperEmptyText.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));

        mLowerEmptyText = (TextView) findViewById(R.id.txt_empty_list_view_description_2);
        mLowerEmptyText.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));

        mEmptyIcon = (ImageView) findViewById(R.id.empty_list_icon);
    }

    /**
     * Sets both lines in one call; a null argument clears that line's text.
     */
    public void setMessage(String uppertext, String lowerText) {
        mUpperEmptyText.setText(uppertext);
        mLowerEmptyText.setText(lowerText);
    }
    public void setIcon(@DrawableRes int drawable) {
        // Resolves the resource id through this view's own resources.
        mEmptyIcon.setImageDrawable(getResources().getDrawable(drawable));
    }
    public void setUpperText(String uppertext) {
        mUpperEmptyText.setText(uppertext);
    }
    public void setLowerText(String lowerText) {
        mLowerEmptyText.setText(lowerText);
    }
}
