/*
 * Shows pairing progress as a progress ring with a centred icon, changing the ring drawable, the
 * icon and the rotation for each of the four PairingState values. The base progress bar's hooks
 * add the icon view and set the tap-to-connect look as the starting state. setState hands each
 * state to one private method.
 */
package com.obsatro.malibu.viewkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obsatro.fitui.view.StateProgressBar;

public class PairingProgressBar extends StateProgressBar {

    public enum PairingState {
        TAP_TO_CONNECT,
        SEARCHING,
        CONNECTING,
        READY_TO_GO;
    }

    ImageView mIcon;

    public PairingProgressBar(Context activity) {
        super(activity);
    }

    public PairingProgressBar(Context activity, AttributeSet attrs) {
        super(activity, attrs);
    }

    public PairingProgressBar(Context activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
    }

    @Override
    protected void initAdditionalViews(Context context) {
        // The icon is sized to the whole view and centred, so it draws inside the ring.
        mIcon = new ImageView(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(mIcon, params);
    }

    public void setState(PairingState pairingState) {
        switch (pairingState) {
            case TAP_TO_CONNECT:
                tapToConnect();
                break;
            case SEARCHING:
                searching();
                break;
            case CONNECTING:
                connecting();
                break;
            case READY_TO_GO:
                readyToGo();
                break;
        }
    }

    /**
     * The ring is stopped before it becomes the plain circle, so going back from the searching
     * state leaves nothing spinning.
     */
    private void tapToConnect() {
        stopRotation();
        setProgressBarDrawable(R.drawable.ic_pairing_circle);
        mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pairing_wifi));
    }

    private void searching() {
        setProgressBarDrawable(R.drawable.ic_pairing_spinner);
        mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pairing_wifi));
        startRotation();
    }

    /**
     * Only the icon changes here. Coming from SEARCHING keeps the spinner drawable turning, while
     * coming from any other state keeps whatever ring and rotation were already in place.
     */
    private void connecting() {
        mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pairing_camerablack));
    }

    private void readyToGo() {
        // Rotation left over from the searching state is stopped, so the check mark shows on a
        // still circle.
        stopRotation();
        setProgressBarDrawable(R.drawable.ic_pairing_circle);
        mIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_pairing_checkmark));
    }

    @Override
    protected void setInitialState() {
        setState(PairingState.TAP_TO_CONNECT);
    }
}
