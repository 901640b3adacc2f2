/*
 * Carries a Wi-Fi connection change as an event: a State value, the SSID and BSSID, and optionally
 * the action of the intent behind it, each read back through a getter.
 */
package com.obsatro.camera.wifi.event;

public class WifiConnectionStateChangedEvent
{

    State mState;

    String mSsid;

    String mBssid;

    String mIntentAction;

    public WifiConnectionStateChangedEvent(final State state, final String ssid, final String bssid, final String intentAction)
    {
        // Sets the shared fields first; the three-argument constructor never sets mIntentAction,
        // so getAction returns null for events built that way.
        this(state, ssid, bssid);
        mIntentAction = intentAction;
    }

    public WifiConnectionStateChangedEvent(final State state, final String ssid, final String bssid)
    {
        mState = state;
        mSsid = ssid;
        mBssid = bssid;
    }

    public State getDetailedState()
    {
        return mState;
    }

    public String getSsid()
    {
        return mSsid;
    }

    public String getBssid()
    {
        return mBssid;
    }

    public String getAction()
    {
        return mIntentAction;
    }

    public enum State
    {
        CONNECTED,
        DISCONNECTED,
        INVALID_PSK,
        COMPLETED
    }
}
