/*
 * Listener for VPN connection changes, login needs, saved logins, profile selection and pause. It
 * is handed the ConnectionStatus when the VPN is not connected.
 */
package com.calrilor.safernet.tools;

import com.calrilor.safernet.model.ProfileDto;

import de.blinkt.openvpn.core.ConnectionStatus;

public interface IStateCallback {
    void onVpnConnected();
    void onVpnDisconnected();
    void onNeedForLogin();
    void onSavedLoginFound();
    void onVpnNotConnected(ConnectionStatus connectionState);
    void onProfileSelected(ProfileDto activeProfile);
    void onVpnPaused();
}
