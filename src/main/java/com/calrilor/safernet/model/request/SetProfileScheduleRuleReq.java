/*
 * Holds one schedule rule's string and integer fields.
 */
package com.calrilor.safernet.model.request;

public class SetProfileScheduleRuleReq {

    public String id;

    public String day;

    public String title;

    public String start;

    public String end;

    public Integer active;

    public Integer enabled;

    /**
     * Transient, so Gson and Java serialization skip it; it stays local and starts at 0.
     */
    public transient int type = 0;
}
