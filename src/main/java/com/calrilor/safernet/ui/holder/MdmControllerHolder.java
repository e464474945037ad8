/*
 * Builds an AlertDialog over the given activity that reports Knox support, device-admin state and
 * whether safe mode is blocked, all read fresh from MdmHelper on each show. The positive button
 * depends on the admin state: without admin, Enable hands the caller's listener to
 * helper.enableMdm; with admin, Sync Apps runs onMdmAdminEnabled. That path may first activate the
 * Knox licence, then pushes the state to the MDM controller endpoint and starts the app sync. The
 * static getInstalledApps and toBase64 build App entries, and each entry's PNG icon is encoded
 * once and cached on it.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The MDM panel for this device: shows the Knox and device-admin state, hands out the device-admin
 * request and, once admin is granted, reports the state and syncs the installed apps.
 */
public class MdmControllerHolder {
    /**
     * The last holder created, for screens recreated while the admin request was open.
     */
    public static MdmControllerHolder instance;

    /**
     * Side in pixels of the square bitmap each icon is drawn into before PNG encoding, so every
     * encoded icon is 96x96.
     */
    private static final int ICON_SIZE = 96;

    private final Activity activity;
    private AlertDialog dialog;
    /**
     * Kept so onResume can rebuild the dialog with the same listener; the Enable click reads this
     * field when pressed rather than capturing a copy.
     */
    private AccountFragment.IValueListener<Intent> onAdminIntent;

    public MdmControllerHolder(Activity activity) {
        this.activity = activity;
        // Each construction overwrites the static, so instance points only to the most recently
        // created holder.
        instance = this;
    }

