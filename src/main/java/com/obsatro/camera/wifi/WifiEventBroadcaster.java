/*
 * Turns Android Wi-Fi and connectivity broadcasts into sticky EventBus events that describe the
 * adapter state and the connection state. getIntentFilter supplies the actions to register for.
 * onReceive logs every intent through dumpIntent, then branches on the action and reads intent
 * extras, WifiManager connection info or ConnectivityManager network info. It posts a
 * WifiAdapterStateChangedEvent or a WifiConnectionStateChangedEvent with postSticky. Because
 * EventBus keeps the last sticky event of each class, the adapter branch reads that event back and
 * posts only when the state differs. Subscribers that register later still get the most recent
 * state.
 */
package com.obsatro.camera.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.obsatro.camera.wifi.event.WifiAdapterStateChangedEvent;
import com.obsatro.camera.wifi.event.WifiConnectionStateChangedEvent;
import com.obsatro.camera.wifi.event.WifiConnectionStateChangedEvent.State;
import com.obsatro.logger.Logger;
import com.obsatro.util.connectivity.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.Set;

/**
 * Stateless receiver: all state between broadcasts lives in the EventBus sticky events, so each
 * broadcast can be handled separately.
 */
public class WifiEventBroadcaster
    extends BroadcastReceiver
{

    private final static String TAG = "WifiEventBroadcaster";

    /**
     * The action checks form one if/else chain, so each intent runs at most one branch. An action
     * not in the chain is only logged between the BEGIN and END lines.
     */
    @Override
    public void onReceive( Context context, Intent intent )
    {
        Logger.debug( TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> BEGIN INTENT" );
        // Logs the action and all extras before any branch runs, so the raw input is recorded even
        // when no event is posted.
        WifiEventBroadcaster.dumpIntent( intent );

        if( intent.getAction().equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) )
        {
            // WIFI_STATE_UNKNOWN is the fallback for both states when an extra is missing, so the
            // comparison below still has a value to map.
            int currentState = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN );
            int previousState = intent.getIntExtra(
                    WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN );
            // The last posted adapter event is the reference state, not the previous state carried
            // by the intent.
            WifiAdapterStateChangedEvent currentEvent = EventBus.getDefault()
                    .getStickyEvent( WifiAdapterStateChangedEvent.class );

            // Posts when nothing has been posted yet, or when the mapped state differs from the
            // sticky one. For example, a sticky ENABLED and an intent carrying WIFI_STATE_DISABLED
            // passes this check, while a repeat of the stored state is skipped. The network-info
            // check further down runs either way.
            if( ( currentEvent == null )
                    || ( WifiAdapterState.valueOf( currentState ) != currentEvent
                            .getWifiAdapterState() ) )
            {
                Logger.debug( TAG,
                        "Initial EventBus state is "
                                + ( ( currentEvent != null ) ? currentEvent.getWifiAdapterState()
                                        .name() : "null" ) );
                // Logs the sticky state as the "from" value when there is one, and falls back to
                // the intent's previous-state extra only on the first broadcast.
                Logger.debug( TAG,
                        "Wifi state changed from "
                                + ( ( currentEvent != null ) ? currentEvent.getWifiAdapterState()
                                        .name() : WifiAdapterState.valueOf( previousState ).name() )
                                + " to " + WifiAdapterState.valueOf( currentState ).name() );

                // Only the disabled state gets the supplicant probe; every other state is posted
                // as its raw WifiManager integer.
                if( currentState == WifiManager.WIFI_STATE_DISABLED )
                {
                    WifiManager wifiManager = (WifiManager)context
                            .getSystemService( Context.WIFI_SERVICE );
                    // pingSupplicant reports whether the supplicant daemon answers. An answer
                    // while the adapter is disabled is taken to mean that background scanning is
                    // still available.
                    boolean backgroundScanEnabled = wifiManager.pingSupplicant();

                    if( backgroundScanEnabled == true )
                    {
                        Logger.debug( TAG, "Wifi disabled but background scan is still possible." );
                        Logger.warning( TAG,
                                ">>> WifiAdapterStateChanged: DISABLED WITH BACKGROUND SCAN" );
                        // Posts the value of DISABLED_WITH_BACKGROUND_SCAN in place of the raw
                        // disabled code, so subscribers can tell this case from a fully disabled
                        // adapter.
                        EventBus.getDefault().postSticky(
                                new WifiAdapterStateChangedEvent(
                                        WifiAdapterState.DISABLED_WITH_BACKGROUND_SCAN.value() ) );
                    }
                    else
                    {
                        Logger.warning( TAG, ">>> WifiAdapterStateChanged: " + currentState );
                        EventBus.getDefault().postSticky(
                                new WifiAdapterStateChangedEvent( currentState ) );
                    }
                }
                else
                {
                    Logger.error( TAG, ">>> WifiAdapterStateChanged: " + currentState );
                    EventBus.getDefault().postSticky(
                            new WifiAdapterStateChangedEvent( currentState ) );
                }
            }

            // An adapter-state intent may carry network info. If it reports a connection, a
            // CONNECTED event is posted as well, even when no adapter event was posted above.
            NetworkInfo networkInfo = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );

            if( ( networkInfo != null ) && ( networkInfo.isConnected() == true ) )
            {
                Logger.info( TAG, "Wifi is connected: " + networkInfo );
                // The name comes from NetworkInfo.getExtraInfo and no BSSID is passed, unlike the
                // connectivity branch, which reads both from WifiInfo.
                EventBus.getDefault().postSticky(
                        new WifiConnectionStateChangedEvent( State.CONNECTED, networkInfo
                                .getExtraInfo(), null ) );
            }
        }
        else
            if( intent.getAction().equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) )
            {
                Logger.debug( TAG, ">>> " + WifiManager.NETWORK_STATE_CHANGED_ACTION );
                NetworkInfo networkInfo = intent
                        .getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );

                if( networkInfo != null )
                {
                    // CONNECTED needs both the isConnected flag and the detailed CONNECTED state.
                    if( ( networkInfo.isConnected() == true )
                            && ( networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED ) )
                    {
                        Logger.debug( TAG,
                                ">>> WifiConnStateChanged: CONNECTED " + networkInfo.getExtraInfo() );
                        EventBus.getDefault().postSticky(
                                new WifiConnectionStateChangedEvent( State.CONNECTED, networkInfo
                                        .getExtraInfo(), null ) );
                    }
                    else
                        if( ( networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED )
                                && ( networkInfo.getState() == NetworkInfo.State.DISCONNECTED ) )
                        {
                            WifiManager wifiManager = (WifiManager)context
                                    .getSystemService( Context.WIFI_SERVICE );
                            // The connection info from WifiManager supplies the SSID for the log
                            // line and for the INVALID_PSK event.
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            Logger.debug( TAG, "Network " + wifiInfo.getSSID()
                                    + "State and DetailedState are disconnected, Supplicant state: "
                                    + wifiInfo.getSupplicantState().name()
                                    + "NetworkUtil.connected to wifi: "
                                    + NetworkUtil.isConnectedOnWifi( context ) );

                            // A missing supplicant-error extra gives -1, which never equals
                            // ERROR_AUTHENTICATING, so only a reported authentication failure
                            // takes the INVALID_PSK path.
                            int error = intent.getIntExtra(
                                    WifiManager.EXTRA_SUPPLICANT_ERROR, -1 );

                            if( error == WifiManager.ERROR_AUTHENTICATING )
                            {
                                // Bad Password. User shall be notified!
                                Logger.debug( TAG, "ERROR_AUTHENTICATING" );

                                String ssid = null;
                                if( wifiInfo != null )
                                {
                                    ssid = wifiInfo.getSSID();
                                }
                                Logger.error( TAG,
                                        ">>> wifi.STATE_CHANGE WifiConnStateChanged: INVALID PSK "
                                                + ssid );
                                // An authentication failure is posted as INVALID_PSK with the
                                // SSID. The return then skips the DISCONNECTED event and the END
                                // log line.
                                EventBus.getDefault().postSticky(
                                        new WifiConnectionStateChangedEvent( State.INVALID_PSK,
                                                ssid, null ) );
                                return;
                            }

                            // A DISCONNECTED event is posted only when NetworkUtil also finds no
                            // Wi-Fi connection. This keeps a stale broadcast from overwriting a
                            // connection that is already back.
                            boolean isConnected = NetworkUtil.isConnectedOnWifi( context );
                            if( !isConnected )
                            {
                                String ssid = wifiInfo != null ? wifiInfo.getSSID()
                                        : "null wifiinfo";
                                String disconnected_from = ">>> WifiConnStateChanged: DISCONNECTED (FROM) "
                                        + ssid;

                                ssid = ( disconnected_from == null ) ? "null ssid"
                                        : ssid;
                                Logger.warning( TAG, disconnected_from );

                                // No SSID is passed here. The fourth argument records
                                // NETWORK_STATE_CHANGED_ACTION as the source, and the connectivity
                                // branch passes CONNECTIVITY_ACTION in the same position.
                                EventBus.getDefault()
                                        .postSticky(
                                                new WifiConnectionStateChangedEvent(
                                                        State.DISCONNECTED, null, null,
                                                        WifiManager.NETWORK_STATE_CHANGED_ACTION ) );
                            }
                        }
                }
            }
            else
                if( intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION ) )
                {
                    Logger.error( TAG, ">>> " + ConnectivityManager.CONNECTIVITY_ACTION );

                    ConnectivityManager connectivityManager = (ConnectivityManager)context
                            .getSystemService( Context.CONNECTIVITY_SERVICE );

                    NetworkInfo[] result = connectivityManager.getAllNetworkInfo();
                    for( int i = 0; i < result.length; i++ )
                    {
                        if( result[i].getType() == ConnectivityManager.TYPE_WIFI )
                        {

                            // Both states must be CONNECTED. The SSID and BSSID are then read live
                            // from WifiManager, not from the broadcast.
                            if( ( result[i].getState() == NetworkInfo.State.CONNECTED )
                                    && ( result[i].getDetailedState() == NetworkInfo.DetailedState.CONNECTED ) )
                            {
                                Logger.debug( TAG, "State connected, DetailedState connected" );
                                WifiManager wifiManager = (WifiManager)context
                                        .getSystemService( Context.WIFI_SERVICE );
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                Logger.info( TAG,
                                        ">>> WifiConnStateChanged: CONNECTED (TO_ "
                                                + wifiInfo.getSSID() + "  Supplicant: "
                                                + wifiInfo.getSupplicantState().name() );
                                EventBus.getDefault()
                                        .postSticky(
                                                new WifiConnectionStateChangedEvent( State.CONNECTED,
                                                        wifiInfo.getSSID(), wifiInfo.getBSSID() ) );
                            }
                            else
                                if( ( result[i].getState() == NetworkInfo.State.DISCONNECTED )
                                        && ( result[i].getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED ) )
                                {
                                    WifiManager wifiManager = (WifiManager)context
                                            .getSystemService( Context.WIFI_SERVICE );
                                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                    Logger.info( TAG, "State and DetailedState are disconnected" );
                                    // Without connection info or an SSID, a DISCONNECTED event is
                                    // posted with no network name.
                                    if( ( wifiInfo == null ) || wifiInfo.getSSID() == null )
                                    {
                                        Logger.info( TAG, "Either WifiInfo or SSID is null" );
                                        Logger.warning( TAG,
                                                ">>> WifiConnStateChanged: DISCONNECTED (FROM) "
                                                        + ( wifiInfo != null ? wifiInfo.getSSID()
                                                                : "null" ) );
                                        EventBus.getDefault()
                                                .postSticky(
                                                        new WifiConnectionStateChangedEvent(
                                                                State.DISCONNECTED, null, null,
                                                                ConnectivityManager.CONNECTIVITY_ACTION ) );
                                    }
                                    else
                                    {
                                        String ssid = wifiInfo.getSSID();
                                        SupplicantState supplicantState = wifiInfo
                                                .getSupplicantState();
                                        // The authentication error is checked only while the
                                        // supplicant itself reports DISCONNECTED. In any other
                                        // supplicant state the code goes straight to a
                                        // DISCONNECTED event with the SSID.
                                        if( supplicantState == SupplicantState.DISCONNECTED )
                                        {

                                            int error = intent.getIntExtra(
                                                    WifiManager.EXTRA_SUPPLICANT_ERROR, -1 );

                                            if( error == WifiManager.ERROR_AUTHENTICATING )
                                            {
                                                // Bad Password. User shall be notified!
                                                Logger.debug( TAG, "ERROR_AUTHENTICATING" );
                                                Logger.error( TAG,
                                                        ">>> WifiConnStateChanged: INVALID PSK "
                                                                + ssid );
                                                // Posting INVALID_PSK returns at once. That ends the
                                                // loop, so any later Wi-Fi entries are not looked
                                                // at, and the END log line is skipped.
                                                EventBus.getDefault()
                                                        .postSticky(
                                                                new WifiConnectionStateChangedEvent(
                                                                        State.INVALID_PSK,
                                                                        ssid,
                                                                        null ) );
                                                return;
                                            }
                                        }

                                        // Reached after a non-authentication error, a missing
                                        // error extra or a supplicant state other than
                                        // DISCONNECTED. The event keeps the last known SSID.
                                        Logger.warning( TAG,
                                                ">>> WifiConnStateChanged: DISCONNECTED (FROM) "
                                                        + ssid );
                                        EventBus.getDefault()
                                                .postSticky(
                                                        new WifiConnectionStateChangedEvent(
                                                                State.DISCONNECTED, ssid, null,
                                                                ConnectivityManager.CONNECTIVITY_ACTION ) );
                                    }
                                }
                        }
                    }
                }
                else
                    if( intent.getAction().equals( WifiManager.SUPPLICANT_STATE_CHANGED_ACTION ) )
                    {
                        Logger.debug( TAG, "!!! SUPPLICANT STATE CHANGED EVENT !!!" );
                        WifiManager wifiManager = (WifiManager)context
                                .getSystemService( Context.WIFI_SERVICE );
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // Both stay null when WifiManager returns no connection info, and the
                        // events below then carry null names.
                        String ssid = null;
                        String bssid = null;
                        if( wifiInfo != null )
                        {
                            ssid = wifiInfo.getSSID();
                            bssid = wifiInfo.getBSSID();
                        }
                        // The supplicant-connected flag is only logged and does not affect which
                        // event is posted.
                        boolean supplicantConnected = intent
                                .getBooleanExtra( WifiManager.EXTRA_SUPPLICANT_CONNECTED, false );
                        Logger.debug( TAG, ssid + " Supplicant connected state: "
                                + supplicantConnected );
                        SupplicantState supplicantState = (SupplicantState)intent
                                .getParcelableExtra( WifiManager.EXTRA_NEW_STATE );
                        Logger.debug( TAG, "supplicant state:" + supplicantState );
                        int error = intent
                                .getIntExtra( WifiManager.EXTRA_SUPPLICANT_ERROR, -1 );

                        // An authentication error wins over the new supplicant state. INVALID_PSK
                        // is posted with both SSID and BSSID, and the state switch is not reached.
                        if( error == WifiManager.ERROR_AUTHENTICATING )
                        {
                            // Bad Password. User shall be notified!
                            Logger.debug( TAG, "ERROR_AUTHENTICATING" );
                            Logger.error( TAG, ">>> WifiConnStateChanged: INVALID PSK " + ssid
                                    + " " + bssid );
                            EventBus.getDefault().postSticky(
                                    new WifiConnectionStateChangedEvent( State.INVALID_PSK, ssid,
                                            bssid ) );
                        }
                        else
                        {

                            // Only COMPLETED posts an event. DISCONNECTED is just logged, because
                            // disconnection events come from the network and connectivity
                            // branches, and every other supplicant state is ignored.
                            switch( supplicantState )
                            {
                            case DISCONNECTED:
                                Logger.debug( TAG, "SUPPLICANT WIFI DISCONNECTED" );
                                break;
                            case COMPLETED:
                                Logger.error( TAG, ">>> WifiConnStateChanged: COMPLETED " + ssid
                                        + " " + bssid );
                                // COMPLETED carries the SSID and BSSID of the current connection
                                // info. Subscribers receive it apart from CONNECTED, which comes
                                // from the other branches.
                                EventBus.getDefault().postSticky(
                                        new WifiConnectionStateChangedEvent( State.COMPLETED, ssid,
                                                bssid ) );
                                break;
                            default:
                                break;
                            }
                        }
                    }

        // Reached on every path except the three INVALID_PSK returns in the network-state and
        // connectivity branches.
        Logger.debug( TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> END INTENT" );
    }

    /**
     * Builds a new filter on each call that holds the adapter-state, connectivity and
     * supplicant-state actions. The receiver only sees the actions of the filter it is registered
     * with.
     */
    public static IntentFilter getIntentFilter()
    {
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
        wifiFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION ); // "android.net.conn.CONNECTIVITY_CHANGE"
        wifiFilter.addAction( WifiManager.SUPPLICANT_STATE_CHANGED_ACTION );
        return wifiFilter;
    }

    /**
     * Logs the action and then one "[key=value]" line per extra, in the bundle's key order. An
     * intent without extras logs only the start, action and end lines.
     */
    private static void dumpIntent( Intent i )
    {
        Logger.debug( TAG, "Dumping Intent start" );
        Logger.debug( TAG, "Action: " + i.getAction() );

        Bundle bundle = i.getExtras();
        if( bundle != null )
        {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while( it.hasNext() )
            {
                String key = it.next();
                Logger.debug( TAG, "[" + key + "=" + bundle.get( key ) + "]" );
            }
        }
        Logger.debug( TAG, "Dumping Intent end" );
    }
}
