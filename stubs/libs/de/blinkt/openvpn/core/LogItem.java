// Stand-in for ics-openvpn's LogItem: one timestamped VPN log message.
package de.blinkt.openvpn.core;

public class LogItem {

    private final long logtime = System.currentTimeMillis();
    private final String message;

    public LogItem(String message) {
        this.message = message;
    }

    public long getLogtime() {
        return logtime;
    }

    @Override
    public String toString() {
        return message;
    }
}
