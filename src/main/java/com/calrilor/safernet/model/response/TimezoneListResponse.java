package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON {"success":1,"timezones":[{"full":"Europe/Berlin"},...]}.
 */
public class TimezoneListResponse extends ApiBaseResponse {

    @SerializedName("timezones")
    public List<Timezone> timezones = new ArrayList<>();

    /**
     * Never null; an absent list reads as empty.
     */
    public List<Timezone> getAsList() {
        return timezones == null ? new ArrayList<Timezone>() : timezones;
    }

    public static class Timezone {

        /**
         * The zone name shown in the list and stored as the profile's time zone.
         */
        @SerializedName("full")
        public String full;
    }
}
