/*
 * Maps a notification list under the data key, starting empty. Most fields come from c_-prefixed
 * keys, while avatar and profile_title are mapped separately.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class NotificationListResponse extends ApiBaseResponse {

    @SerializedName("data")
    public List<NotificationData> data = new LinkedList<>();

    public static class NotificationData {

        @SerializedName("c_id")
        public String id;

        @SerializedName("c_member_profile_id")
        public String profileId;

        @SerializedName("c_title")
        public String title;

        @SerializedName("c_body")
        public String body;

        @SerializedName("avatar")
        public String avatar;

        @SerializedName("profile_title")
        public String profileName;

        @SerializedName("c_date")
        public String date;

        /**
         * swiped and swipeChanged are transient UI flags. Gson skips them, and both start false.
         */
        public transient boolean swiped = false;

        public transient boolean swipeChanged = false;

    }

}
