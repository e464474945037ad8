/*
 * Maps a list of profile activity entries, mostly from c_-prefixed keys, plus a few local fields
 * that are not transient.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class ProfileActiviesResponse extends ApiBaseResponse {

    public List<ProfileActivity> activities = new LinkedList<>();

    public static class ProfileActivity {

        @SerializedName("profile_title")
        public String profileName;

        @SerializedName("c_vendor")
        public String vendor;

        @SerializedName("c_device_id")
        public String deviceId;

        /**
         * Primitive, so 0 when the key is absent.
         */
        @SerializedName("c_id")
        public long id;

        @SerializedName("type")
        public String type;

        @SerializedName("c_status")
        public int status;

        @SerializedName("c_name")
        public String deviceName;

        @SerializedName("c_app_version")
        public String appVersion;

        @SerializedName("c_domain")
        public String domain;

        @SerializedName("c_date")
        public String date;

        @SerializedName("c_blocked_cat_id")
        public String blockedCatId;

        @SerializedName("c_cat_ids")
        public String categoryIds;

        @SerializedName("category_title")
        public String category;

        @SerializedName("c_os_version")
        public String osVersion;

        @SerializedName("blocked_reason")
        public String reason;

        @SerializedName("appname")
        public String appName;

        /**
         * Defaults to -1 when the key is absent, so a missing value is told apart from 0.
         */
        @SerializedName("c_repu")
        public int repu = -1;

        @SerializedName("dtl_count")
        public int dtlCount = 0;

        /**
         * level, swiped and expanded are not transient, so Gson reads and writes them under these
         * names. They start at 0 and false.
         */
        public int level = 0;

        public boolean swiped = false;

        public boolean expanded = false;
    }


}
