/*
 * Maps a list of age ranges, each with its categories. Each category also keeps tmpState, a
 * pending access choice held apart from the access value received. The no-argument setTmpState
 * copies access into it. The one-argument form clears it to null when Utils.in matches the
 * uppercased choice against the uppercased access, and otherwise stores the choice.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.tools.Utils;

import java.util.LinkedList;
import java.util.List;

public class AgeRangeFilterResponse extends ApiBaseResponse {

    @SerializedName("age_ranges")
    public List<Range> ranges = new LinkedList<>();

    public static class Range {

        public String id;

        public String title;

        /**
         * Transient, so Gson never fills it; -1 means no position has been assigned.
         */
        public transient int position = -1;

        public List<Category> categories = new LinkedList<>();

    }

    public static class Category {

        @SerializedName("id")
        public String id;

        @SerializedName("category_id")
        public String catId;

        public String access;

        public String description;

        public String title;

        public int sort = 0;

        private String tmpState;

        /**
         * Transient UI flag, not read from JSON; starts false.
         */
        public transient boolean selected;

        public void setTmpState() {
            this.tmpState = this.access;
        }

        /**
         * Both the argument and this.access must be non-null, since toUpperCase is called on each.
         * Case is ignored, so "allow" is compared as "ALLOW".
         */
        public void setTmpState(String access) {
            if (Utils.in(access.toUpperCase(),this.access.toUpperCase()))
                this.tmpState =null;
            else
                this.tmpState = access;

        }

        public String getTmpState() {
            return this.tmpState;
        }
    }
}
