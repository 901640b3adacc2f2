package com.obsatro.malibu.viewkit.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.obsatro.logger.Logger;
import com.obsatro.malibu.viewkit.R;

/**
 * Collection View used in library screen.
 * This view wraps up Recycler view to provide empty view for better integration with My Library screen.
 */
public class MyLibraryCollectionView extends RelativeLayout {

    private static final String         TAG              = "MyLibraryCollectionView";
    private State mCurrentState = State.INITIAL;

    private RecyclerView mRecyclerView;
    private View         mLoadingView;
    private MyLibraryEmptyView mEmptyView;
    private boolean mIsSelectModeEnabled;

    public MyLibraryCollectionView(Context context) {
        this(context, null);
    }

    public MyLibraryCollectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLibraryCollectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Set empty view to be used by Collection View
     *
     * @param emptyView
     *            - Empty view to show when data is missing
     */
    public void setEmptyView(MyLibraryEmptyView emptyView) {
        // The previous empty view is removed first. The new one must not be null, since it is used
        // right away.
        if (mEmptyView != null) {
            removeView(mEmptyView);
        }
        mEmptyView = emptyView;
        mEmptyView.setId(R.id.empty_view);
        // It starts hidden and is shown only by updateContentView in CONTENT state when the
        // adapter has no items.
        mEmptyView.setVisibility(GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mEmptyView, params);
    }

    public void setEmptyViewMessage(String upperText, String lowerText) {
        if (mEmptyView != null) {
            mEmptyView.setMessage(upperText, lowerText);
        }
    }

    public void setEmptyViewIcon(@DrawableRes int drawableId) {
        if (mEmptyView != null) {
            mEmptyView.setIcon(drawableId);
        }
    }

    /**
     * Set Loading view to be added into Collection View. Loading view will be set only when data are loading.
     * In other words, it will be shown when state is {@link State#LOADING}.
     *
     * @param loadingView - Loading view to show when data is loading
     */
    public void setLoadingView(View loadingView) {
        if (mLoadingView != null) {
            removeView(mLoadingView);
        }
        // The view is added without a visibility change, so it shows unless its own layout hides
        // it. Being added after the RecyclerView, it draws on top of it.
        mLoadingView = loadingView;
        mLoadingView.setId(R.id.loading_view);
        if (mEmptyView != null) {
            mEmptyView.setVisibility(GONE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(loadingView, params);
    }

    /**
     * Initialise Library Collection View with Recycler view as child.
     * @param attrs - Attributes set if any
     */
    private void init(AttributeSet attrs) {
        // The RecyclerView is added first, so empty and loading views added later sit above it at
        // full size.
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setId(R.id.content_view);
        mRecyclerView.setHasFixedSize(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mRecyclerView, params);
        setBackground(getResources().getDrawable(R.drawable.selector_my_library_collection_view_background));
        if (attrs != null) {
            final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.MyLibraryCollectionView, 0, 0);

            final int emptyViewLayoutId = typedArray.getResourceId(R.styleable.MyLibraryCollectionView_emptyView, 0);
            if (emptyViewLayoutId != 0) {
                final MyLibraryEmptyView emptyView = (MyLibraryEmptyView) LayoutInflater.from(getContext())
                        .inflate(emptyViewLayoutId, this, false);
                setEmptyView(emptyView);
            }

            final int loadingViewLayoutId = typedArray.getResourceId(R.styleable.MyLibraryCollectionView_loadingView, 0);
            if (loadingViewLayoutId != 0) {
                View loadingView = LayoutInflater.from(getContext()).inflate(loadingViewLayoutId, this, false);
                setLoadingView(loadingView);
            }

            typedArray.recycle();
        }
    }

    /**
     * Changes and moves do not alter the item count, so only these callbacks re-check whether the
     * list is empty.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateContentView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateContentView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateContentView();
        }
    };



    public enum State {
        /**
         * Initial state for this view. It's when view is inflated in code or before any message from data layer.
         */
        INITIAL,
        /**
         * It's when Spinner is displayed.
         */
        LOADING,

        /**
         * It's when MyLibraryCollectionView is showing Recyclerview or empty view based on RecyclerView adapter items
         */
        CONTENT;

        /**
         * Get State for given ordinal
         *
         * @param ordinal
         *            - Ordinal to get State for
         * @return State for given ordinal
         */
        public static State fromOrdinal(final int ordinal) {
            // The mapping follows declaration order. An unknown ordinal is logged and falls back
            // to LOADING instead of throwing.
            final State state;
            switch (ordinal) {
                case 0:
                    state = INITIAL;
                    break;
                case 1:
                    state = LOADING;
                    break;
                case 2:
                    state = CONTENT;
                    break;
                default:
                    Logger.exception(new IllegalStateException("Tried to get State for ordinal " + ordinal));
                    state = LOADING;
            }
            return state;
        }
    }

