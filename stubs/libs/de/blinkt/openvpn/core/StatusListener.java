// Stand-in for ics-openvpn's StatusListener: writes every VPN state change of this process to the log.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StatusListener implements VpnStatus.StateListener {

    private String packageName;

    /**
     * This only logs; the library's StatusListener binds OpenVPNStatusService to relay states from
     * the VPN process.
     */
    public void init(Context c) {
        packageName = c.getPackageName();
        VpnStatus.addStateListener(this);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        Log.i("OpenVPNStatus", packageName + ": " + state + " (" + level + ") " + logmessage);
    }

    @Override
    public void setConnectedVPN(String uuid) {
        Log.i("OpenVPNStatus", packageName + ": connected profile " + uuid);
    }
}
