package com.calrilor.safernet.tools;

import android.content.Context;

import com.calrilor.safernet.ui.holder.MdmControllerHolder;

import java.util.LinkedList;
import java.util.List;

/**
 * Picks the installed apps that are sent to the server for the parent to allow or block. This app
 * itself and the settings app are left out: blocking either would lock the device out of the
 * protection, and the settings package is never changed by a sync (see MdmSyncMessageHander).
 */
public class AppSyncableHandler {

    private static final String SETTINGS_PACKAGE = "com.android.settings";

    /**
     * Returns a new, modifiable list; the callers take items off it as they sync them.
     */
    public List<MdmControllerHolder.App> getSyncableApps(List<MdmControllerHolder.App> apps, Context context) {
        List<MdmControllerHolder.App> res = new LinkedList<>();
        if (apps == null) {
            return res;
        }
        String own = context.getPackageName();
        for (MdmControllerHolder.App app : apps) {
            if (app == null || Utils.isEmptyString(app.packageName)) {
                continue;
            }
            if (Utils.in(app.packageName, own, SETTINGS_PACKAGE)) {
                continue;
            }
            res.add(app);
        }
        return res;
    }
}
