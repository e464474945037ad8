/*
 * Models one app restriction entry, with a helper that flattens its category map into a display
 * string.
 */
package com.calrilor.safernet.model.response;

import com.calrilor.safernet.tools.Utils;

import java.util.Map;

public class AppsRestrictionsResponse {
    public static class AppRestriction {
        public Long id;

        public Long appId;

        public Integer access;

        public String type;

        public String iconUrl;

        public String name;

        public boolean selected = true;

        public Map<String, String> categories;

        /**
         * Returns "~" when categories is null. Otherwise it passes each value through Utils.cap,
         * joins them with commas in the map's iteration order and drops the trailing comma. For
         * values x and y this gives cap(x) + "," + cap(y); an empty map gives "".
         */
        public String toCategoryStr() {
            if (categories == null) return "~";

            StringBuilder stb = new StringBuilder();
            for (Map.Entry<String, String> val : categories.entrySet())
                stb.append(Utils.cap(val.getValue())).append(",");

            String result = stb.toString();

            return result.length() > 0 ? result.substring(0, result.length() - 1) : result;
        }

    }
}
