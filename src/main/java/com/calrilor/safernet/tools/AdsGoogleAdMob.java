package com.calrilor.safernet.tools;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.ads.Ads;

public class AdsGoogleAdMob extends Ads {
    private InterstitialAd mInterstitialAd;
    private Context context;

    @Override
    public boolean support() {
        return this.context != null;
    }

    /**
     * Any non-null context makes support() true.
     */
    public static AdsGoogleAdMob _of(Context context) {
        return new AdsGoogleAdMob(context);
    }

    private AdsGoogleAdMob(Context context) {
        this.context = context;
    }

    @Override
    public void show(final Ads.IAdsListener listener) {
        // The SDK is initialized with the app id on every show() call, before the interstitial is
        // built.
        String adMobAppId = this.context.getString(R.string.z_mgr_ad_mob_app_id);
        MobileAds.initialize(this.context, adMobAppId);
        AdRequest request = new AdRequest.Builder().build();
        this.mInterstitialAd = new InterstitialAd(this.context);
        this.mInterstitialAd.setAdUnitId(this.context.getString(R.string.z_mgr_ad_mob_ad_unit_id_as_interstitial));
        // Load failure and close both report a gap of 0. A successful load only shows the ad, so
        // the listener hears back only when that ad closes.
        this.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdsGoogleAdMob.this.showAdMobIfRequired();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Utils.log("ADS-ERR: " + errorCode);
                listener.onCloseAdMod(0L);
            }

            @Override
            public void onAdClosed() {
                listener.onCloseAdMod(0L);
            }
        });
        this.mInterstitialAd.loadAd(request);
    }

    /**
     * Freemium status is checked again here because loading is asynchronous. If the ad is not
     * shown, onAdClosed never fires and the listener gets no callback.
     */
    private void showAdMobIfRequired() {
        if (this.mInterstitialAd != null && Utils.isFreemium(this.context)) {
            this.mInterstitialAd.show();
        }
    }
}
