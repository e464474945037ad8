/*
 * Starts the VPN on request, tagging each attempt with a reason string. create supplies the
 * Context, and startVPNFromStratch adds the reason to a static queue. It goes on only when
 * StateSender's last status is not connected, unknown or paused. It then looks up a VPN profile
 * asynchronously and starts it, but only when an app profile exists. StateSender empties the queue
 * once the VPN reaches connected or not connected.
 */
package com.calrilor.safernet.tools;

import android.content.Context;

import com.calrilor.safernet.model.ProfileDto;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.LinkedList;
import java.util.Queue;

public class StartVpnFromStratchUtil {
    /**
     * Shared by all instances; reasons are only logged and cleared here.
     */
    private static Queue<String> launchRequests = new LinkedList<>();
    private Context context;
    private String reason;

    public StartVpnFromStratchUtil(String reason) {
        this.reason = reason;
    }

    /**
     * The constructor leaves context null, so this factory is the way to get an instance that can
     * start the VPN.
     */
    public static StartVpnFromStratchUtil create(Context context, String reason) {
        StartVpnFromStratchUtil inst = new StartVpnFromStratchUtil(reason);
        inst.context = context;
        return inst;
    }

    public static void clearLaunchRequests() {
        Utils.log("REASON", "LAUNCH-REQUESTS: " + launchRequests);
        launchRequests.clear();
    }

    public void startVPNFromStratch() {
        launchRequests.add(reason);
        Utils.log("REASON", "reqs: " + launchRequests);
        ConnectionStatus connectionState = StateSender.getLasConnectionStatus();

        // Any other status, such as a connection in progress, ignores the request; its reason
        // stays queued until StateSender clears it.
        if (!Utils.in(connectionState,
                new ConnectionStatus[]{ConnectionStatus.LEVEL_NOTCONNECTED,
                        ConnectionStatus.UNKNOWN_LEVEL,
                        ConnectionStatus.LEVEL_VPNPAUSED})) {
            Utils.log("REASON", "Lauch request ignored: " + reason + ", due to the VPN status: " + connectionState);
            return;
        }

        Utils.log("REASON", "Starting VPN with '" + reason + "'");

        Utils.findVpnProfile(context, new Utils.IVpnProfileFinder() {
            @Override
            public void onFound(VpnProfile profile) {
                Utils.log("REASON", "VpnProfile: " + profile.mName);

                startVPN(profile);
            }

            // On a lookup failure nothing is started and the reason stays in the queue.
            @Override
            public void onError(String txt) {
            }
        });
    }

    /**
     * Tries to restore a missing profile from disk, which also builds and caches a device. The VPN
     * profile is then renamed after the app profile's title, e.g. "Kids" becomes "[ Kids ]", saved
     * and started. With no app profile it only logs.
     */
    private void startVPN(VpnProfile vp) {
        Utils.log("VPN STARTING ...");
        if (Space.storage.getProfileDto(context) == null) {
            ProfileDto prf = Space.storage.read(context, "active.profile",
                    ProfileDto.class);

            if (prf != null) {
                Space.storage.createDeviceDto(prf, context);
            }
        }

        Utils.log("VPN STARTING 1...");
        if (Space.storage.getProfileDto(context) != null) {
            vp.mName = "[ " + Space.storage.getProfileDto(context).title + " ]";
            Utils.getPM(context);

            ProfileManager.saveProfile(context, vp);
            Utils.startVPN(reason, vp, context);
        } else {
            Utils.log("Need to login and bind");
        }
    }
}
