// Stand-in for ics-openvpn's OpenVPNManagement: the control interface of a running VPN connection.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    enum pauseReason {
        noNetwork,
        userPause,
        screenOff
    }

    interface PausedStateCallback {
        boolean shouldBeRunning();
    }

    void reconnect();

    void pause(pauseReason reason);

    void resume();

    boolean stopVPN(boolean replaceConnection);

    void networkChange(boolean sameNetwork);

    void setPauseCallback(PausedStateCallback callback);

    void sendCRResponse(String response);
}
