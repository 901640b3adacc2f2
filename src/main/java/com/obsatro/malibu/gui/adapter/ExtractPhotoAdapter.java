/*
 * Shows one thumbnail per URL in a RecyclerView and marks a single active row with a playing
 * overlay. Each holder forwards item and share clicks to the listener with the row's current
 * layout position. An item click also moves the active marker and rebinds the old and new rows.
 * Recycling cancels the holder's pending image load and shows the placeholder again, and
 * resetPreviewOverlay clears the marker.
 */
package com.obsatro.malibu.gui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsatro.camera.util.ImageLoader;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.viewkit.ExtractPhotoThumbnailView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for extracted photo thumbnails. Keeps track of the active item, which shows the
 * playing overlay.
 */
public class ExtractPhotoAdapter extends RecyclerView.Adapter<ExtractPhotoAdapter.ViewHolder> {
    private static final String TAG = "ExtractPhotoAdapter";
    private final List<String> mData;
    private OnExtractPhotoActionsListener mOnExtractPhotoActionsListener;
    /**
     * -1 means no row is active.
     */
    private int mActiveItem = -1;

    public ExtractPhotoAdapter(ArrayList<String> data,
                               OnExtractPhotoActionsListener onExtractPhotoActionsListener) {
        // The URLs are copied, so later changes to the caller's list do not change the rows.
        mData = new ArrayList<String>(data);
        mOnExtractPhotoActionsListener = onExtractPhotoActionsListener;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancelling the load before the holder is reused keeps a late image from landing in a row
        // that now shows another URL.
        holder.recycle();
        super.onViewRecycled(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.extract_photos_thumbnail_container,
                parent, false);
        ViewHolder holder = new ViewHolder(itemView);
        // Every holder gets the same listener when it is created, because bindModel only sets the
        // URL.
        holder.setOnExtractPhotoActionsListener(mOnExtractPhotoActionsListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindModel(mData.get(position));
        // Rebinding the active row is how the overlay appears after notifyItemChanged.
        if (position == mActiveItem) {
            holder.mThumbnalView.showPlayingOverlay(true);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void resetPreviewOverlay() {
        // The old index is read before it is cleared so that its row can be rebound without the
        // overlay.
        int position = mActiveItem;
        mActiveItem = -1;
        notifyItemChanged(position);
    }

    /**
     * Interface definition for callbacks to be invoked when an item view of the list or its
     * share button has been clicked.
     */
    public interface OnExtractPhotoActionsListener {

        void onItemClicked(View v, int position);

        void onShareItemClicked(View v, int position);
    }

    /**
     * A non-static inner class, so the click handlers can read and change mActiveItem and call the
     * adapter's notify methods.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ExtractPhotoThumbnailView mThumbnalView;
        private OnExtractPhotoActionsListener mOnExtractPhotoActionsListener;

        public ViewHolder(View itemView) {
            super(itemView);

            mThumbnalView = (ExtractPhotoThumbnailView) itemView.findViewById(R.id.card_content);

            mThumbnalView.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnExtractPhotoActionsListener != null) {
                        // The position is read at click time, so it matches the row's current
                        // place in the layout.
                        mOnExtractPhotoActionsListener.onShareItemClicked(v, getLayoutPosition());
                    }
                }
            });

            mThumbnalView.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getLayoutPosition();
                    if (mOnExtractPhotoActionsListener != null) {
                        mOnExtractPhotoActionsListener.onItemClicked(v, pos);
                    }
                    // Clicking the row that is already active only calls the listener. With row 2
                    // active, a click on row 5 sets the marker to 5 and rebinds rows 2 and 5.
                    if (pos != mActiveItem) {
                        int oldPos = mActiveItem;
                        mActiveItem = pos;
                        // On the first click the marker is still -1, so there is no old row to
                        // rebind.
                        if (oldPos >= 0) {
                            Logger.info(TAG, "Notifying change for old position = " + oldPos);
                            notifyItemChanged(oldPos);
                        }
                        Logger.info(TAG, "Notifying change for new position =" + mActiveItem);
                        notifyItemChanged(mActiveItem);
                    }
                }
            });
        }

        public void bindModel(String url) {
            mThumbnalView.setThumbnailUrl(url);
            int[] size = mThumbnalView.getThumbnailImageDimens();
            // The image is loaded at half the view's size, so a 200 by 150 view asks for 100 by
            // 75. The image view's current drawable is passed along with it.
            ImageLoader
                    .getInstance()
                    .loadImage(
                            mThumbnalView.getThumbnailUrl(),
                            mThumbnalView.getThumbnailImageView(),
                            mThumbnalView.getThumbnailImageView().getDrawable(),
                            size[0] / 2, size[1] / 2);
        }

        public void recycle() {
            // Hiding the overlay, cancelling the load and showing the placeholder leave the row
            // blank before it shows another URL.
            mThumbnalView.hidePlayingOverlay();
            ImageLoader.getInstance().cancelForImageView(mThumbnalView.getThumbnailImageView());
            mThumbnalView.showPlaceholder();
        }

        public void setOnExtractPhotoActionsListener(OnExtractPhotoActionsListener onExtractPhotoActionsListener) {
            mOnExtractPhotoActionsListener = onExtractPhotoActionsListener;
        }
    }
}
