/*
 * Maps plans under the data key, starting empty. Each plan carries a transient DataSelection for
 * local choices, which is never read from JSON.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class PlanListResponse extends ApiBaseResponse {

    @SerializedName("data")
    public List<PlanListResponseData> plans = new LinkedList<>();

    public static class PlanListResponseData {

        public String id;

        public boolean active;

        public int device;

        public String object;

        public double amount;

        /**
         * Each plan gets its own selection object when constructed.
         */
        public transient DataSelection selection = new DataSelection();

    }

    public static class DataSelection {

        public int deviceCount;

        /**
         * todayPay starts as "0" and monthlyPay as "~" until they are filled in.
         */
        public String todayPay = "0";

        public String monthlyPay = "~";

        public boolean selected;

        /**
         * Sets the device count and returns this, so calls can chain, as in new
         * DataSelection().init(3).
         */
        public DataSelection init(int deviceCount) {
            this.deviceCount = deviceCount;
            return this;
        }
    }


}
