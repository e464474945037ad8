/*
 * Hosts an ad screen. On creation it asks the application to set up ads with this activity as the
 * binder, and it finishes at once when Ads reports no support. Each lifecycle callback is
 * forwarded to the Ads lifecycle binding. The ad object received through onAds is hidden on stop
 * and destroy, and the application is told the ads closed when the activity is destroyed.
 */
package com.calrilor.safernet;

import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calrilor.safernet.tools.ads.Ads;
import com.calrilor.safernet.vpn.SafernetVPNApplication;

public class ZSafernetAdsActivity extends AppCompatActivity implements Ads.IAdsBinder {


    /**
     * Stays null until onAds delivers it, which is why each hide call checks it first.
     */
    private Ads ads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_ads);

        Application app = getApplication();
        if (app instanceof SafernetVPNApplication) {
            SafernetVPNApplication application = ((SafernetVPNApplication) app);
            // Ad setup is started only under SafernetVPNApplication; under any other Application
            // class the support check below alone decides whether the screen stays.
            application.initAdMobIfPossible(true, this);
        }
        // Without an ad provider nothing is shown, so nothing would close this screen.
        if (!Ads.of(this).support()) finish();
    }

    @Override
    public void onAds(Ads ads) {
        this.ads = ads;
    }

    @Override
    protected void onDestroy() {
        // Hides the ad, forwards destruction to the lifecycle binding, then reports the close to
        // the application with 0L.
        super.onDestroy();
        {
            if (this.ads != null) {
                ads.hide();
            }
            Ads.of(this).getAdsActivityLifeCycleBinding().onDestroy(this);

            Application app = getApplication();
            if (app instanceof SafernetVPNApplication) {
                SafernetVPNApplication application = ((SafernetVPNApplication) app);
                application.onAdsCLosed(0L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        {
            Ads.of(this).getAdsActivityLifeCycleBinding().onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        {
            if (this.ads != null) {
                ads.hide();
            }
            Ads.of(this).getAdsActivityLifeCycleBinding().onStop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        {
            Ads.of(this).getAdsActivityLifeCycleBinding().onResume(this);
        }
    }
}
