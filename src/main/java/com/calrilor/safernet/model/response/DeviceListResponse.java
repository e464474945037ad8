/*
 * Maps a device list and a list of pause options, both starting empty. Each Device mixes server
 * fields, mostly strings with a few numbers, with a transient UI flag. Most fields are renamed
 * from snake_case or c_-prefixed JSON keys through SerializedName.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class DeviceListResponse extends ApiBaseResponse {

    public List<Device> devices = new LinkedList<>();

    @SerializedName("pause_options")
    public List<PauseOption> pauseOptions = new LinkedList<>();

    /**
     * A selectable pause length: a label and its duration in minutes.
     */
    public static class PauseOption {
        public String title;

        public int minutes;
    }

    public static class Device {

        public String id;

        public String name;

        /**
         * Defaults to "", so string comparisons do not hit null unless the JSON sends an explicit
         * null.
         */
        @SerializedName("type")
        public String type = "";

        @SerializedName("last_login")
        public String lastLogin;

        /**
         * A string, read from key enabled; the separate int enabledDevice comes from key
         * enabled_device.
         */
        public String enabled;

        @SerializedName("os_version")
        public String osVersion;

        @SerializedName("app_version")
        public String appVersion;

        @SerializedName("signout_type")
        public String signoutType;

        @SerializedName("removed_at")
        public String removedAt;

        public String vendor;

        @SerializedName("profile_id")
        public String profileId;

        @SerializedName("device_id")
        public String deviceId;

        @SerializedName("pause_status")
        public String pauseStatus;

        @SerializedName("device_paused")
        public String devicePaused;

        @SerializedName("name_canonical")
        public String nameCanonical;

        /**
         * Primitive, so 0 when the key is absent.
         */
        @SerializedName("usage_time")
        public long usageTime;

        @SerializedName("minutes")
        public String minutes;

        @SerializedName("enabled_device")
        public int enabledDevice;

        /**
         * Boxed, with a default of 1 when the key is absent; an explicit JSON null leaves it null.
         */
        @SerializedName("internet")
        public Integer internet = 1;

        @SerializedName("device_usage_day")
        public String usageDay;

        /**
         * Transient UI state, never read from JSON; devices start collapsed.
         */
        public transient boolean expanded = false;

        /**
         * The four reputation values are boxed, so a missing key stays null and can be told apart
         * from 0.
         */
        @SerializedName("c_repu_e")
        public Double repuE;

        @SerializedName("c_repu_e_cnt")
        public Integer repuECount;

        @SerializedName("c_repu_h")
        public Double repuH;

        @SerializedName("c_repu_h_cnt")
        public Integer repuHCount;

    }
}
