/*
 * Models a profile mapped from JSON by Gson, with a nested role and a device list, and derives
 * on/off flags from integer fields where only 1 means on. Gson fills avatarUrl directly, so
 * backslashes are removed only from values passed through setAvatarUrl.
 */
package com.calrilor.safernet.model;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.tools.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileDto {
    public static class Role {
        @SerializedName("role_id")
        public String roleId;
        public String title;
    }
    @SerializedName("profile_id")
    public String profileId;
    public String title;
    @SerializedName("avatar")
    private String avatarUrl;
    public String birthday;
    public Role role;
    public String gender;
    @SerializedName("unlimited_usage")
    public String unlimitedUsage;
    @SerializedName("daily_hours")
    public double dailyHours;
    @SerializedName("pass_protected")
    public int passProtected = 1;
    public String timezone;
    public String timezone_shift;
    public Date createdAt;
    public Date updateAt;
    public int enabled;
    public int internet;
    public int admin;
    public int parent;
    /**
     * Marked transient, so Gson neither reads nor writes it; null means no selection has been set.
     */
    public transient Boolean selected = null;
    @SerializedName("usage_time")
    public long usage = 0;
    public List<DeviceListResponse.Device> devices = new ArrayList<>();

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        if (!Utils.isEmptyString(avatarUrl)) {
            // Removes every backslash, for example "a\/b.png" becomes "a/b.png"; null and empty
            // values are stored as given.
            avatarUrl = avatarUrl.replace("\\", "");
        }
        this.avatarUrl = avatarUrl;
    }

    /**
     * Any value other than 1, such as 0 or 2, counts as disabled.
     */
    public boolean isEnabled() {
        return enabled == 1;
    }

    public boolean isInternetOn() {
        return internet == 1;
    }

    /**
     * Counts devices whose enabled value is "1" or "true"; for example "1", "0" and "true" give 2,
     * and a null list gives 0.
     */
    public int getConnectedDeviceCount() {
        if (devices != null) {
            int c = 0;
            for (DeviceListResponse.Device device : devices) {
                if (Utils.in(device.enabled, new String[]{"1", "true"})) {
                    c++;
                }
            }
            return c;
        }
        return 0;
    }

    public boolean isAdmin() {
        return admin == 1;
    }
}
