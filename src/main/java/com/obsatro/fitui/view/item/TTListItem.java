/*
 * Builds a list row by inflating a fixed layout into this horizontal LinearLayout and then styling
 * the children it finds there. Those children are a title and a subtitle label, primary, secondary
 * and right images, and a switch. Text sizes, enabled colours and disabled colours are read from
 * the style during construction. The colours are kept in fields so setEnabled can swap them later.
 * The public setters pass straight through to one child each, and the visibility toggles choose
 * between VISIBLE and GONE.
 */
package com.obsatro.fitui.view.item;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.malibu.viewkit.R;

public class TTListItem extends LinearLayout {
    private TTLabel mSubtitleTextView;
    private ImageView mSecondaryImage;
    private TTLabel mTitleTextView;
    private ImageView mPrimaryImage;
    private ImageView mRightImage;
    private Switch mSwitch;
    /**
     * The four colour fields hold, for each label, its enabled and disabled text colour. They are
     * filled once in initView and read by setEnabled on every state change.
     */
    private int mTitleTextColor;
    private int mSubtitleTextColor;
    private int mTitleTextColorDisabled;
    private int mSubtitleTextColorDisabled;

    public TTListItem(final Context context) {
        this(context, null);
    }

    public TTListItem(final Context context, final AttributeSet attrs) {
        // Passes the theme attribute ttListItemStyle as the default style for rows inflated
        // without their own style.
        this(context, attrs, R.attr.ttListItemStyle);
    }

    public TTListItem(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.TTListItem, defStyle, R.style.TTListItem);

        // Full width with the height wrapping the content, in the params type an AbsListView uses
        // for its rows.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_regular);
        // Horizontal padding only; no vertical padding is set on the row itself.
        setPadding(padding, 0, padding, 0);
        setOrientation(HORIZONTAL);

        // Inflating with this view as root attaches the layout's children to this row. It must run
        // before the findViewById calls below, which search those children.
        inflate(context, R.layout.tt_list_item, this);

        // Each cast throws ClassCastException if the layout declares a different view type for
        // that id.
        mPrimaryImage = (ImageView) findViewById(R.id.img_primary_image);
        mSecondaryImage = (ImageView) findViewById(R.id.img_secondary_image);
        mRightImage = (ImageView) findViewById(R.id.img_right_image);
        mSwitch = (Switch) findViewById(R.id.list_item_switch);
        mTitleTextView = (TTLabel) findViewById(R.id.txt_title_text);
        mSubtitleTextView  = (TTLabel) findViewById(R.id.txt_subtext);

