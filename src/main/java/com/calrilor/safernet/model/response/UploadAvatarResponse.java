/*
 * Gson model of an avatar upload reply: the avatar key holds its id, avatar name and full_path,
 * initialized empty when absent.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class UploadAvatarResponse extends ApiBaseResponse {
    @SerializedName("avatar")
    public Avatar avatar = new Avatar();

    public static class Avatar {

        public String id;

        public String avatar;

        @SerializedName("full_path")
        public String fullPath;
    }
}
