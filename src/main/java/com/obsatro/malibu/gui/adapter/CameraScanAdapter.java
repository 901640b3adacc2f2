/*
 * Fills a list view with one row per Camera, showing its name and a separator line.
 * updateCameraList swaps in a copy of the given cameras and asks the view to redraw, and clear
 * empties the list and invalidates it. getView reuses recycled rows through a ViewHolder kept in
 * the row's tag, then fills the name and separator for the camera at that position.
 */
package com.obsatro.malibu.gui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obsatro.camera.model.Camera;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.viewkit.CameraProgressBar;

import java.util.ArrayList;
import java.util.Collection;

public class CameraScanAdapter extends BaseAdapter {

    private static final String TAG = "CameraScanAdapter";

    /**
     * Starts empty, so the count is zero until the first update; updateCameraList replaces the
     * whole list rather than editing it.
     */
    private ArrayList<Camera> mAdapterList = new ArrayList<>();

    private Context mContext;

    private LayoutInflater mInflater;

    public CameraScanAdapter(Activity mActivity) {
        // The application context is kept only for the typeface lookup in getView, while inflation
        // uses the activity's own inflater.
        mContext = mActivity.getApplicationContext();
        mInflater = mActivity.getLayoutInflater();
    }

    public void updateCameraList(Collection<? extends Camera> cameras) {
        // The ArrayList constructor copies the elements, so later changes to the caller's
        // collection do not reach the rows; a null collection throws here.
        mAdapterList = new ArrayList<Camera>(cameras);
        notifyDataSetChanged();
    }

    public Camera getCamera(int position) {
        return mAdapterList.get(position);
    }

    public boolean hasCamera(Camera camera) {
        // Matching goes through Camera.equals, as ArrayList.contains does.
        return mAdapterList.contains(camera);
    }

    public void clear() {
        mAdapterList.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return mAdapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAdapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so ids do not follow a camera when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        if (view == null) {
            view = mInflater.inflate(R.layout.item_camera_scan, null);

            viewHolder = new ViewHolder();
            viewHolder.cameraProgressBar = (CameraProgressBar) view.findViewById(R.id.camera_progress_bar);
            viewHolder.cameraName = (TextView) view.findViewById(R.id.watch_name);
            // The typeface is set only when a row is first inflated, because a reused row keeps
            // it.
            viewHolder.cameraName.setTypeface(Typefaces.get(mContext, Typefaces.Font.GOTHAM_BOLD));

            viewHolder.separator = view.findViewById(R.id.item_separator);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Camera camItem = mAdapterList.get(position);

        String deviceName = camItem.getName();
        // With a null or empty name the label is cleared, so a reused row shows no name.
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.cameraName.setText(deviceName);
        } else {
            viewHolder.cameraName.setText("");
            Logger.error(TAG, "Can't get camera name.");
        }

        // Every row but the last shows a separator; with three cameras, rows 0 and 1 show it and
        // row 2 hides it.
        if (position < mAdapterList.size() - 1) {
            viewHolder.separator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.separator.setVisibility(View.GONE);
        }

        return view;
    }

    private static class ViewHolder {
        CameraProgressBar cameraProgressBar;
        TextView cameraName;
        View separator;
    }
}
