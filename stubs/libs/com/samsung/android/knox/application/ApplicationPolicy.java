// Stand-in for the Samsung Knox SDK's ApplicationPolicy: keeps the disabled and prevent-start lists in SharedPreferences and answers app queries from the Android APIs.
package com.samsung.android.knox.application;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Debug;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {

    private static final String DISABLED = "apps.disabled";
    private static final String BLACKLIST = "apps.prevent_start";
    private static final String MARKET = "com.android.vending";

    private final Context context;
    private final SharedPreferences prefs;

    public ApplicationPolicy(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    private Set<String> read(String key) {
        return new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
    }

    /**
     * Unlike Knox, which applies these lists on the device, this stub only stores them in
     * SharedPreferences: no package is actually disabled or kept from starting.
     */
    private boolean change(String key, Collection<String> pkgs, boolean add) {
        Set<String> set = read(key);
        boolean changed = add ? set.addAll(pkgs) : set.removeAll(pkgs);
        prefs.edit().putStringSet(key, set).commit();
        return changed;
    }

    public boolean getApplicationStateEnabled(String pkg) {
        return !read(DISABLED).contains(pkg);
    }

    /**
     * state false lists the disabled packages, true the installed packages that are not disabled.
     */
    public String[] getApplicationStateList(boolean state) {
        Set<String> disabled = read(DISABLED);
        if (!state)
            return disabled.toArray(new String[0]);
        List<String> enabled = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (!disabled.contains(info.packageName))
                enabled.add(info.packageName);
        }
        return enabled.toArray(new String[0]);
    }

    public String[] setApplicationStateList(String[] pkgs, boolean state) {
        if (pkgs == null)
            return new String[0];
        change(DISABLED, Arrays.asList(pkgs), !state);
        return pkgs;
    }

    public List<String> getPackagesFromPreventStartBlackList() {
        return new ArrayList<>(read(BLACKLIST));
    }

    public List<String> addPackagesToPreventStartBlackList(List<String> pkgs) {
        if (pkgs != null)
            change(BLACKLIST, pkgs, true);
        return pkgs;
    }

    public boolean removePackagesFromPreventStartBlackList(List<String> pkgs) {
        return pkgs != null && change(BLACKLIST, pkgs, false);
    }

    public void disableAndroidMarket() {
        change(DISABLED, Arrays.asList(MARKET), true);
    }

    public void enableAndroidMarket() {
        change(DISABLED, Arrays.asList(MARKET), false);
    }

    public void disableAndroidBrowser() {
        // Instead of the built-in browser alone, this stub adds every package that can view an
        // http link to the disabled list.
        change(DISABLED, browserPackages(), true);
    }

    public void enableAndroidBrowser() {
        change(DISABLED, browserPackages(), false);
    }

    private List<String> browserPackages() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> pkgs = new ArrayList<>();
        for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(web, PackageManager.MATCH_ALL)) {
            if (!pkgs.contains(ri.activityInfo.packageName))
                pkgs.add(ri.activityInfo.packageName);
        }
        return pkgs;
    }

    private List<ActivityManager.RunningAppProcessInfo> processesOf(String pkg) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> found = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> all = am.getRunningAppProcesses();
        if (all == null)
            return found;
        for (ActivityManager.RunningAppProcessInfo p : all) {
            if (p.pkgList != null && Arrays.asList(p.pkgList).contains(pkg) || pkg.equals(p.processName))
                found.add(p);
        }
        return found;
    }

    public boolean isApplicationRunning(String pkg) {
        return !processesOf(pkg).isEmpty();
    }

    /**
     * Bytes of proportional set size over the package's running processes.
     */
    public long getApplicationMemoryUsage(String pkg) {
        List<ActivityManager.RunningAppProcessInfo> procs = processesOf(pkg);
        if (procs.isEmpty())
            return 0;
        int[] pids = new int[procs.size()];
        for (int i = 0; i < pids.length; i++)
            pids[i] = procs.get(i).pid;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long total = 0;
        for (Debug.MemoryInfo mi : am.getProcessMemoryInfo(pids)) {
            if (mi != null)
                total += mi.getTotalPss() * 1024L;
        }
        return total;
    }

    /**
     * Milliseconds of CPU time used by the package's running processes, from /proc (0 where the
     * platform does not let this app read them).
     */
    public long getApplicationCpuUsage(String pkg) {
        long ticks = 0;
        for (ActivityManager.RunningAppProcessInfo p : processesOf(pkg)) {
            try (BufferedReader r = new BufferedReader(new FileReader("/proc/" + p.pid + "/stat"))) {
                String line = r.readLine();
                String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
                ticks += Long.parseLong(f[11]) + Long.parseLong(f[12]);
            } catch (Exception e) {
                // not readable for another app's process
            }
        }
        long hz = Os.sysconf(OsConstants._SC_CLK_TCK);
        return hz > 0 ? ticks * 1000 / hz : 0;
    }

    private ApplicationInfo info(String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists())
            return 0;
        if (f.isFile())
            return f.length();
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children)
                size += sizeOf(c);
        }
        return size;
    }

    public long getApplicationCodeSize(String pkg) {
        ApplicationInfo ai = info(pkg);
        return ai == null || ai.sourceDir == null ? 0 : sizeOf(new File(ai.sourceDir));
    }

    public long getApplicationDataSize(String pkg) {
        ApplicationInfo ai = info(pkg);
        return ai == null || ai.dataDir == null ? 0 : sizeOf(new File(ai.dataDir)) - getApplicationCacheSize(pkg);
    }

    public long getApplicationCacheSize(String pkg) {
        ApplicationInfo ai = info(pkg);
        return ai == null || ai.dataDir == null ? 0 : sizeOf(new File(ai.dataDir, "cache"));
    }

    public long getApplicationTotalSize(String pkg) {
        return getApplicationCodeSize(pkg) + getApplicationDataSize(pkg) + getApplicationCacheSize(pkg);
    }

    /**
     * From the usage statistics of the last year; empty without the usage-access permission.
     */
    public AppInfoLastUsage[] getAllAppLastUsage() {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null)
            return new AppInfoLastUsage[0];
        long now = System.currentTimeMillis();
        Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(now - 365L * 24 * 3600 * 1000, now);
        List<AppInfoLastUsage> list = new ArrayList<>();
        for (UsageStats s : stats.values()) {
            AppInfoLastUsage u = new AppInfoLastUsage();
            u.packageName = s.getPackageName();
            u.lastLaunchTime = s.getLastTimeUsed();
            list.add(u);
        }
        return list.toArray(new AppInfoLastUsage[0]);
    }

    /**
     * Unlike Knox's stopApp, which force-stops the application, this stub only calls
     * killBackgroundProcesses, which leaves processes in the foreground running.
     */
    public boolean stopApp(String pkg) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            am.killBackgroundProcesses(pkg);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * A disabled package is not started.
     */
    public boolean startApp(String pkg, String cls) {
        if (!getApplicationStateEnabled(pkg))
            return false;
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Without device-owner rights the system uninstall screen is opened for the package.
     */
    public boolean uninstallApplication(String pkg, boolean keepDataAndCache) {
        // keepDataAndCache is ignored, and true means only that the uninstall screen was opened,
        // not that the package is gone, unlike Knox's silent uninstall.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
