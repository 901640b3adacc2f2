/*
 * Backs a RecyclerView library grid of camera files. Most files show as a single thumbnail;
 * photo-session types 3 and 4 show as a cluster of up to four thumbnails. The adapter keeps a full
 * list and a presented list, and applyFilter rebuilds the presented list from the full list minus
 * the items filed under deselected filter keys. Binding, clicks and selection all use indexes into
 * the presented list. Holders forward clicks, long clicks, swipes and item actions back to the
 * adapter. In DEFAULT mode a click moves the single active (preview) item; in MULTISELECT mode it
 * toggles that position's selection, and outside listeners are reached through weak references.
 */
package com.obsatro.malibu.gui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.obsatro.camera.api.model.CameraFile;
import com.obsatro.camera.api.model.Highlight;
import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.model.Video;
import com.obsatro.camera.util.ImageLoader;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.adapter.listener.OnLibraryItemActionListener;
import com.obsatro.malibu.model.photo.session.PhotoSession;
import com.obsatro.malibu.mystory.session.MyStorySession;
import com.obsatro.malibu.util.FilterMenuHelper;
import com.obsatro.malibu.util.TimeUtil;
import com.obsatro.malibu.viewkit.library.LibraryItemType;
import com.obsatro.malibu.viewkit.library.LibraryPhotoClusterView;
import com.obsatro.malibu.viewkit.library.LibraryThumbnailView;
import com.obsatro.malibu.viewkit.library.OnLibraryItemClickListener;
import com.obsatro.malibu.viewkit.library.OnSwipeListener;
import com.obsatro.malibu.viewkit.library.SelectableAdapter;
import com.obsatro.malibu.viewkit.library.SelectableViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Generic over the camera file type so the selection callback can hand back typed lists, while the
 * holders themselves work on plain CameraFile.
 */
public class MyLibraryAdapter<T extends CameraFile> extends SelectableAdapter<SelectableViewHolder> implements View.OnLongClickListener {

    private static final String TAG = "MyLibraryAdapter";

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; both places must agree on these two values.
     */
    private static final int LIBRARY_THUMBNAIL_VIEW = 0;
    private static final int LIBRARY_CLUSTER_VIEW = 1;

    /**
     * Passed unchanged into every LibraryThumbnailView built in getLibraryItemHolder.
     */
    private LibraryItemType mLibraryItemType;
    /**
     * Copied into each holder when it is created, so it must be set before the RecyclerView first
     * asks for holders.
     */
    private SectionedPositionConverter mSectionedPositionConverter;
    private MyStorySession mMyStorySession;
    /**
     * Index in the presented list of the item showing the preview overlay, or -1 for none.
     */
    private int mActiveItem = -1;
    /**
     * Remembers which active index has already been bound once, so the progress part of the
     * overlay is shown only on that first bind.
     */
    private int mCurrentActiveItemShown = -1;
    /**
     * Maps a filter key to whether its items stay visible; applyFilter removes only keys stored
     * with false, and keys never added are left visible.
     */
    private SparseBooleanArray mSelectedFilterItems = new SparseBooleanArray();

    private SelectableViewHolder.Mode mCurrentMode = SelectableViewHolder.Mode.DEFAULT;
    /**
     * The list the RecyclerView actually shows; after applyFilter it is a filtered copy of
     * mCameraFileList, so its indexes can differ from the full list.
     */
    private ArrayList<T> mPresentedCameraFileList;
    private ArrayList<T> mCameraFileList;
    /**
     * Keyed by presented-list position; an entry may hold false after a second toggle, so readers
     * must check the value and not just the key.
     */
    private SparseBooleanArray mSelectedItems = new SparseBooleanArray();
    /**
     * Groups items by filter key so applyFilter can drop whole groups with one removeAll.
     */
    private ListMultimap<Integer, T> mFilteredCameraFileLists = ArrayListMultimap.create();
    /**
     * Drawable captured from the active row's thumbnail the last time that row was bound.
     */
    private Drawable mActiveItemThumbnail;
    /**
     * The file whose delete section was revealed by the most recent swipe, compared by reference
     * against the next swiped file.
     */
    private CameraFile mCameraFileDeleteShown;

    /**
     * Click handler shared by all thumbnail holders; position arrives already translated by the
     * holder's SectionedPositionConverter.
     */
    private LibraryItemClickListener mLibraryItemClickListener = new LibraryItemClickListener() {
        public void onItemClick(int position) {
            Logger.debug(TAG, "Clicked on " + position + " while in " + mCurrentMode + this);

            switch (mCurrentMode) {
                case DEFAULT:
                    // A click on the already active item, or a position of -1 (RecyclerView
                    // reports -1 when a holder has no position), does nothing.
                    if (position != mActiveItem && position > -1) {
                        int oldPos = mActiveItem;
                        mActiveItem = position;
                        Logger.info(TAG, "Notifying change for " + oldPos);
                        // Both the old and the new row are rebound so the overlay moves. For
                        // example, active 2 and a click on 5 rebinds rows 2 and 5, and only row 5
                        // then matches mActiveItem in onBindViewHolder.
                        notifyItemChanged(oldPos);
                        Logger.info(TAG, "Notifying change for " + mActiveItem);
                        notifyItemChanged(mActiveItem);

                        if (mLibraryItemActionListener != null && mLibraryItemActionListener.get() != null) {
                            mLibraryItemActionListener.get().onLibraryItemClick(mPresentedCameraFileList.get(mActiveItem));
                        }
                    }
                    break;
                case MULTISELECT:

                    // SparseBooleanArray.get returns false for a missing key, so the first click
                    // on a row selects it and a second click stores false.
                    boolean wasSelected = mSelectedItems.get(position);
                    mSelectedItems.put(position, !wasSelected);
                    notifyItemChanged(position);

                    if (mSelectionChangedListener != null && mSelectionChangedListener.get() != null) {
                        // The whole selected list is rebuilt and sent on every toggle, not just
                        // the changed item.
                        mSelectionChangedListener.get().onSelectionChanged(getSelectedItemList());
                    }
                    break;
            }
        }
    };