    /**
     * Without admin, "Enable" passes the ACTION_ADD_DEVICE_ADMIN intent to onAdminIntent; the
     * caller starts it with request code 1111. With admin, "Sync Apps" runs onMdmAdminEnabled.
     */
    public void show(AccountFragment.IValueListener<Intent> onAdminIntent) {
        // Stored for onResume and for the Enable click, which reads it through the outer instance.
        this.onAdminIntent = onAdminIntent;
        // Dismisses any panel still on screen, so repeated calls such as the one from onResume
        // leave a single dialog.
        hide();
        final MdmHelper helper = MdmHelper.create(activity);
        // Admin state is read once here and decides which positive button the dialog gets; it is
        // not checked again when the button is pressed.
        boolean admin = helper.isMdmEnabled();
        String msg = "Knox: " + (MdmHelper.isKnoxSupported() ? "supported" : "not supported")
                + "\nDevice admin: " + (admin ? "active" : "not active")
                + "\nSafe mode blocked: " + (helper.isSafeModeOn() ? "yes" : "no");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Device App Control (MDM)")
                .setMessage(msg)
                .setNegativeButton("Close", null);
        if (admin) {
            builder.setPositiveButton("Sync Apps", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    onMdmAdminEnabled();
                }
            });
        } else {
            builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Checked at click time: if show was given null, Enable does nothing.
                    if (MdmControllerHolder.this.onAdminIntent != null) {
                        helper.enableMdm(MdmControllerHolder.this.onAdminIntent);
                    }
                }
            });
        }
        // builder.show both displays the dialog and returns it, so hide and isShowing can find it
        // later.
        dialog = builder.show();
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the user already dismissed the dialog, so isShowing reports false
        // afterwards.
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Shows the panel again with the current state.
     */
    public void onResume() {
        // Only a panel still on screen is rebuilt, and a closed one stays closed. Rebuilding
        // rereads the admin state, so a granted admin turns Enable into Sync Apps.
        if (isShowing()) {
            show(onAdminIntent);
        }
    }

    public boolean isMdmAdmin() {
        return MdmHelper.create(activity).isMdmEnabled();
    }

    /**
     * Same steps as the profile chooser after admin is granted: the Knox licence first when the
     * MDM permission is missing, then the state report and the app sync.
     */
    public void onMdmAdminEnabled() {
        final MdmHelper helper = MdmHelper.create(activity);
        // The licence step runs only on Knox devices whose MDM permission check fails; everywhere
        // else the flow goes straight to onActivated.
        if (MdmHelper.isKnoxSupported() && !helper.isMdmPermissionEnabled("mdm-ctrl-holder")) {
            MdmHelper.activateLicense(activity, true, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    onActivated(helper);
                }
            });
            // Returns so that onActivated runs only from the confirm callback and not a second
            // time here.
            return;
        }
        onActivated(helper);
    }

    private void onActivated(MdmHelper helper) {
        // Admin is sent as the constant true rather than read from helper; Knox support and safe
        // mode are read at call time.
        RemoteEndpointFactory.createMdmController(activity).setMdmState(MdmHelper.isKnoxSupported(), true, helper.isSafeModeOn(), new IResponseHandler<Void>() {
            Utils.ICloseable ic;

            @Override
            public void onStarted() {
                ic = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(Void data) {
                close();
                // After success the panel is rebuilt only if it is still showing, and it then
                // shows the new state.
                onResume();
            }

            @Override
            public void onFailure(int status, Throwable e) {
                Utils.log("ERR", e);
                // On failure only the progress dialog closes, and the panel keeps its old text.
                close();
            }

            private void close() {
                // ic is still null if onStarted never ran, so the close is guarded.
                if (ic != null) {
                    ic.close();
                }
            }
        });
        // The sync starts right after the request is issued, not after it succeeds, so it runs
        // even when setMdmState fails.
        new MdmSyncMessageHander(activity).startSyncing();
    }

    /**
     * The launchable apps, one entry per package. helper may be null; blocked is then false.
     */
    public static List<App> getInstalledApps(Context ctx, MdmHelper helper) {
        PackageManager pm = ctx.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // MATCH_DISABLED_COMPONENTS also returns launcher activities of disabled components, so
        // disabled apps are listed too.
        List<ResolveInfo> infos = pm.queryIntentActivities(main, PackageManager.MATCH_DISABLED_COMPONENTS);
        // Read once and copied into every entry.
        String clientId = Space.storage.getClientId(ctx);
        Set<String> seen = new HashSet<>();
        List<App> apps = new ArrayList<>();
        for (ResolveInfo ri : infos) {
            String pkg = ri.activityInfo.packageName;
            // A package with several launcher activities yields one App, because HashSet.add
            // returns false for a package already seen; the first activity's label and icon win.
            if (!seen.add(pkg)) {
                continue;
            }
            App app = new App();
            app.packageName = pkg;
            app.clientId = clientId;
            app.name = String.valueOf(ri.loadLabel(pm));
            app.drawable = ri.loadIcon(pm);
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                app.version = pi.versionName;
                // True only when FLAG_SYSTEM is clear, so preinstalled apps, including updated
                // ones, count as not uninstallable.
                app.uninstallable = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            } catch (Exception ex) {
                // When the lookup fails, version stays null and uninstallable false, but the app
                // is still added.
                Utils.log("ERR-PKG: " + pkg);
            }
            if (helper != null) {
                try {
                    // An exception here leaves blocked false instead of dropping the app from the
                    // list.
                    app.blocked = helper.isBlocked(pkg);
                } catch (Exception ex) {
                    Utils.log("ERR", ex);
                }
            }
            apps.add(app);
        }
        return apps;
    }

    /**
     * The icon as a Base64 PNG of ICON_SIZE pixels, kept in app.icon; "" when the app has none.
     */
    public static String toBase64(App app) {
        // The drawing and encoding run once per App, and later calls return the cached string.
        if (app.icon != null) {
            return app.icon;
        }
        if (app.drawable == null) {
            return "";
        }
        Bitmap bmp = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // setBounds stretches any drawable to the full square, whatever its own intrinsic size.
        app.drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
        app.drawable.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        app.icon = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        return app.icon;
    }

    public static class App {
        public String packageName;
        public String name;
        public String version;
        public boolean blocked;
        public boolean uninstallable;
        /**
         * This device's client id.
         */
        public String clientId;
        /**
         * Base64 PNG, set by toBase64.
         */
        public String icon;
        /**
         * transient leaves the Drawable out of serializers that honour the modifier; the image
         * travels as text in icon.
         */
        public transient Drawable drawable;
    }
}
