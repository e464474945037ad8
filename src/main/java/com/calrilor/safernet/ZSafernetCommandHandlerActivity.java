/*
 * Runs one command from the launching intent through setup, and keeps the activity open only while
 * that command waits on the user or the system. The MDM path shows a confirm dialog, opens the
 * system device-admin screen with request code 1111, and onActivityResult reports the real admin
 * state to MdmSyncMessageHander. The location path hands permission results to a
 * DeviceLocationSyncHandler and finishes that handler in onStop. The ad path sets finishOnResume
 * once the ad has been started, so the next onResume reports the ad closed and finishes.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calrilor.safernet.tools.DeviceLocationSyncHandler;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.ads.Ads;
import com.calrilor.safernet.ui.holder.MdmHelper;
import com.calrilor.safernet.vpn.SafernetVPNApplication;

/**
 * Runs one command chosen by the "type" intent extra. A null or unrecognised type finishes at
 * once. "get-device-location" (the chooser's "Device Location") runs as "device-location-request".
 */
public class ZSafernetCommandHandlerActivity extends AppCompatActivity implements Ads.IAdsBinder {
    /**
     * Set through the Ads.IAdsBinder callback; onResume hides it on every resume when it is
     * present.
     */
    private Ads ads;
    /**
     * Set to true only by the delayed runnable in showAd, so onResume finishes the activity only
     * after an ad has been started and the user returns to it.
     */
    private boolean finishOnResume = false;

    @Override
    public void onAds(Ads ads) {
        this.ads = ads;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setup();
    }

    private void setup() {
        // onResume reads the same extra again, so one intent decides both the command and the
        // cleanup on resume.
        String type = getIntent().getStringExtra("type");
        if (Utils.in(type, new String[]{"device-location-request", "get-device-location"})) {
            onDeviceLocationRequested();
        } else if (Utils.in(type, new String[]{"mdm-sync-ask"})) {
            askMdmEnable();
        } else if (Utils.in(type, new String[]{"ad-show"})) {
            showAd();
        } else if (Utils.in(type, new String[]{"start-exec-service"})) {
            startExecService();
        } else {
            finish();
        }
    }

    private void startExecService() {
        // Nothing else runs in this activity for this command, so it finishes right after the
        // service is started.
        ContextCompat.startForegroundService(this, new Intent(this, SafernetCommandExecutorService.class));
        finish();
    }

    private void showAd() {
        Application app = getApplication();
        if (app instanceof SafernetVPNApplication) {
            Activity activity = this;
            // A Handler made here posts to the main thread, so the ad init runs after onCreate
            // returns and finishOnResume is set only once that call has been made.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((SafernetVPNApplication) app).initAdMobIfPossible(true, activity);
                    finishOnResume = true;
                }
            }, 20);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String type = getIntent().getStringExtra("type");
        if (null != ads) {
            ads.hide();
        }
        if (finishOnResume) {
            // Only the ad command reports a closed ad; other commands that reach here simply
            // finish.
            if (Utils.in(type, new String[]{"ad-show"})) {
                Application app = getApplication();
                if (app instanceof SafernetVPNApplication) {
                    ((SafernetVPNApplication) app).onAdsCLosed(0);
                }
            }
            finish();
        }
    }

    private void askMdmEnable() {
        // The question text comes from the "question" extra. Of the three callbacks only the
        // second starts enableMdm; the first and third both report denial and finish.
        Utils.showConfirmDialog(this, null, getIntent().getStringExtra("question"), R.color.z_mgr_text_color_normal, R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_dlg_active_btn_color, "Yes", "No", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                MdmSyncMessageHander.defaultInstance.onMdmEnableDenied();
                finish();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                enableMdm();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                MdmSyncMessageHander.defaultInstance.onMdmEnableDenied();
                finish();
            }
        });
    }

    private void enableMdm() {
        // The system device-admin screen asks the user to activate the component that
        // MdmSyncMessageHander supplies. Its result comes back to onActivityResult.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MdmSyncMessageHander.defaultInstance.getMdmComp());
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.mdm_notice));
        // 1111 must match the check in onActivityResult, or the result is never checked.
        startActivityForResult(intent, 1111);
    }

    /**
     * Created only on the location path, so it stays null for the other commands and the
     * permission and onStop hooks do nothing for them.
     */
    private DeviceLocationSyncHandler devLocSyncHandler = null;

    @Override
    protected void onStop() {
        super.onStop();
        if (devLocSyncHandler != null) {
            devLocSyncHandler.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The result callbacks are all empty, so success and failure of the upload are not reported
     * back to this activity.
     */
    public void sendLocation(String macAddress, Location location, boolean fmEnabled) {
        RemoteEndpointFactory.create(getApplicationContext()).sendLocation(macAddress, location, fmEnabled, new IResponseHandler<Void>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Void res) {
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    private void onDeviceLocationRequested() {
        // requestWindowFeature must come before any content view is set; no layout is set on this
        // path, so the call is legal here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        devLocSyncHandler = new DeviceLocationSyncHandler(this);
        devLocSyncHandler.startHandling();
    }

    private void onDevLocPermGrantState(boolean grant) {
        if (null != devLocSyncHandler) {
            devLocSyncHandler.handlePermGrantState(grant);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the location request is handled. Grant needs more than one result, each
        // PERMISSION_GRANTED, so an empty or single-entry array counts as denied.
        if (requestCode == DeviceLocationSyncHandler.REQUEST_CODE) {
            boolean granted = false;
            if (grantResults.length > 1) {
                granted = true;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // Example: {GRANTED, GRANTED} gives true; {GRANTED, DENIED} gives false; {GRANTED}
            // gives false.
            onDevLocPermGrantState(granted);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1111) {
            mdmResultCheck();
        }
    }

    /**
     * Reads the real admin state through MdmHelper instead of resultCode. With a shared handler it
     * reports enabled or denied. Without one, only denial is reported, through the static
     * overload, and an enabled state reports nothing.
     */
    private void mdmResultCheck() {
        MdmHelper hlp = MdmHelper.create(this);
        if (null != MdmSyncMessageHander.defaultInstance) {
            if (hlp.isMdmEnabled()) {
                MdmSyncMessageHander.defaultInstance.onMdmEnabled();
            } else {
                MdmSyncMessageHander.defaultInstance.onMdmEnableDenied();
            }
        } else if (!hlp.isMdmEnabled()) {
            MdmSyncMessageHander.onMdmEnableDenied(getApplicationContext());
        }
    }
}
