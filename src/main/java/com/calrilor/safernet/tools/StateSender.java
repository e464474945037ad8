/*
 * Relays OpenVPN state changes to registered screens. A static initializer adds one VpnStatus
 * listener when the class loads. That listener records the last level, clears
 * StartVpnFromStratchUtil's launch requests at connected or not connected, and forwards the change
 * to every registered instance. Exceptions are logged per instance, so one failure does not stop
 * the rest. Instances join through doState or doEventListner and stay registered until release.
 * The class also broadcasts logout and no-network events.
 */
package com.calrilor.safernet.tools;

import android.app.Activity;
import android.content.Intent;

import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StateSender {

    /**
     * Copy-on-write lets the list be iterated while callbacks add or release instances.
     */
    private static List<StateSender> instances = new CopyOnWriteArrayList<>();
    /**
     * Stays UNKNOWN_LEVEL until the first update; StartVpnFromStratchUtil treats that level as
     * allowing a start.
     */
    private static ConnectionStatus lastStatus = ConnectionStatus.UNKNOWN_LEVEL;

    private IStateCallback callback;
    private Activity activity;
    private IEventListener listener;

    static {
        Utils.log("add vpn listener");
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId,
                                    ConnectionStatus level, Intent intent) {
                _updateState(state, logmessage, localizedResId, level);
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }

            public void _updateState(String state, String logmessage, int localizedResId,
                                     ConnectionStatus level) {
                synchronized (lastStatus) {
                    lastStatus = level;
                }

                if (level == ConnectionStatus.LEVEL_CONNECTED || level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    StartVpnFromStratchUtil.clearLaunchRequests();
                }

                for (StateSender sender : instances) {
                    try {
                        sender.onStateUpdated(state, level);
                    } catch (Exception e) {
                        Utils.log("ERR", e);
                    }
                }
            }
        });
        Utils.log("add vpn registered");
    }

    synchronized public static ConnectionStatus getLasConnectionStatus() {
        return lastStatus;
    }

    /**
     * Not connected splits three ways. Inside a pause window it reports onVpnPaused. When the run
     * flag is set it reports onVpnDisconnected. Otherwise nothing is called. Every level other
     * than connected or not connected goes to onVpnNotConnected.
     */
    private void onStateUpdated(String state, ConnectionStatus level) {
        if (callback != null) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (isVpnPaused()) {
                    callback.onVpnPaused();
                } else if (isRun()) {
                    callback.onVpnDisconnected();
                }
            } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
                callback.onVpnConnected();
            } else {
                callback.onVpnNotConnected(level);
            }
        }
    }

    /**
     * "paused.vpn" holds a JSON array [from, to] in milliseconds. Gson reads its numbers as
     * Double, hence the cast through Number. The range is half-open: with from=1000 and to=5000,
     * now=4999 counts as paused and now=5000 does not.
     */
    private boolean isVpnPaused() {
        Object[] range = Space.storage.read(activity, "paused.vpn", Object[].class);

        if (range == null) {
            return false;
        }

        long from = ((Number) range[0]).longValue();
        long to = ((Number) range[1]).longValue();

        long now = System.currentTimeMillis();

        return from <= now && now < to;
    }

    /**
     * Only a stored 1 counts as running; clearLogin stores 0, and a missing value gives null.
     */
    private boolean isRun() {
        Integer val = Space.storage.read(activity, "state.value", Integer.class);
        return val != null && val == 1;
    }

    public StateSender(Activity activity) {
        this.activity = activity;
    }

    /**
     * The contains check stops a double registration when doEventListner and doState are both
     * called on one instance.
     */
    public void doEventListner(IEventListener callback) {
        this.listener = callback;

        if (!instances.contains(this)) {
            instances.add(this);
        }
    }

    /**
     * Requires doEventListner first, or listener is null and this throws NullPointerException.
     */
    public void fire(Event event) {
        listener.onEvent(event);
    }

    /**
     * Picks the starting state in order: no saved login, then an active pause, then a selected
     * profile. Otherwise it reports a saved login, and also connected when a VPN is already
     * active.
     */
    public void doState(IStateCallback callback) {
        this.callback = callback;
        if (!instances.contains(this)) {
            instances.add(this);
        }

        LoginResponse activeLoginResponse = Space.storage.getActiveLoginResponse(activity);
        if (activeLoginResponse == null) {
            callback.onNeedForLogin();
        } else if (isVpnPaused()) {
            callback.onVpnPaused();
        } else {
            ProfileDto profileDto = Space.storage.getProfileDto(activity);
            if (profileDto != null) {
                callback.onProfileSelected(profileDto);
            } else {
                callback.onSavedLoginFound();

                if (VpnStatus.isVPNActive()) {
                    callback.onVpnConnected();
                }
            }
        }
    }

    /**
     * Until this is called, the static list keeps the instance and its Activity reachable.
     */
    public void release() {
        instances.remove(this);
    }

    /**
     * Only instances with a listener receive the event.
     */
    public static void sendLogout() {
        Event evt = new Event(Event.Type.LOGOUT);
        for (StateSender sender : instances) {
            try {
                if (sender.listener != null) {
                    sender.listener.onEvent(evt);
                }
            } catch (Exception e) {
                Utils.log("ERR", e);
            }
        }
    }

    public static void sendNoNetwork() {
        Event evt = new Event(Event.Type.NONETWORK);
        for (StateSender sender : instances) {
            try {
                if (sender.listener != null) {
                    sender.listener.onEvent(evt);
                }
            } catch (Exception e) {
                Utils.log("ERR", e);
            }
        }
    }
}
