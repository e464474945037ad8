/*
 * Carries one app's package name, its version and its icon as Base64 text.
 */
package com.calrilor.safernet.model;

public class MdmAppData {
    public String packageName;
    public String version;
    public String iconBase64Data;
}
