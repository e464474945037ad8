/*
 * Manages Wi-Fi dongles across two tabs: router data is fetched from the remote endpoint, pushed
 * to the tab fragments, and then a Wi-Fi scan feeds nearby networks to the devices tab. onCreate
 * posts loadRouters; _loadRouters shows progress and calls draw, which stores the response in data
 * and calls load on each IDataLoad fragment. After that, scanWifi registers a receiver, obtains
 * coarse location permission, and makes sure location providers are on before scanning. The
 * scan-results broadcast lands in onScanWifiFinished. The data field is shared with the devices
 * tab through DataSource, and wifiScanDialog marks a scan in progress.
 */
package com.calrilor.safernet;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.response.DongleLoadResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.fr.dongle.DongleDevicesTabFragment;
import com.calrilor.safernet.ui.fr.dongle.DongleProfilesTabFragment;
import com.calrilor.safernet.ui.fr.dongle.GpsUtils;

import java.util.List;

public class ZSafernetDongleMgmtActivity extends SafernetBaseActivity {
    /**
     * draw calls load on each tab fragment that implements this interface, which is how fragments
     * learn that new data arrived.
     */
    public interface IDataLoad {
        void load();
    }

    /**
     * Gives a fragment read access to the activity's current value on every get, so it sees the
     * response stored by the latest draw.
     */
    public interface DataSource<T> {
        T get();
    }

