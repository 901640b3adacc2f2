/*
 * Lays out one horizontal row of items in a RecyclerView, all vertically centred and given the
 * same size. That size is taken from item 0, which is measured whenever a layout starts with no
 * children attached. With no selection, the scroll state is the index of the first visible item
 * plus a pixel offset, and every layout or scroll rebuilds the row from those two values. With a
 * selection, the selected position is centred and its neighbours are filled out toward both edges.
 * Layout waits until onMeasure has run, and smooth scrolling steers by comparing an item's centre
 * with the container's centre.
 */
package com.obsatro.malibu.viewkit.mystory;

import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.logger.Logger;

/**
 * Layout manager for lists of items.
 * Regular list items have fixed width/height.
 */
public class MyStoryStripLayoutManager extends RecyclerView.LayoutManager {
    private static final String TAG = "MSSLM";

    /**
     * The width of the visible part of the view.
     */
    private int mVisibleViewWidth = Integer.MIN_VALUE;

    /**
     * Decorated size of item 0, so it includes item-decoration insets. It is used as the size of
     * every item and as the divisor in scroll arithmetic, so it must be set before any scroll is
     * handled.
     */
    private int mFixedDecoratedChildWidth;
    private int mFixedDecoratedChildHeight;

    /**
     * An index in the data that corresponds to the container's first visible view.
     */
    private int mFirstVisibleViewIndex;
    /**
     * Offset of the first visible view from the container's start.
     */
    private int mFirstVisibleViewOffset;
    /**
     * The list position where an item is selected.
     */
    private int mSelectedPosition;


    public MyStoryStripLayoutManager() {
        reset();
    }

