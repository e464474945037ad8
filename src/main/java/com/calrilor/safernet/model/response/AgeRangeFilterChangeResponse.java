/*
 * Maps a response carrying one role and its categories onto the base status fields, using Gson key
 * names.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class AgeRangeFilterChangeResponse extends ApiBaseResponse {

    @SerializedName("role")
    public Role role;

    public static class Role {

        public String id;

        public String title;

        public List<Category> categories = new LinkedList<>();
    }

    public static class Category {

        @SerializedName("c_access")
        public String access;

        @SerializedName("c_cat_id")
        public String catId;

        /**
         * The JSON key id fills categoryId, while c_id fills the field named id below, so the two
         * are easy to swap by mistake.
         */
        @SerializedName("id")
        public String categoryId;

        @SerializedName("c_id")
        public String id;

    }
}
