/*
 * Holds usage and size figures for one app package as public fields, with no logic.
 */
package com.calrilor.safernet.model;

public class AppUsage {
    public String pkgId;
    public long mem;
    public String launchedAt;
    public String stoppedAt;
    public long duration;
    public long launchTime;
    public long cpu;
    public long codeSize;
    public long dataSize;
    public long cacheSize;
    public long totalSize;
}