    /**
     * Wrap-content parameters, so an item's size comes from its own layout when it is measured.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        Logger.debug(TAG, "generateDefaultLayoutParams:");
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        Logger.debug(TAG, "onMeasure:");
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        Logger.debug(TAG, "onMeasure:Width" + getWidth());
        Logger.debug(TAG, "onMeasure:Height" + getHeight());
        // Width minus horizontal padding. Outside this method it is only checked for sign to let
        // layout proceed; positions are computed from getWidth() instead.
        mVisibleViewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Logger.debug(TAG, "onLayoutChildren:");
        Logger.debug(TAG, "state.isPreLayout:" + state.isPreLayout());
        Logger.debug(TAG, "width:" + getWidth());
        Logger.debug(TAG, "height:" + getHeight());
        Logger.debug(TAG, "#items:" + getItemCount());
        Logger.debug(TAG, "#children:" + getChildCount());

        // Layout is skipped until onMeasure has set the width, which starts at Integer.MIN_VALUE.
        if (mVisibleViewWidth < 0) {
            return;
        }

        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        // An empty child list means a fresh layout, so the scroll state is cleared and the fixed
        // item size is measured again before doLayout uses it.
        if (getChildCount() == 0) {
            // reset the manager state
            reset();

            calculateFixedViewDimensions(recycler);
        }

        doLayout(recycler, state);
    }

    /**
     * Updates the first-visible index and offset for a drag of offset pixels, clamps them at both
     * ends and lays out again. The return value is the distance reported back to RecyclerView as
     * consumed.
     */
    @Override
    public int scrollHorizontallyBy(int offset, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Logger.debug(TAG, "scrollHorizontallyBy:" + offset);

        if (offset == 0) {
            return 0;
        }

        if (getChildCount() == 0) {
            return 0;
        }

        int itemFitsHolder = getWidth() / mFixedDecoratedChildWidth;

        if (getItemCount() <= itemFitsHolder) {
            // fits the holder no need to scroll
            return 0;
        }

        // Java's remainder keeps the sign of its left operand. With a child width of 100, index 2,
        // offset -30 and a drag of 250: index = 2 + 2 = 4 and offset = -30 + (-50) = -80.
        int requestedViewIndex = mFirstVisibleViewIndex + (offset / mFixedDecoratedChildWidth);
        int requestedViewOffset = mFirstVisibleViewOffset + (-offset % mFixedDecoratedChildWidth);

        Logger.debug(TAG, "scrollBy:current" + mFirstVisibleViewIndex + ":" + mFirstVisibleViewOffset);
        Logger.debug(TAG, "scrollBy:request" + requestedViewIndex + ":" + requestedViewOffset);

        boolean startBoundReached = requestedViewIndex < 0 || ((requestedViewIndex == 0) && requestedViewOffset > 0);
        int numberOfRemainingItems = getItemCount() - requestedViewIndex;
        // Pixels the requested state still needs from its first item to the end of the list. If
        // that is less than the container width, the last item would come away from the right
        // edge.
        int endSpaceRequired = numberOfRemainingItems * mFixedDecoratedChildWidth + requestedViewOffset;
        Logger.debug(TAG, "scrollBy:end data:" + numberOfRemainingItems + ":" + endSpaceRequired + ":" + getWidth());

        boolean endBoundReached = endSpaceRequired < getWidth();
        if (startBoundReached) {
            Logger.debug(TAG, "Scrolled past first");
            // Reports the scroll needed to bring item 0 back to the start: index 1 with offset -40
            // and width 100 gives -40 - 100 = -140.
            offset = mFirstVisibleViewOffset - mFirstVisibleViewIndex * mFixedDecoratedChildWidth;
            mFirstVisibleViewIndex = 0;
            mFirstVisibleViewOffset = 0;
        } else if (endBoundReached) {
            Logger.debug(TAG, "Scrolled past last");
            offset = 0;
            // Puts the last item flush with the right edge: 10 items, container width 350 and
            // child width 100 give index 10 - 3 - 1 = 6 and offset 50 - 100 = -50. Items 6 to 9
            // then span -50 to 350. This branch reports 0 as consumed.
            mFirstVisibleViewIndex = getItemCount() - (getWidth() / mFixedDecoratedChildWidth) - 1;
            mFirstVisibleViewOffset = (getWidth() % mFixedDecoratedChildWidth) - mFixedDecoratedChildWidth;
        } else {
            Logger.debug(TAG, "Doing scrolling");
            mFirstVisibleViewIndex = requestedViewIndex;
            mFirstVisibleViewOffset = requestedViewOffset;

            // Keep the offset within (-child width, 0] by moving the first visible index accordingly
            if (mFirstVisibleViewOffset > 0) {
                mFirstVisibleViewIndex--;
                mFirstVisibleViewOffset -= mFixedDecoratedChildWidth;
            } else if (mFirstVisibleViewOffset <= -mFixedDecoratedChildWidth) {
                mFirstVisibleViewIndex++;
                mFirstVisibleViewOffset += mFixedDecoratedChildWidth;
            }
        }

        // When a selection is set, doLayout centres the selected item, so the scroll state updated
        // above has no visible effect until the selection is cleared.
        doLayout(recycler, state);
        return offset;
    }

