/*
 * Describes a client device and reports whether it is a Chromebook from its vendor and name.
 */
package com.calrilor.safernet.model;

import com.calrilor.safernet.tools.Utils;

public class DeviceDto {
    public String clientId;
    public String name;
    public String profileId;
    public String vendor;
    public int osVersion;
    public String appVersion;

    /**
     * Name and vendor must be non-null; for example vendor " Google " with name "HP Chromebook 14"
     * gives true.
     */
    public boolean isChromebook() {
        String n = name.trim().toLowerCase();
        String v = vendor.trim().toLowerCase();
        return Utils.in(v, new String[]{"google"}) && n.contains("chromebook");
    }
}
