/*
 * Declares an empty class with no fields or methods.
 */
package com.calrilor.safernet.vpn;

public class VpnLaunchWorker {}
