// Stand-in for ics-openvpn's VpnProfile: a named OpenVPN config text with a UUID and the password check the launchers make.
package de.blinkt.openvpn;

import android.text.TextUtils;

import com.calrilor.safernet.R;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    public String mName;
    public String mPassword;
    public String mConfig;
    public long mLastUsed;
    private UUID mUuid;

    public VpnProfile(String name) {
        mName = name;
        mUuid = UUID.randomUUID();
    }

    /**
     * Keeps the .ovpn text as it is, under a newly generated UUID.
     */
    public static VpnProfile fromConfig(String name, String ovpnText) {
        VpnProfile profile = new VpnProfile(name);
        profile.mConfig = ovpnText;
        return profile;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public void setUUID(UUID uuid) {
        mUuid = uuid;
    }

    /**
     * 0 when the profile carries what it needs. R.string.password when the config asks for a
     * username/password ("auth-user-pass" without a file or inline block) and neither the saved
     * nor the transient password is there.
     */
    public int needUserPWInput(String transientCertOrPkcs12PW, String transientAuthPW) {
        if (needsAuthPassword() && TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(transientAuthPW))
            return R.string.password;
        return 0;
    }

    private boolean needsAuthPassword() {
        if (mConfig == null)
            return false;
        boolean asked = false;
        for (String line : mConfig.split("\\r?\\n")) {
            String l = line.trim();
            if (l.startsWith("<auth-user-pass>"))
                return false;
            String[] parts = l.split("\\s+");
            if (parts[0].equals("auth-user-pass") && parts.length == 1)
                asked = true;
        }
        return asked;
    }

    @Override
    public String toString() {
        return mName;
    }
}
