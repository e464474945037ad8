package com.calrilor.safernet.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrilor.safernet.ZSafernetCommandHandlerActivity;

/**
 * Answers a "device-location-request": asks for the location permissions (request code 111),
 * gets one fix and sends it with sendLocation, then closes the activity.
 */
public class DeviceLocationSyncHandler {
    public static final int REQUEST_CODE = 111;
    /**
     * A last known fix younger than this is sent without waiting for a new one.
     */
    private static final long FRESH_MS = 2 * 60 * 1000;
    private static final long WAIT_MS = 30 * 1000;

    private final ZSafernetCommandHandlerActivity activity;
    private LocationManager locationManager;
    private Handler timeout;
    private boolean done = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            send(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public DeviceLocationSyncHandler(ZSafernetCommandHandlerActivity activity) {
        this.activity = activity;
    }

    public void startHandling() {
        if (isGranted()) {
            handlePermGrantState(true);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
        }
    }

    private boolean isGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Denied: nothing is sent and the activity closes.
     */
    public void handlePermGrantState(boolean granted) {
        if (!granted || !isGranted()) {
            Utils.log("LOC", "location permission denied");
            close();
            return;
        }
        done = false;
        try {
            requestFix();
        } catch (SecurityException ex) {
            Utils.log("ERR", ex);
            close();
        }
    }

    /**
     * Takes the newest last known fix of all providers. When it is stale or missing, one update is
     * requested from the first enabled provider; after WAIT_MS the stale fix, if any, is sent.
     */
    private void requestFix() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            close();
            return;
        }
        Location last = null;
        for (String p : locationManager.getProviders(true)) {
            Location l = locationManager.getLastKnownLocation(p);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last != null && System.currentTimeMillis() - last.getTime() < FRESH_MS) {
            send(last);
            return;
        }
        String provider = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            if (locationManager.isProviderEnabled(p)) {
                provider = p;
                break;
            }
        }
        if (provider == null) {
            if (last != null) {
                send(last);
            } else {
                close();
            }
            return;
        }
        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        final Location fallback = last;
        timeout = new Handler(Looper.getMainLooper());
        timeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fallback != null) {
                    send(fallback);
                } else {
                    close();
                }
            }
        }, WAIT_MS);
    }

    private void send(Location location) {
        if (done) {
            return;
        }
        activity.sendLocation(Space.storage.getClientId(activity), location, false);
        close();
    }

    private void close() {
        finish();
        activity.finish();
    }

    /**
     * Stops the pending update and the wait; no fix is sent after this.
     */
    public void finish() {
        done = true;
        if (timeout != null) {
            timeout.removeCallbacksAndMessages(null);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
