/*
 * Wraps a RecyclerView of story thumbnails in an edit bar for selecting, deleting, muting,
 * toggling an overlay on, and moving one item. The adapter and the custom layout manager are both
 * read back from the RecyclerView, and each edit action changes them in a set order. Edit mode has
 * no flag of its own: it is whether the editing container is visible. Entering edit mode sets the
 * selected position, refreshes the buttons from the adapter's per-position state and tells the
 * editing listener, while leaving it clears the selection and hides the bar.
 */
package com.obsatro.malibu.viewkit.mystory;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.viewkit.R;

/**
 * View that shows thumbnails of MyStory items and allows moving them to the
 * left or the right.
 *
 */
public class MyStoryStripView extends RelativeLayout {

    private static final String TAG = "MyStoryStripView";
    private RecyclerView mRecyclerView;
    private RelativeLayout mEditContainer;
    private ImageButton mDoneButton;
    private ImageButton mDeleteButton;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private ImageButton mMuteButton;
    private ImageButton mOverlayButton;
    private OnEditingListener mOnEditingListener;
    private OnMuteClickedListener mOnMuteClickedListener;
    private OnOverlayButtonClickedListener mOnOverlayButtonClickedListener;
    private OnItemMovedListener mOnItemMovedListener;
    /**
     * The card found by id inside the inflated strip layout; its gradient follows the strip's edit
     * state.
     */
    private MyStoryThumbnailView mMyStoryThumbnailView;

    /**
     * Passes null attributes, so only the layout inflated in init configures the view.
     */
    public MyStoryStripView(final Context context) {
        this(context, null);
    }


