// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager: no licence service here, so every request is refused by the status broadcast.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {

    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_LICENSE = 201;
    public static final int ERROR_LICENSE_ACTIVATION_NOT_FOUND = 701;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;
    public static final int LICENSE_RESULT_TYPE_DEACTIVATION = 802;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context.getApplicationContext());
    }

    public void activateLicense(String key) {
        send(ERROR_INVALID_LICENSE, LICENSE_RESULT_TYPE_ACTIVATION);
    }

    /**
     * Nothing was ever activated, so there is no activation to remove.
     */
    public void deActivateLicense(String key) {
        send(ERROR_LICENSE_ACTIVATION_NOT_FOUND, LICENSE_RESULT_TYPE_DEACTIVATION);
    }

    /**
     * Both callers ignore their key, and the status is broadcast at once from the calling thread
     * rather than after a check by Knox's licence service.
     */
    private void send(int errorCode, int resultType) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, "fail");
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, errorCode);
        intent.putExtra(EXTRA_LICENSE_RESULT_TYPE, resultType);
        context.sendBroadcast(intent);
    }
}
