/*
 * Drives Knox SDK and Android device admin APIs to manage a licence and apply policies on the
 * device. The static methods handle the licence: activateLicense checks a stored agreement flag
 * and the active login, then either reuses an unexpired stored licence or, when asked, fetches one
 * from the server. It activates both keys and saves the licence. Instances come from create, which
 * pairs an EnterpriseDeviceManager with a DevicePolicyManager and admin component. Most instance
 * methods then call the Knox application policy to block, allow, start, stop or measure packages,
 * or change safe mode and the global proxy.
 */
package com.calrilor.safernet.ui.holder;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.calrilor.safernet.MdmAdminReceiver;
import com.calrilor.safernet.R;
import com.calrilor.safernet.model.MdmLicense;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MdmHelper {
    private EnterpriseDeviceManager mgr;
    private DevicePolicyManager mdm;
    private ComponentName mdmAdmin;
    private Context context;

    /**
     * licenceKey goes to the Knox licence manager and backwardKey to the older enterprise licence
     * manager, and then the licence is stored. When isKnoxSupported returns false, none of this
     * runs and nothing is saved.
     */
    public static void onLicenceLoaded(Context ctx, MdmLicense lic) {
        Utils.log("**************************");
        Utils.log("MDM-LICENCE:" + (lic != null));
        Utils.log("**************************");

        if (!isKnoxSupported()) return;

        KnoxEnterpriseLicenseManager.getInstance(ctx).activateLicense(lic.licenceKey);
        EnterpriseLicenseManager.getInstance(ctx).activateLicense(lic.backwardKey);
        saveLicence(ctx, lic);
    }

    public static void saveLicence(Context ctx, MdmLicense lic) {
        // Saved under "mdm.lic", the same key that getCurrentLicence reads.
        Space.storage.saveData(ctx, "mdm.lic", lic);
    }

    public static MdmLicense getCurrentLicence(Context ctx) {
        return Space.storage.read(ctx, "mdm.lic", MdmLicense.class);
    }

    /**
     * Only the main licence key is deactivated; a null licence or an empty key makes this a no-op.
     */
    private static void deactivate(Context ctx, MdmLicense lic) {
        if (lic == null || Utils.isEmptyString(lic.licenceKey)) return;
        KnoxEnterpriseLicenseManager.getInstance(ctx).deActivateLicense(lic.licenceKey);
    }

    public static void activateLicense(final Context ctx, boolean checkServer, final Utils.IConfirmable listener) {
        // A stored 0 under "mdm.lic.agr" marks activation as done and ends the call. Null or any
        // other value continues to the licence checks.
        Integer result = Space.storage.read(ctx, "mdm.lic.agr", Integer.class);
        boolean agreed = false;
        if (result != null) {
            if(result == 0) agreed = true;
        }

        if (agreed) {
            Utils.log("MDM", "***************************");
            Utils.log("MDM", "MDM activation already done");
            Utils.log("MDM", "***************************");            
            return;
        }

        Utils.log("MDM", "***************************");
        Utils.log("MDM", "MDM activation processing");
        Utils.log("MDM", "***************************");
        
        LoginResponse resp = Space.storage.getActiveLoginResponse(ctx);
        // With no active login, or a freemium plan, the method returns without calling the
        // listener.
        if (resp == null || Utils.isFreemium(resp.planId)) return;
        
        final MdmLicense lic = getCurrentLicence(ctx);
        Utils.log("MDM_ACT: " + checkServer + "," + (lic != null));

        boolean invalid = false;
        if (lic != null) {

            Utils.log("KEY-EXPIRED: " + lic.isExpired());

            // An unexpired stored licence is reactivated and confirmed locally, with no server
            // call.
            if (!lic.isExpired()) {
                onLicenceLoaded(ctx, lic);
                listener.onConfirm();
                return;
            }

            // invalid becomes true only when checkServer is set and the stored licence is expired
            // or absent. With checkServer false, nothing further happens and the listener is not
            // called.
            if (checkServer) invalid = true; 
        } else if (checkServer) invalid = true;

        if (invalid) {
            RemoteEndpointFactory.createMdmController(ctx).getMdmLicence(new IResponseHandler<MdmLicense>() {
                @Override
                public void onSuccess(MdmLicense resp) {
                    // The old key is released before the fetched licence is activated; lic may be
                    // null here, which deactivate ignores. On failure nothing changes and the
                    // listener is not called.
                    deactivate(ctx, lic);
                    onLicenceLoaded(ctx, resp);
                    listener.onConfirm();
                }

                @Override
                public void onFailure(int i, Throwable tr) {

                }

                @Override
                public void onStarted() {

                }
            });
        }
    }

    /**
     * Probes with reflection; a ClassNotFoundException means the device is treated as unsupported.
     */
    public static boolean isKnoxSupported() {
        try {
            Class.forName("com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isMdmEnabled() {
        // True when the admin component is active in the device policy manager.
        return mdm.isAdminActive(mdmAdmin);
    }

    /**
     * Reports true when the restriction policy disallows safe mode; without an active admin it
     * always reports false.
     */
    public boolean isSafeModeOn() {
        if(!isMdmEnabled()) return false;

        return !mgr.getRestrictionPolicy().isSafeModeAllowed();
    }

    /**
     * off=true disallows safe mode, which is why disableSafeMode passes true. The call does
     * nothing unless the admin is active.
     */
    public void changeSafeMode(boolean off) {
        if (!isMdmEnabled()) return;

        if (mgr!= null)
            mgr.getRestrictionPolicy().allowSafeMode(!(off));

        Utils.log("SAFE-MODE: " + mgr.getRestrictionPolicy().isSafeModeAllowed());
    }

    public static void monitorProxy(Context ctx) {

    }

    public void disableSafeMode() {
        changeSafeMode(true);
    }

    public void init() {
        return;
    }

    /**
     * Uses the caller's policy manager and admin component. The other create overload builds these
     * from the context and MdmAdminReceiver.
     */
    public static MdmHelper create(Context context, DevicePolicyManager mdm, ComponentName mdmAdmin) {
        MdmHelper helper = new MdmHelper();
        helper.context = context;
        helper.activateLicense();
        helper.mgr = EnterpriseDeviceManager.getInstance(context);
        helper.mdm = mdm;
        helper.mdmAdmin = mdmAdmin;
        return helper;
    }

    public void disableAdmin() {
        mdm.removeActiveAdmin(mdmAdmin);
    }

    public static MdmHelper create(Context context) {
        MdmHelper helper = new MdmHelper();
        helper.context = context;
        helper.activateLicense();
        helper.mgr = EnterpriseDeviceManager.getInstance(context);

        helper.mdm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        helper.mdmAdmin = new ComponentName(context, MdmAdminReceiver.class);
        return helper;
    }

    /**
     * A package counts as blocked when Knox reports its application state as disabled. The
     * prevent-start blacklist is not consulted.
     */
    public boolean isBlocked(String pkg) {
        return !mgr.getApplicationPolicy().getApplicationStateEnabled(pkg);
    }

    /**
     * Undoes blocking for every package: it empties the prevent-start blacklist, then re-enables
     * each package in the disabled state list.
     */
    public void clear() {
        List<String> blocked = mgr.getApplicationPolicy().getPackagesFromPreventStartBlackList();
        mgr.getApplicationPolicy().removePackagesFromPreventStartBlackList(blocked);
        String[] pkgs = mgr.getApplicationPolicy().getApplicationStateList(false);
        mgr.getApplicationPolicy().setApplicationStateList(pkgs, true);   
    }

    /**
     * Blocking sets two things, prevent-start blacklist entry and disabled state; addToAllowed and
     * removeFromBlocked reverse both.
     */
    public void addToBlocked(List<String> pkgs) {
        mgr.getApplicationPolicy().addPackagesToPreventStartBlackList(pkgs);
        mgr.getApplicationPolicy().setApplicationStateList(
            pkgs.toArray(new String[0]), false
        );

        init();
    }

    public void disableMarket() {
        mgr.getApplicationPolicy().disableAndroidMarket();
    }

    public void enableMarket() {
        mgr.getApplicationPolicy().enableAndroidMarket();
    }

    public void addToAllowed(List<String> pkgs) {
        mgr.getApplicationPolicy().removePackagesFromPreventStartBlackList(pkgs);
        mgr.getApplicationPolicy().setApplicationStateList(
            pkgs.toArray(new String[0]), true
        );

        init();
    }

    public void removeFromBlocked(List<String> pkgs) {
        mgr.getApplicationPolicy().removePackagesFromPreventStartBlackList(pkgs);
        mgr.getApplicationPolicy().setApplicationStateList(
            pkgs.toArray(new String[0]), true
        );
        init();
    }

    public void disableBrowsers() {
        mgr.getApplicationPolicy().disableAndroidBrowser();
    }

    public void enableBrowsers() {
        mgr.getApplicationPolicy().enableAndroidBrowser();
    }

    private MdmHelper() {
    }

    public boolean isAppRunning(String pkg) {
        return mgr.getApplicationPolicy().isApplicationRunning(pkg);
    }

    public long getMemoryUsage(String pkg) {
        return mgr.getApplicationPolicy().getApplicationMemoryUsage(pkg);
    }

    public long getCpuUsage(String pkg) {
        return mgr.getApplicationPolicy().getApplicationCpuUsage(pkg);
    }

    public long getTotalSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationTotalSize(pkg);
    }

    public long getDataSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationDataSize(pkg);
    }

    public long getCodeSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationCodeSize(pkg);
    }

    public long getCacheSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationCacheSize(pkg);
    }

    public Map<String, Long> getLastLaunchTime() {
        AppInfoLastUsage[] usages = mgr.getApplicationPolicy().getAllAppLastUsage();
        // A null result from Knox becomes an empty array, so the method returns an empty map
        // rather than failing.
        if (usages == null) usages = new AppInfoLastUsage[0];

        // Keys are package names and values are the last launch times reported by Knox.
        Map<String, Long> map = Utils.toConvertedMap(Arrays.asList(usages), new Utils.IFinder<AppInfoLastUsage, String>() {
            @Override
            public String find(AppInfoLastUsage u) {
                return u.packageName;
            }
            @Override
            public Long convert(AppInfoLastUsage u) {
                return u.lastLaunchTime;
            }
        });
        Utils.log("USAGES: " + new Gson().toJson(map));

        return map;
    }

    /**
     * Any package not flagged as a system app counts as uninstallable. That includes packages
     * whose info cannot be read, because isSystemApp returns false on error.
     */
    public boolean isUninstallable(String pkg) {
        return !isSystemApp(pkg);
    }
 
    private boolean isSystemApp(String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception tr) {
            Utils.log("ERR", tr);
        }
        return false;
    }

    /**
     * Blocked packages are left alone; only unblocked ones are stopped.
     */
    public void stopApp(String pkg) {
        if (!isBlocked(pkg))
            mgr.getApplicationPolicy().stopApp(pkg);
    }

    /**
     * A blocked package is unblocked first and then started through its launch activity. A package
     * without a launch intent fails inside the try, and that failure is only logged.
     */
    public void runApp(String pkg) {
        if (isBlocked(pkg)) {
            addToAllowed(Arrays.asList(pkg));   
        }
        
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            String cls = intent.getComponent().getClassName();
            mgr.getApplicationPolicy().startApp(pkg, cls);
            return;
        } catch (Exception tr) {
            Utils.log("ERR", tr);
        }
    }

    public void uninstallApp(String pkg) {
        mgr.getApplicationPolicy().uninstallApplication(pkg, false);
    }

    /**
     * Builds the standard add-device-admin intent with the admin component and the explanation
     * string. It does not start the intent itself; the caller receives it through onValueChanged.
     */
    public void enableMdm(final AccountFragment.IValueListener<Intent> onActivity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mdmAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.mdm_notice));
        onActivity.onValueChanged(intent);
    }

    private void activateLicense() {
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED, so the method returns false only when both Knox
     * permissions are missing; either one granted is enough.
     */
    public boolean isMdmPermissionEnabled(String methodName) {
        if (ContextCompat.checkSelfPermission(context, "android.permission.sec.MDM_APP_MGMT") != 0 &&
                ContextCompat.checkSelfPermission(context, "android.permission.sec.MDM_RESTRICTION") != 0) {
            Utils.log(methodName + ",Please accept the KNOX terms and conditions");
            return false;
        }

        return true;
    }

    private void _monitorProxy() {
        GlobalProxy p = mgr.getGlobalProxy();
        boolean setMdm = false;
        if (p == null || p.getGlobalProxy() == null) {
            setMdm = true;
        }

        setProxyServer();
        if (setMdm) {
            setMdmProxy();
        }

    }

    /**
     * Passing null clears the Knox global proxy.
     */
    private void setMdmProxy() {
        mgr.getGlobalProxy().setGlobalProxy(null);
    }

    /**
     * Logs the current global proxy's host and port when they are present, then clears the proxy
     * through setMdmProxy.
     */
    public void setProxy() {
        setProxyServer();

        GlobalProxy p = mgr.getGlobalProxy();
        if (p != null) {
            Utils.log("GlobalProxy Found: " + p);
            ProxyProperties pr = p.getGlobalProxy();
            if (pr != null) {
                Utils.log("GlobalProxy Properties: " + pr.getHostname() + ":" + pr.getPortNumber());
            }
        }

        setMdmProxy();
    }

    public void removeProxy() {

        mgr.getGlobalProxy().setGlobalProxy(null);
    }

    private void setProxyServer() {

    }
}
