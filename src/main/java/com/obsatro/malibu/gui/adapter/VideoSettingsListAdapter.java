/*
 * Backs a list of camera settings rows with TTListItem views, each showing a title and, when its
 * CameraSettingsItem provides them, a subtitle, an image and an on/off switch. reloadDataSet swaps
 * in a new list and refreshes the views, and getView rebinds a recycled or new row from the item
 * at that position. Flipping a row's switch writes the new state into its item and then reports
 * the position to the registered OnItemSwitchChangeListener.
 */
package com.obsatro.malibu.gui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.obsatro.fitui.view.item.TTListItem;
import com.obsatro.malibu.model.CameraSettingsItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoSettingsListAdapter extends BaseAdapter
{
    private ArrayList<CameraSettingsItem> mDataSet = new ArrayList<CameraSettingsItem>();

    /**
     * Held weakly, so the adapter does not keep the listener alive. Once the listener is
     * collected, switch changes are still stored on the items but no callback is made.
     */
    private WeakReference<OnItemSwitchChangeListener> mOnItemSwitchChangeListener;

    public void reloadDataSet(final ArrayList<CameraSettingsItem> dataSet)
    {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(final int position)
    {
        // A disabled item makes its row non-clickable in the list, matching the disabled look set
        // in getView.
        return mDataSet.get(position).isEnabled();
    }

    @Override
    public int getCount()
    {
        return mDataSet.size();
    }

    @Override
    public Object getItem(final int i)
    {
        return (mDataSet != null && mDataSet.size() > 0) ? mDataSet.get(i) : null;
    }

    @Override
    public long getItemId(final int i)
    {
        return 0;
    }

    @Override
    public View getView(final int pos, final View conv, final ViewGroup parent)
    {
        TTListItem listItem = null;

        if (conv != null)
        {
            listItem = (TTListItem) conv;
        }
        else
        {
            listItem = new TTListItem(parent.getContext());
        }

        // A recycled row may still show another item's subtitle, image or switch. Every optional
        // part is therefore hidden here and shown again below only if this item needs it.
        listItem.setTitleTextVisible(true);
        listItem.setSubtitleTextVisible(false);
        listItem.setPrimaryImageVisible(false);
        listItem.setSecondaryImageVisible(false);

        final CameraSettingsItem cameraSettingsItem = mDataSet.get(pos);
        listItem.setTitleText(cameraSettingsItem.getTitle());
        listItem.setEnabled(cameraSettingsItem.isEnabled());

        if (cameraSettingsItem.getSubtitle() != null && !cameraSettingsItem.getSubtitle().equals(""))
        {
            listItem.setSubtitleTextVisible(true);
            listItem.setSubtitleText(cameraSettingsItem.getSubtitle());
        }

        // 0 is never a valid Android resource id, so it means the item has no image.
        if (cameraSettingsItem.getImageName() != 0)
        {
            listItem.setPrimaryImageVisible(true);
            listItem.setPrimaryImageResource(cameraSettingsItem.getImageName());
        }

        if (cameraSettingsItem.isCheckable())
        {
            listItem.setSwitchVisible(true);
            // The old listener is detached before the checked state is set. Otherwise
            // setSwitchChecked on a recycled row would fire the previous item's callback and
            // change that item.
            listItem.setSwitchOnCheckedChangeListener(null);
            listItem.setSwitchChecked(cameraSettingsItem.isChecked());

            listItem.setSwitchOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked)
                {
                    // Skips calls where the stored state already matches, so only real toggles are
                    // written and reported.
                    if (cameraSettingsItem.isChecked() != checked)
                    {
                        cameraSettingsItem.setChecked(checked);
                        if (mOnItemSwitchChangeListener != null && mOnItemSwitchChangeListener.get() != null)
                        {
                            mOnItemSwitchChangeListener.get().onItemSwitchChange(pos, checked);
                        }
                    }
                }
            });
        }
        else
        {
            listItem.setSwitchVisible(false);
        }
        return listItem;
    }

    public void setEnabled(final boolean isEnabled)
    {
        // Only the items' flags change here. Rows pick up the new state through isEnabled and the
        // next getView.
        for (CameraSettingsItem cameraSettingsItem : mDataSet)
        {
            cameraSettingsItem.setEnabled(isEnabled);
        }
    }

    public void setOnItemSwitchChangeListener(final OnItemSwitchChangeListener onItemSwitchChangeListener)
    {
        this.mOnItemSwitchChangeListener = new WeakReference<OnItemSwitchChangeListener>(onItemSwitchChangeListener);
    }

    public interface OnItemSwitchChangeListener
    {
        void onItemSwitchChange(final int itemPosition, final boolean checked);
    }
}
