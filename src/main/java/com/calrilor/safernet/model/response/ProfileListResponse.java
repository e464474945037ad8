/*
 * Gson model of a profile list reply: a plan identifier plus the profiles, which start as an empty
 * list when the key is absent.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.model.ProfileDto;

import java.util.LinkedList;
import java.util.List;

public class ProfileListResponse extends ApiBaseResponse {
    @SerializedName("plan_id")
    public String planId;
    public List<ProfileDto> profiles = new LinkedList<>();
}
