/*
 * Plain holder pairing a silent flag with silent category ids and app restriction entries.
 */
package com.calrilor.safernet.model.response;

import java.util.List;

public class SilentCatsAndAppBlockedResponse {
    public boolean silent;
    public List<Long> silentCatIds;
    public List<AppsRestrictionsResponse.AppRestriction> apps;
}
