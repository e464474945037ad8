package com.calrilor.safernet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrilor.safernet.standin.StandInServer;

import java.util.function.BooleanSupplier;

/** Test support: a fresh stand-in server per call of fresh(), on one DNS port for the whole run. */
public final class StandIn {

    private static StandInServer server;
    private static int dnsPort;

    public static synchronized StandInServer fresh() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start(0, dnsPort);
        dnsPort = server.getDnsPort();
        System.setProperty("safernet.api", server.getApiBase());
        System.setProperty("safernet.dns", server.getDnsAddress());
        return server;
    }

    /** Runs the main looper until the condition holds; replies arrive on OkHttp's thread. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
