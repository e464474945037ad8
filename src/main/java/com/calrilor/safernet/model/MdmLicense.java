/*
 * Holds a licence whose key fields are mapped by Gson, and reports expiry by parsing its expiry
 * string.
 */
package com.calrilor.safernet.model;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.tools.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MdmLicense {
    @SerializedName("key")
    public String licenceKey;
    @SerializedName("backwardKey")
    public String backwardKey;
    public String expiry;

    public boolean isExpired() {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = dateFormat.parse(expiry);
            Date now = new Date();
            // Expired only when now is strictly after the parsed time; a time equal to now is not
            // expired, and a null or badly formatted expiry is logged and reported as not expired.
            return 1 == (now.compareTo(date));
        } catch (Exception ex) {
            Utils.log("ERR", ex);
            return false;
        }
    }
}
