/*
 * Applies device-control instructions from the server to this device and reports the device's
 * installed apps back to the server. handle parses a settings JSON, starts the app sync, then asks
 * the user to enable device admin, fetches the server's app states, or removes the admin,
 * depending on the enabled flag and the current admin state. handleAppLimitAction and handleAction
 * apply limit results and single uninstall or run-state commands. The DevicePolicyManager, admin
 * component and MdmHelper are created lazily once and shared by all these paths. The per-app sync
 * is a chain of network callbacks: each finished app starts the next, and an empty list ends the
 * chain by storing false under "mdm.sync.dat".
 */
package com.calrilor.safernet.tools;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrilor.safernet.MdmAdminReceiver;
import com.calrilor.safernet.ZSafernetCommandHandlerActivity;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.model.mdm.AppLimitResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.calrilor.safernet.ui.holder.MdmHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MdmSyncMessageHander {
    private Context context;
    /**
     * Settings last parsed by handle. handleApps does nothing while this is null, and
     * askToEnableMdm reads the requester's profile name from it.
     */
    private ZSafernetMgrMdmCtrlActivity.MdmSaveValues values;
    private ComponentName mDeviceAdmin;
    private DevicePolicyManager mDPM;
    private MdmHelper mdmHelper;

    public static MdmSyncMessageHander of(Context context) {
        return new MdmSyncMessageHander(context);
    }

    public static MdmSyncMessageHander defaultInstance;

    public MdmSyncMessageHander(Context context) {
        this.context = context;
    }

    public ComponentName getMdmComp() {
        return mDeviceAdmin;
    }

    /**
     * When isKnoxSupported is false this only logs and returns. Otherwise it requests the app
     * limit results, and only a successful response leads to any change, through
     * onAppLimitResultsDownloaded.
     */
    public void handleAppLimitAction() {
        if (!MdmHelper.isKnoxSupported()) {
            Utils.log("\n***********************************");
            Utils.log("MDM is not available on this device. (handleAppLimitAction)");
            Utils.log("***********************************");
            return;
        }

        IRemoteMdmController con = RemoteEndpointFactory.createMdmController(context);
        con.loadAppLimitsResults(new IResponseHandler<AppLimitResponse>() {
            @Override
            public void onFailure(int code, Throwable error) {
            }

            @Override
            public void onSuccess(AppLimitResponse res) {
                onAppLimitResultsDownloaded(res);
            }

            @Override
            public void onStarted() {
            }
        });
    }

    /**
     * Returns false only when the package manager returns info for pkg. getPackageInfo throws
     * NameNotFoundException for a package that is not installed, so that case lands in the catch
     * and yields true; any other exception is also counted as deleted.
     */
    private boolean isDeleted(String pkg) {
        try {
            if (context.getPackageManager().getPackageInfo(pkg, 0) != null) {
                return false;
            }
        } catch (Exception e) {
            Utils.log("ERR-PKG: " + pkg);
        }
        return true;
    }

    private void onAppLimitResultsDownloaded(AppLimitResponse res) {
        if (!MdmHelper.isKnoxSupported()) {
            return;
        }

        // Needed before the loop because isBlocked, addToBlocked and removeFromBlocked all go
        // through mdmHelper.
        createMdmHelper();
        if (res.results != null) {
            List<String> allowed = new LinkedList<>();
            List<String> blocked = new LinkedList<>();
            List<String> todel = new LinkedList<>();

            // Each result ends up in at most one list. Uninstalled packages go to todel. Limited
            // packages that are not yet blocked go to blocked, and unlimited packages that are
            // blocked go to allowed. Packages already in the wanted state are left alone. Example:
            // {pkgId A, limited true} with A installed and unblocked is added to blocked; {B,
            // limited false} with B blocked is added to allowed.
            for (AppLimitResponse.AppLimitResult r : res.results) {
                if (isDeleted(r.pkgId)) {
                    todel.add(r.pkgId);
                    continue;
                }
                boolean limit = r.limited;
                boolean isBlocked = mdmHelper.isBlocked(r.pkgId);

                if (limit) {
                    if (!isBlocked) {
                        blocked.add(r.pkgId);
                    }
                } else {
                    if (isBlocked) {
                        allowed.add(r.pkgId);
                    }
                }
            }

            // Only packages whose blocked state has to change reach these calls, so either list
            // may be empty.
            mdmHelper.removeFromBlocked(allowed);
            mdmHelper.addToBlocked(blocked);

            // Packages that are no longer installed are reported to the server instead of being
            // blocked or allowed.
            syncDeletes(todel);
        }
    }

    /**
     * Builds one MdmApp per package with deleted set to true and sends them all in a single
     * syncApps call. A null or empty list sends nothing.
     */
    private void syncDeletes(List<String> todel) {
        if (todel != null && todel.size() > 0) {
            List<MdmInfoResponse.MdmApp> list = new ArrayList<>(todel.size());
            for (String pkgId : todel) {
                MdmInfoResponse.MdmApp a = new MdmInfoResponse.MdmApp();
                a.deleted = true;
                a.pkdId = pkgId;

                list.add(a);
            }

            RemoteEndpointFactory.createMdmController(context).syncApps(list, false, new IResponseHandler<Void>() {
                @Override
                public void onSuccess(Void res) {

                }

                @Override
                public void onFailure(int code, Throwable errorMsg) {

                }

                @Override
                public void onStarted() {

                }
            });
        }
    }

    /**
     * All three fields are set together on the first call only, guarded by mdmHelper being null.
     * The admin component names MdmAdminReceiver, and disableMdm and getMdmComp use it.
     */
    private void createMdmHelper() {
        if (mdmHelper == null) {
            mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDeviceAdmin = new ComponentName(context, MdmAdminReceiver.class);
            mdmHelper = MdmHelper.create(context, mDPM, mDeviceAdmin);
        }
    }

    /**
     * Parses the JSON into a map and acts only when "action-type" is "uninstall" or "run-state";
     * any other type does nothing and sends nothing back. Unlike handle, this does not check
     * isKnoxSupported. Example: {"action-type":"run-state","pkg-id":"p","state":false} calls
     * stopApp("p"), then sends the same map back.
     */
    public void handleAction(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        Map<String, Object> map = gson.fromJson(json, type);
        final String actionType = (String) map.get("action-type");
        if (Utils.in(actionType, "uninstall", "run-state")) {
            createMdmHelper();
            final String pkgId = (String) map.get("pkg-id");

            if (Utils.in(actionType, "uninstall")) {
                doUninstall(pkgId);
            } else if (Utils.in(actionType, "run-state")) {
                // Gson parses a JSON boolean into Boolean here. A missing "state" skips the
                // change, but the action is still sent back below.
                Boolean v = (Boolean) map.get("state");
                if (v != null) {
                    doRunState(pkgId, v);
                }
            }

            // The parsed map is sent back as received.
            sendActionBack(map);
        }
    }

    private void sendActionBack(Map<String, Object> map) {
        RemoteEndpointFactory.createMdmController(context).sendActionBack(map, new IResponseHandler<Void>() {
            @Override
            public void onFailure(int code, Throwable error) {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(Void res) {

            }
        });
    }

    private void doUninstall(String pkgId) {
        mdmHelper.uninstallApp(pkgId);
    }

    private void doRunState(String pkgId, boolean state) {
        if (state) {
            mdmHelper.runApp(pkgId);
        } else {
            mdmHelper.stopApp(pkgId);
        }
    }

    /**
     * The order matters: the support check first, then the helper fields, then startSyncing, and
     * only after that the settings JSON. So the app sync runs even when jsonData is empty. With
     * enabled true, an inactive admin leads to a prompt and an active one to handleApps. With
     * enabled false, an active admin is removed. With enabled null, handleApps runs only if the
     * admin is already active.
     */
    public void handle(String jsonData) {
        if (!MdmHelper.isKnoxSupported()) {
            Utils.log("\n***********************************");
            Utils.log("MDM is not available on this device");
            Utils.log("***********************************");
            return;
        }

        if (mdmHelper == null) {
            mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDeviceAdmin = new ComponentName(context, MdmAdminReceiver.class);
            mdmHelper = MdmHelper.create(context, mDPM, mDeviceAdmin);
        }

        startSyncing();
        if (!Utils.isEmptyString(jsonData)) {
            Gson gson = new Gson();
            values = gson.fromJson(jsonData, ZSafernetMgrMdmCtrlActivity.MdmSaveValues.class);
            if (values.enabled != null) {
                if (values.enabled) {
                    if (!mdmHelper.isMdmEnabled()) {
                        askToEnableMdm();
                    } else {
                        handleApps();
                    }
                } else {
                    if (mdmHelper.isMdmEnabled()) {
                        disableMdm();
                    }
                }
            } else {
                if (mdmHelper.isMdmEnabled()) {
                    handleApps();
                }
            }
        }
    }

    /**
     * The title stays null and ask does not use it. Only the message, which names the requester,
     * reaches the prompt.
     */
    private void askToEnableMdm() {
        String title = null;
        String msg = "The SaferNet admin '" + values.requesterProfileName + "' wants to activate The Device Control (MDM) feature on device.\n Do you agree?";
        ask(title, msg);
    }

    private void ask(String title, String msg) {
        Utils.log("QUES: " + msg);

        Intent i = new Intent(context, ZSafernetCommandHandlerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that is not an
        // Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("question", msg);
        i.putExtra("type", "mdm-sync-ask");
        context.startActivity(i);
    }

    /**
     * Returns at once unless handle has stored values. Otherwise it fetches this client's MDM
     * information, and only a successful response reaches onDownloadedMdmInfo.
     */
    private void handleApps() {
        if (values == null) {
            return;
        }

        String clientId = Space.storage.getClientId(context);
        RemoteEndpointFactory.createMdmController(context).getMdmInformation(clientId, false, new IResponseHandler<MdmInfoResponse>() {
            @Override
            public void onFailure(int code, Throwable errorMsg) {

            }

            @Override
            public void onSuccess(MdmInfoResponse res) {
                onDownloadedMdmInfo(res);
            }

            @Override
            public void onStarted() {

            }
        });
    }

    /**
     * The server's safe mode value wins. Example: server true and device false leads to
     * changeSafeMode(true); when both match, nothing changes.
     */
    private void onDownloadedMdmInfo(MdmInfoResponse res) {
        if (res != null) {
            boolean oldSafeModeOn = res.deviceInfo.safeModeOn;
            boolean currSafeModeOn = mdmHelper.isSafeModeOn();
            if (!Utils.in(oldSafeModeOn, currSafeModeOn)) {
                mdmHelper.changeSafeMode(oldSafeModeOn);
            }
        }

        if (res != null && res.apps != null) {
            List<String> toBlock = new LinkedList<>();
            List<String> toAllow = new LinkedList<>();

            // Settings is skipped whatever its state, compared in lowercase. com.android.vending
            // is never added to the block or allow lists; its flag turns the market off or on
            // through disableMarket or enableMarket.
            for (MdmInfoResponse.MdmApp a : res.apps) {
                String pkgId = a.pkdId;

                if (Utils.in("com.android.settings", pkgId.toLowerCase())) {
                    continue;
                }

                if (Utils.in(pkgId, "com.android.vending")) {
                    if (a.blocked) {
                        mdmHelper.disableMarket();
                    } else {
                        mdmHelper.enableMarket();
                    }
                    continue;
                }

                // toBlock collects packages the server marks blocked that are not blocked here, and
                // it is passed to addToBlocked. toAllow collects the reverse and goes to
                // addToAllowed.
                if (a.blocked) {
                    if (!mdmHelper.isBlocked(pkgId)) {
                        toBlock.add(pkgId);
                    }
                } else {
                    if (mdmHelper.isBlocked(pkgId)) {
                        toAllow.add(pkgId);
                    }
                }
            }

            mdmHelper.addToBlocked(toBlock);
            mdmHelper.addToAllowed(toAllow);
        }
    }

    /**
     * Removes this app's admin component from the active device admins, using the fields set in
     * handle.
     */
    private void disableMdm() {
        mDPM.removeActiveAdmin(mDeviceAdmin);
    }

    /**
     * Runs handleApps again with the values from the last handle call, so it does nothing if
     * handle never parsed settings.
     */
    public void onMdmEnabled() {
        handleApps();
    }

    public void onMdmEnableDenied() {
        onMdmEnableDenied(context);
    }

    /**
     * Static so it can run without an instance; it reports the support flag together with three
     * false values through setMdmState. The callbacks do nothing.
     */
    public static void onMdmEnableDenied(Context context) {
        RemoteEndpointFactory.createMdmController(context).setMdmState(MdmHelper.isKnoxSupported(), false, false, false, new IResponseHandler<Void>() {
            @Override
            public void onFailure(int code, Throwable error) {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(Void res) {

            }
        });
    }

    /**
     * A stored true under "mdm.sync.dat" skips the whole sync. Otherwise it gathers the installed
     * apps, keeps the ones AppSyncableHandler accepts, and syncs them either in one bulk call or
     * one app at a time. Both paths write false under the key once their list runs empty.
     */
    public void startSyncing(boolean bulk) {
        Boolean v = Space.storage.read(context, "mdm.sync.dat", Boolean.class);

        if (v != null && v) {
            return;
        }

        List<MdmControllerHolder.App> apps = MdmControllerHolder.getInstalledApps(context, mdmHelper);
        apps = new AppSyncableHandler().getSyncableApps(apps, context);

        if (bulk) {
            doSyncBulk(apps);
        } else {
            doSync(apps);
        }
    }

    public void startSyncing() {
        startSyncing(false);
    }

    /**
     * Removes the head of the list on every call and recurses from either callback, so the list
     * shrinks by one per step and the chain ends at the empty check. The icon info response itself
     * is not used.
     */
    private void doSyncIconOnly(List<MdmControllerHolder.App> todoApps) {
        if (todoApps.isEmpty()) {
            Space.storage.saveData(context, "mdm.sync.dat", false);
            return;
        }

        final MdmControllerHolder.App app = todoApps.remove(0);
        IRemoteMdmController con = RemoteEndpointFactory.createMdmController(context);
        con.getAppIconInfo(Space.storage.getClientId(context), app.packageName, false, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onFailure(int code, Throwable error) {
                Utils.log("ERR-SYNC", error);
                doSyncIconOnly(todoApps);
            }

            @Override
            public void onSuccess(ApiBaseResponse res) {
                doSyncIconOnly(todoApps);
            }

            @Override
            public void onStarted() {

            }
        });
    }

    private void doSyncBulk(final List<MdmControllerHolder.App> todoApps) {
        final List<MdmInfoResponse.MdmApp> mdmApps = new ArrayList<MdmInfoResponse.MdmApp>(todoApps.size());
        Utils.loop(todoApps, new Utils.IFilter<MdmControllerHolder.App>() {
            @Override
            public boolean accept(MdmControllerHolder.App app) {
                MdmInfoResponse.MdmApp mdmApp = Utils.toMdmApp(app);
                mdmApps.add(mdmApp);
                return false;
            }
        });

        IRemoteMdmController con = RemoteEndpointFactory.createMdmController(context);
        con.syncApps(mdmApps, false, new IResponseHandler<Void>() {
            @Override
            public void onFailure(int code, Throwable error) {

            }

            @Override
            public void onSuccess(Void res) {
                doSyncIconOnly(todoApps);
            }

            @Override
            public void onStarted() {

            }
        });
    }

    /**
     * Takes the head app and asks the server for its icon info. A failure or an unsuccessful
     * response leads to an icon upload (reqIcon true); a successful response skips the upload.
     */
    private void doSync(final List<MdmControllerHolder.App> todoApps) {
        if (todoApps.isEmpty()) {
            Space.storage.saveData(context, "mdm.sync.dat", false);
            return;
        }

        final MdmControllerHolder.App app = todoApps.remove(0);
        String clientId = Space.storage.getClientId(context);
        IRemoteMdmController con = RemoteEndpointFactory.createMdmController(context);
        con.getAppIconInfo(clientId, app.packageName, false, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onFailure(int code, Throwable error) {
                doSync(app, true, todoApps);
            }

            @Override
            public void onSuccess(ApiBaseResponse res) {
                doSync(app, res.isSuccessful() ? false : true, todoApps);
            }

            @Override
            public void onStarted() {

            }
        });
    }

    /**
     * Two things must finish before the next app starts: the icon step (the upload callback, or an
     * immediate call when no upload is needed) and the syncApps callback. Example: with reqIcon
     * false, the direct doSyncContinue raises the count to 1, and the syncApps callback raises it
     * to 2 and moves on.
     */
    private void doSync(final MdmControllerHolder.App app, boolean reqIcon, final List<MdmControllerHolder.App> todoApps) {
        IRemoteMdmController con = RemoteEndpointFactory.createMdmController(context);
        String data = MdmControllerHolder.toBase64(app);
        // A new counter for each app, so completions from different apps never count toward each
        // other.
        final Opt<Integer> opt = Opt.of(0);

        if (reqIcon) {
            con.uploadIconData(app.packageName, data, false, new IResponseHandler<ApiBaseResponse>() {
                @Override
                public void onFailure(int code, Throwable error) {
                    doSyncContinue(opt, todoApps);
                }

                @Override
                public void onSuccess(ApiBaseResponse res) {
                    doSyncContinue(opt, todoApps);
                }

                @Override
                public void onStarted() {

                }
            });
        } else {
            doSyncContinue(opt, todoApps);
        }

        con.syncApps(Arrays.asList(Utils.toMdmApp(app)), false, new IResponseHandler<Void>() {
            @Override
            public void onFailure(int code, Throwable error) {
                doSyncContinue(opt, todoApps);
            }

            @Override
            public void onSuccess(Void res) {
                doSyncContinue(opt, todoApps);
            }

            @Override
            public void onStarted() {

            }
        });
    }

    // moves on to the next app once both the icon step and the app sync have completed
    private synchronized void doSyncContinue(Opt<Integer> opt, List<MdmControllerHolder.App> todoApps) {
        // Synchronized on this handler, so two callbacks on different threads cannot both read the
        // same count. Such a race could move on twice or never; only the second arrival goes past
        // 1.
        opt.setValue(opt.getValue() + 1);
        if (opt.getValue() > 1) {
            doSync(todoApps);
        }
    }
}
