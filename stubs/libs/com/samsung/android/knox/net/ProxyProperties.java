// Stand-in for the Samsung Knox SDK's ProxyProperties: host and port of a global proxy.
package com.samsung.android.knox.net;

public class ProxyProperties {

    private String hostname;
    private int portNumber;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }
}
