/*
 * Draws four small plus-shaped ticks, one at each interior crossing of a grid that splits the view
 * into thirds, in the paint's color and stroke width.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderCrosshairs extends View {

    private final static int NUMBER_OF_SPLITS = 3;
    private Paint mPaint = new Paint();

    public ViewfinderCrosshairs(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.grid_line_width));
        mPaint.setColor(getResources().getColor(R.color.grid_line));
    }

    public ViewfinderCrosshairs(Context context) {
        this(context, null);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // These are integer divisions done before the conversion to float, so fractions are
        // dropped; a width of 1000 gives 333. A height of 900 gives rowHeight 300 and halfTick
        // 100, so each arm spans 200 pixels.
        float columnWidth = getWidth() / NUMBER_OF_SPLITS;
        float rowHeight = getHeight() / NUMBER_OF_SPLITS;
        float halfTick = rowHeight / NUMBER_OF_SPLITS;

        for (int i = 1; i < NUMBER_OF_SPLITS; i++) {
            float x = i * columnWidth;
            // Coordinates are in the view's own space; the canvas is already positioned.
            canvas.drawLine(x, rowHeight - halfTick, x, rowHeight + halfTick, mPaint);
            // This tick is centered on the lower grid line, getHeight() - rowHeight, rather than
            // on i * rowHeight.
            canvas.drawLine(x, getHeight() - rowHeight - halfTick, x, getHeight() + -rowHeight + halfTick, mPaint);
            float y = i * rowHeight;
            canvas.drawLine(columnWidth - halfTick, y, columnWidth + halfTick, y, mPaint);
            canvas.drawLine(getWidth() - columnWidth - halfTick, y, getWidth() - columnWidth + halfTick, y, mPaint);
        }
    }

}
