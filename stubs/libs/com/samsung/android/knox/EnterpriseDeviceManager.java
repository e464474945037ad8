// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager: hands out the policy objects, whose state this device keeps in SharedPreferences.
package com.samsung.android.knox;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {

    private static EnterpriseDeviceManager instance;

    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy;
    private final GlobalProxy globalProxy;

    private EnterpriseDeviceManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("knox_policy", Context.MODE_PRIVATE);
        applicationPolicy = new ApplicationPolicy(context, prefs);
        restrictionPolicy = new RestrictionPolicy(prefs);
        globalProxy = new GlobalProxy(prefs);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        if (instance == null)
            instance = new EnterpriseDeviceManager(context.getApplicationContext());
        return instance;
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
