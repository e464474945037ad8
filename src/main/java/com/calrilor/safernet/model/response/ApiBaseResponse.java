/*
 * Common status fields that the response types extend, mapped from the success, code and message
 * keys.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class ApiBaseResponse {

    @SerializedName("success")
    public int status;

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    /**
     * Only a success value of 1 counts; code is not consulted.
     */
    public boolean isSuccessful() {
        return status == 1;
    }
}
