package de.blinkt.openvpn.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetAdsActivity;
import com.calrilor.safernet.model.MdmLicense;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.tools.ads.Ads;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.holder.MdmHelper;

import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The ad state is kept in storage under the three keys below: the shown flag, the end time of the
 * last ad, and the delay in seconds.
 */
public class ICSOpenVPNApplication extends MultiDexApplication {
    public static final String ADS_AD_SHOWN_DATA = "ad.shown";
    public static final String ADS_END_TIME = "end.ad.mod";
    public static final String ADS_INTERNAL_FILE = "ads.int.dat";
    private boolean terminated = false;
    private Handler looper;
    private Activity topActivity;

    public Activity getTopActivity() {
        return topActivity;
    }

    /**
     * Null means no activity is registered. In that case showAdsFromActivity launches its own
     * activity.
     */
    public void setTopActivity(Activity topActivity) {
        this.topActivity = topActivity;
    }

    /**
     * The stored value is in seconds, so 30 becomes 30000 ms. When nothing is stored the delay
     * defaults to 60000 ms.
     */
    private long getAdsDelay() {
        Long seconds = Space.storage.read(this, ADS_INTERNAL_FILE, Long.class);
        return seconds != null ? seconds * 1000 : 1 * 60 * 1000;
    }

    private StatusListener mStatus;

