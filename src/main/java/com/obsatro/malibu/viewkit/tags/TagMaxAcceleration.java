/*
 * Maximum-acceleration tag with its own pin and dot images, reporting MAX_ACCELERATION; sizing,
 * toggling and touch handling come from Tag.
 */
package com.obsatro.malibu.viewkit.tags;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.model.TagType;

public class TagMaxAcceleration extends Tag {

    public TagMaxAcceleration(final Context context) {
        super(context);
    }

    public TagMaxAcceleration(final Context context, final TagModel data) {
        super(context, data);
    }

    public TagMaxAcceleration(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TagMaxAcceleration(final Context context, final AttributeSet attributeSet,
                              final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Called through Tag.togglePin, including twice during construction from Tag.init, so it runs
     * before this class's constructor body.
     */
    @Override
    protected void setFullBackground() {
        setBackgroundResource(R.drawable.tag_pin_mxacceleration);
    }

    @Override
    protected void setDotBackground() {
        setBackgroundResource(R.drawable.tag_dot_mxacceleration);
    }

    /**
     * A fixed constant, so every instance reports the same type whatever its TagModel holds.
     */
    @Override
    public TagType getTagType() {
        return TagType.MAX_ACCELERATION;
    }

}