    public MyStoryStripView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init(context);
    }


    /**
     * Initialize the MyStoryStripView.
     *
     * @param context the context of the view
     */
    protected void init(final Context context) {

        // Inflates with this as root, so every findViewById below searches the strip's own
        // children.
        LayoutInflater.from(context).inflate(R.layout.mystory_strip, this);

        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // Kept as a local as well as installed, because the mute and overlay click handlers
        // capture it directly instead of casting through getLayoutManager().
        final MyStoryStripLayoutManager myStoryStripLayoutManager = new MyStoryStripLayoutManager();
        mRecyclerView.setLayoutManager(myStoryStripLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mEditContainer = (RelativeLayout) findViewById(R.id.editingContainer);
        mMyStoryThumbnailView = (MyStoryThumbnailView) findViewById(R.id.cardContent);

        //Set up the edit buttons
        //Done editing
        mDoneButton = (ImageButton) findViewById(R.id.buttonDone);
        mDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clears the adapter's selection before stopEditing clears the layout manager's,
                // so both sides drop the selection on Done.
                getAdapter().clearSelectedStoryItem();
                stopEditing();
                if (mOnEditingListener != null) {
                    mOnEditingListener.onStoppedEditing();
                }
            }
        });
        //Delete item
        mDeleteButton = (ImageButton) findViewById(R.id.buttonDelete);
        mDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Unlike Done, this path does not call onStoppedEditing, so an editing listener
                // hears only about the start of this edit session.
                getAdapter().deleteSelectedStoryItem();
                stopEditing();
            }
        });
        //Mute sound
        mMuteButton = (ImageButton) findViewById(R.id.buttonMute);
        mMuteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {

                // Reads the position when clicked, not when the handler was created, so it follows
                // any moves made since editing began.
                final int selectedPosition = myStoryStripLayoutManager.getSelectedPosition();
                if (mOnMuteClickedListener != null) {
                    mOnMuteClickedListener.onMuteClicked(selectedPosition);
                }
                // Runs after the listener so the icon is read from the adapter after the listener
                // has had its chance to change the muted state.
                setMutedButtonImage(selectedPosition);
            }
        });

        //Toggle overlay
        mOverlayButton = (ImageButton) findViewById(R.id.buttonOverlay);
        mOverlayButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                final int selectedPosition = myStoryStripLayoutManager.getSelectedPosition();
                if (mOnOverlayButtonClickedListener != null) {
                    mOnOverlayButtonClickedListener.onOverlayClicked(selectedPosition);
                }
                setOverlayButtonImage(selectedPosition);
            }
        });

        //Move one left
        mLeftButton = (ImageButton) findViewById(R.id.buttonMoveLeft);
        mLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Moves are ignored while an item animation runs, and also when the RecyclerView
                // has no item animator at all. This keeps a second tap from reordering
                // mid-animation.
                if(mRecyclerView != null &&
                        mRecyclerView.getItemAnimator() != null &&
                        !mRecyclerView.getItemAnimator().isRunning()) {

                    // Captured before either move so the listener gets the before and after
                    // positions. For example, selection at 3 reports (3, 2) after a left move.
                    final int oldPosition = getLayoutManager().getSelectedPosition();

                    // Adapter and layout manager are moved one after the other so the data order
                    // and the selected position stay aligned. The buttons are refreshed only after
                    // both have moved.
                    getAdapter().moveSelectedStoryItemLeft();
                    getLayoutManager().moveSelectedStoryItemLeft();
                    updateMoveButtons();

                    if(mOnItemMovedListener != null) {
                        mOnItemMovedListener.onItemMoved(oldPosition, getLayoutManager().getSelectedPosition());
                    }
                }
            }
        });
        //Move one right
        mRightButton = (ImageButton) findViewById(R.id.buttonMoveRight);
        mRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {

                if(mRecyclerView != null &&
                        mRecyclerView.getItemAnimator() != null &&
                        !mRecyclerView.getItemAnimator().isRunning()) {

                    final int oldPosition = getLayoutManager().getSelectedPosition();

                    getAdapter().moveSelectedStoryItemRight();
                    getLayoutManager().moveSelectedStoryItemRight();
                    updateMoveButtons();

                    if(mOnItemMovedListener != null) {
                        mOnItemMovedListener.onItemMoved(oldPosition, getLayoutManager().getSelectedPosition());
                    }
                }
            }
        });

        // Starts the strip out of edit mode. No adapter is set yet, so the adapter refresh and the
        // button update inside are skipped. Only the selection clear and the thumbnail's edit mode
        // take effect.
        stopEditing();
    }


    public void setMutedButtonImage(final int selectedPosition) {

        // Calls getAdapter() without a null check, so an adapter must be set before this or either
        // startEditing variant runs.
        mMuteButton.setImageDrawable(getAdapter().isItemMuted(selectedPosition) ?
                getResources().getDrawable(R.drawable.ic_mystory_editmode_soundon) :
                getResources().getDrawable(R.drawable.ic_mystory_editmode_soundoff));

    }


    public void setOverlayButtonImage(final int selectedPosition) {

        final boolean isEnabled = getAdapter().isOverlayEnabled(selectedPosition);
        final boolean hasActionData = getAdapter().hasOverlayData(selectedPosition);

        final boolean hasOverlay = getAdapter().hasOverlay(selectedPosition);
        // The overlay button shows only when the adapter reports both an overlay and overlay data
        // for the position. Otherwise it is removed from layout whatever the enabled flag says.
        if(hasOverlay && hasActionData) {

            Logger.info(TAG, "Position " + selectedPosition + " has action data. Overlay enabled: " + isEnabled);

            mOverlayButton.setVisibility(VISIBLE);
            mOverlayButton.setImageDrawable(isEnabled ?
                    getResources().getDrawable(R.drawable.ic_mystory_editmode_overlayon) :
                    getResources().getDrawable(R.drawable.ic_mystory_editmode_overlayoff));
        } else {
            mOverlayButton.setVisibility(GONE);
        }
    }


    /**
     * Enter edit mode.
     *
     * @param position the index of the item to be made 'editable'
     */
    public void startEditing(final int position) {

        // Container visibility is what getEditing reports, so this line is what puts the view in
        // edit mode.
        mEditContainer.setVisibility(View.VISIBLE);
        mRecyclerView.setEnabled(false);

        getLayoutManager().setSelectedPosition(position);
        // Restores the move buttons to VISIBLE or INVISIBLE, undoing the GONE that
        // startEditingDeleteOnly may have set. The explicit mute VISIBLE below does the same for
        // the mute button.
        updateMoveButtons();
        mMyStoryThumbnailView.setEditMode(true);
        setMutedButtonImage(position);
        setOverlayButtonImage(position);
        mMuteButton.setVisibility(VISIBLE);

        if (getAdapter() != null) {
            // Rebinds every row so items can redraw against the new selection.
            getAdapter().notifyDataSetChanged();
        }

        if (mOnEditingListener != null) {
            mOnEditingListener.onStartedEditing();
        }
    }


    /**
     * Enter edit mode, only showing the delete button.
     *
     * @param position the index of the item to be made 'editable'
     */
    public void startEditingDeleteOnly(final int position) {

        mEditContainer.setVisibility(View.VISIBLE);
        mRecyclerView.setEnabled(false);

        getLayoutManager().setSelectedPosition(position);

        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }

        // Hidden with GONE rather than INVISIBLE; only startEditing or stopEditing, through
        // updateMoveButtons, makes them visible again.
        mLeftButton.setVisibility(GONE);
        mRightButton.setVisibility(GONE);
        mMyStoryThumbnailView.setEditMode(true);
        mMuteButton.setVisibility(GONE);
        mOverlayButton.setVisibility(GONE);

        if (mOnEditingListener != null) {
            mOnEditingListener.onStartedEditing();
        }
    }


    /**
     * Exits edit mode.
     */
    public void stopEditing() {

        mEditContainer.setVisibility(View.GONE);
        // Clears the layout manager's selection; the adapter's own selection is cleared only by
        // the Done handler.
        getLayoutManager().clearSelectedPosition();
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
        updateMoveButtons();
        mMyStoryThumbnailView.setEditMode(false);
    }


    public boolean getEditing() {
        // Derived from the container's visibility, so anything else that changes that visibility
        // also changes this result.
        return mEditContainer.getVisibility() == View.VISIBLE;
    }


    public void setOnMuteClickedListener(final OnMuteClickedListener onMuteClickedListener) {
        mOnMuteClickedListener = onMuteClickedListener;
    }


    public void setOnOverlayButtonClickedListener(final OnOverlayButtonClickedListener onOverlayButtonClickedListener) {
        mOnOverlayButtonClickedListener = onOverlayButtonClickedListener;
    }


    public void setOnItemMovedListener(final OnItemMovedListener onItemMovedListener) {
        mOnItemMovedListener = onItemMovedListener;
    }


    public void setOnEditingListener(final OnEditingListener onEditingListener) {
        mOnEditingListener = onEditingListener;
    }


    public void showMutedOnSelected(final boolean muted) {
        mMyStoryThumbnailView.showMuted(muted);
    }


    /**
     * Update the state of the buttons for moving clips (ie hide the 'move left' button if
     * the selected item is the first item).
     */
    private void updateMoveButtons() {
        if (getAdapter() != null) {
            // INVISIBLE keeps the button's layout space, so the edit bar does not shift when the
            // selection reaches either end. Nothing happens while no adapter is set.
            mLeftButton.setVisibility(getAdapter().isSelectedStoryItemFirst() ? View.INVISIBLE : View.VISIBLE);
            mRightButton.setVisibility(getAdapter().isSelectedStoryItemLast() ? View.INVISIBLE : View.VISIBLE);
        }
    }


    public void setAdapter(final MyStoryStripAdapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }


    public MyStoryStripAdapter getAdapter() {
        // Returns null until setAdapter has been called; callers in this class guard for that
        // except the two button-image setters.
        return (MyStoryStripAdapter) mRecyclerView.getAdapter();
    }


    private MyStoryStripLayoutManager getLayoutManager() {
        return (MyStoryStripLayoutManager) mRecyclerView.getLayoutManager();
    }


    public interface OnMuteClickedListener {
        void onMuteClicked(int position);
    }


    public interface OnOverlayButtonClickedListener {
        void onOverlayClicked(int position);
    }


    public interface OnItemMovedListener {

        /**
         * Called when an item is moved.
         *
         * @param oldPosition the previous position of the item
         * @param newPosition the new position in which the item can be found
         */
        void onItemMoved(int oldPosition, int newPosition);
    }

    /**
     * onStartedEditing fires from both startEditing variants; onStoppedEditing fires only from the
     * Done button, not from stopEditing itself.
     */
    public interface OnEditingListener {

        void onStartedEditing();
        void onStoppedEditing();
    }
}
