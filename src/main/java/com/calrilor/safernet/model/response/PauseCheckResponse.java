/*
 * Base status plus a data object holding profile, device, status and minutes, created up front so
 * it is non-null when the data key is absent.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class PauseCheckResponse extends ApiBaseResponse {

    @SerializedName("data")
    public PauseCheckResponseData data = new PauseCheckResponseData();

    public static class PauseCheckResponseData {

        public String profileId;

        public String deviceId;

        public String status;

        public int minutes;
    }
}
