// Stand-in for ics-openvpn's OpenVPNStatusService: caches the passwords handed over before a launch, per profile UUID.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenVPNStatusService extends Service {

    public static final int PCKS12ORCERTPASSWORD = 2;
    public static final int AUTHPASSWORD = 3;

    private static final Map<String, String> passwords = new ConcurrentHashMap<>();

    /**
     * Only the password cache is served here; the library's status binder also registers status
     * callbacks for other processes.
     */
    private final IServiceStatus.Stub binder = new IServiceStatus.Stub() {
        @Override
        public void setCachedPassword(String uuid, int type, String password) {
            if (password == null)
                passwords.remove(uuid + ":" + type);
            else
                passwords.put(uuid + ":" + type, password);
        }
    };

    public static String getCachedPassword(String uuid, int type) {
        return passwords.get(uuid + ":" + type);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
