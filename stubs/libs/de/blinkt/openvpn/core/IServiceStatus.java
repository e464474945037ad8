// Stand-in for ics-openvpn's IServiceStatus AIDL: in-process binder interface of OpenVPNStatusService.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IServiceStatus extends IInterface {

    void setCachedPassword(String uuid, int type, String password) throws RemoteException;

    abstract class Stub extends Binder implements IServiceStatus {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IServiceStatus";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a binder of this process is served; anything else gives null.
         */
        public static IServiceStatus asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IServiceStatus ? (IServiceStatus) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
