// Stand-in for ics-openvpn's VpnStatus: holds the last VPN state and fans state and log updates out to listeners.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    private static final String TAG = "OpenVPN";

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();

    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastState = "NOPROCESS";
    private static String lastConnectedVpn;

    /**
     * Active from the start of a connection until it ends or the authentication fails; a paused
     * VPN still counts as active.
     */
    public static boolean isVPNActive() {
        ConnectionStatus level = lastLevel;
        return level != ConnectionStatus.LEVEL_NOTCONNECTED && level != ConnectionStatus.LEVEL_AUTH_FAILED
                && level != ConnectionStatus.UNKNOWN_LEVEL;
    }

    public static ConnectionStatus getLastLevel() {
        return lastLevel;
    }

    public static String getLastState() {
        return lastState;
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        updateStateString(state, msg, resId, level, null);
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level, Intent intent) {
        synchronized (VpnStatus.class) {
            lastState = state;
            lastLevel = level;
        }
        logInfo(state + " " + (msg == null ? "" : msg));
        for (StateListener listener : stateListeners)
            listener.updateState(state, msg, resId, level, intent);
    }

    public static void addStateListener(StateListener listener) {
        // A newly added listener is not told the current state, unlike the library, which replays
        // the last state to it at once.
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        if (!logListeners.contains(listener))
            logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static void setConnectedVPN(String uuid) {
        lastConnectedVpn = uuid;
        for (StateListener listener : stateListeners)
            listener.setConnectedVPN(uuid);
    }

    public static String getLastConnectedVPNProfile() {
        return lastConnectedVpn;
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
        // No log buffer is kept, so an item reaches only the listeners registered at that moment;
        // the library's VpnStatus keeps its past log items.
        newLog(new LogItem(message));
    }

    public static void logException(Throwable e) {
        logException(null, e);
    }

    public static void logException(String context, Throwable e) {
        String message = (context != null ? context + ": " : "") + e;
        Log.e(TAG, message, e);
        newLog(new LogItem(message));
    }

    private static void newLog(LogItem item) {
        for (LogListener listener : logListeners)
            listener.newLog(item);
    }
}
