/*
 * Manual tag that uses the plain pin and dot images and reports MANUAL; all behavior comes from
 * Tag.
 */
package com.obsatro.malibu.viewkit.tags;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.model.TagType;

public class TagManual extends Tag {

    public TagManual(final Context context) {
        super(context);
    }

    public TagManual(final Context context, final TagModel data) {
        super(context, data);
    }

    public TagManual(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TagManual(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void setFullBackground() {
        // Same resource Tag.init sets before toggling, so this tag's pin matches the default
        // background.
        setBackgroundResource(R.drawable.tag_pin);
    }

    @Override
    protected void setDotBackground() {
        setBackgroundResource(R.drawable.tag_dot);
    }

    /**
     * A fixed constant, so every instance reports MANUAL whatever its TagModel holds.
     */
    @Override
    public TagType getTagType() {
        return TagType.MANUAL;
    }
}
