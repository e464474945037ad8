package com.calrilor.safernet.model.response;

/**
 * Wraps one string field, content, with no other state.
 */
public class OvpnCfgResponse {

    public String content;
}
