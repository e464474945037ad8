/*
 * Broadcast receiver that, on each scan result broadcast, reads the Wi-Fi manager's latest scan
 * list and logs the SSID and BSSID of every network found. It neither stores nor acts on them.
 */
package com.calrilor.safernet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.calrilor.safernet.tools.Utils;

import java.util.List;

public class WifiScanResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log("Wifi Scaning result ...");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult res : results) {
            Utils.log("NM:" + res.SSID + "," + res.BSSID);
        }
    }
}
