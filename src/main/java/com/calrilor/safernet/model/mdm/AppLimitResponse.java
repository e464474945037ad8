/*
 * Carries a list of app limits and a list of per-package limit results as public-field containers.
 * Both lists start empty, and each new AppLimit begins with id 0, empty days, enabled true and an
 * empty package list.
 */
package com.calrilor.safernet.model.mdm;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AppLimitResponse {

    public List<AppLimit> limits = new LinkedList<>();

    public List<AppLimitResult> results = new LinkedList<>();


    public static class AppLimitResult {

        public Long id;

        public Long limitId;

        public String pkgId;

        public boolean limited;
    }


    public static class AppLimit {

        public Long id = 0L;

        public String name;

        public String type;

        public String deviceId;

        public String days = "";

        public String values;

        public boolean enabled = true;

        public Date updatedAt;

        public List<String> appPkgs = new LinkedList<>();
    }
}
