/*
 * Gson model of a user detail reply that combines the user record, an optional subscription and ad
 * settings. The user may link a board object, whose corporate check is wrapped so a missing board
 * is handled. It may also link a boom record holding line, plan and address details for that user.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class UserDetailResponse extends ApiBaseResponse {

    @SerializedName("user")
    public User user = new User();
    /**
     * Has no initializer, so it stays null when the reply carries no subscription; callers must
     * check for null before use.
     */
    @SerializedName("subscription")
    public Subscription subscription;

    /**
     * Initialized so ad settings exist even when the ads key is missing.
     */
    @SerializedName("ads")
    public Ads ads = new Ads();

    public static class Subscription {
        public String id;

        public String plan_id;

        public String status;
    }

    public static class Ads {

        /**
         * Holds 60 unless the reply supplies an interval.
         */
        @SerializedName("interval")
        public long interval = 60;
    }

    public static class User {

        @SerializedName("id")
        public String id;

        @SerializedName("user_id")
        public String userId;

        @SerializedName("username")
        public String username;

        @SerializedName("username_canonical")
        public String usernameCanonical;

        @SerializedName("email")
        public String email;

        @SerializedName("email_canonical")
        public String emailCanonical;

        @SerializedName("first_name")
        public String firstName;

        @SerializedName("last_name")
        public String lastName;

        @SerializedName("phone_number")
        public String phoneNumber;

        @SerializedName("customer_id")
        public String customerId;

        @SerializedName("last_login")
        public String lastLogin;

        @SerializedName("user_board")
        public LoginResponse.UserBoard userBoard;

        /**
         * Null when the reply has no boom object.
         */
        @SerializedName("boom")
        public Boom boom;

        /**
         * Returns false when the user_board key is absent; otherwise it returns the board's own
         * isCorporate result.
         */
        public boolean isCorporate() {
            return userBoard != null && userBoard.isCorporate();
        }
    }

    /**
     * Every field is kept as a string, including counts and dates, so any numeric or date use must
     * parse them first.
     */
    public static class Boom {
        public String id;

        @SerializedName("boom_id")
        public String boomId;

        @SerializedName("model")
        public String deviceModel;

        @SerializedName("mdn")
        public String mdn;

        @SerializedName("meid")
        public String meid;

        public String state;

        public String city;

        @SerializedName("first_name")
        public String firstName;

        @SerializedName("last_name")
        public String lastName;

        @SerializedName("address_line1")
        public String addressLine1;

        @SerializedName("address_line2")
        public String addressLine2;

        public String country;

        public String zipcode;

        @SerializedName("phone_number")
        public String phoneNumber;

        public String data;

        public String sms;

        public String calls;

        public String plan;

        @SerializedName("plan_start_date")
        public String planStartDate;

        /**
         * The JSON key reload_date is read into planEndDate.
         */
        @SerializedName("reload_date")
        public String planEndDate;

        @SerializedName("line_status")
        public String lineStatus;

        @SerializedName("autopay_status")
        public String autoPayStatus;

        @SerializedName("boom_status")
        public String boomStatus;

        public String enabled;

        @SerializedName("created_at")
        public String createdAt;

        @SerializedName("updated_at")
        public String updatedAt;

        @SerializedName("user_id")
        public String userId;

        @SerializedName("total_sms")
        public String totalSms;

        @SerializedName("total_data")
        public String totalData;

        @SerializedName("total_calls")
        public String totalCalls;
    }

}
