// Stand-in for the Samsung Knox SDK's EnterpriseLicenseManager: no licence service here, so every activation is refused by the status broadcast.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_LICENSE = 201;

    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context.getApplicationContext());
    }

    /**
     * The key is ignored and the failure broadcast is sent at once from this call, where Knox
     * answers only after its licence check.
     */
    public void activateLicense(String key) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(intent);
    }
}