    private WifiManager wifiMgr;
    private BroadcastReceiver wifiScanReceiver = null;
    /**
     * Non-null only from startWiFiScan until the first scan-results broadcast after it.
     * onScanWifiFinished treats null as no scan pending.
     */
    private Utils.ICloseable wifiScanDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_activity_safernet_dongle_mgmt);
        // Fills tabs, vp and title from the layout set just before, so it must run after
        // setContentView and before those fields are used.
        DepInjector.bind(this);
        String[] titles = new String[]{"Dongles", "Profiles"};
        vp.setAdapter(new SafernetMgrParentControlMemberPanelActivityV1.VpPagerAdapter(getSupportFragmentManager(), titles) {
            @Override
            public Fragment create(int position) {
                return _create(position);
            }
        });
        tabs.setupWithViewPager(vp);
        // Passing null means only the Wi-Fi scan follows the router load.
        vp.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRouters(null);
            }
        }, 200);

        title.setText("Manage WiFi Dongle(s)");
        setupWifiManager();
    }

    @Bind(R.id.tabs)
    TabLayout tabs;
    @Bind(R.id.vp)
    ViewPager vp;
    @Bind(R.id.toolbar_title)
    TextView title;

    private void setupWifiManager() {
        wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiMgr.isWifiEnabled()) {
            Toast.makeText(getApplicationContext(), "Turning WiFi ON...", Toast.LENGTH_LONG).show();
            wifiMgr.setWifiEnabled(true);
        }
    }

    private void scanWifi() {
        // The earlier receiver may already have been unregistered by onScanWifiFinished, and
        // unregisterReceiver throws for an unknown receiver, so that exception is ignored.
        if (null != wifiScanReceiver) {
            try {
                unregisterReceiver(wifiScanReceiver);
            } catch (Exception ignored) {
            }
        }
        wifiScanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    onScanWifiFinished();
                }
            }
        };
        IntentFilter scanIntentFilter = new IntentFilter();
        scanIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before any scan starts so the results broadcast cannot be missed.
        registerReceiver(wifiScanReceiver, scanIntentFilter);
        // On API 23 and up, scan results need location permission. Without it the request is made
        // and the method returns; onRequestPermissionsResult resumes with startScan only when the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (result != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERM_REQ_CODE);
                return;
            } else {
                startScan();
            }
        } else {
            startScan();
        }
    }

    private static final int PERM_REQ_CODE = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. A denial leaves
        // the receiver registered, but no dialog exists, so broadcasts are ignored.
        if (requestCode == PERM_REQ_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
            return;
        }
    }

    private void startScan() {
        // When a provider is off, the scan starts from the GpsUtils callback or from
        // onActivityResult with GPS_REQUEST and RESULT_OK.
        if (!isGpsEnabled()) {
            tryToEnabledGps(new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    startWiFiScan();
                }
            });
        } else {
            startWiFiScan();
        }
    }

    private void startWiFiScan() {
        // The boolean only says whether the scan request was accepted. It is logged, and the
        // progress dialog is shown either way.
        boolean res = wifiMgr.startScan();
        Utils.log("SCAN : " + res);
        wifiScanDialog = Utils.showProgressDialog(this);
    }

    private void tryToEnabledGps(Utils.IConfirmable cb) {
        new GpsUtils(this).turnGPSOn(new GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                // If the user leaves location off, the callback is not run and no scan starts.
                if (isGPSEnable) {
                    cb.onConfirm();
                }
            }
        });
    }

    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // Each provider is checked in its own try, so a failure on one still lets the other be
        // read. A failure counts as disabled.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
            //do nothing...
        }
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
            //do nothing...
        }
        // Both providers must be on. Example: GPS on with network off gives false, so startScan
        // asks to turn location on.
        return gpsEnabled && networkEnabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == GpsUtils.GPS_REQUEST) {
            startWiFiScan();
        }
    }

    /**
     * Closes the dialog from startWiFiScan and unregisters, so one broadcast is handled per scan.
     * A broadcast that comes before startWiFiScan (while a prompt is open) is left to that scan.
     * Results go to adapter item 0, the devices tab.
     */
    private void onScanWifiFinished() {
        if (wifiScanDialog == null) {
            return;
        }
        wifiScanDialog.close();
        wifiScanDialog = null;
        Utils.log("Scanning done!");
        unregisterReceiver(wifiScanReceiver);
        // Reads the results the platform holds after the broadcast and hands them to the devices
        // tab without filtering.
        List<ScanResult> wList = wifiMgr.getScanResults();
        ((DongleDevicesTabFragment) ((SafernetMgrParentControlMemberPanelActivityV1.VpPagerAdapter) vp.getAdapter()).getItem(0)).onWifiScanFinished(wList);
    }

    /**
     * With the two titles from onCreate, position 0 is the devices tab and position 1 is the
     * profiles tab. Any position other than 0 gets a profiles tab.
     */
    private Fragment _create(int position) {
        if (0 == position) {
            return DongleDevicesTabFragment.create(this, new DataSource<DongleLoadResponse>() {
                @Override
                public DongleLoadResponse get() {
                    // Reads the field at call time, so it returns null until the first draw.
                    return data;
                }
            });
        }
        return new DongleProfilesTabFragment();
    }

    /**
     * onDone is called on both success and failure of the load, so a Wi-Fi scan follows every load
     * attempt, and the caller's callback runs before it.
     */
    public void loadRouters(Utils.IConfirmable onDone) {
        _loadRouters(new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                if (null != onDone) {
                    onDone.onConfirm();
                }
                scanWifi();
            }
        });
    }

    private void _loadRouters(Utils.IConfirmable onDone) {
        Activity activity = this;
        RemoteEndpointFactory.create(this).getRouters(new IResponseHandler<DongleLoadResponse>() {
            // Each request keeps its own dialog, opened in onStarted and closed in both outcomes.
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(DongleLoadResponse res) {
                dialog.close();
                draw(res);
                if (null != onDone) {
                    onDone.onConfirm();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
                dialog.close();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                if (null != onDone) {
                    onDone.onConfirm();
                }
            }
        });
    }

    /**
     * Pushes the stored response to the tabs again without a network call.
     */
    public void redraw() {
        draw(this.data);
    }

    private DongleLoadResponse data;

    /**
     * Stores the response for the DataSource, then saves generalInfo under "dongle.generalInfo"
     * when it is present. It then asks every adapter item that implements IDataLoad to reload.
     */
    public void draw(DongleLoadResponse data) {
        this.data = data;
        if (null != this.data.generalInfo) {
            Space.storage.saveData(this, "dongle.generalInfo", this.data.generalInfo);
        }
        int count = vp.getAdapter().getCount();
        SafernetMgrParentControlMemberPanelActivityV1.VpPagerAdapter adapter = ((SafernetMgrParentControlMemberPanelActivityV1.VpPagerAdapter) vp.getAdapter());
        for (int i = 0; i < count; i++) {
            Fragment f = adapter.getItem(i);
            if (f instanceof IDataLoad) {
                ((IDataLoad) f).load();
            }
        }
    }
}
