/*
 * Maximum-deceleration tag with its own pin and dot images, reporting MAX_DECELERATION; sizing,
 * toggling and touch handling come from Tag.
 */
package com.obsatro.malibu.viewkit.tags;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.model.TagType;

public class TagMaxDeceleration extends Tag {

    public TagMaxDeceleration(final Context context) {
        super(context);
    }

    public TagMaxDeceleration(final Context context, final TagModel data) {
        super(context, data);
    }

    public TagMaxDeceleration(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TagMaxDeceleration(final Context context, final AttributeSet attributeSet,
                              final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Called through Tag.togglePin, including twice during construction from Tag.init, so it runs
     * before this class's constructor body.
     */
    @Override
    protected void setFullBackground() {
        setBackgroundResource(R.drawable.tag_pin_mxdeceleration);
    }

    @Override
    protected void setDotBackground() {
        setBackgroundResource(R.drawable.tag_dot_mxdeceleration);
    }

    /**
     * A fixed constant, so every instance reports the same type whatever its TagModel holds.
     */
    @Override
    public TagType getTagType() {
        return TagType.MAX_DECELERATION;
    }
}
