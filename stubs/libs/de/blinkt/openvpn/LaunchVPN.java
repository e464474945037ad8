// Stand-in for ics-openvpn's LaunchVPN: starts the VPN of the given (or last connected) profile and finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        if (uuid == null)
            uuid = VpnStatus.getLastConnectedVPNProfile();
        VpnProfile profile = uuid != null ? ProfileManager.get(this, uuid) : null;
        if (profile == null)
            profile = ProfileManager.getLastConnectedProfile(this);
        // Starts the service at once, with no VpnService.prepare consent or password prompt, both
        // of which the library's LaunchVPN can show.
        if (profile != null)
            VPNLaunchHelper.startOpenVpn(profile, this);
        else
            VpnStatus.logInfo("No VPN profile to launch");
        finish();
    }
}
