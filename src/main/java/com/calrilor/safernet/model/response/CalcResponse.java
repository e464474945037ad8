/*
 * Price calculation result: the total device count, the current and selected plan, and the amounts
 * due today and monthly, kept as strings.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class CalcResponse extends ApiBaseResponse {
    @SerializedName("total_device")
    public int totalDevice;

    @SerializedName("current_plan")
    public String currentPlan;

    @SerializedName("selected_plan")
    public String selectedPlan;

    @SerializedName("today_pay")
    public String todayPay;

    /**
     * The JSON key monthly_pay fills monthPay.
     */
    @SerializedName("monthly_pay")
    public String monthPay;

}
