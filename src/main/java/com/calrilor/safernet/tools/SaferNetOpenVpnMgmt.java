/*
 * Wraps another OpenVPNManagement: each method logs a short line, then forwards the same arguments
 * to the wrapped object, and stopVPN returns whatever the wrapped stopVPN returns.
 */
package com.calrilor.safernet.tools;

import de.blinkt.openvpn.core.OpenVPNManagement;

public class SaferNetOpenVpnMgmt implements OpenVPNManagement {

    /**
     * Every call is forwarded to this object, so a null passed to the constructor makes each
     * method throw NullPointerException after logging.
     */
    private OpenVPNManagement management;

    public SaferNetOpenVpnMgmt(OpenVPNManagement management) {
        this.management = management;
    }

    @Override
    public void reconnect() {
        Utils.log("reconnecting vpn");

        management.reconnect();
    }

    @Override
    public void pause(pauseReason reason) {
        Utils.log("pausing vpn");

        management.pause(reason);
    }

    @Override
    public void resume() {
        Utils.log("resumming vpn");

        management.resume();
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        Utils.log("stopping vpn");

        return management.stopVPN(replaceConnection);
    }

    @Override
    public void networkChange(boolean sameNetwork) {
        Utils.log("network changing vpn");

        management.networkChange(sameNetwork);
    }

    @Override
    public void setPauseCallback(PausedStateCallback callback) {
        Utils.log("setPauseCallback vpn");

        management.setPauseCallback(callback);
    }

    @Override
    public void sendCRResponse(String response) {
        // The response may be a password or one-time code, so only the call is logged.
        Utils.log("sendCRResponse");
        management.sendCRResponse(response);
    }
}
