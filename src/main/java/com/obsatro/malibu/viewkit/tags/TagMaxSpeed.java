/*
 * Maximum-speed tag with its own pin and dot images, reporting MAX_SPEED; all behavior comes from
 * Tag.
 */
package com.obsatro.malibu.viewkit.tags;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.R;
import com.obsatro.malibu.viewkit.model.TagModel;
import com.obsatro.malibu.viewkit.model.TagType;

public class TagMaxSpeed extends Tag {

    public TagMaxSpeed(final Context context) {
        super(context);
    }

    public TagMaxSpeed(final Context context, final TagModel data) {
        super(context, data);
    }

    public TagMaxSpeed(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TagMaxSpeed(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Called through Tag.togglePin, including during construction from Tag.init, before this
     * class's constructor body runs.
     */
    @Override
    protected void setFullBackground() {
        setBackgroundResource(R.drawable.tag_pin_mxspeed);
    }

    @Override
    protected void setDotBackground() {
        setBackgroundResource(R.drawable.tag_dot_mxspeed);
    }

    /**
     * A fixed constant, so every instance reports the same type whatever its TagModel holds.
     */
    @Override
    public TagType getTagType() {
        return TagType.MAX_SPEED;
    }
}
