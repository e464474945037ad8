/*
 * Generic wrapper holding a numeric code and a typed data payload.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {

    @SerializedName("code")
    public int code = 0;

    @SerializedName("data")
    public T data;

    /**
     * Succeeds only when code is exactly 200; the default of 0 fails.
     */
    public boolean isSuccessful() {
        return code == 200;
    }
}