        mTitleTextView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        mSubtitleTextView.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM));

        // Drop the extra font padding around the text
        mTitleTextView.setIncludeFontPadding(false);
        mSubtitleTextView.setIncludeFontPadding(false);

        // getDimension returns pixels, which is why setTextSize below uses COMPLEX_UNIT_PX. A
        // missing colour falls back to black.
        float titleTextSize = attributes.getDimension(R.styleable.TTListItem_ttListItemTitle_textSize, -1f);
        int titleTextColor = attributes.getColor(R.styleable.TTListItem_ttListItemTitle_textColor, Color.BLACK);
        mTitleTextColor = titleTextColor;
        int titleTextColorDisabled = attributes.getColor(R.styleable.TTListItem_ttListItemTitleDisabled_textColor, Color.BLACK);
        mTitleTextColorDisabled = titleTextColorDisabled;

        float subtitleTextSize = attributes.getDimension(R.styleable.TTListItem_ttListItemSubtitle_textSize, -1f);
        int subtitleTextColor = attributes.getColor(R.styleable.TTListItem_ttListItemSubtitle_textColor, Color.BLACK);
        mSubtitleTextColor = subtitleTextColor;
        int subtitleTextColorDisabled = attributes.getColor(R.styleable.TTListItem_ttListItemSubtitleDisabled_textColor, Color.BLACK);
        mSubtitleTextColorDisabled = subtitleTextColorDisabled;

        // The colours for the current enabled state are applied here, because setEnabled returns
        // early without touching them when the state does not change.
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        mTitleTextView.setTextColor(isEnabled() ? titleTextColor : titleTextColorDisabled);
        mSubtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
        mSubtitleTextView.setTextColor(isEnabled() ? subtitleTextColor : subtitleTextColorDisabled);

        // Recycled after every attribute has been read; nothing below uses the array.
        attributes.recycle();

        // Replaces any background that the XML attrs or the style gave this view during the super
        // constructor.
        setBackground(getResources().getDrawable(R.drawable.selector_list_item));
    }

    public void setTitleText(final String titleText) {
        mTitleTextView.setNewText(titleText);
    }

    public String getTitleText() {
        // Returns null only when the label reports null text; otherwise it returns the text's
        // string form.
        return mTitleTextView.getText() != null
                ? mTitleTextView.getText().toString()
                : null;
    }

    public void setTitleTextVisible(boolean visible) {
        // GONE rather than INVISIBLE, as in every visibility setter in this class, so a hidden
        // child gives up its space in the row.
        if (visible) {
            mTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }
    }

    public void setSubtitleText(final String subtitleText) {
        mSubtitleTextView.setNewText(subtitleText);
    }

    public String getSubtitleText() {
        return mSubtitleTextView.getText() != null
                ? mSubtitleTextView.getText().toString()
                : null;
    }

    public void setSubtitleTextVisible(boolean visible) {
        if (visible) {
            mSubtitleTextView.setVisibility(View.VISIBLE);
        } else {
            mSubtitleTextView.setVisibility(View.GONE);
        }
    }

    public void setPrimaryImageBitmap(final Bitmap primaryBitmap) {
        mPrimaryImage.setImageBitmap(primaryBitmap);
    }

    public void setPrimaryImageDrawable(final Drawable primaryDrawable) {
        mPrimaryImage.setImageDrawable(primaryDrawable);
    }

    public void setPrimaryImageResource(final int primaryResourceId) {
        mPrimaryImage.setImageResource(primaryResourceId);
    }

    public void setPrimaryImageVisible(boolean visible) {
        if (visible) {
            mPrimaryImage.setVisibility(View.VISIBLE);
        } else {
            mPrimaryImage.setVisibility(View.GONE);
        }
    }

    /**
     * Overloaded with the Drawable version below, so the argument's static type decides which one
     * runs. A bare null argument matches both overloads and will not compile without a cast.
     */
    public void setSecondaryImageDrawable(final Bitmap secondaryBitmap) {
        mSecondaryImage.setImageBitmap(secondaryBitmap);
    }

    public void setSecondaryImageDrawable(final Drawable secondaryDrawable) {
        mSecondaryImage.setImageDrawable(secondaryDrawable);
    }

    public void setSecondaryImageResource(final int secondaryResourceId) {
        mSecondaryImage.setImageResource(secondaryResourceId);
    }

    public void setSecondaryImageVisible(boolean visible) {
        if (visible) {
            mSecondaryImage.setVisibility(View.VISIBLE);
        } else {
            mSecondaryImage.setVisibility(View.GONE);
        }
    }

    public void setRightImageResource(final int rightImageResourceId) {
        mRightImage.setImageResource(rightImageResourceId);
    }

    public void setRightImageVisible(boolean visible) {
        if (visible) {
            mRightImage.setVisibility(View.VISIBLE);
        } else {
            mRightImage.setVisibility(View.GONE);
        }
    }

    public void setRightImageClickListener(final View.OnClickListener clickListener) {
        mRightImage.setOnClickListener(clickListener);
    }

    public void setSwitchVisible(boolean visibility) {
        if (visibility) {
            mSwitch.setVisibility(View.VISIBLE);
        } else {
            mSwitch.setVisibility(View.GONE);
        }
    }

    public void setSwitchOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        // The listener also fires for changes made through setSwitchChecked, because setChecked
        // notifies it whenever the state actually changes.
        mSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    public void setSwitchChecked(boolean checked) {
        // Calls setChecked only when the state differs, so asking for the current state neither
        // touches the switch nor reaches the listener.
        if (mSwitch.isChecked() != checked) {
            mSwitch.setChecked(checked);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Nothing to do when the state does not change
        if (enabled == isEnabled()) {
            return;
        }

        // Only the primary image gets the new state explicitly. super.setEnabled does not pass the
        // state down to child views, so the other images and the switch keep theirs.
        mPrimaryImage.setEnabled(enabled);

        // For example, disabling an enabled row: false differs from isEnabled() == true, so both
        // labels switch to the disabled colours stored at construction.
        if (enabled) {
            mTitleTextView.setTextColor(mTitleTextColor);
            mSubtitleTextView.setTextColor(mSubtitleTextColor);
        } else {
            mTitleTextView.setTextColor(mTitleTextColorDisabled);
            mSubtitleTextView.setTextColor(mSubtitleTextColorDisabled);
        }

        // Stores the new state; until this runs, isEnabled() still returns the old value.
        super.setEnabled(enabled);
    }

}
