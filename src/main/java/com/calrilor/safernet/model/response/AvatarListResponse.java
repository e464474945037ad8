/*
 * Maps a list of avatars; each entry keeps the id, file, owner, enabled flag and creation time as
 * strings.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class AvatarListResponse extends ApiBaseResponse {

    public List<Avatar> avatars = new LinkedList<>();

    public static class Avatar {

        public String id;

        public String file;

        /**
         * The JSON key avatar fills url.
         */
        @SerializedName("avatar")
        public String url;

        /**
         * Keeps the JSON name as the field name.
         */
        public String user_id;

        public String enabled;

        @SerializedName("created_at")
        public String createdAt;
    }
}
