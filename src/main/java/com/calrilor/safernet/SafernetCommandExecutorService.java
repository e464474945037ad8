package com.calrilor.safernet;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.Utils;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Foreground service that runs the VPN and logout commands the screens send through Executor,
 * and hands pushed MDM messages on to MdmSyncMessageHander.
 * <p>
 * Start intent extras: "cmd" = a CommandType name; or "type" = "mdm-sync" / "mdm-action" (with
 * the pushed message JSON in "json"), "mdm-app-limit" or "device-location-request". Any other
 * start, such as "start-exec-service", resumes protection once a pause has run out.
 */
public class SafernetCommandExecutorService extends Service {

    public enum CommandType {
        LOGOUT_PW, PAUSE_VPN, STOP_VPN, STOP_SERVICE
    }

    private static final int NOTIFICATION_ID = 1302;

    private MdmSyncMessageHander mdmHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground();
        mdmHandler = MdmSyncMessageHander.of(getApplicationContext());
        MdmSyncMessageHander.defaultInstance = mdmHandler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * startForeground runs on every start, because each startForegroundService call needs it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground();
        String cmd = intent != null ? intent.getStringExtra("cmd") : null;
        String type = intent != null ? intent.getStringExtra("type") : null;
        try {
            if (cmd != null) {
                run(CommandType.valueOf(cmd));
            } else if (Utils.in(type, "mdm-sync", "mdm-action", "mdm-app-limit", "device-location-request")) {
                onPushMessage(type, intent.getStringExtra("json"));
            } else {
                resumeIfPauseExpired();
            }
        } catch (Exception ex) {
            Utils.log("ERR", ex);
        }
        return START_STICKY;
    }

    private void goForeground() {
        Intent open = new Intent(this, SafernetMainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, "openvpn_bg")
                .setSmallIcon(R.mipmap.ic_safer_check_w)
                .setContentTitle("SaferNet")
                .setContentText("SaferNet protection service is running")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        try {
            startForeground(NOTIFICATION_ID, n);
        } catch (Exception ex) {
            Utils.log("ERR", ex);
        }
    }

    private void run(CommandType type) {
        Utils.log("EXEC-CMD: " + type);
        switch (type) {
            case LOGOUT_PW:
                stopVpn(true);
                signOut();
                break;
            case STOP_VPN:
                stopVpn(true);
                break;
            case PAUSE_VPN:
                stopVpn(false);
                break;
            case STOP_SERVICE:
                stopForeground(true);
                stopSelf();
                break;
        }
    }

    /**
     * Binds the OpenVPN service, asks it to stop the tunnel and unbinds. With markDisconnected the
     * profile is also no longer the connected one, so it is not started again on its own.
     */
    private void stopVpn(boolean markDisconnected) {
        if (markDisconnected) {
            ProfileManager.setConntectedVpnProfileDisconnected(this);
        }
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IOpenVPNServiceInternal service = binder == null ? null : IOpenVPNServiceInternal.Stub.asInterface(binder);
                if (service != null) {
                    try {
                        service.stopVPN(false);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    }
                }
                try {
                    unbindService(this);
                } catch (Exception ex) {
                    Utils.log("ERR", ex);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            Utils.log("VPN service not bound");
        }
    }

    /**
     * Same as the sign-out of DisconnectVPN: the server is told with the values read before the
     * login is cleared, and clearing the login sends the LOGOUT event to the open screens.
     */
    private void signOut() {
        Context ctx = getApplicationContext();
        ProfileDto dto = Space.storage.getProfileDto(ctx);
        LoginResponse login = Space.storage.getActiveLoginResponse(ctx);
        if (dto != null && login != null) {
            RemoteEndpointFactory.create(ctx).doSignout(dto.profileId, Space.storage.getClientId(ctx), login.token, new IResponseHandler<ApiBaseResponse>() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                }
            });
        }
        Space.storage.clearLogin(ctx);
    }

    /**
     * "paused.vpn" is [start ms, end ms, minutes]. Once the end has passed the record is dropped
     * and the VPN started again, as ScheduleReceiver does; a running VPN is left alone.
     */
    private void resumeIfPauseExpired() {
        Context ctx = getApplicationContext();
        Object[] paused = Space.storage.read(ctx, "paused.vpn", Object[].class);
        if (paused == null || paused.length < 2) {
            return;
        }
        long end = ((Number) paused[1]).longValue();
        if (System.currentTimeMillis() < end) {
            return;
        }
        Space.storage.saveData(ctx, "paused.vpn", null);
        if (Space.storage.getActiveLoginResponse(ctx) != null && !VpnStatus.isVPNActive()) {
            StartVpnFromStratchUtil.create(ctx, "From Command Executor Service").startVPNFromStratch();
        }
    }

    private void onPushMessage(String type, String json) {
        Utils.log("MESSAGE", type + ": " + json);
        if (Utils.in(type, "mdm-sync")) {
            mdmHandler.handle(json);
        } else if (Utils.in(type, "mdm-action")) {
            mdmHandler.handleAction(json);
        } else if (Utils.in(type, "mdm-app-limit")) {
            mdmHandler.handleAppLimitAction();
        } else if (Utils.in(type, "device-location-request")) {
            Intent i = new Intent(this, ZSafernetCommandHandlerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("type", "device-location-request");
            startActivity(i);
        }
    }

    /**
     * What RemoteEndpointFactory.lookup hands out: each call reaches the service through a start
     * intent.
     */
    public static class Executor implements ICommandExecutor {
        private final Context context;

        public Executor(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void createIfNotExist(Context ctx, IResponseHandler<Boolean> rh) {
            rh.onStarted();
            try {
                ContextCompat.startForegroundService(ctx, new Intent(ctx, SafernetCommandExecutorService.class));
            } catch (Exception ex) {
                rh.onFailure(0, ex);
                return;
            }
            rh.onSuccess(true);
        }

        @Override
        public void execute(CommandType type, Object args) {
            Intent intent = new Intent(context, SafernetCommandExecutorService.class);
            intent.putExtra("cmd", type.name());
            ContextCompat.startForegroundService(context, intent);
        }
    }
}