    /**
     * Cluster click handler; unlike the thumbnail handler it clears the active item instead of
     * moving it, so clusters never carry the preview overlay.
     */
    private LibraryPhotoClusterItemClickListener mLibraryPhotoClusterItemClickListener = new LibraryPhotoClusterItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Logger.debug(TAG, "Clicked on " + position + " while in " + mCurrentMode + this);
            switch (mCurrentMode) {
                case DEFAULT:
                    if (position != mActiveItem && position > -1) {
                        int oldPos = mActiveItem;
                        // The clicked position is passed to the listener but not stored, so
                        // mActiveItem stays -1 after a cluster click.
                        mActiveItem = -1;
                        notifyItemChanged(oldPos);

                        if (mLibraryItemActionListener != null && mLibraryItemActionListener.get() != null) {
                            mLibraryItemActionListener.get().onLibraryItemClick(mPresentedCameraFileList.get(position));
                        }
                    }
                    break;
                case MULTISELECT:

                    boolean wasSelected = mSelectedItems.get(position);
                    Logger.info(TAG, "Selected item: " + position + " Selected: " + !wasSelected);
                    mSelectedItems.put(position, !wasSelected);
                    notifyItemChanged(position);

                    if (mSelectionChangedListener != null && mSelectionChangedListener.get() != null) {
                        mSelectionChangedListener.get().onSelectionChanged(getSelectedItemList());
                    }
                    break;
            }
        }
    };
    private WeakReference<SelectionChangedListener<T>> mSelectionChangedListener;
    private WeakReference<OnLibraryItemActionListener<CameraFile>> mLibraryItemActionListener;
    private WeakReference<SelectModeActivatedListener> mSelectModeActivatedListener;

    /**
     * Only the item type is kept; it decides how every thumbnail view created later is built.
     */
    public MyLibraryAdapter(Context context, LibraryItemType libraryItemType) {
        mLibraryItemType = libraryItemType;
    }

    public void setSectionedPositionConverter(SectionedPositionConverter sectionedPositionConverter) {
        mSectionedPositionConverter = sectionedPositionConverter;
    }

    /**
     * Read on each thumbnail bind, where bindHighlight uses it to decide between the add and added
     * My Story buttons.
     */
    public void setMyStorySession(MyStorySession myStorySession) {
        mMyStorySession = myStorySession;
    }

    /**
     * WARNING: always check if the position does not equals -1 (which means the object has not been found)
     */
    public int removeItem(T itemToDelete) {
        // Only the presented list is searched with equals, so an item currently hidden by a filter
        // yields -1 and no list, index or selection is touched.
        int removedPosition = mPresentedCameraFileList.indexOf(itemToDelete);

        if (removedPosition > -1) {
            mPresentedCameraFileList.remove(removedPosition);
            // Removed by object rather than index because the full list's indexes differ from the
            // presented ones once a filter is applied.
            mCameraFileList.remove(itemToDelete);
            Integer integer = getKeyForItem(itemToDelete);
            // Multimap remove of a key and value pair returns false without error when the pair is
            // absent, including a null key.
            mFilteredCameraFileLists.remove(integer, itemToDelete);
            // Indexes after the removed row move up by one; the removed row's own index is dropped.
            mActiveItem = shiftAfterRemoval(mActiveItem, removedPosition);
            mCurrentActiveItemShown = shiftAfterRemoval(mCurrentActiveItemShown, removedPosition);
            // The selection is rebuilt with shifted keys. For example, selected {1, 3, 4} with row
            // 3 removed becomes {1, 3}: key 3 is dropped and key 4 moves to 3.
            SparseBooleanArray shiftedSelection = new SparseBooleanArray();
            for (int i = 0; i < mSelectedItems.size(); i++) {
                int key = mSelectedItems.keyAt(i);
                if (key != removedPosition) {
                    shiftedSelection.put(key > removedPosition ? key - 1 : key, mSelectedItems.valueAt(i));
                }
            }
            mSelectedItems = shiftedSelection;
        }
        return removedPosition;
    }

    /**
     * Maps an index across a removal. With row 2 removed, index 5 becomes 4, index 1 stays 1,
     * index 2 becomes -1, and -1 stays -1 because it is below any removed position.
     */
    private int shiftAfterRemoval(int index, int removedPosition) {
        if (index == removedPosition) {
            return -1;
        }
        return index > removedPosition ? index - 1 : index;
    }

    /**
     * If you cannot guarantee that itemToRemove is in the list please use removeItem
     */
    public void notifyItemRemoved(T itemToRemove) {
        // The index from removeItem goes straight into RecyclerView's own notifyItemRemoved(int),
        // so it must name a real row.
        int position = removeItem(itemToRemove);
        notifyItemRemoved(position);
    }

    /**
     * The same position indexes both the presented and the full list, so the two line up only
     * while no filter has removed entries. Unlike removeItem, this does not shift mActiveItem or
     * selection keys.
     */
    public void insertItem(T itemToAdd, int position) {
        // ArrayList.add throws IndexOutOfBoundsException when position exceeds the current size.
        mPresentedCameraFileList.add(position, itemToAdd);
        Integer key = getKeyForItem(itemToAdd);
        // Items without a filter key are not placed in the filter map, so no filter can ever hide
        // them.
        if (key != null) {
            mFilteredCameraFileLists.put(key, itemToAdd);
        }
        mCameraFileList.add(position, itemToAdd);
    }

    public void notifyItemInserted(T itemToAdd, int position) {
        // The lists change first so getItemCount already reflects the new row when RecyclerView
        // handles the notification.
        insertItem(itemToAdd, position);
        notifyItemInserted(position);
    }

    public void notifyItemChanged(T itemToNotify) {
        // Items hidden by a filter have no presented row, so nothing is notified for them.
        int position = mPresentedCameraFileList.indexOf(itemToNotify);
        if (position > -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Walks entries in ascending key order and keeps only those with value true. For example, {0:
     * true, 2: false, 5: true} yields the items at presented positions 0 and 5, in that order.
     */
    public ArrayList<T> getSelectedItemList() {
        int selected = mSelectedItems.size();

        // Capacity counts false entries too, so it is only an upper bound.
        ArrayList<T> selectedItemList = new ArrayList<>(selected);

        for (int i = 0; i < selected; i++) {
            if (mSelectedItems.valueAt(i)) {
                int selPos = mSelectedItems.keyAt(i);
                Logger.debug(TAG, "Adding to selection item at " + selPos);
                // Positions must still be valid presented indexes; removeItem shifts them and
                // setMode clears them to keep that true.
                selectedItemList.add(mPresentedCameraFileList.get(selPos));
            }
        }
        Logger.debug(TAG, "Selected list has " + selectedItemList.size() + " items");
        return selectedItemList;
    }

    @Override
    public void setMode(SelectableViewHolder.Mode mode) {
        // Setting the current mode again keeps the existing selection untouched.
        if (mCurrentMode != mode) {
            Logger.debug(TAG, "SetMode from " + mCurrentMode.name() + " to " + mode.name());
            mCurrentMode = mode;
            // The selection is cleared on every real mode change, so entering MULTISELECT starts
            // empty and leaving it drops what was chosen.
            mSelectedItems.clear();
            switch (mCurrentMode) {
                case MULTISELECT:
                    //if a video is playing, we have to stop it
                    resetPreviewOverlay();
                    break;
                default:
                    break;
            }
        } else {
            Logger.info(TAG, "Trying to set same mode " + mCurrentMode.name());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The adapter does not change mode here; it only asks the listener, which is expected to
        // call setMode.
        if (mCurrentMode == SelectableViewHolder.Mode.DEFAULT) {
            Logger.debug(TAG, "Long click detected while in default mode");
            if (mSelectModeActivatedListener != null && mSelectModeActivatedListener.get() != null) {
                mSelectModeActivatedListener.get().onSelectModeActivated();
            }
        } else {
            Logger.debug(TAG, "Ignoring long click, already in multiselect");
        }
        // The holders that forward here always return true themselves, so this value does not
        // reach the view system.
        return false;
    }

    /**
     * @param selectModeActivatedListener listener SelectModeActivatedListener
     */
    public void setSelectionModeListener(SelectModeActivatedListener selectModeActivatedListener) {
        // All three listeners are held weakly, so a listener with no other strong reference may be
        // collected and its callbacks then silently skipped.
        mSelectModeActivatedListener = new WeakReference<>(selectModeActivatedListener);
    }

    /**
     * @param selectionChangedListener listener SelectionChangedListener
     */
    public void setSelectionChangedListener(SelectionChangedListener<T> selectionChangedListener) {
        mSelectionChangedListener = new WeakReference<>(selectionChangedListener);
    }

    /**
     * @param onLibraryItemActionListener listener OnLibraryItemActionListener
     */
    public void setOnLibraryItemActionListener(OnLibraryItemActionListener<CameraFile> onLibraryItemActionListener) {
        mLibraryItemActionListener = new WeakReference<>(onLibraryItemActionListener);
    }

    /**
     * Both active indexes are cleared, so the next item to become active shows its progress again
     * on first bind.
     */
    public void resetPreviewOverlay() {
        int previousActiveItem = mActiveItem;
        mActiveItem = -1;
        mCurrentActiveItemShown = -1;
        // Only the previously active row is rebound, and nothing happens when it was already -1
        // beyond a notification for that index.
        notifyItemChanged(previousActiveItem);
    }

    /**
     * Only the new row is notified; mCurrentActiveItemShown is left as is, so progress shows only
     * if this index differs from the last one shown.
     */
    public void setPreviewForItem(int playingItem) {
        if (playingItem != mActiveItem) {
            mActiveItem = playingItem;
            notifyItemChanged(mActiveItem);
        }
    }

    /**
     * Returns -1 when no item is active.
     */
    public int getCurrentPlayingPosition() {
        return mActiveItem;
    }

    /**
     * Both lists are copies of the argument, so later changes to the caller's list do not reach
     * the adapter. The filter map is rebuilt from scratch, but mSelectedFilterItems is kept and
     * the presented list stays unfiltered until applyFilter is called.
     */
    public void setData(ArrayList<T> cameraFileList) {
        mPresentedCameraFileList = new ArrayList<>(cameraFileList);
        mCameraFileList = new ArrayList<>(cameraFileList);
        mFilteredCameraFileLists.clear();
        createFilteredList(cameraFileList);
    }

    /**
     * Returns the adapter's own presented list, so changes made through it bypass the filter map
     * and any notifications.
     */
    public ArrayList<T> getFilteredData() {
        return mPresentedCameraFileList;
    }

    public ArrayList<T> getData() {
        return mCameraFileList;
    }

    /**
     * Always restarts from a copy of the full list and then subtracts groups. For example, filters
     * {1: true, 2: false} remove every item filed under key 2 and keep the rest. An empty filter
     * map returns false and leaves the presented list as it was.
     */
    public boolean applyFilter() {
        boolean filterApplied = false;
        if (mSelectedFilterItems.size() > 0) {
            mPresentedCameraFileList = new ArrayList<>(mCameraFileList);

            for (int i = 0; i < mSelectedFilterItems.size(); i++) {
                int posViewType = mSelectedFilterItems.keyAt(i);

                // Looking the key back up returns the same value as valueAt(i) for this entry.
                if (!mSelectedFilterItems.get(posViewType)) {
                    // removeAll compares with equals, so an equal item filed under another key is
                    // removed as well.
                    mPresentedCameraFileList.removeAll(mFilteredCameraFileLists.get(posViewType));
                }
            }
            // The whole data set is re-notified because any number of rows may have disappeared.
            // The active index and the selection keys are not remapped here.
            notifyDataSetChanged();
            filterApplied = true;
        }
        return filterApplied;
    }

    private void createFilteredList(ArrayList<T> cameraFileList) {
        for (T cameraFile : cameraFileList) {
            // Only files reporting isValid enter the filter map, so an invalid file stays visible
            // whatever filter is chosen.
            if (cameraFile.isValid()) {
                Integer key = getKeyForItem(cameraFile);
                if (key != null) {
                    mFilteredCameraFileLists.put(key, cameraFile);
                }
            }
        }
    }

    /**
     * The key may be null; insertItem and createFilteredList skip such items, and removeItem
     * passes it through to the multimap.
     */
    private Integer getKeyForItem(T itemToAdd) {
        return FilterMenuHelper.getKeyForFilteringMap(itemToAdd.getKeyForFiltering());
    }

    /**
     * Returns the live array, so changes made through it take effect on the next applyFilter.
     */
    public SparseBooleanArray getSelectedFilterItems() {
        return mSelectedFilterItems;
    }

    public void addSelectedFilterItem(int itemToAdd, boolean selected) {
        mSelectedFilterItems.put(itemToAdd, selected);
    }

    @Override
    public void onViewRecycled(SelectableViewHolder holder) {
        // The holder is reset for the current mode before the base class handles the recycle.
        holder.recycle(mCurrentMode);
        super.onViewRecycled(holder);
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectableViewHolder holder = null;
        switch (viewType) {
            case LIBRARY_THUMBNAIL_VIEW:
                holder = getLibraryItemHolder(parent);
                break;
            case LIBRARY_CLUSTER_VIEW:
                holder = getLibraryPhotoClusterItemHolder(parent);
                break;
        }
        return holder;
    }

    /**
     * The thumbnail view gets id R.id.item before the holder is built, because the
     * LibraryItemHolder constructor finds it by that id.
     */
    public LibraryItemHolder getLibraryItemHolder(ViewGroup parent) {
        final CardView cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);
        LibraryThumbnailView libraryThumbnailView = new LibraryThumbnailView(parent.getContext(), mLibraryItemType, null);
        libraryThumbnailView.setId(R.id.item);
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        // The thumbnail is added with the card's own layout params switched to wrap its content in
        // both directions.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardView.addView(libraryThumbnailView, params);

        LibraryItemHolder libraryItemHolder = new LibraryItemHolder(cardView);
        libraryItemHolder.setSectionedPositionConverter(mSectionedPositionConverter);
        libraryItemHolder.setOnLibraryItemClickListener(mLibraryItemClickListener);
        libraryItemHolder.setOnLibraryItemSwipeListener(new OnLibraryItemSwipeListener() {
            @Override
            public void onLibraryItemSwiped(CameraFile cameraFile) {
                // The comparison is by reference, so swiping the same file again does not notify
                // it a second time.
                if (mCameraFileDeleteShown != null && mCameraFileDeleteShown != cameraFile) {
                    //Refresh the item that previously had to delete button active
                    notifyItemChanged((T) mCameraFileDeleteShown);
                }
                mCameraFileDeleteShown = cameraFile;
            }
        });
        // The action listener is read once, here, and held strongly by the holder. It must already
        // be set, and later calls to setOnLibraryItemActionListener do not reach holders created
        // earlier.
        libraryItemHolder.setOnLibraryItemActionClickListener(mLibraryItemActionListener.get());
        // Long clicks on any holder reach this adapter's onLongClick.
        libraryItemHolder.setOnLongClickListener(this);
        return libraryItemHolder;
    }

    /**
     * Same construction as getLibraryItemHolder, but with a cluster view whose id must match the
     * lookup in the LibraryPhotoClusterItemHolder constructor.
     */
    public LibraryPhotoClusterItemHolder getLibraryPhotoClusterItemHolder(ViewGroup parent) {
        final CardView cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);
        LibraryPhotoClusterView libraryPhotoClusterView = new LibraryPhotoClusterView(parent.getContext());
        libraryPhotoClusterView.setId(R.id.photo_sluter_item);
        ViewGroup.LayoutParams params = cardView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardView.addView(libraryPhotoClusterView, params);

        LibraryPhotoClusterItemHolder libraryPhotoClusterItemHolder = new LibraryPhotoClusterItemHolder(cardView);
        libraryPhotoClusterItemHolder.setSectionedPositionConverter(mSectionedPositionConverter);
        libraryPhotoClusterItemHolder.setOnLibraryItemClickListener(mLibraryPhotoClusterItemClickListener);
        libraryPhotoClusterItemHolder.setOnLibraryItemSwipeListener(new OnLibraryItemSwipeListener() {
            @Override
            public void onLibraryItemSwiped(CameraFile cameraFile) {
                if (mCameraFileDeleteShown != null && mCameraFileDeleteShown != cameraFile) {
                    //Refresh the item that previously had to delete button active
                    notifyItemChanged((T) mCameraFileDeleteShown);
                }
                mCameraFileDeleteShown = cameraFile;
            }
        });
        libraryPhotoClusterItemHolder.setOnLibraryItemActionClickListener(mLibraryItemActionListener.get());
        libraryPhotoClusterItemHolder.setOnLongClickListener(this);
        return libraryPhotoClusterItemHolder;
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        // The branch follows the holder's view type, which getItemViewType derived from the same
        // presented item.
        if (holder.getItemViewType() == LIBRARY_THUMBNAIL_VIEW) {
            LibraryItemHolder libraryItemHolder = (LibraryItemHolder) holder;
            // The session is set before bindModel because bindHighlight reads it during the bind.
            libraryItemHolder.setMyStorySession(mMyStorySession);
            libraryItemHolder.bindModel(mPresentedCameraFileList.get(position), mCurrentMode);

            Logger.info(TAG, "Current mode: " + mCurrentMode.name() + " Instance: " + this + " " + mPresentedCameraFileList.get(position).getType());

            switch (mCurrentMode) {
                case DEFAULT:
                    Logger.debug(TAG, "position: " + position + " Playing item: " + mActiveItem);
                    holder.resetSelection();
                    if (position == mActiveItem) {
                        // True only on the first bind after a row becomes active. For example,
                        // clicking row 4 with nothing shown gives true and records 4; rebinding
                        // row 4 on scroll then gives false.
                        boolean showProgress = mActiveItem != mCurrentActiveItemShown;
                        libraryItemHolder.libraryThumbnailView.showPlayingOverlay(showProgress);
                        // Stored for getActiveItemThumbnail; it is whatever drawable the thumbnail
                        // holds at bind time, possibly a placeholder if the image has not loaded
                        // yet.
                        mActiveItemThumbnail = libraryItemHolder.libraryThumbnailView.getThumbnailImageView().getDrawable();
                        mCurrentActiveItemShown = mActiveItem;
                        libraryItemHolder.libraryThumbnailView.showPlayingOverlay(showProgress);
                    }
                    break;
                case MULTISELECT:
                    Logger.debug(TAG, "position: " + position + " Selected: " + mSelectedItems.get(position));
                    // Positions without an entry read as false, so a fresh selection shows every
                    // row unselected.
                    holder.setSelected(mSelectedItems.get(position));
                    break;
            }
        } else if (holder.getItemViewType() == LIBRARY_CLUSTER_VIEW) {
            LibraryPhotoClusterItemHolder libraryItemPhotoClusterItemHolder = (LibraryPhotoClusterItemHolder) holder;
            libraryItemPhotoClusterItemHolder.bindModel(mPresentedCameraFileList.get(position), mCurrentMode);

            Logger.info(TAG, "Current mode: " + mCurrentMode.name() + " Instance: " + this + " " + mPresentedCameraFileList.get(position).getType());

            switch (mCurrentMode) {
                case DEFAULT:
                    Logger.debug(TAG, "position: " + position + " Playing item: " + mActiveItem);
                    // Cluster rows get no overlay handling in DEFAULT mode, only a selection
                    // reset.
                    holder.resetSelection();
                    break;
                case MULTISELECT:
                    Logger.debug(TAG, "position: " + position + " Selected: " + mSelectedItems.get(position));
                    holder.setSelected(mSelectedItems.get(position));
                    break;
            }
        }
    }

    /**
     * Null until an active thumbnail row has been bound, and then the drawable from the latest
     * such bind.
     */
    public Drawable getActiveItemThumbnail() {
        return mActiveItemThumbnail;
    }

    @Override
    public int getItemCount() {
        // Zero until setData has supplied a list.
        return mPresentedCameraFileList != null ? mPresentedCameraFileList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int type = LIBRARY_THUMBNAIL_VIEW;
        // When the presented list is null or empty the default thumbnail type is returned without
        // reading any item.
        if (mPresentedCameraFileList != null && mPresentedCameraFileList.size() > 0) {
            int cameraFileType = mPresentedCameraFileList.get(position).getType();
            switch (cameraFileType) {
                // photo burst and continuous photo sessions are shown as clusters
                case 3:
                case 4: {
                    type = LIBRARY_CLUSTER_VIEW;
                    break;
                }
                default: {
                    type = LIBRARY_THUMBNAIL_VIEW;
                }
            }
        }
        return type;
    }

    public interface SelectionChangedListener<T extends CameraFile> {
        public void onSelectionChanged(ArrayList<T> selectedItemList);
    }

    public interface SelectModeActivatedListener {
        public void onSelectModeActivated();
    }

    public interface OnLibraryItemSwipeListener<T extends CameraFile> {
        public void onLibraryItemSwiped(T cameraFile);
    }

    /**
     * Translates the position RecyclerView reports for a holder into the index of the presented
     * list that click handlers expect.
     */
    public interface SectionedPositionConverter {
        public int getRealAdapterPosition(int adapterPosition);
    }

    interface LibraryPhotoClusterItemClickListener {
        public void onItemClick(int position);
    }

    interface LibraryItemClickListener {
        public void onItemClick(int position);
    }

    /**
     * Holds a single thumbnail view. The adapter sets its callbacks once at creation, and
     * bindModel rewires the per-item action and swipe listeners on each bind.
     */
    static class LibraryItemHolder extends SelectableViewHolder implements View.OnLongClickListener {

        public LibraryThumbnailView libraryThumbnailView;

        private SectionedPositionConverter mSectionedPositionConverter;

        private LibraryItemClickListener mLibraryItemClickListener;
        private OnLibraryItemActionListener<CameraFile> mOnLibraryItemActionListener;
        private OnLibraryItemSwipeListener<CameraFile> mOnLibraryItemSwipeListener;
        private View.OnLongClickListener mOnLongClickListener;

        private MyStorySession mMyStorySession;

        public LibraryItemHolder(View itemView) {
            super(itemView);
            // Depends on the adapter having set R.id.item on the thumbnail view before this
            // constructor runs.
            libraryThumbnailView = (LibraryThumbnailView) itemView.findViewById(R.id.item);
            libraryThumbnailView.setOnLibraryItemClickListener(new OnLibraryItemClickListener() {
                @Override
                public void onClick(LibraryThumbnailView v) {
                    if (mLibraryItemClickListener != null) {
                        // Reports the converted position, so the adapter's click handler indexes
                        // the presented list directly.
                        mLibraryItemClickListener.onItemClick(getRealAdapterPosition());
                    }
                }
            });
        }

        public int getRealAdapterPosition() {
            // getAdapterPosition returns -1 while the holder has no position, and that value is
            // passed to the converter unchanged.
            int realPos = getAdapterPosition();
            if (mSectionedPositionConverter != null) {
                realPos = mSectionedPositionConverter.getRealAdapterPosition(realPos);
            }
            return realPos;
        }

        public void setSectionedPositionConverter(SectionedPositionConverter sectionedPositionConverter) {
            mSectionedPositionConverter = sectionedPositionConverter;
        }

        public void setOnLongClickListener(View.OnLongClickListener aListener) {
            mOnLongClickListener = aListener;
        }

        public void setOnLibraryItemClickListener(LibraryItemClickListener aListener) {
            mLibraryItemClickListener = aListener;
        }

        public void setOnLibraryItemActionClickListener(OnLibraryItemActionListener<CameraFile> aListener) {
            mOnLibraryItemActionListener = aListener;
        }

        public void setOnLibraryItemSwipeListener(OnLibraryItemSwipeListener<CameraFile> aListener) {
            mOnLibraryItemSwipeListener = aListener;
        }

        @Override
        public boolean onLongClick(View view) {
            if (mOnLongClickListener != null) {
                mOnLongClickListener.onLongClick(view);
            }
            return true;
        }

        public void setMyStorySession(MyStorySession myStorySession) {
            this.mMyStorySession = myStorySession;
        }

        /**
         * Dispatches on file type: 0 binds a video, 1 a photo and 2 a highlight, and any other
         * type binds no content. The listeners below capture this bind's file, so they are set
         * again each bind to follow the item a reused holder now shows.
         */
        public void bindModel(final CameraFile cameraFile, SelectableViewHolder.Mode mode) {
            switch (cameraFile.getType()) {
                case 0: {
                    bindVideo(cameraFile);
                    break;
                }
                case 1: {
                    bindPhoto(cameraFile);
                    break;
                }
                case 2: {
                    bindHighlight(cameraFile);
                    break;
                }
            }
            libraryThumbnailView.setOnLongClickListener(this);
            libraryThumbnailView.setOnAddToMyStoryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnLibraryItemActionListener != null) {
                        mOnLibraryItemActionListener.onLibraryItemAddToMyStoryClick(cameraFile);
                    }
                }
            });
            libraryThumbnailView.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnLibraryItemActionListener != null) {
                        mOnLibraryItemActionListener.onLibraryItemShareClick(cameraFile);
                    }
                }
            });
            libraryThumbnailView.setOnDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnLibraryItemActionListener != null) {
                        mOnLibraryItemActionListener.onLibraryItemDelete(cameraFile);
                    }
                }
            });
            libraryThumbnailView.setOnSwipeListener(new OnSwipeListener() {
                @Override
                public void onSwiped() {
                    if (mOnLibraryItemSwipeListener != null) {
                        mOnLibraryItemSwipeListener.onLibraryItemSwiped(cameraFile);
                    }
                }
            });
            // Swiping to reveal the delete section is turned off while multiselect is active.
            libraryThumbnailView.setIsSwipeEnabled(mode != SelectableViewHolder.Mode.MULTISELECT);
        }

        @Override
        public void recycle(Mode mode) {
            libraryThumbnailView.finishVideoPlaying();
            libraryThumbnailView.closeDeleteSection();
            if (mode == Mode.MULTISELECT) {
                setSelected(false);
            } else {
                resetSelection();
            }
            ImageLoader.getInstance().cancelForImageView(libraryThumbnailView.getThumbnailImageView());
            libraryThumbnailView.showPlaceholder();
        }

        private void bindHighlight(CameraFile cameraFile) {
            // The cast requires every type 2 file to be a Highlight. The extra text is cleared
            // because a reused view may still show a video's duration.
            Highlight tag = (Highlight) cameraFile;
            libraryThumbnailView.setAdditionalThumbnailText(null);
            libraryThumbnailView.setThumbnailUrl(tag.getThumbnailUrl());

            // TAG_BUTTON and any unlisted highlight type share the same generic highlight icon.
            switch (tag.getHighlightType()) {
                case TAG_ACCELERATION:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_maxacc));
                    break;
                case TAG_BUTTON:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_highlight));
                    break;
                case TAG_DECELERATION:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_maxdec));
                    break;
                case TAG_MAX_G_FORCE:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_maxgforce));
                    break;
                case TAG_MAX_ROTATION:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_maxrates));
                    break;
                case TAG_MAX_SPEED:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_maxspeed));
                    break;
                case TAG_MAX_VERTICAL_SPEED:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_maxverticalspeed));
                    break;
                case TAG_MAX_HEART_RATE:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_maxheartrate));
                    break;
                default:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_highlight));
            }

            // findItem returning anything other than -1 is treated as the highlight already being
            // in the story, which switches the button to its added state.
            if (mMyStorySession != null && mMyStorySession.findItem(((Highlight) cameraFile)) != -1) {
                libraryThumbnailView.setAddedToMyStoryVisible(true);
                libraryThumbnailView.switchToAddedToMyStoryButton();
            } else {
                libraryThumbnailView.setAddedToMyStoryVisible(false);
                libraryThumbnailView.switchToAddToMyStoryButton();
            }

            int[] size = libraryThumbnailView.getThumbnailImageDimens();
            // Requests the image at half the view's measured size; for example, a 320 by 240
            // thumbnail area asks for 160 by 120.
            ImageLoader.getInstance().loadImage(libraryThumbnailView.getThumbnailUrl(), libraryThumbnailView.getThumbnailImageView(), libraryThumbnailView.getThumbnailImageView().getDrawable(), size[0] / 2, size[1] / 2);
        }

        private void bindPhoto(CameraFile cameraFile) {
            // Photos only set the URL and load the image; the type icon and extra text are left as
            // the view already had them.
            Image photo = (Image) cameraFile;
            libraryThumbnailView.setThumbnailUrl(photo.getThumbnailUrl());
            int[] size = libraryThumbnailView.getThumbnailImageDimens();
            ImageLoader.getInstance().loadImage(libraryThumbnailView.getThumbnailUrl(), libraryThumbnailView.getThumbnailImageView(), libraryThumbnailView.getThumbnailImageView().getDrawable(), size[0] / 2, size[1] / 2);
        }

        private void bindVideo(CameraFile cameraFile) {
            Video video = (Video) cameraFile;
            libraryThumbnailView.setNumberOfHighlights(video.getNumberOfHighlights());
            // The duration is truncated to whole seconds by the long cast before formatting.
            String formattedDuration = TimeUtil.getFormattedDuration(libraryThumbnailView.getContext(), (long) video.getDurationSecs());
            libraryThumbnailView.setAdditionalThumbnailText(formattedDuration);
            libraryThumbnailView.setThumbnailUrl(((Video) cameraFile).getThumbnailUrl());

            // Each recording mode picks its own type icon; NIGHT_LAPSE runs on into the empty
            // default, and modes without a case leave the icon unchanged.
            switch (video.getMode()) {
                case CINEMATIC:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_cinematic));
                    break;
                case NORMAL:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getContext().getResources(), R.drawable.ic_thumbnails_video));
                    break;
                case SLOW_MOTION:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getResources(), R.drawable.ic_thumbnails_slowmotion));
                    break;
                case TIME_LAPSE:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getResources(), R.drawable.ic_thumbnails_timelapse));
                    break;
                case NIGHT_LAPSE:
                    libraryThumbnailView.setThumbnailTypeImage(BitmapFactory.decodeResource(libraryThumbnailView.getResources(), R.drawable.ic_library_mode_nightlapse));
                default:
                    break;
            }
            // The view is tagged with its thumbnail URL before the load starts.
            libraryThumbnailView.setTag(libraryThumbnailView.getThumbnailUrl());
            int[] size = libraryThumbnailView.getThumbnailImageDimens();
            ImageLoader.getInstance().loadImage(libraryThumbnailView.getThumbnailUrl(), libraryThumbnailView.getThumbnailImageView(), libraryThumbnailView.getThumbnailImageView().getDrawable(), size[0] / 2, size[1] / 2);
        }
    }

    /**
     * Holds a cluster view; compared with the thumbnail holder it offers only delete and swipe
     * actions, and has no video to stop on recycle.
     */
    static class LibraryPhotoClusterItemHolder extends SelectableViewHolder implements View.OnLongClickListener {

        public LibraryPhotoClusterView mLibraryPhotoClusterView;

        private SectionedPositionConverter mSectionedPositionConverter;

        private LibraryPhotoClusterItemClickListener mLibraryPhotoClusterItemClickListener;
        private OnLibraryItemActionListener<CameraFile> mOnLibraryItemActionClickListener;
        private OnLibraryItemSwipeListener<CameraFile> mOnLibraryItemSwipeListener;
        private View.OnLongClickListener mOnLongClickListener;

        public LibraryPhotoClusterItemHolder(View itemView) {
            super(itemView);
            // Depends on the adapter having set R.id.photo_sluter_item on the cluster view before
            // this constructor runs.
            mLibraryPhotoClusterView = (LibraryPhotoClusterView) itemView.findViewById(R.id.photo_sluter_item);
            mLibraryPhotoClusterView.setOnLibraryItemClickListener(new OnLibraryItemClickListener() {
                @Override
                public void onClick(LibraryThumbnailView v) {
                    if (mLibraryPhotoClusterItemClickListener != null) {
                        // Reports the converted position to the adapter's cluster click handler.
                        mLibraryPhotoClusterItemClickListener.onItemClick(getRealAdapterPosition());
                    }
                }
            });
        }

        public int getRealAdapterPosition() {
            int realPos = getAdapterPosition();
            if (mSectionedPositionConverter != null) {
                realPos = mSectionedPositionConverter.getRealAdapterPosition(realPos);
            }
            return realPos;
        }

        public void setSectionedPositionConverter(SectionedPositionConverter sectionedPositionConverter) {
            mSectionedPositionConverter = sectionedPositionConverter;
        }

        public void setOnLongClickListener(View.OnLongClickListener aListener) {
            mOnLongClickListener = aListener;
        }

        public void setOnLibraryItemClickListener(LibraryPhotoClusterItemClickListener aListener) {
            mLibraryPhotoClusterItemClickListener = aListener;
        }

        public void setOnLibraryItemActionClickListener(OnLibraryItemActionListener<CameraFile> aListener) {
            mOnLibraryItemActionClickListener = aListener;
        }

        public void setOnLibraryItemSwipeListener(OnLibraryItemSwipeListener aListener) {
            mOnLibraryItemSwipeListener = aListener;
        }

        @Override
        public boolean onLongClick(View view) {
            if (mOnLongClickListener != null) {
                mOnLongClickListener.onLongClick(view);
            }
            return true;
        }

        @Override
        public void recycle(Mode mode) {
            mLibraryPhotoClusterView.closeDeleteSection();
            if (mode == Mode.MULTISELECT) {
                setSelected(false);
            } else {
                resetSelection();
            }
            ImageLoader.getInstance().cancelForImageView(mLibraryPhotoClusterView.getImageThumbnailFirst());
            ImageLoader.getInstance().cancelForImageView(mLibraryPhotoClusterView.getImageThumbnailSecond());
            ImageLoader.getInstance().cancelForImageView(mLibraryPhotoClusterView.getImageThumbnailThird());
            ImageLoader.getInstance().cancelForImageView(mLibraryPhotoClusterView.getImageThumbnailFourth());
            mLibraryPhotoClusterView.showPlaceholder();
        }

        /**
         * Binds the cluster images, then rewires long click, swipe and delete to this bind's file;
         * swiping is disabled in multiselect.
         */
        public void bindModel(final CameraFile cameraFile, Mode mode) {
            bindPhotoCluster(cameraFile);
            mLibraryPhotoClusterView.setOnLongClickListener(this);
            mLibraryPhotoClusterView.setIsSwipeEnabled(mode != SelectableViewHolder.Mode.MULTISELECT);
            mLibraryPhotoClusterView.setOnDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnLibraryItemActionClickListener != null) {
                        mOnLibraryItemActionClickListener.onLibraryItemDelete(cameraFile);
                    }
                }
            });
            mLibraryPhotoClusterView.setOnSwipeListener(new OnSwipeListener() {
                @Override
                public void onSwiped() {
                    if (mOnLibraryItemSwipeListener != null) {
                        mOnLibraryItemSwipeListener.onLibraryItemSwiped(cameraFile);
                    }
                }
            });
        }

        private void bindPhotoCluster(CameraFile cameraFile) {
            // Only PhotoSession files are bound; anything else is logged and leaves the view as it
            // was.
            if (cameraFile instanceof PhotoSession) {
                PhotoSession photoSession = (PhotoSession) cameraFile;

                // type 3 is a photo burst session, anything else a continuous one
                if (photoSession.getType() == 3) {
                    mLibraryPhotoClusterView.setImageThumbnailType(R.drawable.ic_thumbnails_photoburstcluster);
                } else {
                    mLibraryPhotoClusterView.setImageThumbnailType(R.drawable.ic_thumbnails_photocontinuouscluster);
                }

                // The count shows the session's full image total, even though at most four
                // thumbnails are drawn.
                mLibraryPhotoClusterView.setNumberOfPhotos(String.valueOf(photoSession.getImageList().size()));

                // Fills slots in order and stops at the fifth image. For example, seven images
                // display "7" and load images 0 to 3 into the four slots.
                for (int i = 0; i < photoSession.getImageList().size(); i++) {
                    Image photo = photoSession.getImageList().get(i);

                    if (i == 0) {

                        mLibraryPhotoClusterView.setImageThumbnailFirstBitmapUrl(photo.getThumbnailUrl());
                        // Each slot loads at half the photo thumbnail dimensions, the same halving
                        // used for single thumbnails.
                        int[] size = mLibraryPhotoClusterView.getPhotoThumbnailDimensions();
                        ImageLoader.getInstance().loadImage(mLibraryPhotoClusterView.getImageThumbnailFirstBitmapUrl(), mLibraryPhotoClusterView.getImageThumbnailFirst(), mLibraryPhotoClusterView.getImageThumbnailFirst().getDrawable(), size[0] / 2, size[1] / 2);
                    } else if (i == 1) {

                        mLibraryPhotoClusterView.setImageThumbnailSecondBitmapUrl(photo.getThumbnailUrl());
                        int[] size = mLibraryPhotoClusterView.getPhotoThumbnailDimensions();
                        ImageLoader.getInstance().loadImage(mLibraryPhotoClusterView.getImageThumbnailSecondBitmapUrl(), mLibraryPhotoClusterView.getImageThumbnailSecond(), mLibraryPhotoClusterView.getImageThumbnailSecond().getDrawable(), size[0] / 2, size[1] / 2);
                    } else if (i == 2) {

                        mLibraryPhotoClusterView.setImageThumbnailThirdBitmapUrl(photo.getThumbnailUrl());
                        int[] size = mLibraryPhotoClusterView.getPhotoThumbnailDimensions();
                        ImageLoader.getInstance().loadImage(mLibraryPhotoClusterView.getImageThumbnailThirdBitmapUrl(), mLibraryPhotoClusterView.getImageThumbnailThird(), mLibraryPhotoClusterView.getImageThumbnailThird().getDrawable(), size[0] / 2, size[1] / 2);
                    } else if (i == 3) {

                        mLibraryPhotoClusterView.setImageThumbnailFourthBitmapUrl(photo.getThumbnailUrl());
                        int[] size = mLibraryPhotoClusterView.getPhotoThumbnailDimensions();
                        ImageLoader.getInstance().loadImage(mLibraryPhotoClusterView.getImageThumbnailFourthBitmapUrl(), mLibraryPhotoClusterView.getImageThumbnailFourth(), mLibraryPhotoClusterView.getImageThumbnailFourth().getDrawable(), size[0] / 2, size[1] / 2);
                    } else {
                        break;
                    }
                }

            } else {
                Logger.debug(TAG, "Trying to cast " + cameraFile.getClass().getName() + " to PhotoSession");
            }
        }

        public LibraryPhotoClusterView getLibraryPhotoClusterView() {
            return mLibraryPhotoClusterView;
        }
    }
}
