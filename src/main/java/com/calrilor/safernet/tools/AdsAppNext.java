package com.calrilor.safernet.tools;

/**
 * Declares no members and does not extend Ads.
 */
public class AdsAppNext {
}
