// Stand-in for ics-openvpn's Preferences: the app's default shared preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    public static SharedPreferences getDefaultSharedPreferences(Context c) {
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
