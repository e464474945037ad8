/*
 * Handles Android's background-data restriction. dumpStatus logs ConnectivityManager's restriction
 * status on API 24 and later. showBackgroundUsageNotifDialog shows a warning once, saving a flag,
 * and one of its actions opens this app's system details screen. Every path of the dialog ends by
 * running the caller's onComplete.
 */
package com.calrilor.safernet.tools;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.calrilor.safernet.R;

import java.util.Objects;

public class ZBackgroundDataTool {
    private final Context context;
    /**
     * Preference key for the flag that records the warning has already been shown.
     */
    private static final String CHECK_NM = "background.data.chk";
    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String SETTINGS_CLASS_DATA_USAGE_SETTINGS = SETTINGS_PACKAGE + ".Settings$DataUsageSummaryActivity";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String SCHEME = "package";
    private static final int TARGET_SDK = 24;

    public ZBackgroundDataTool(Context context) {
        this.context = context;
    }

    /**
     * VERSION_CODES.N is API 24, the level that added background-data restriction status.
     */
    public boolean shouldCheckBackgroundDataRestriction() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public void dumpStatus() {
        Utils.log("----------------------------------------------");
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getRestrictBackgroundStatus exists only from API 24, so older devices must not reach the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Utils.log("RestrictBackgroundStatus: " + cm.getRestrictBackgroundStatus());
        } else {
            Utils.log("RestrictBackgroundStatus: NO STATUS FOUND");
        }
        Utils.log("----------------------------------------------\n\n\n");
    }

    public boolean isBackgroundDataAllowed() {
        if (!shouldCheckBackgroundDataRestriction()) {
            return true;
        }

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }

        return false;
    }

    private boolean in(int status, int... rest) {
        Utils.log("RestrictBackgroundStatus: " + new Gson().toJson(rest));
        for (int s : rest) {
            if (Objects.equals(s, status)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The flag is saved as 1 before the dialog appears. Later calls without force then only run
     * onComplete, while force shows it again. onComplete runs on every path, either after opening
     * settings or on the other button alone.
     */
    public void showBackgroundUsageNotifDialog(boolean force, Runnable onComplete) {
        Integer chk = Space.storage.read(context, CHECK_NM, Integer.class);
        if (!force && chk != null && chk != 0) {
            onComplete.run();
            return;
        }

        Space.storage.saveData(context, CHECK_NM, 1);
        // The app name placeholder in the string resource is replaced before display.
        String summary = context.getString(R.string.txt_background_data_warning)
                .replace("{APP_NAME}", "SaferNet");

        Utils.showConfirmDialog(context, "",
                summary,
                R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_text_color_normal,
                "Close", "Configure", () -> {
                    openAppDetailsScreen();
                    onComplete.run();
                }, () -> {
                    onComplete.run();
                });
    }

    /**
     * From API 9 it uses the standard details action with a "package:" URI. Older levels name the
     * settings component directly and pass the package under "pkg" on API 8 or the long key below
     * that. No FLAG_ACTIVITY_NEW_TASK is added, so the context has to be an Activity.
     */
    private void openAppDetailsScreen() {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        String pkg = context.getPackageName();
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, pkg, null);
            intent.setData(uri);
        } else { // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, pkg);
        }
        context.startActivity(intent);
    }
}
