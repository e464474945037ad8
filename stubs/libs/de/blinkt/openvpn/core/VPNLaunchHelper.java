// Stand-in for ics-openvpn's VPNLaunchHelper: starts OpenVPNService for a profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        // The service looks the profile up by UUID, so it must be known to the ProfileManager.
        if (ProfileManager.get(context, profile.getUUIDString()) == null)
            ProfileManager.saveProfile(context, profile);
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
