/*
 * Gson model of a schedule change reply, whose config key carries a single schedule rule, empty by
 * default.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class ScheduleChangeResponse extends ApiBaseResponse{
    @SerializedName("config")
    public ProfileDetailResponse.Schedule schedule = new ProfileDetailResponse.Schedule();
}
