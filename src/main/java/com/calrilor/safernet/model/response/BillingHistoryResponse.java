/*
 * The JSON key billing_history fills a list of charge records. Their fields keep their JSON names,
 * and amounts, created and captured stay strings as received.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class BillingHistoryResponse extends ApiBaseResponse {

    /**
     * Starts empty, so it is non-null when the key is absent.
     */
    @SerializedName("billing_history")
    public List<BillingHistory> historyItems = new LinkedList<>();

    public static class BillingHistory {

        public boolean has_more;

        public String object;

        public String created;

        public String id;

        public String amount;

        public String currency;

        public String amount_refunded;

        public boolean refunded;

        public String captured;
    }
}
