/*
 * Application entry point that wires up a VPN client with ads, device management (MDM) licensing
 * and crash reporting. onCreate runs a fixed start-up sequence: logging and WebView setup,
 * notification channels, MDM licence loading, resetting ad pacing, ads SDK init, a user-detail
 * request, proxy monitoring, a delayed background start of the command activity, the HTTP client
 * SDK, and a status dump repeated every 5 seconds. Ad display is paced through values kept in
 * Space.storage ("end.ad.mod", "ad.shown", "ads.int.dat"), which initAdMobIfPossible reads and the
 * ad callbacks and _onCloseAdMod write. doPause and doCancelPause schedule and cancel an alarm
 * that later relaunches the command activity.
 */
package com.calrilor.safernet.vpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import androidx.core.app.AlarmManagerCompat;
import androidx.multidex.MultiDex;

import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetAdsActivity;
import com.calrilor.safernet.ZSafernetCommandHandlerActivity;
import com.calrilor.safernet.model.MdmLicense;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.OkHttpClientHolder;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.ZBackgroundDataTool;
import com.calrilor.safernet.tools.ads.Ads;
import com.calrilor.safernet.tools.crash.Crashlytics;
import com.calrilor.safernet.ui.holder.MdmHelper;

import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SafernetVPNApplication extends ICSOpenVPNApplication {

    private static SafernetVPNApplication instance;

    /**
     * Set only by onTerminate; once true, initAdMobIfPossible returns before doing anything.
     */
    private boolean terminated = false;
    /**
     * Supplied from outside through setTopActivity; showAdsFromActivity shows ads on it when
     * present and otherwise starts a dedicated ads activity.
     */
    private Activity topActivity;

    public Activity getTopActivity() {
        return topActivity;
    }

    public void setTopActivity(Activity topActivity) {
        this.topActivity = topActivity;
    }

    private static long LOGIN_ADS_DELAY = TimeUnit.MINUTES.toMillis(60);

    /**
     * The stored "ads.int.dat" value is in seconds and is turned into milliseconds, e.g. a stored
     * 120 gives 120000 ms; with nothing stored the interval is 60000 ms (one minute).
     */
    private long getAdsDelay() {
        Long read = Space.storage.read(this, "ads.int.dat", Long.class);
        if (read != null) {
            return read * 1000L;
        }

        return 60L * 1000L;
    }


    private void forceCrash() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Crashlytics.crash("Test Crash");
            }
        }, 10000);
    }


    @Override
    public void onCreate() {
        // super.onCreate must run first so the base VPN application is initialised before the
        // steps below use it.
        super.onCreate();

        prepareLogFile();
        // Runs before anything can create a WebView, because the data directory suffix may only be
        // set before the first WebView in the process.
        webViewSetup();

        Crashlytics.changeState(true, this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        loadAndSaveMdmKey();

        badgeRemove();
        // Resets the ad pacing at start-up: with an active login, "end.ad.mod" becomes now, so no
        // ad passes the interval check until a full ads delay has elapsed.
        _onCloseAdMod(0);
        setupAds();
        checkUserDetail();

        MdmHelper.monitorProxy(getApplicationContext());
        tryToStartService();


        setupCloudflare();
        startDumpLoop();
    }

    private void setupCloudflare() {
        OkHttpClientHolder.initSdk(this);
    }

    private void startDumpLoop() {
        ZBackgroundDataTool dataTool = new ZBackgroundDataTool(this);
        // The Handler is created on the thread running onCreate, so each dump runs on the main
        // looper; every run schedules the next one, giving an endless 5-second cycle that also
        // builds a new ZBackgroundDataTool each time.
        new Handler().postDelayed(() -> {
            dataTool.dumpStatus();
            startDumpLoop();
        }, 5000);
    }

    private void tryToStartService() {
        Utils.log("CREATING APP-CONTEXT-1: " + isMeActiveAndForeground());
        // Waits 400 ms before checking for the app's tasks and starting the command activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tryStartService();
            }
        }, 400);
    }

    private void tryStartService() {
        Utils.log("CREATING APP-CONTEXT-2: " + isMeActiveAndForeground());
        // Only when no running task belongs to this package is the command activity started, with
        // type "start-exec-service"; FLAG_ACTIVITY_NEW_TASK is required because the start comes
        // from the application context rather than an activity.
        if (!isMeActiveAndForeground()) {
            Utils.log("MESSAGE", "APP Starts in Background");
            Intent intent = new Intent(getApplicationContext(), ZSafernetCommandHandlerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "start-exec-service");
            startActivity(intent);
        }
    }


    private void setupAds() {
        Ads ads = Ads.of(this);
        ads.initSdk();
    }

    private void _loadAndSaveMdmKey(MdmLicense mdmLicense) {
        // Freemium users only get the licence stored; other users get it applied, and on
        // Knox-capable devices the MDM state is reported through syncMdmSupport, whether or not
        // MDM is enabled.
        if (Utils.isFreemium(this))
            MdmHelper.saveLicence(this, mdmLicense);
        else {
            MdmHelper.onLicenceLoaded(this, mdmLicense);
            if (MdmHelper.isKnoxSupported()) {
                MdmHelper helper = MdmHelper.create(getApplicationContext());
                if (helper.isMdmEnabled()) {
                    // When MDM is enabled but the "test-application" permission is missing, the
                    // licence is activated and, once confirmed, fixSettings unblocks the system
                    // settings and store packages.
                    if (!helper.isMdmPermissionEnabled("test-application")) {

                        MdmHelper.activateLicense(getApplicationContext(), true, new Utils.IConfirmable() {
                            @Override
                            public void onConfirm() {
                                fixSettings(helper);
                            }
                        });
                    }

                }

                syncMdmSupport();
            }
        }
    }

    private void loadAndSaveMdmKey() {
        // A cached licence is used directly; otherwise it is requested remotely, and a failed
        // request leaves the licence steps undone for this launch.
        MdmLicense currentLicence = MdmHelper.getCurrentLicence(this);
        if (currentLicence == null) {
            IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(this);
            mdmController.getMdmLicence(new IResponseHandler<MdmLicense>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(MdmLicense response) {
                    _loadAndSaveMdmKey(response);
                }

                @Override
                public void onFailure(int status, Throwable e) {

                }
            });
        } else {
            _loadAndSaveMdmKey(currentLicence);
        }

    }

    private void onStartLooper() {
        RemoteEndpointFactory.create(this).getUserDetail(new IResponseHandler<UserDetailResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(UserDetailResponse response) {
            }

            @Override
            public void onFailure(int status, Throwable e) {

            }
        });
    }

    private void checkUserDetail() {
        LoginResponse res = Space.storage.getActiveLoginResponse(this);
        // Without a stored active login no request is made; the response handlers below do nothing
        // with the result.
        if (res == null) {
            return;
        }

        RemoteEndpointFactory.create(this).getUserDetail(new IResponseHandler<UserDetailResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(UserDetailResponse response) {
            }

            @Override
            public void onFailure(int status, Throwable e) {

            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        terminated = true;
    }

    public boolean isMeActiveAndForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // get the info from the currently running task
        List<ActivityManager.RunningTaskInfo> taskInfo = am
                .getRunningTasks(Integer.MAX_VALUE);

        String packageName = "";
        // The two version checks together cover every SDK level (below Q, or above P), so
        // packageName is set from each task's base activity; the method returns true as soon as
        // any listed task started from this package, e.g. a VPN task left in the recents list.
        for (ActivityManager.RunningTaskInfo task : taskInfo) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                packageName = task.baseActivity.getPackageName();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                packageName = task.baseActivity.getPackageName();
            }
            if (getPackageName().equalsIgnoreCase(packageName))
                return true;


        }

        return false;
    }

    public void onCommandActivityClosed() {
        // Clears the "ad.shown" flag once the command activity closes, only if it was set.
        Boolean adShown = Space.storage.read(this, "ad.shown", Boolean.class);

        if (adShown != null && adShown)
            Space.storage.saveData(this, "ad.shown", false);
    }

    public void initAdMobIfPossible(boolean adsAlways, Activity context) {

        if (terminated) {
            return;
        }

        //no ads for non-freemium, ads are shown when we have freemium state and when ads are allowed.
        boolean isFreeMium = Utils.isFreemium(this);
        boolean delayPassed = true;

        // Pacing check: delayPassed is true when more than the ads interval has gone by since
        // "end.ad.mod". With nothing stored, endTime is placed 500 ms further back than the
        // interval, e.g. interval 60000 gives a gap of about 60500 > 60000, so the first check
        // passes; a stored 0 also passes because the gap is the full epoch time.
        if (!adsAlways) {
            long adsDelay = getAdsDelay();
            long endTime = 0L;
            Long read = Space.storage.read(this, "end.ad.mod", Long.class);
            if (read == null) {
                endTime = (System.currentTimeMillis() - (500 + adsDelay));
            } else {
                endTime = read;
            }

            long now = System.currentTimeMillis();
            delayPassed = ((now - endTime) > adsDelay);
            Utils.log("ADS: " + endTime + "," + now + "," + (now - endTime) +
                    "," + delayPassed + "," +
                    isFreeMium + "," + isMeActiveAndForeground());

        }


        // adsAlways skips the freemium, pacing and login checks and shows ads on the given context
        // at once.
        if (adsAlways) {

            startAdsOnAppContext(context);

        } else if (isFreeMium && delayPassed) {
            LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
            long now = System.currentTimeMillis();
            long sinceLogin = now - loginResponse.loginTime;

            long adsDelay = getAdsDelay();
            //determine if user has passed the ads delay since last login
            if (sinceLogin < getAdsDelay()) {
                Utils.log("LoginTime: " + new Date(loginResponse.loginTime) + ", now: " + new Date(now) + ", ch: " + sinceLogin + ", ads: " + adsDelay);
                return;
            }

            // With no task of this package running, showing goes through the top activity or a
            // freshly started ads activity instead of the passed context.
            if (!isMeActiveAndForeground()) {
                showAdsFromActivity(null);
                return;
            }

            Context contextToUse = context != null ? context : this;
            Ads ads = Ads.of(contextToUse);
            // An activity implementing Ads.IAdsBinder receives the Ads instance before showing
            // starts.
            if (context instanceof Ads.IAdsBinder) {
                ((Ads.IAdsBinder) context).onAds(ads);
            }

            // When the Ads instance reports no support for showing on this context, the activity
            // route is used, passing ads so it can be hidden first.
            if (!ads.support()) {
                showAdsFromActivity(ads);
            } else {
                startAdsOnAppContext(contextToUse);
            }
            loadDetails();
        }
    }

    private void startAdsOnAppContext(Context context) {
        Ads ads = Ads.of(context);
        // Load and show both mark "ad.shown"; closing records the close time through
        // _onCloseAdMod, which starts the next pacing interval.
        ads.show(new Ads.IAdsListener() {
            @Override
            public void onLoaded() {
                Utils.log("ADS->Loaded");
                Space.storage.saveData(context, "ad.shown", true);
            }

            @Override
            public void onCloseAdMod(long delta) {
                _onCloseAdMod(delta);
            }

            @Override
            public void onShown() {
                Utils.log("ADS->shown.onShown");
                Space.storage.saveData(context, "ad.shown", true);
            }
        });
    }

    private void showAdsFromActivity(Ads ads) {
        if (topActivity != null) {
            startAdsOnAppContext(topActivity);
        } else {
            // With no top activity, ads on the current context are hidden and ZSafernetAdsActivity
            // is started in a new task with type "ad-show".
            if (ads != null)
                ads.hide();

            Utils.log("App Backgrounded1: starting activity");
            Intent intent = new Intent(this, ZSafernetAdsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", "ad-show");
            startActivity(intent);
            Utils.log("App Backgrounded2: starting activity");
        }
    }

    /**
     * Public counterparts of the listener in startAdsOnAppContext, for callers that show ads
     * themselves; they write the same storage values.
     */
    public void onAdsCLosed(long delta) {
        _onCloseAdMod(delta);
    }

    public void onAdsLoaded() {
        Utils.log("ADS->Loaded");
        Space.storage.saveData(this, "ad.shown", true);
    }

    public void onAdsShown() {
        Utils.log("ADS->shown");
        Space.storage.saveData(this, "ad.shown", true);
    }

    private void loadDetails() {
        RemoteEndpointFactory.create(this).getUserDetail(new IResponseHandler<UserDetailResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(UserDetailResponse response) {

            }

            @Override
            public void onFailure(int status, Throwable e) {

            }
        });
    }

    /**
     * delta is not used. A stored 0 (no login) makes now - endTime larger than any interval, so the
     * next pacing check passes.
     */
    private void _onCloseAdMod(long delta) {
        Utils.log("ASD: closing");
        // The close time is stored only when a login is active, so later checks measure the
        // interval from this moment.
        long endTime = System.currentTimeMillis();

        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);

        if (loginResponse != null) {
            Space.storage.saveData(getApplicationContext(), "end.ad.mod", endTime);

            getAdsDelay();

        } else {
            Space.storage.saveData(getApplicationContext(), "end.ad.mod", 0L);
        }

        // Clearing the flag here means onCommandActivityClosed later finds nothing to reset.
        Space.storage.saveData(this, "ad.shown", false);
    }


    private void fixSettings(MdmHelper handler) {


        // Each listed package that MDM reports as blocked is added to the allowed list, one
        // package per call.
        String[] configApps = {"com.android.settings"};

        for (String pkg : configApps) {
            if (handler.isBlocked(pkg)) {
                handler.addToAllowed(Arrays.asList(pkg));
            }
        }

        String[] vendingApps = {"com.android.vending"};

        for (String pkg : vendingApps) {
            if (handler.isBlocked(pkg)) {
                handler.addToAllowed(Arrays.asList(pkg));
            }
        }
    }


    private void badgeRemove() {
        ShortcutBadger.removeCount(getApplicationContext());
    }

    private void syncMdmSupport() {
        IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(getApplicationContext());
        MdmHelper helper = MdmHelper.create(getApplicationContext());
        boolean knoxSupported = MdmHelper.isKnoxSupported();
        boolean mdmEnabled = helper.isMdmEnabled();
        boolean safeModeOn = helper.isSafeModeOn();
        // The device's Knox support, MDM enablement and safe-mode state are sent to the server; an
        // exception thrown while sending is logged, and the response is not used.
        try {
            mdmController.setMdmState(knoxSupported, mdmEnabled, safeModeOn, new IResponseHandler<Void>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(Void response) {

                }

                @Override
                public void onFailure(int status, Throwable e) {

                }
            });
        } catch (Exception exception) {
            Utils.log("ERR", exception);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed right after the base context is attached, before onCreate or
        // any class from a secondary dex is loaded.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void createNotificationChannels() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelName = getString(R.string.channel_name_background);
        // Creating a channel whose id already exists does not replace it; only its name and
        // description are updated, so calling this on each start is harmless.
        NotificationChannel chan = new NotificationChannel("openvpn_bg", channelName, NotificationManager.IMPORTANCE_MIN);
        chan.setDescription(getString(R.string.channel_description_background));
        chan.enableLights(false);
        chan.setLightColor(Color.DKGRAY);
        notificationManager.createNotificationChannel(chan);

        String statusChannelName = getString(R.string.channel_name_status);
        NotificationChannel chan2 = new NotificationChannel("openvpn_newstat", statusChannelName, NotificationManager.IMPORTANCE_LOW);
        chan2.setDescription(getString(R.string.channel_description_status));
        chan2.enableLights(true);
        chan2.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(chan2);
    }

    /**
     * Schedules an alarm clock delay milliseconds from now that starts the command activity with
     * "start-exec-service", e.g. delay 300000 fires five minutes later; the same PendingIntent is
     * both the alarm action and the intent shown for the alarm.
     */
    public void doPause(long delay) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, ZSafernetCommandHandlerActivity.class);
        intent.putExtra("type", "start-exec-service");

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManagerCompat.setAlarmClock(alarmManager, System.currentTimeMillis() + delay, pendingIntent, pendingIntent);
        Utils.log("PAUSING: " + delay);
    }

    public void doCancelPause() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, ZSafernetCommandHandlerActivity.class);
        intent.putExtra("type", "start-exec-service");

        // The PendingIntent is rebuilt with the same request code, target and flags, which matches
        // the one from doPause (extras are not part of that match), so cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pendingIntent);
    }

    private void prepareLogFile() {
        // Every VPN log line is copied into the app log under tag "LLLL" before the log file is
        // prepared.
        VpnStatus.addLogListener(new VpnStatus.LogListener() {
            @Override
            public void newLog(LogItem logItem) {
                Utils.log("LLLL", "VPN:" + logItem.toString());
            }
        });

        Utils.prepareLogFile(this);
    }

    private void webViewSetup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            String packageName = getPackageName();

            // Processes other than the main one get their own WebView data directory suffix, since
            // two processes may not share one data directory; Utils.in decides whether the process
            // name is counted as the package name.
            if (!Utils.in(processName, new String[]{packageName})) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    private String _getProcessName() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == myPid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public void initAdMobIfPossible_1(boolean adsAlways, Activity context) {
    }

    public void startLooper() {
    }

}
