/*
 * Plain holder of a silent flag and the category ids it applies to.
 */
package com.calrilor.safernet.model.response;

import java.util.List;

public class SilentNotificationConfigResponse {

    public boolean silent;
    public List<Long> catIds;
}
