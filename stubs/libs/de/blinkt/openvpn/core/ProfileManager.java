// Stand-in for ics-openvpn's ProfileManager: VPN profiles kept in memory and in SharedPreferences, plus the last connected one.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final String PREFS = "VPNList";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static final String PROFILE_KEY = "profile.";

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();
    private final SharedPreferences prefs;

    private ProfileManager(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (!e.getKey().startsWith(PROFILE_KEY))
                continue;
            try {
                VpnProfile p = fromJson(new JSONObject((String) e.getValue()));
                profiles.put(p.getUUIDString(), p);
            } catch (JSONException | RuntimeException ex) {
                VpnStatus.logException("Reading VPN profile " + e.getKey(), ex);
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context c) {
        if (instance == null)
            instance = new ProfileManager(c);
        return instance;
    }

    public static void saveProfile(Context c, VpnProfile profile) {
        ProfileManager pm = getInstance(c);
        synchronized (pm) {
            pm.profiles.put(profile.getUUIDString(), profile);
        }
        try {
            // Profiles are kept as JSON strings in the VPNList preferences rather than as
            // serialized profile files, as ics-openvpn keeps them. Only the five fields written by
            // toJson survive a save.
            pm.prefs.edit().putString(PROFILE_KEY + profile.getUUIDString(), toJson(profile).toString()).apply();
        } catch (JSONException e) {
            VpnStatus.logException("Saving VPN profile", e);
        }
    }

    public static void updateLRU(Context c, VpnProfile profile) {
        profile.mLastUsed = System.currentTimeMillis();
        saveProfile(c, profile);
    }

    public static void setConnectedVpnProfile(Context c, VpnProfile profile) {
        getInstance(c).prefs.edit().putString(LAST_CONNECTED, profile.getUUIDString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context c) {
        getInstance(c).prefs.edit().remove(LAST_CONNECTED).apply();
    }

    public static VpnProfile getLastConnectedProfile(Context c) {
        String uuid = getInstance(c).prefs.getString(LAST_CONNECTED, null);
        return uuid == null ? null : get(c, uuid);
    }

    public static VpnProfile get(Context c, String uuid) {
        ProfileManager pm = getInstance(c);
        synchronized (pm) {
            return pm.profiles.get(uuid);
        }
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile p : profiles.values()) {
            if (p.mName != null && p.mName.equals(name))
                return p;
        }
        return null;
    }

    private static JSONObject toJson(VpnProfile p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("uuid", p.getUUIDString());
        o.put("name", p.mName);
        o.put("config", p.mConfig);
        o.put("password", p.mPassword);
        o.put("lastUsed", p.mLastUsed);
        return o;
    }

    private static VpnProfile fromJson(JSONObject o) throws JSONException {
        VpnProfile p = new VpnProfile(o.optString("name", null));
        p.setUUID(UUID.fromString(o.getString("uuid")));
        p.mConfig = o.optString("config", null);
        p.mPassword = o.optString("password", null);
        p.mLastUsed = o.optLong("lastUsed");
        return p;
    }
}
