// Stand-in for the Samsung Knox SDK's AppInfoLastUsage: when a package was last used.
package com.samsung.android.knox.application;

public class AppInfoLastUsage {

    public String packageName;
    public long lastLaunchTime;
}
