/*
 * Wraps version details under the JSON key data, on top of the base status fields.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class AppVersionResponse extends ApiBaseResponse{
    /**
     * Created up front, so version is non-null when the data key is missing from the JSON.
     */
    @SerializedName("data")
    public AppVersionResponseData version=new AppVersionResponseData();

    public static class AppVersionResponseData{


        public String id;

        @SerializedName("version_code")
        public int versionCode;

        @SerializedName("version_name")
        public String versionName;

        @SerializedName("updated_at")
        public String updateAt;

        /**
         * An int flag, not a boolean.
         */
        public int enabled;

        public String description;
    }
}
