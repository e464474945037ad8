package com.calrilor.safernet;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

/**
 * The device-admin component of MdmHelper. It also takes the Knox licence result broadcast: the
 * error code is kept under "mdm.lic.agr" (0 = accepted) and passed to Utils.onMdmLicenceListener.
 */
public class MdmAdminReceiver extends DeviceAdminReceiver {
    public static final String ACTION_KNOX_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_KNOX_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Utils.in(action, ACTION_KNOX_LICENSE_STATUS)) {
            onLicenceResult(context, intent.getIntExtra(EXTRA_KNOX_LICENSE_ERROR_CODE, -1));
        } else if (Utils.in(action, ACTION_LICENSE_STATUS)) {
            onLicenceResult(context, intent.getIntExtra(EXTRA_LICENSE_ERROR_CODE, -1));
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * A missing code counts as -1, a refusal.
     */
    private void onLicenceResult(Context context, int code) {
        Utils.log("MDM", "LICENCE-RESULT: " + code);
        Space.storage.saveData(context, "mdm.lic.agr", code);
        Utils.ItemsListener listener = Utils.onMdmLicenceListener;
        if (listener != null) {
            listener.onItemSelected(code, code == 0 ? "accepted" : "refused");
        }
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Utils.log("MDM", "Device admin enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Utils.log("MDM", "Device admin disabled");
    }
}