    @Override
    public void onCreate() {
        super.onCreate();

        PRNGFixes.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        mStatus = new StatusListener();
        mStatus.init(getApplicationContext());
        loadAndSaveMdmKey();


        badgeRemove();

        setupAds();


        ICSOpenVPNApplication application = this;

        // A Handler built without a Looper binds to the thread running onCreate. Message 1103 runs
        // the ad check and 1104 refreshes user details first.
        looper = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 1103) {
                    Boolean adShown = Space.storage.read(application, ADS_AD_SHOWN_DATA, Boolean.class);
                    boolean isAdShown = (adShown != null && adShown);
                    Utils.log("ADSs:" + adShown + "," + isAdShown);

                    if (!isAdShown) {
                        initAdMobIfPossible(false, null);
                    }


                    // The check reschedules itself only while a login exists: every 10 s for
                    // freemium users, otherwise every 60 s. Once the user logs out the loop stops
                    // until startLooper().
                    LoginResponse loginResponse = Space.storage.getActiveLoginResponse(application);
                    if (loginResponse != null) {
                        if (Utils.isFreemium(application)) {
                            sendEmptyMessageDelayed(1103, 10 * 1000);
                        } else {
                            sendEmptyMessageDelayed(1103, 60 * 1000);
                        }
                    }
                } else if (msg.what == 1104) {
                    onStartLooper();
                }
            }
        };
        // This must come after looper is assigned because it posts to it. When logged in, it
        // stamps the end time as now, so the first check falls inside the delay window and no ad
        // shows at startup. It also clears the shown flag.
        _onCloseAdMod(0);
        looper.sendEmptyMessageDelayed(1103, 100);
        checkUserDetail();
        MdmHelper.monitorProxy(getApplicationContext());
    }

    private void setupAds() {
        Ads ads = Ads.of(this);
        ads.initSdk();
    }

    /**
     * Freemium users only have the licence stored. Other users have it applied, and on Knox
     * devices a missing permission is activated before the state is synced. The sync does not wait
     * for the confirmation.
     */
    private void _loadAndSaveMdmKey(MdmLicense response) {
        if (Utils.isFreemium(this)) {
            MdmHelper.saveLicence(this, response);
            return;
        }
        MdmHelper.onLicenceLoaded(this, response);

        if (MdmHelper.isKnoxSupported()) {
            MdmHelper mdmHelper = MdmHelper.create(getApplicationContext());
            if (mdmHelper.isMdmEnabled() && !mdmHelper.isMdmPermissionEnabled("test-application")) {
                // Enable Permission now
                MdmHelper.activateLicense(getApplicationContext(), true, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        fixSettings(mdmHelper);
                    }
                });
            }
            syncMdmSupport();
        }
    }

    /**
     * A cached licence is used first. On a failed fetch nothing is applied for this run.
     */
    private void loadAndSaveMdmKey() {
        MdmLicense mdmL = MdmHelper.getCurrentLicence(this);
        if (mdmL != null) {
            _loadAndSaveMdmKey(mdmL);
        } else {
            IRemoteMdmController mdm = RemoteEndpointFactory.createMdmController(this);
            mdm.getMdmLicence(new IResponseHandler<MdmLicense>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(MdmLicense response) {
                    _loadAndSaveMdmKey(response);
                }

                @Override
                public void onFailure(int errorCode, Throwable throwable) {

                }
            });
        }
    }

    private void onStartLooper() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getUserDetail(new IResponseHandler<UserDetailResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(final UserDetailResponse response) {
                looper.sendEmptyMessageDelayed(1103, 100);
            }

            @Override
            public void onFailure(int errorCode, Throwable e) {

            }
        });
    }

    public void startLooper() {
        looper.sendEmptyMessageDelayed(1104, 100);
    }

    /**
     * The response is ignored; the call goes out only when logged in.
     */
    private void checkUserDetail() {
        LoginResponse login = Space.storage.getActiveLoginResponse(this);
        if (login != null) {
            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
            endpoint.getUserDetail(new IResponseHandler<UserDetailResponse>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(UserDetailResponse response) {

                }

                @Override
                public void onFailure(int errorCode, Throwable e) {

                }
            });
        }
    }

    /**
     * Setting this flag makes initAdMobIfPossible return at once. Android does not call
     * onTerminate on production devices.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        terminated = true;
    }

    /**
     * Returns true when any running task's base activity belongs to this package, compared
     * case-insensitively. It does not check which task is on top.
     */
    private boolean isMeActiveAndForeground() {

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {

            if (getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the flag lets the next 1103 tick attempt an ad.
     */
    public void onCommandActivityClosed() {
        Boolean adShown = Space.storage.read(this, ADS_AD_SHOWN_DATA, Boolean.class);
        if (Boolean.valueOf(adShown != null && adShown)) {
            Space.storage.saveData(this, ADS_AD_SHOWN_DATA, false);
        }
    }

    public void initAdMobIfPossible_1(boolean forsibly, Activity context) {
    }

    public void initAdMobIfPossible(boolean forsibly, Activity context) {
        if (terminated) {
            return;
        }
        boolean check = false;
        boolean isFree = Utils.isFreemium(this);

        if (check == false) {
            long adDelay = getAdsDelay();

            Long end = Space.storage.read(this, ADS_END_TIME, Long.class);

            // A missing end time counts as one delay plus 500 ms ago, so the check passes. With a
            // delay of 60000, gap = 60500 > 60000. A stored 0 also passes.
            if (end == null) {
                end = System.currentTimeMillis() - (adDelay + 500);
            }
            long now = System.currentTimeMillis();

            long gap = now - end;
            check = (gap > adDelay);

            Utils.log(end + "," + now + "," + gap + "," + check + "," + isFree + "," + isMeActiveAndForeground());
        }


        // If no task of this package is running, the ad goes through an activity.
        if (isFree && check) {
            if (!isMeActiveAndForeground()) {
                showAdsFromActivity();
            } else {
                // The shown flag is set before loading, so 10 s ticks do not start a second ad
                // while this one loads.
                onAdsShown();

                Context ctx = (context != null ? context : this);

                Ads ads = Ads.of(ctx);

                if (context instanceof Ads.IAdsBinder) {
                    ((Ads.IAdsBinder) context).onAds(ads);
                }

                // If the Ads instance cannot show ads itself, the activity path is used instead.
                if (ads.support()) {
                    startAdsOnAppContext(ctx);
                } else {

                    showAdsFromActivity();
                }
                loadDetails();
            }
        }
    }

    /**
     * Closing the ad stamps a new end time and restarts the delay window. Loading or showing it
     * sets the shown flag.
     */
    private void startAdsOnAppContext(final Context ctx) {
        Ads ads = Ads.of(ctx);
        ads.show(new Ads.IAdsListener() {
            @Override
            public void onCloseAdMod(long gap) {
                _onCloseAdMod(gap);
            }

            @Override
            public void onLoaded() {
                Utils.log("ADS->Loaded");
                Space.storage.saveData(ctx, ADS_AD_SHOWN_DATA, true);
            }

            @Override
            public void onShown() {
                Utils.log("ADS->shown");
                Space.storage.saveData(ctx, ADS_AD_SHOWN_DATA, true);
            }
        });
    }

    private void showAdsFromActivity() {
        if (topActivity != null) {
            startAdsOnAppContext(topActivity);
        } else {

            Utils.log("App Backgrounded1: starting activity");

            // Launched only when no activity is registered; the "type" extra tells it to show an
            // ad.
            Intent i = new Intent(this, ZSafernetAdsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("type", "ad-show");
            startActivity(i);
            Utils.log("App Backgrounded2: starting activity");
        }
    }

    public void onAdsCLosed(long gap) {
        _onCloseAdMod(gap);
    }

    public void onAdsLoaded() {
        Utils.log("ADS->Loaded");
        Space.storage.saveData(this, ADS_AD_SHOWN_DATA, true);
    }

    public void onAdsShown() {
        Utils.log("ADS->shown");
        Space.storage.saveData(this, ADS_AD_SHOWN_DATA, true);
    }

    private void loadDetails() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getUserDetail(new IResponseHandler<UserDetailResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(UserDetailResponse response) {

            }

            @Override
            public void onFailure(int errorCode, Throwable e) {

            }
        });
    }

    /**
     * The gap shortens the wait, e.g. a delay of 60000 with a gap of 0 gives 60010 ms. Logged-out
     * users get an end time of 0, so the next check passes at once. The shown flag is cleared in
     * every case.
     */
    private void _onCloseAdMod(long gap) {
        Utils.log("ASD: closing");
        long end = System.currentTimeMillis();
        LoginResponse login = Space.storage.getActiveLoginResponse(this);
        if (login != null) {
            Space.storage.saveData(getApplicationContext(), ADS_END_TIME, end);
            long delay = getAdsDelay() - gap;
            looper.sendEmptyMessageDelayed(1102, delay + 10);
        } else {
            Space.storage.saveData(getApplicationContext(), ADS_END_TIME, 0L);
        }
        Space.storage.saveData(this, ADS_AD_SHOWN_DATA, false);
    }

    /**
     * If the MDM policy blocks the settings app or the Play Store, each one is added back to the
     * allowed list after activation.
     */
    private void fixSettings(MdmHelper mdmHelper) {
        String[] blockedApps = {
                "com.android.settings"
        };

        for (String app : blockedApps) {
            if (mdmHelper.isBlocked(app)) {
                mdmHelper.addToAllowed(Arrays.asList(app));
            }
        }

        String[] blockedMarkets = {
                "com.android.vending"
        };

        for (String app : blockedMarkets) {
            if (mdmHelper.isBlocked(app)) {
                mdmHelper.addToAllowed(Arrays.asList(app));
            }
        }
    }


    private void badgeRemove() {
        ShortcutBadger.removeCount(getApplicationContext());
    }


    /**
     * The three flags are reported as read. The response is ignored, and exceptions thrown while
     * sending are only logged.
     */
    private void syncMdmSupport() {
        IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(getApplicationContext());
        MdmHelper mdmHelper = MdmHelper.create(getApplicationContext());

        boolean isSupported = MdmHelper.isKnoxSupported();
        boolean isDefined = mdmHelper.isMdmEnabled();
        boolean isSafeModed = mdmHelper.isSafeModeOn();
        try {
            mdmController.setMdmState(isSupported, isDefined, isSafeModed, new IResponseHandler<Void>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(Void response) {

                }

                @Override
                public void onFailure(int errorCode, Throwable exception) {

                }
            });
        } catch (Exception e) {
            Utils.log("ERR", e);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    @TargetApi(26)
    private void createNotificationChannels() {
        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        CharSequence name = getString(R.string.channel_name_background);
        String description = getString(R.string.channel_description_background);
        int importance = NotificationManager.IMPORTANCE_MIN;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // These channel ids must match the ids used when posting notifications. The background
        // channel stays silent with no lights, while the status channel uses low importance with
        // blue lights.
        NotificationChannel mChannel = new NotificationChannel("openvpn_bg", name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.DKGRAY);
        mNotificationManager.createNotificationChannel(mChannel);

        name = getString(R.string.channel_name_status);
        description = getString(R.string.channel_description_status);
        importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel2 = new NotificationChannel("openvpn_newstat", name, importance);
        mChannel2.setDescription(description);
        mChannel2.enableLights(true);
        mChannel2.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel2);
    }

}
