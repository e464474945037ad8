/*
 * Holds devices and routers from a dongle load, plus general info that starts with a default SSID.
 * find builds a serial-to-router HashMap from routers on its first call and reuses it afterwards,
 * so routers added to the list later are not found. Routers compare equal by id.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DongleLoadResponse {

    @SerializedName("generalInfo")
    public GeneralInfo generalInfo = new GeneralInfo();

    public List<DongleDeviceDto> devices;

    public List<DongleRouterDto> routers;

    private Map<String, DongleRouterDto> mRouters;

    /**
     * On the first call routers must be non-null. When serials repeat, the last router with that
     * serial wins. An unknown serial returns null.
     */
    public DongleRouterDto find(String serial) {
        if (mRouters == null) {
            mRouters = new HashMap<>();
            for (DongleRouterDto r : routers)
                mRouters.put(r.serial, r);
        }
        return mRouters.get(serial);
    }

    public static class GeneralInfo {

        /**
         * Static, so it is never part of any instance's serialized fields.
         */
        public final static transient String SPACE_NM = "dongle.generalInfo";

        /**
         * Used when the JSON has no defaultSSID.
         */
        public String defaultSSID = "SaferNet-WiFi";
    }

    public static class DongleDeviceDto {

        public Long id;

        public String deviceId;

        public String vAddr;

        public String addr;

        public String name;

        public String type;

        public Date createdAt;

        public Date updatedAt;

        public int status;

        /**
         * Primitive, so 0 when absent, unlike the boxed id fields.
         */
        public long routerId;

        public String routerSerial;

        public String profileId;
    }

    public static class DongleRouterDto {

        public Long id;

        public String name;

        public String serial;

        public Date createdAt;

        public Date updatedAt;

        public int status;

        public String osVersion;

        public String appVersion;

        /**
         * Needs a non-null id, or it throws NullPointerException.
         */
        @Override
        public int hashCode() {
            return this.id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Uses Objects.equals, so two routers with null ids are equal.
            if (!(obj instanceof DongleRouterDto)) return false;
            return Objects.equals(((DongleRouterDto)obj).id, this.id);
        }
    }
}
