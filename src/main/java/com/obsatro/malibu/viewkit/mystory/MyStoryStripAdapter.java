package com.obsatro.malibu.viewkit.mystory;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.malibu.viewkit.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter to manage the my story strip data and user actions.
 * Supports two item types: Add item and regular story item types.
 *
 */
public abstract class MyStoryStripAdapter<T> extends RecyclerView.Adapter<MyStoryStripAdapter.ViewHolder> {

    private static final int ADD_ITEM_TYPE = 0;
    private static final int ITEM_TYPE = 1;

    protected final List<T> mData;
    protected T mSelectedItem;

    private OnMyStoryActionsListener mOnMyStoryActionsListener;

    public MyStoryStripAdapter() {
        mData = new ArrayList<>();
    }

    @Override
    public MyStoryStripAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view;
        switch (viewType) {
            case ADD_ITEM_TYPE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mystory_thumbnail_add_view, viewGroup, false);
                return new ViewHolder(view, viewType);
            case ITEM_TYPE:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mystory_thumbnail_container, viewGroup, false);
                return new ViewHolder(view, viewType);
            default:
                throw new IllegalStateException("Unknown model type");
        }
    }

    @Override
    public int getItemCount() {
        // This count includes the trailing Add element, so 3 stories give 4.
        return mData.size();
    }

    /**
     * The last element of mData is shown as the Add item and all earlier ones as story items. With
     * a single element, that element is the Add item.
     */
    @Override
    public int getItemViewType(int position) {
        return position == beforeLastPosition() ? ADD_ITEM_TYPE : ITEM_TYPE;
    }

    public void deleteSelectedStoryItem() {
        if (mSelectedItem != null) {
            // The index is taken before removing because notifyItemRemoved needs the old position.
            int selectedPosition = mData.indexOf(mSelectedItem);
            mData.remove(mSelectedItem);
            mSelectedItem = null;
            notifyItemRemoved(selectedPosition);
        }
    }

    public void clearSelectedStoryItem() {
        mSelectedItem = null;
    }

    /**
     * Exchanges the place of selected item with the previous item (-1).
     */
    public void moveSelectedStoryItemLeft() {
        // Callers must check isSelectedStoryItemFirst first. At index 0 the get below reads index
        // -1 and throws.
        if (mSelectedItem != null) {
            int selectedPosition = mData.indexOf(mSelectedItem);
            T previousItem = mData.get(selectedPosition - 1);
            // Removing the neighbour shifts the selected item down one, so re-inserting at the old
            // index puts the neighbour just after it. For example, [A,B,C] with B selected becomes
            // [B,A,C].
            mData.remove(selectedPosition - 1);
            mData.add(selectedPosition, previousItem);
            notifyItemMoved(selectedPosition - 1, selectedPosition);
        }
    }

    /**
     * Exchanges the place of selected item with the next item (+1).
     */
    public void moveSelectedStoryItemRight() {
        // Callers must check isSelectedStoryItemLast first. On the last story the next element is
        // the Add item, and the two would be swapped.
        if (mSelectedItem != null) {
            int selectedPosition = mData.indexOf(mSelectedItem);
            T nextItem = mData.get(selectedPosition + 1);
            mData.set(selectedPosition + 1, mSelectedItem);
            mData.set(selectedPosition, nextItem);
            // For two adjacent items, one move of the neighbour into the selected slot describes
            // the whole swap.
            notifyItemMoved(selectedPosition + 1, selectedPosition);
        }
    }

    public boolean isSelectedStoryItemFirst() {
        boolean first = false;
        if (mSelectedItem != null) {
            int selectedPosition = mData.indexOf(mSelectedItem);
            if (selectedPosition == 0) {
                first = true;
            }
        }
        return first;
    }

    public boolean isSelectedStoryItemLast() {
        boolean last = false;
        if (mSelectedItem != null) {
            int selectedPosition = mData.indexOf(mSelectedItem);
            // The last story sits just before the Add element. With 5 elements that is index 3.
            if (selectedPosition == (beforeLastPosition() - 1)) {
                last = true;
            }
        }
        return last;
    }

    /**
     * New stories are inserted at this index, just before the last element. An empty list gives 0,
     * so an insert there is still valid.
     */
    protected int beforeLastPosition() {
        return mData.size() < 1 ? 0 : mData.size() - 1;
    }

    public void add(Collection<T> newData) {
        for(T item : newData) {
            // This is recomputed per item because each insert grows the list, which keeps the Add
            // element last. On an empty list the first item goes to index 0 and, as the only
            // element, is shown as the Add item.
            int index = beforeLastPosition();
            mData.add(index, item);
            notifyItemInserted(index);
        }
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    /**
     * Querries the client adapter if a story item is muted.
     *
     * @param position the story item position.
     * @return true if the story item is muted, false otherwise.
     */
    public abstract boolean isItemMuted(int position);

    /**
     * Querries the client adapter if a story segment has (at least) one overlay set enabled.
     *
     * @param position the story item position.
     * @return true if there is (at least) one overlay enabled, false otherwise.
     */
    public abstract boolean isOverlayEnabled(int position);

    /**
     * Querries the client adapter if a story segment has (at least) one user overlay set.
     *
     * @param position the story item position.
     * @return true if there is (at least) one user overlay set, false otherwise.
     */
    public abstract boolean hasOverlayData(int position);

    /**
     * Querries the client adapter if a story segment has ANY overlay.
     *
     * @param position the story item position.
     * @return true if there is any overlay, false otherwise.
     */
    public abstract boolean hasOverlay(int position);

    /*
        Viewholder for handling two different item's type:
            - Add item
            - Story item
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View cardContent;

        /**
         * Listeners are bound once per holder by view type. The Add item gets only a click
         * listener, so it can never become the selected item.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            cardContent = itemView.findViewById(R.id.cardContent);
            switch (viewType) {
                case ADD_ITEM_TYPE:
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener is optional, and clicks are dropped until one is set.
                            if (mOnMyStoryActionsListener != null) {
                                mOnMyStoryActionsListener.onAddItemClicked();
                            }
                        }
                    });
                    break;
                case ITEM_TYPE:
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // The selection is stored as the item itself, not its index, so the
                            // move and delete methods find it again with indexOf.
                            int position = getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) {
                                return true;
                            }
                            mSelectedItem = mData.get(position);
                            if (mOnMyStoryActionsListener != null) {
                                mOnMyStoryActionsListener.onItemLongClicked(getLayoutPosition());
                            }
                            // Returning true consumes the long press, so the click listener does
                            // not also fire.
                            return true;
                        }
                    });
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mOnMyStoryActionsListener != null) {
                                mOnMyStoryActionsListener.onItemClicked(getLayoutPosition());
                            }
                        }
                    });
                    break;
                default:
                    throw new IllegalStateException("Unknown model type");
            }
        }
    }

    public void setOnMyStoryActionsListener(MyStoryStripAdapter.OnMyStoryActionsListener onMyStoryActionsListener) {
        this.mOnMyStoryActionsListener = onMyStoryActionsListener;
    }

    // Events/actions triggers
    public interface OnMyStoryActionsListener {
        void onAddItemClicked();
        void onItemLongClicked(int position);
        void onItemClicked(int position);
    }
}
