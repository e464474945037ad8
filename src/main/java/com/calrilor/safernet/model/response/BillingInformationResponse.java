/*
 * Models billing details: a Billing holding card and address fields plus a nested Subscription. A
 * separate Plan type describes a priced plan. Billing and its subscription are created up front,
 * so billing.subscription can be read without null checks when those keys are missing from the
 * JSON. Device counts are ints that default to 0.
 */
package com.calrilor.safernet.model.response;

import com.calrilor.safernet.tools.Utils;

import java.io.Serializable;

public class BillingInformationResponse extends ApiBaseResponse {

    public Billing billing = new Billing();

    public static class Plan {

        public String id;

        public String nickname;

        /**
         * A double, so fractional amounts survive parsing.
         */
        public double amount;

        public String product;

    }

    public static class Subscription {

        public double amount;

        /**
         * A preformatted string, held alongside the numeric amount.
         */
        public String amount_formatted;

        public String description;

        public String plan;

        public String corporate;

        public String status;

        public int total_device;

        public int active_device;

        public int basic_device;

        public String created;

        public String current_period_end;

        /**
         * True when Utils.in matches corporate against the candidates "1" or 1. A null corporate
         * is passed through unchanged.
         */
        public boolean isCorporate() {
            return Utils.in(corporate, new Serializable[]{"1", 1});
        }
    }

    public static class Billing {

        public String id;

        public String name;

        public String customer;

        public String country;

        public String address_line1;

        public String address_line2;

        public String address_city;

        public String address_state;

        public String address_country;

        public String address_zip;

        public String brand;

        public String card;

        public String cvv;

        /**
         * Expiry month and year start as empty strings rather than null.
         */
        public String exp_month = "";

        public String exp_year = "";

        public String funding;

        public String last4;

        public Subscription subscription = new Subscription();
    }
}
