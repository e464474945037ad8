/*
 * Adds to the base status fields a boxed nodeId, which stays null when the key is absent.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class NodeIdResponse extends ApiBaseResponse {

    @SerializedName("nodeId")
    public Integer nodeId;
}
