// Stand-in for the Samsung Knox SDK's RestrictionPolicy: the safe-mode setting, kept in SharedPreferences.
package com.samsung.android.knox.restriction;

import android.content.SharedPreferences;

public class RestrictionPolicy {

    private final SharedPreferences prefs;

    public RestrictionPolicy(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean allowSafeMode(boolean allow) {
        return prefs.edit().putBoolean("safemode.allowed", allow).commit();
    }

    public boolean isSafeModeAllowed() {
        return prefs.getBoolean("safemode.allowed", true);
    }
}
