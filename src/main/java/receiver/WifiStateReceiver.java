/*
 * Passes the Wi-Fi, hotspot and Wi-Fi Direct broadcasts that WifiMainFragment registers for on to
 * the fragment: P2P on/off, the peer list and the connection info (both asked of the P2P manager),
 * this device's details, hotspot on/off, Wi-Fi on/off and a dropped connection.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.lanlera.shareapps.wifi.WifiMainFragment;

public class WifiStateReceiver extends BroadcastReceiver {
    /** The hotspot state extra and its enabled value, as WifiManager sends them. */
    private static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final WifiMainFragment fragment;

    public WifiStateReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiMainFragment fragment) {
        this.manager = manager;
        this.channel = channel;
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            fragment.onWifiP2pChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            manager.requestPeers(channel, fragment);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                // Connected to a peer: the group owner's address comes with the connection info.
                manager.requestConnectionInfo(channel, fragment);
            } else {
                fragment.onNetworkDisconnected();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            if (device != null) {
                fragment.logThisDevice(device);
            }
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            fragment.onWifiApStateChanged();
            fragment.onHotspotEnabledChanged(intent.getIntExtra(EXTRA_WIFI_AP_STATE, -1) == WIFI_AP_STATE_ENABLED);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            fragment.onWifiEnabledChanged(WifiMainFragment.isWifiConnected(context));
        }
    }
}