    @Override
    public void scrollToPosition(int position) {
        Logger.debug(TAG, "scrollToPosition:" + position);
        super.scrollToPosition(position);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        Logger.debug(TAG, "smoothScrollToPosition:" + position);

        // The scroller asks for a direction through computeScrollVectorForPosition and keeps
        // moving that way until the target view is found.
        final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return MyStoryStripLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        Logger.debug(TAG, "supportsPredictiveItemAnimations:");
        // Returning true makes RecyclerView run a pre-layout pass, so onLayoutChildren and the
        // removed-item handling in the layoutTowards methods also run with state.isPreLayout()
        // true.
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * The position is used as given; nothing here checks it against getItemCount().
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public void clearSelectedPosition() {
        mSelectedPosition = Integer.MIN_VALUE;
    }

    /**
     * Exchanges the stored position of selected item with the previous one (-1).
     */
    public void moveSelectedStoryItemLeft() {
        // Only the stored number changes, by one; a new layout is needed before the view moves.
        mSelectedPosition--;
    }

    /**
     * Exchanges the stored position of selected item with the next one (+1).
     */
    public void moveSelectedStoryItemRight() {
        mSelectedPosition++;
    }

    private void doLayout(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Integer.MIN_VALUE is the unset marker written by reset and clearSelectedPosition.
        if (mSelectedPosition != Integer.MIN_VALUE) {
            doLayoutWithSelected(recycler, state);
        } else {
            doLayoutWithoutSelected(recycler, state);
        }
    }

    /**
     * Centres the selected item. With width 1080 and child width 200, left = 540 - 100 = 440 and
     * right = 640. Earlier items are placed leftward from 440 and later ones rightward from 640.
     * The selected view is added last, so it comes after its neighbours in child order.
     */
    private void doLayoutWithSelected(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Logger.debug(TAG, "doLayoutWithSelected:selectedPosition:" + mSelectedPosition);
        detachAndScrapAttachedViews(recycler);

        int verticalCentre = getHeight() / 2;
        int horizontalCentre = getWidth() / 2;

        int left = horizontalCentre - mFixedDecoratedChildWidth / 2;
        int bottom = verticalCentre + mFixedDecoratedChildHeight / 2;
        int top = bottom - mFixedDecoratedChildHeight;
        int right = left + mFixedDecoratedChildWidth;

        Logger.debug(TAG, "doLayoutWithSelected:position:" + state.isPreLayout() + ":" + mSelectedPosition + ":" + left + ":" + top + ":" + right + ":" + bottom);
        layoutTowardsFront(recycler, state, mSelectedPosition, left);
        layoutTowardsBack(recycler, state, mSelectedPosition, right);

        View view = recycler.getViewForPosition(mSelectedPosition);
        addView(view);
        measureChildWithMargins(view, 0, 0);
        layoutDecorated(view, left, top, right, bottom);
    }

    private void layoutTowardsFront(RecyclerView.Recycler recycler, RecyclerView.State state, int layoutPosition, int fromX) {
        int top = getHeight() / 2 - mFixedDecoratedChildHeight / 2;
        int bottom = top + mFixedDecoratedChildHeight;

        // used as a 'belt' to know when has column/row reached the front/beginning of the container
        int layoutToX = -mFixedDecoratedChildWidth;

        int left = fromX;
        // Stops once an item has been placed whose left edge is at or before one child width to
        // the left of the container, or when position 0 is done.
        for (int position = layoutPosition - 1; left > layoutToX && position >= 0; position--) {
            View view = recycler.getViewForPosition(position);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            if (lp.isItemRemoved()) {
                // Each removed item pushes the stopping point back by one child width, so removed
                // items do not use up the visible span.
                layoutToX -= mFixedDecoratedChildWidth;
            }

            left -= mFixedDecoratedChildWidth + lp.leftMargin + lp.rightMargin;
            int right = left + mFixedDecoratedChildWidth;

            addView(view);
            measureChildWithMargins(view, 0, 0);
            Logger.debug(TAG, "layoutTowardsFront:position:" + state.isPreLayout() + ":" + position + ":" + left + ":" + top + ":" + right + ":" + bottom);
            layoutDecorated(view, left, top, right, bottom);
        }
    }

    private void layoutTowardsBack(RecyclerView.Recycler recycler, RecyclerView.State state, int layoutPosition, int fromX) {
        int top = getHeight() / 2 - mFixedDecoratedChildHeight / 2;
        int bottom = top + mFixedDecoratedChildHeight;

        // used as a 'belt' to know when has column/row reached the back/end of the container
        int layoutToX = getWidth();

        // Starts one child width before fromX because the loop adds a width before placing. The
        // first item after the selection therefore lands with its left edge at fromX.
        int left = fromX - mFixedDecoratedChildWidth;
        // Stops after placing an item that begins at or beyond the right edge, or at the last
        // adapter item.
        for (int position = layoutPosition + 1; left < layoutToX && position < getItemCount(); position++) {
            View view = recycler.getViewForPosition(position);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            if (lp.isItemRemoved()) {
                layoutToX += mFixedDecoratedChildWidth;
            }

            left += mFixedDecoratedChildWidth + lp.leftMargin + lp.rightMargin;
            int right = left + mFixedDecoratedChildWidth;

            addView(view);
            measureChildWithMargins(view, 0, 0);
            Logger.debug(TAG, "layoutTowardsBack:position:" + state.isPreLayout() + ":" + position + ":" + left + ":" + top + ":" + right + ":" + bottom);
            layoutDecorated(view, left, top, right, bottom);
        }
    }

    /**
     * Places items left to right, starting at the remembered first index shifted by the offset,
     * which is at most zero. Each item starts where the previous one's right margin ended.
     */
    private void doLayoutWithoutSelected(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int verticalCentre = getHeight() / 2;

        int start = 0 + mFirstVisibleViewOffset;
        int end = 0;

        Logger.debug(TAG, "doLayout!:" + mFirstVisibleViewIndex + ":" + mFirstVisibleViewOffset + ":" + state.getItemCount() + ":" + getItemCount());
        // After items are removed, the remembered first index can reach the count, or the items
        // left all fit and the strip no longer scrolls, so layout starts over from item 0.
        if (mFirstVisibleViewIndex >= getItemCount()
                || getItemCount() * mFixedDecoratedChildWidth <= getWidth()) {
            start = 0;
            mFirstVisibleViewOffset = 0;
            mFirstVisibleViewIndex = 0;
            Logger.debug(TAG, "doLayout!:" + mFirstVisibleViewIndex + ":" + mFirstVisibleViewOffset + ":" + state.getItemCount() + ":" + getItemCount());
        }

        detachAndScrapAttachedViews(recycler);
        // The bound is state.getItemCount(), which during pre-layout can differ from the
        // getItemCount() used in the reset check above.
        for (int i = mFirstVisibleViewIndex; i < state.getItemCount(); i++) {
            if (state.isPreLayout()) {
                Logger.debug(TAG, "isPreLayout");
            }
            View view = recycler.getViewForPosition(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            addView(view);
            measureChildWithMargins(view, 0, 0);
            int left = start;
            left += lp.leftMargin;
            int top = verticalCentre - mFixedDecoratedChildHeight / 2;
            int right = left + mFixedDecoratedChildWidth;
            int bottom = top + mFixedDecoratedChildHeight;

            Logger.debug(TAG, "doLayoutWithoutSelected:position:" + i + ":" + left + ":" + top + ":" + right + ":" + bottom);
            layoutDecorated(view, left, top, right, bottom);

            end = right + lp.rightMargin;
            start = end;

            if (end > getWidth()) {
                //do not layout more items as the layout manager's width has been reached
                break;
            }
        }
    }

    private PointF computeScrollVectorForPosition(int targetPosition) {
        final View child = findViewByPosition(targetPosition);
        if (child == null) {
            // When the target is not laid out there is nothing to aim at, so null is returned.
            return null;
        }

        // This is the child's horizontal centre, not an edge. The comparison below yields -1 when
        // it lies left of the container's centre, 1 when it lies right, and 0 when centred.
        final int childEdge = child.getRight() - (child.getWidth() / 2);
        int containerEdge = getWidth() / 2;

        float direction;
        if (childEdge < containerEdge) {
            direction = -1;
        } else if (childEdge > containerEdge) {
            direction = 1;
        } else {
            direction = 0;
        }

        Logger.debug(TAG, "computeScrollVectorForPosition:returning:" + direction);
        return new PointF(direction, 0);
    }

    /**
     * The item at position 0 stands in for every item's size, so items of other sizes are still
     * placed at this width.
     */
    private void calculateFixedViewDimensions(RecyclerView.Recycler recycler) {
        View view = recycler.getViewForPosition(0);
        addView(view);
        measureChildWithMargins(view, 0, 0);

        mFixedDecoratedChildWidth = getDecoratedMeasuredWidth(view);
        mFixedDecoratedChildHeight = getDecoratedMeasuredHeight(view);
        // Returning the view to scrap lets the layout that follows reuse it for position 0 without
        // inflating again.
        detachAndScrapView(view, recycler);
    }

    private void reset() {
        // Integer.MIN_VALUE marks the selection as unset. Because onLayoutChildren calls this
        // whenever no children are attached, a fresh layout drops any selection, while the
        // measured width stays.
        mFirstVisibleViewIndex = 0;
        mFirstVisibleViewOffset = 0;
        mSelectedPosition = Integer.MIN_VALUE;
    }
}
