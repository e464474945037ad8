/*
 * Holds one device's MDM state and its app list. MdmApp decodes a Base64 formattedName into name
 * when name is only question marks, tests membership in its comma-separated types, and treats apps
 * with the same pkdId as equal. merge copies server-side fields from a fresh copy while keeping
 * local UI state.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.model.AppUsage;
import com.calrilor.safernet.tools.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.spongycastle.util.encoders.Base64;

public class MdmInfoResponse {

    public MdmDevice deviceInfo;

    public List<MdmApp> apps;

    public static class MdmDevice {

        public Long id;

        public String deviceId;

        public boolean enabled;

        /**
         * The JSON key safemodeOn fills safeModeOn.
         */
        @SerializedName("safemodeOn")
        public boolean safeModeOn;

        public boolean webBrowsersBlocked;

        public Date createdAt;

        public Date updatedAt;

        /**
         * Boxed, so it stays null when the key is absent.
         */
        public Boolean supported;

    }

    public static class MdmApp {

        public Long id;

        public String formattedName;

        public String name;

        public String icon;

        public String pkdId;

        public String version;

        public boolean blocked;

        public String types = "";

        public String os;

        public int syncType = 0;

        public String deviceId;

        public boolean uninstallable;

        public boolean deleted;

        /**
         * Transient UI flag, never read from JSON.
         */
        public transient boolean expanded = false;

        public AppUsage appUsage;

        public transient Boolean startedManually;

        public String pendingStatus;

        public String getName() {
            // An empty formattedName, as Utils.isEmptyString judges it, returns name untouched.
            if (Utils.isEmptyString(formattedName))
                return name;

            // Whitespace is removed from name in every case here, so "My App" is stored as
            // "MyApp". name must be non-null on this path.
            String temp = name.replaceAll("\\s", "");
            // A name such as "? ? ?" becomes "???", which matches. formattedName is then
            // Base64-decoded, and the bytes are read with the platform default charset.
            if (temp.matches("\\?+"))
                temp = new String(Base64.decode(formattedName));

            // The result is written back into name, so later calls start from the cleaned value.
            return name = temp;
        }

        public boolean hasType(String type) {
            // The split does no trimming, so types "a, b" holds " b" rather than "b". The default
            // "" splits to [""], so hasType("") returns true.
            String[] entries = this.types.split(",");
            List<String> typeList = Arrays.asList(entries);
            return typeList.contains(type);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof MdmApp)) return false;
            // Equality depends only on Utils.in applied to the two pkdId values.
            return Utils.in(((MdmApp) object).pkdId, this.pkdId);
        }

        /**
         * Leaves expanded, startedManually, appUsage and deleted unchanged, so local state
         * survives a refresh.
         */
        public void merge(MdmApp app) {
            this.id = app.id;
            this.formattedName = app.formattedName;
            this.name = app.name;
            this.version = app.version;
            this.pkdId = app.pkdId;
            this.icon = app.icon;
            this.os = app.os;
            this.deviceId = app.deviceId;
            this.blocked = app.blocked;
            this.types = app.types;
            this.uninstallable = app.uninstallable;
            this.pendingStatus = app.pendingStatus;
            this.syncType = app.syncType;
        }
    }
}
