// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager: hands out the policy objects, whose state this device keeps in SharedPreferences.
package com.samsung.android.knox;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy;
    private final GlobalProxy globalProxy;

    private EnterpriseDeviceManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("knox_policy", Context.MODE_PRIVATE);
        applicationPolicy = new ApplicationPolicy(context, prefs);
        restrictionPolicy = new RestrictionPolicy(prefs);
        globalProxy = new GlobalProxy(prefs);
    }

    /**
     * The state lives in SharedPreferences, so each call may build a fresh manager.
     */
    public static EnterpriseDeviceManager getInstance(Context context) {
        return new EnterpriseDeviceManager(context.getApplicationContext());
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public GlobalProxy getGlobalProxy() {
        return globalProxy;
    }
}