    /**
     * Set Adapter for collection view. If the old adapter is available, the observer from old adapter will be removed.
     * If the new adapter is not null, the observer will be registered on it.
     *
     * @param adapter
     *            - Adapter for Recyclerview
     */
    public void setAdapter(SelectableAdapter adapter) {
        if (mRecyclerView != null) {
            RecyclerView.Adapter oldAdapter = mRecyclerView.getAdapter();
            if (oldAdapter != null) {
                // Detaches from the old adapter so its later changes no longer toggle this view.
                oldAdapter.unregisterAdapterDataObserver(mObserver);
            }
            mRecyclerView.setAdapter(adapter);
            if (adapter != null) {
                adapter.registerAdapterDataObserver(mObserver);
            }
            // If the state is already CONTENT, setState below is ignored, so this call is what
            // refreshes empty versus content. In other states it does nothing and setState
            // performs the update.
            updateContentView();
            mRecyclerView.setAdapter(adapter);
        }

        setState(State.CONTENT);
    }
    public void updateContentView(){
        // This does nothing outside CONTENT or without an adapter. In those cases
        // leaving LOADING does not hide the loading view.
        if ((mCurrentState == State.CONTENT) && mRecyclerView != null
                && mRecyclerView.getAdapter() != null) {
            boolean showEmptyView = false;
            if (mEmptyView != null && mRecyclerView.getAdapter().getItemCount() == 0) {
                showEmptyView = true;
            }

            if (showEmptyView) {
                showEmpty();
            } else {
                showContent();
            }
        }
    }
    public void setLayoutManager(GridLayoutManager layoutManager){
        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Get current state of Collection view.
     * @return current state of view.
     */
    public State getState() {
        return mCurrentState;
    }

    /**
     * Set state of Collection view
     * @param state - new State value
     */
    public void setState(final State state) {
        Logger.info(TAG, "Moving from " + mCurrentState + " to " + state.name());
        if (mCurrentState != state) {
            mCurrentState = state;

            // INITIAL has no case, so moving to it changes no visibility.
            switch (state) {
                case LOADING: {
                    showLoading();
                    break;
                }
                case CONTENT: {
                    updateContentView();
                    break;
                }
            }
        }
        else {
            Logger.info(TAG, "Same state as current, ignoring " + mCurrentState.name());
        }
    }

    /**
     * Show loading view and hide other views.
     */
    private void showLoading() {
        // Without a loading view, this logs and leaves all visibility unchanged.
        if (mLoadingView != null) {
            mLoadingView.setVisibility(VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
        } else {
            Logger.exception(new Exception("RecyclerView is null while trying to show content!"));
        }
    }

    /**
     * Show empty view and hide other views.
     */
    private void showEmpty() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.GONE);
            }
        } else {
            Logger.exception(new Exception("RecyclerView is null while trying to show content!"));
        }
    }

    /**
     * Show Recyclerview and hide other views.
     */
    private void showContent() {
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.GONE);
            }
        } else {
            Logger.exception(new Exception("RecyclerView is null while trying to show content!"));
        }
    }

    /**
     * Set Collectionview mode to selectable or deselectable mode.
     * @param isSelectable - if so set to {@link SelectableViewHolder.Mode#MULTISELECT}
     */
    public void setSelectEnabled(boolean isSelectable) {
        Logger.info(TAG, "Setting CollectionView to select mode " + isSelectable);
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            if (mIsSelectModeEnabled != isSelectable) {
                // The cast relies on the adapter having been set through setAdapter. A full rebind
                // lets every holder pick up the new mode.
                mRecyclerView.setBackgroundResource(isSelectable ? R.color.dark_gray : android.R.color.transparent);
                SelectableAdapter adapter = ((SelectableAdapter) mRecyclerView.getAdapter());
                adapter.setMode(isSelectable ? SelectableViewHolder.Mode.MULTISELECT : SelectableViewHolder.Mode.DEFAULT);
                mRecyclerView.getAdapter().notifyDataSetChanged();
                Logger.info(TAG, "Notify dataset changed...");
            } else {
                Logger.info(TAG, "Same mode set for adapter, ignore...");
            }
            // The flag is stored only when an adapter received the mode.
            mIsSelectModeEnabled = isSelectable;
        } else {
            Logger.warning(TAG, "Trying to set null recyclerview/adapter to select mode");
        }
    }

    /**
     * Return recyclerview stored inside this collection view
     * @return recyclerview stored inside this collection view
     */
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }
    /**
     * Return position of the first visible item in grid
     * @return position of the first visible item
     */
    public int getFirstVisibleItemPosition() {
        // Returns -1 without a layout manager. The cast requires a GridLayoutManager.
        return mRecyclerView != null && mRecyclerView.getLayoutManager() != null
                ? ((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition(): -1;
    }
    /**
     * Scroll at exact position in grid. If position is -1 or not below
     * the layout manager's item count, no scrolling will be done.
     * @param scrollPosition
     */
    public void scrollToPosition(final int scrollPosition) {
        final RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            // getItemCount counts adapter items, not only attached child views.
            final int count = layoutManager.getItemCount();
            if (scrollPosition != -1 && scrollPosition < count) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }
}
