// Stand-in for the Samsung Knox SDK's GlobalProxy: the device-wide proxy setting, kept in SharedPreferences.
package com.samsung.android.knox.net;

import android.content.SharedPreferences;

public class GlobalProxy {

    private final SharedPreferences prefs;

    public GlobalProxy(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Null when no proxy is set.
     */
    public ProxyProperties getGlobalProxy() {
        String host = prefs.getString("proxy.host", null);
        if (host == null)
            return null;
        ProxyProperties p = new ProxyProperties();
        p.setHostname(host);
        p.setPortNumber(prefs.getInt("proxy.port", 0));
        return p;
    }

    /**
     * Null clears the proxy. Returns 0 on success.
     */
    public int setGlobalProxy(ProxyProperties properties) {
        SharedPreferences.Editor e = prefs.edit();
        if (properties == null || properties.getHostname() == null)
            e.remove("proxy.host").remove("proxy.port");
        else
            e.putString("proxy.host", properties.getHostname()).putInt("proxy.port", properties.getPortNumber());
        return e.commit() ? 0 : -1;
    }

    @Override
    public String toString() {
        ProxyProperties p = getGlobalProxy();
        return p == null ? "GlobalProxy[none]" : "GlobalProxy[" + p.getHostname() + ":" + p.getPortNumber() + "]";
    }
}
