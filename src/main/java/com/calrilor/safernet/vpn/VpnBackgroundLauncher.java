/*
 * Starts a VPN connection in the background without user interaction, driven by a caller that
 * supplies a Context and an optional password. startVpn looks up the profile asynchronously, then
 * _startVpn may run root commands chosen in preferences and checks whether the profile still needs
 * a password. The launch itself happens in the ServiceConnection: binding to OpenVPNStatusService
 * hands over any transient passwords, starts OpenVPN and unbinds at once. mSelectedProfile and the
 * two transient password fields are shared between these steps, so a profile must be found before
 * any bind is requested.
 */
package com.calrilor.safernet.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IServiceStatus;
import de.blinkt.openvpn.core.OpenVPNStatusService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;

public class VpnBackgroundLauncher {

    private VpnProfile mSelectedProfile;
    /**
     * Becomes true after any su command exits with 0, including the tun module load, and then
     * suppresses the chown step on later starts by this instance.
     */
    private boolean mCmfixed = false;
    /**
     * Held only in memory and handed to the status service as cached password type 3, rather than
     * stored in the profile.
     */
    private String mTransientAuthPW;
    private String mTransientCertOrPCKS12PW;
    private Context service;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called when the connection with the service is established
            IServiceStatus status = IServiceStatus.Stub.asInterface(binder);
            try {
                // cached password types: 3 = auth password, 2 = certificate / PKCS12 password
                if (mTransientAuthPW != null) {
                    status.setCachedPassword(mSelectedProfile.getUUIDString(),
                            3,
                            mTransientAuthPW);
                }
                if (mTransientCertOrPCKS12PW != null) {
                    status.setCachedPassword(mSelectedProfile.getUUIDString(),
                            2,
                            mTransientCertOrPCKS12PW);
                }

                sendVpnLaunch();


            } catch (RemoteException e) {
                Utils.log("ERR-ON-VPN-LAUNCH");
            }


            // The binding is needed only to pass the passwords and trigger the launch, so it is
            // released in the same callback, also after a RemoteException.
            service.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.

        }
    };

    public VpnBackgroundLauncher(Context service) {
        this.service = service;
    }

    public void startVpn(String passwd) {
        Utils.findVpnProfile(service, new Utils.IVpnProfileFinder() {
            @Override
            public void onFound(VpnProfile profile) {
                // A null profile only gets logged; a lookup error shows a toast. Neither case
                // starts anything.
                mSelectedProfile = profile;
                if (mSelectedProfile != null) {
                    Utils.log("VPN profile: " + mSelectedProfile.mName);
                    _startVpn(passwd);
                } else {
                    Utils.log("No VPN profile found");
                }
            }

            @Override
            public void onError(String msg) {
                Toast.makeText(service.getApplicationContext(), "[ Error: 1] No VPN profile found", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void _startVpn(String password) {

        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(service);
        boolean useCm9Fix = prefs.getBoolean("useCM9Fix", false);

        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        if (useCm9Fix && !mCmfixed) {
            execeuteSUcmd("chown system /dev/tun");
        }


            // needUserPWInput returns 0 when nothing is missing; then the launch goes through the
            // status service at once. Otherwise it needs a password passed in.
            int needpw = mSelectedProfile.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW);
            if (needpw != 0) {
                // A nonzero needpw is a string resource id naming the missing password; the state
                // is shown as waiting for user input, and with no password supplied the launch
                // stops here.
                VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                        ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                if (password != null) {
                    // The only call passes save false, so an auth password given here is never
                    // written into the profile.
                    onPwEntered(password, needpw, false);
                }
            } else {
                service.bindService(new Intent(service, OpenVPNStatusService.class), mConnection, Context.BIND_AUTO_CREATE);
            }
    }

    /**
     * R.string.password means the auth password; any other id means the certificate or PKCS12
     * password. With save false, the profile's saved password is cleared and the
     * password stays transient.
     */
    private void onPwEntered(String password, int needpw, boolean save) {
        if (needpw == R.string.password) {
            if (save)
                mSelectedProfile.mPassword = password;
            else {
                mSelectedProfile.mPassword = null;
                mTransientAuthPW = password;
            }
        } else {
            mTransientCertOrPCKS12PW = password;
        }

        // Start service if not bound yet
            Utils.log("Bind requesting");
            Intent intent = new Intent(service, OpenVPNStatusService.class);
            service.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            Utils.log("Bind requested");
    }

    private void sendVpnLaunch() {
        // Marks the profile as most recently used before OpenVPN is started with it.
        ProfileManager.updateLRU(service, mSelectedProfile);
        VPNLaunchHelper.startOpenVpn(mSelectedProfile, service.getApplicationContext());
    }


    private void execeuteSUcmd(String command) {
        // Runs the command through "su -c" and blocks the calling thread until it exits; an I/O or
        // interrupt failure is logged to the VPN status log and leaves mCmfixed unchanged.
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            int ret = pb.start().waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }
}
