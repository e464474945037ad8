/*
 * Broadcast receiver that restarts the VPN from scratch when a schedule broadcast carries a
 * non-empty paused.vpn extra and the VPN is not already active.
 */
package com.calrilor.safernet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.Utils;

import de.blinkt.openvpn.core.VpnStatus;

public class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String pausedVpn = intent.getStringExtra("paused.vpn");
        Utils.log("SCHEDULE-JOB: " + pausedVpn);
        // The extra's value is only logged and tested for emptiness; a missing extra does nothing.
        if (!Utils.isEmptyString(pausedVpn)) {
            startVpn(context);
        }
    }

    private void startVpn(Context context) {
        if (!VpnStatus.isVPNActive()) {
            // Startup errors are logged and swallowed, so the receiver does not crash.
            try {
                StartVpnFromStratchUtil.create(context, "From Schedule Receiver").startVPNFromStratch();
            } catch (Exception ex) {
                Utils.log("ERR", ex);
            }
        }
    }
}
