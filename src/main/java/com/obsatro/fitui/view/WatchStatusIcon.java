/*
 * Square image view that shows a device status icon picked by two values: a device type (WATCH,
 * BAND or UNKNOWN) and a connection state. Each type constant maps the three states to drawable
 * ids, and UNKNOWN maps all of them to 0. setState stores the state and shows the drawable for the
 * current type, while setType stores the type and reapplies the stored state. Because of that, the
 * two can be set in either order. A new icon starts as type UNKNOWN in state DISCONNECTED.
 */
package com.obsatro.fitui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.obsatro.malibu.viewkit.R;

public class WatchStatusIcon extends SquareImageView
{

    public enum WatchStatusIconType
    {
        UNKNOWN{
            @Override
            public int getConnectedResourceId()
            {
                // 0 is never a valid resource id, so an UNKNOWN icon has no drawable in any state.
                return 0;
            }

            @Override
            public int getDisconnectedResourceId()
            {
                return 0;
            }

            @Override
            public int getUploadingResourceId()
            {
                return 0;
            }

        }, WATCH {
            @Override
            public int getConnectedResourceId()
            {
                return R.drawable.ic_status_watch_connected_normal;
            }

            @Override
            public int getDisconnectedResourceId()
            {
                return R.drawable.ic_status_watch_disconnected_normal;
            }

            @Override
            public int getUploadingResourceId()
            {
                return R.drawable.ic_status_watch_upload;
            }

        }, BAND{
            @Override
            public int getConnectedResourceId()
            {
                return R.drawable.ic_status_band_connected_normal;
            }

            @Override
            public int getDisconnectedResourceId()
            {
                return R.drawable.ic_status_band_disconnected_normal;
            }

            @Override
            public int getUploadingResourceId()
            {
                return R.drawable.ic_status_band_upload;
            }

        };

        public abstract int getConnectedResourceId();

        public abstract int getDisconnectedResourceId();

        public abstract int getUploadingResourceId();
    }

    public enum WatchStatusIconState
    {
        CONNECTED,
        DISCONNECTED,
        UPLOADING
    }

    /**
     * Defaults to UNKNOWN so the constructor's setState has a type to look up; the constructor
     * then sets mWatchStatusState to DISCONNECTED.
     */
    WatchStatusIconType mWatchStatusType = WatchStatusIconType.UNKNOWN;
    WatchStatusIconState mWatchStatusState;

    public WatchStatusIcon(Context context)
    {
        this(context, null);
    }

    public WatchStatusIcon(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.watchStatusIconStyle);
    }

    public WatchStatusIcon(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();

    }

    private void initView()
    {
        setState(WatchStatusIconState.DISCONNECTED);

    }

    /**
     * Set current state of the WatchStatusIcon
     *
     * @param state
     */
    public void setState(WatchStatusIconState state)
    {
        mWatchStatusState = state;
        // Switching on a null enum throws NullPointerException, so state must not be null; this
        // also applies to setType when no state has been stored.
        switch (state)
        {
            case CONNECTED:
                // For example, type BAND in state CONNECTED shows ic_status_band_connected_normal.
                setImageResource(mWatchStatusType.getConnectedResourceId());
                break;
            case DISCONNECTED:
                setImageResource(mWatchStatusType.getDisconnectedResourceId());
                break;
            case UPLOADING:
                setImageResource(mWatchStatusType.getUploadingResourceId());
                break;
        }
    }

    /**
     * Set the proper WatchType
     *
     * @param type
     */
    public void setType(WatchStatusIconType type)
    {
        mWatchStatusType = type;
        // Reapplies the stored state so the image changes at once; for example, going from UNKNOWN
        // to WATCH while DISCONNECTED shows ic_status_watch_disconnected_normal.
        setState(mWatchStatusState);
    }
}
