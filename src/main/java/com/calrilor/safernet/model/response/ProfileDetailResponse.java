/*
 * Gson-mapped model of a profile detail reply: the profile object carries its role, the role's
 * categories and a list of schedule rules. Schedule stores each weekday as a pair of start and end
 * strings. It reaches them by reflection, building field names such as "tue_start" from a day
 * prefix. So get, set and the enabled-day methods all depend on those field names staying exactly
 * as declared.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.tools.Utils;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileDetailResponse extends ApiBaseResponse {

    /**
     * Initialized so callers see an empty profile rather than null when the reply has no profile
     * key.
     */
    @SerializedName("profile")
    public ProfileDetail profileDetail = new ProfileDetail();

    public static class ProfileDetail {
        @SerializedName("profile_id")
        public String profileId;

        @SerializedName("user_id")
        public String userId;

        public String title;

        public String gender;

        public String avatar;
    	@SerializedName("lang_code")
        public String langCode;

        public String birthyear;

        public String email;

        public int admin;

        public int internet;

        @SerializedName("unlimited_usage")
        public String unlimitedUsage;

        @SerializedName("timezone")
        public String timeZone;

        @SerializedName("timezone_shift")
        public String timeZoneShift;

        public String country_iso2;

        public int enabled;

        public int parent;

        public Date createdAt;

        public Date updatedAt;

        @SerializedName("role")
        public Role role;

        @SerializedName("password")
        public String password;

        /**
         * Stays 0 when the reply has no daily_hours value.
         */
        @SerializedName("daily_hours")
        public double dailyHours = 0;

        /**
         * Filled from the rules key; it starts as an empty list, so iterating it needs no null
         * check when the key is absent.
         */
        @SerializedName("rules")
        public List<Schedule> schedules = new LinkedList<Schedule>();
    }

    public static class Role {
        @SerializedName("role_id")
        public String roleId;

        public String title;

        @SerializedName("user_profile_id")
        public String userProfileId;

        @SerializedName("categories")
        public List<Category> categories = new LinkedList<Category>();

        public Date createdAt;
        public Date updatedAt;
    }

    public static class Category {

        @SerializedName("category_id")
        public String id;

        public String title;

        public String description;

        public String access;

    }

    public static class Schedule {

        public String id;

        public String title;

        /**
         * Day fields come in pairs named <day>_start and <day>_end. The reflective helpers below
         * build these names from the prefixes mon through sun and default, so renaming any of them
         * breaks lookups without a compile error.
         */
        public String mon_start;
        public String mon_end;

        public String tue_start;
        public String tue_end;

        public String wed_start;
        public String wed_end;

        public String thu_start;
        public String thu_end;

        public String fri_start;
        public String fri_end;

        public String sat_start;
        public String sat_end;

        public String sun_start;
        public String sun_end;

        public String default_start;
        public String default_end;

        public int active;

        public int extend_rule;

        public String created_at;
        public String updated_at;
        public int enabled;


        // Reads a day field (e.g. "mon_start") by name via reflection
        private String getVal(String fieldName) throws Exception {
            // getDeclaredField throws for an unknown name, and the cast throws for a non-String
            // field such as active; callers catch these. A declared but unset field returns null.
            Field field = this.getClass().getDeclaredField(fieldName);
            return (String) field.get(this);
        }

        private void set(String fieldName, String val) throws Exception {
            Field field = this.getClass().getDeclaredField(fieldName);
            field.set(this, val);
        }

        /**
         * Writes vals[0] to <name>_start and vals[1] to <name>_end. Any failure, such as an
         * unknown day name or an array shorter than two, is swallowed. If only the second write
         * fails, the start value stays changed.
         */
        public void set(String name, String[] vals) {
            try {
                set(name + "_start", vals[0]);
                set(name + "_end", vals[1]);
            } catch (Exception ex) {
            }
        }

        /**
         * A pair counts as set only when both entries are non-empty and it is neither the
         * 00:00/00:00 pair nor the -1/-1 pair. So "00:00","08:00" is set but "00:00","00:00" is
         * not; a null array is unset.
         */
        public boolean isTimeSet(String[] timeVals) {

            if (timeVals != null && !Utils.isEmptyString(timeVals[0])
                    && !Utils.isEmptyString(timeVals[1])
                    && !(timeVals[0].equals("00:00") && timeVals[1].equals("00:00"))
                    && !(timeVals[0].equals("-1") && timeVals[1].equals("-1"))
                    )
                return true;
            return false;
        }

        /**
         * Walks Monday to Sunday in fixed order and joins the set days with bare commas, so mon
         * and wed set gives "mon,wed". The trailing comma is cut only when a day matched; with no
         * set day the result is an empty string.
         */
        public String getEnabledDayes() {
            String[] days = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
            String enabledDays = "";
            for (int i = 0; i < days.length; i++) {
                String day = days[i];
                if (isTimeSet(this.get(day))) {
                    enabledDays += day + ",";
                }
            }
            if (!Utils.isEmptyString(enabledDays))
                enabledDays = enabledDays.substring(0, enabledDays.length() - 1);
            return enabledDays;
        }

        public String getEnabledDayes(boolean capitalized) {
            return getEnabledDayes(capitalized, 3);
        }

        /**
         * Each set day is optionally capitalized, then cut to the given number of letters, and
         * joined with ", ". For mon and wed, capitalized with letters 2: "Mo, We, " is trimmed to
         * "Mo, We," and the last comma is dropped, giving "Mo, We". With letters of 3 or more the
         * names stay whole.
         */
        public String getEnabledDayes(boolean capitalized, int letters) {
            String[] days = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
            String enabledDays = "";
            for (int i = 0; i < days.length; i++) {
                String day = days[i];
                if (isTimeSet(this.get(day))) {
                    if (capitalized)
                        day = capitalize(day);
                    if (day.length() > letters)
                        day = day.substring(0, letters);
                    enabledDays += day + ", ";
                }
            }
            if (!Utils.isEmptyString(enabledDays)) {
                enabledDays = enabledDays.trim();
                enabledDays = enabledDays.substring(0, enabledDays.length() - 1);
            }
            return enabledDays;
        }

        /**
         * Uppercases the first letter of each alphabetic run and lowercases the rest, so "mon"
         * becomes "Mon". Characters outside the runs are copied unchanged by appendReplacement and
         * appendTail.
         */
        private String capitalize(final String line) {
            StringBuffer res = new StringBuffer();
            Pattern pattern = Pattern
                    .compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(line);
            while (matcher.find())
                matcher.appendReplacement(
                        res,
                        matcher.group(1).toUpperCase()
                                + matcher.group(2).toLowerCase()
                );


            return matcher.appendTail(res).toString();
        }


        /**
         * Returns the first set pair, checking Monday to Sunday before the default pair; if only
         * default is set, its pair is returned. With nothing set it falls back to 00:00/00:00.
         */
        public String[] getFirstValue() {
            String[] days = {"mon", "tue", "wed", "thu", "fri", "sat", "sun", "default"};
            for (int i = 0; i < days.length; i++) {
                String day = days[i];
                if (isTimeSet(this.get(day)))
                    return this.get(day);
            }
            return new String[]{"00:00", "00:00"};
        }

        /**
         * Builds the field names from the day prefix. An unknown prefix lands in the catch and
         * yields 00:00/00:00, which isTimeSet reports as unset.
         */
        public String[] get(String day) {

            String[] res;
            try {
                res = new String[]{this.getVal(day + "_start"), this.getVal(day + "_end")};
            } catch (Exception ex) {
                res = new String[]{"00:00", "00:00"};
            }
            return res;
        }

        public boolean isSet(String day) {
            return isTimeSet(get(day));
        }
    }
}
