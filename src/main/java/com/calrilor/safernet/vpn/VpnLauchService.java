/*
 * Runs a sticky foreground service that starts an OpenVPN connection for the profile returned by
 * Utils.findVpnProfile. onStartCommand defers doStart by 200 ms, and doStart hands a found profile
 * to startVpn. startVpn either takes a password from the intent or binds OpenVPNStatusService
 * directly. On connect, mConnection passes any transient passwords on, launches the VPN and
 * unbinds, so mSelectedProfile and both password fields must be set before the binding completes.
 */
package com.calrilor.safernet.vpn;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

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

public class VpnLauchService extends Service {

	/**
	 * Set by doStart's callback; startVpn, onPwEntered and mConnection all read it without a null
	 * check.
	 */
	private VpnProfile mSelectedProfile;
	/**
	 * Held only in memory and sent to the status service on every connect; it is never cleared, so
	 * a later start in the same instance sends it again.
	 */
	private String mTransientAuthPW;
	private String mTransientCertOrPCKS12PW;
	/**
	 * Becomes true whenever any su command exits with 0, after which startVpn skips the chown step
	 * for this instance.
	 */
	private boolean mCmfixed=false;
	private static final int NOTIFICATION_ID = 1303;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service goes to the foreground at once, before the delayed profile lookup, with a
		// notification on channel openvpn_bg.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "openvpn_bg")
				.setSmallIcon(R.mipmap.ic_safer_check_w).build());

		Handler h = new Handler();
		// The Handler posts to the calling thread's looper; START_STICKY lets the system recreate
		// the service after it is killed.
		h.postDelayed(() -> {
			doStart(intent);
		}, 200);

		return START_STICKY;
	}

	private void doStart(final Intent intent) {
		Utils.findVpnProfile(this, new Utils.IVpnProfileFinder() {
			@Override
			public void onFound(VpnProfile vpnProfile) {
				mSelectedProfile = vpnProfile;
				if (mSelectedProfile != null) {
					Utils.log("VPN profile: " + mSelectedProfile.mName);

					startVpn(intent);
				} else {
					Utils.log("No VPN profile found");
				}
			}

			@Override
			public void onError(String err) {
				Toast.makeText(VpnLauchService.this, "[ Error: 2 ] No VPN profile found", Toast.LENGTH_LONG).show();
			}
		});
	}

	private void startVpn(Intent intent) {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this);
        boolean usecm9fix = prefs.getBoolean("useCM9Fix",false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule",false);
        if(loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");
        if (usecm9fix && !mCmfixed)
            execeuteSUcmd("chown system /dev/tun");

        // Non-zero means a password is still missing; the value is a string resource id, which
        // onPwEntered compares with R.string.password to pick the field that receives the
        // password.
        int needpw = mSelectedProfile.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW);
        if (needpw != 0) {
            VpnStatus.updateStateString("USER_VPN_PASSWORD","",R.string.state_user_vpn_password, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

            // A sticky restart delivers a null intent
            String pw = intent != null ? intent.getStringExtra("USER_INPUT_PW_FORSIBLY_REPLACE") : null;

            // Without this extra the service stays in the waiting state and binds nothing.
            if (pw != null) {
                onPwEntered(pw, needpw, false);
            }
        } else {
            bindService(new Intent(this, OpenVPNStatusService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * With save false, as in the only call here, the auth password is removed from the profile and
     * kept in mTransientAuthPW; any other needpw value fills the certificate or PKCS12 field.
     */
    private void onPwEntered(String password, int needpw, boolean save) {
        if (needpw == R.string.password) {
            if (save) {
                mSelectedProfile.mPassword = password;
            } else {
                mSelectedProfile.mPassword = null;
                mTransientAuthPW = password;
            }
        } else {
            mTransientCertOrPCKS12PW = password;
        }

        Utils.log("Bind requesting");
        Intent intent = new Intent(this, OpenVPNStatusService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        Utils.log("Bind requested");
    }

	private void sendVpnLaunch() {
		ProfileManager.updateLRU(this, mSelectedProfile);

		/* Start the VPN service */
		VPNLaunchHelper.startOpenVpn(mSelectedProfile, getApplicationContext());

	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			IServiceStatus status = IServiceStatus.Stub.asInterface(service);

			try {
				// 3: auth password, 2: certificate / PKCS12 password
				if (mTransientAuthPW != null) {
					status.setCachedPassword(mSelectedProfile.getUUIDString(), 3, mTransientAuthPW);
				}

				if (mTransientCertOrPCKS12PW != null) {
					status.setCachedPassword(mSelectedProfile.getUUIDString(), 2, mTransientCertOrPCKS12PW);
				}

                    // The launch runs only after both setCachedPassword calls; a RemoteException
                    // skips the launch, but the service is still unbound.
                    sendVpnLaunch();
				} catch (RemoteException e) {
					Utils.log("ERR-ON-VPN-LAUNCH");
				}
            VpnLauchService.this.unbindService(mConnection);


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

	@SuppressWarnings("SameParameterValue")
    private void execeuteSUcmd(String command) {
        try {
            ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed=true;
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }
}
