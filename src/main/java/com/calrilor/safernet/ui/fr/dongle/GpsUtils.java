package com.calrilor.safernet.ui.fr.dongle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

/**
 * Checks that location is on. When it is off, the location settings screen is opened for result
 * with request code 110; the activity continues in onActivityResult.
 */
public class GpsUtils {
    public static final int GPS_REQUEST = 110;

    private final Activity activity;

    public GpsUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reports true at once when location is already on. Otherwise the listener is called only
     * with false when there is no settings screen; the answer comes back to the activity as
     * request 110.
     */
    public void turnGPSOn(onGpsListener listener) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && LocationManagerCompat.isLocationEnabled(lm)) {
            if (listener != null) {
                listener.gpsStatus(true);
            }
            return;
        }
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.gpsStatus(false);
            }
        }
    }

    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
