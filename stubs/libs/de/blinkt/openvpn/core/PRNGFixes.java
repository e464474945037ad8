// Stand-in for ics-openvpn's PRNGFixes: the SecureRandom fixes concern Android 4.1-4.3 only.
package de.blinkt.openvpn.core;

import android.os.Build;

public final class PRNGFixes {

    private PRNGFixes() {
    }

    /**
     * Nothing to fix from API 19 on, where the platform PRNG is seeded properly. Older platforms
     * are not supported by this build, so the call reports them and does nothing else.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            VpnStatus.logInfo("PRNG fixes for API " + Build.VERSION.SDK_INT + " are not available");
    }
}
