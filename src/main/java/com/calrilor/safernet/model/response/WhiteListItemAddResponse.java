/*
 * Gson model of a whitelist add reply; the domain key holds the created item, empty by default.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

public class WhiteListItemAddResponse extends ApiBaseResponse {

    @SerializedName("domain")
    public ProfileWhilteListResponse.WhiteListItem item = new ProfileWhilteListResponse.WhiteListItem();
}
