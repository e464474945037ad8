// Stand-in for ics-openvpn's OpenVPNService: no daemon and no tunnel; it reports the states a connection goes through to VpnStatus.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private static final long STEP_MS = 150;

    /**
     * These fixed states are posted 150 ms apart, whereas the library reports whatever the OpenVPN
     * process sends over its management interface.
     */
    private static final Object[][] CONNECT_STEPS = {
            {"CONNECTING", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET},
            {"WAIT", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET},
            {"AUTH", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED},
            {"GET_CONFIG", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED},
            {"ASSIGN_IP", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED},
            {"CONNECTED", ConnectionStatus.LEVEL_CONNECTED},
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnProfile profile;
    private boolean paused;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            // replaceConnection is ignored here; the library's binder passes it on to the
            // management interface's stopVPN.
            return OpenVPNService.this.stopVPN();
        }

        @Override
        public void userPause(boolean pause) {
            OpenVPNService.this.userPause(pause);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return START_NOT_STICKY;
        // A sticky restart has no intent: the last connected profile is started again.
        VpnProfile p = intent != null ? ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID))
                : ProfileManager.getLastConnectedProfile(this);
        if (p == null) {
            VpnStatus.logInfo("No VPN profile to start");
            if (profile == null)
                stopSelf(startId);
            return START_NOT_STICKY;
        }
        startOpenVpn(p);
        return START_STICKY;
    }

    private void startOpenVpn(VpnProfile p) {
        handler.removeCallbacksAndMessages(null);
        profile = p;
        paused = false;
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START);
        String uuid = p.getUUIDString();
        String certPw = OpenVPNStatusService.getCachedPassword(uuid, OpenVPNStatusService.PCKS12ORCERTPASSWORD);
        String authPw = OpenVPNStatusService.getCachedPassword(uuid, OpenVPNStatusService.AUTHPASSWORD);
        // A missing password ends the start with AUTH_FAILED at once, whereas the library's
        // service waits at LEVEL_WAITING_FOR_USER_INPUT for the password to be entered.
        if (p.needUserPWInput(certPw, authPw) != 0) {
            profile = null;
            VpnStatus.updateStateString("AUTH_FAILED", "No password for " + p.mName, 0, ConnectionStatus.LEVEL_AUTH_FAILED);
            stopSelf();
            return;
        }
        connectSteps();
    }

    private void connectSteps() {
        for (int i = 0; i < CONNECT_STEPS.length; i++) {
            final Object[] step = CONNECT_STEPS[i];
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VpnStatus.updateStateString((String) step[0], "", 0, (ConnectionStatus) step[1]);
                    if (step[1] == ConnectionStatus.LEVEL_CONNECTED) {
                        ProfileManager.setConnectedVpnProfile(OpenVPNService.this, profile);
                        VpnStatus.setConnectedVPN(profile.getUUIDString());
                    }
                }
            }, (i + 1) * STEP_MS);
        }
    }

    private boolean stopVPN() {
        handler.removeCallbacksAndMessages(null);
        if (profile == null)
            return false;
        profile = null;
        paused = false;
        VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }

    private void userPause(boolean pause) {
        if (profile == null)
            return;
        if (pause && !paused) {
            handler.removeCallbacksAndMessages(null);
            paused = true;
            VpnStatus.updateStateString("USERPAUSE", "", 0, ConnectionStatus.LEVEL_VPNPAUSED);
        } else if (!pause && paused) {
            paused = false;
            connectSteps();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (profile != null)
            VpnStatus.updateStateString("NOPROCESS", "Service destroyed.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        super.onDestroy();
    }
}
