package com.calrilor.safernet;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the reported locations of one member device on a map. The device comes as Gson JSON in
 * the "json" extra. Each location is an array [latitude, longitude, accuracy, time in ms, isStop];
 * only latitude and longitude are required.
 */
public class ZsafernetMapActivity extends SafernetBaseActivity implements OnMapReadyCallback {
    private static final float ZOOM_LEVEL = 15f;

    @Bind(R.id.toolbar_title)
    TextView title;

    private DeviceListResponse.Device device;
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_map);
        DepInjector.bind(this);
        setTitle("");

        device = new Gson().fromJson(getIntent().getStringExtra("json"), DeviceListResponse.Device.class);
        title.setText(device != null ? device.name : "Location");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (device == null) {
            return;
        }
        RemoteEndpointFactory.create(this).getDeviceLocations(device, new IResponseHandler<List<Object[]>>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZsafernetMapActivity.this);
            }

            @Override
            public void onSuccess(List<Object[]> locations) {
                close();
                showLocations(locations);
            }

            @Override
            public void onFailure(int status, Throwable error) {
                close();
                Toast.makeText(ZsafernetMapActivity.this, "The location could not be loaded", Toast.LENGTH_LONG).show();
            }

            private void close() {
                if (dialog != null) {
                    dialog.close();
                }
            }
        });
    }

    /**
     * One marker per location; the camera goes to the last one.
     */
    private void showLocations(List<Object[]> locations) {
        LatLng last = null;
        if (locations != null) {
            for (Object[] loc : locations) {
                Double lat = loc != null && loc.length > 1 ? toDouble(loc[0]) : null;
                Double lng = lat != null ? toDouble(loc[1]) : null;
                if (lng == null) {
                    continue;
                }
                last = new LatLng(lat, lng);
                String name = device.name != null ? device.name : "";
                map.addMarker(new MarkerOptions()
                        .position(last)
                        .title(loc.length > 3 && toDouble(loc[3]) != null
                                ? name + " " + DateFormat.getDateTimeInstance().format(new Date(toDouble(loc[3]).longValue())) : name));
            }
        }
        if (last != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(last, ZOOM_LEVEL));
        } else {
            Toast.makeText(this, "No location reported yet", Toast.LENGTH_LONG).show();
        }
    }

    private static Double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.valueOf(String.valueOf(o));
        } catch (Exception ex) {
            return null;
        }
    }
}
