/*
 * Base class for the app's screens. It delivers StateSender events on the main thread, closes the
 * screen on LOGOUT, and sends screens other than SafernetMainActivity to that activity when no
 * login is stored. It also sets up an optional toolbar with an animated navigation icon and
 * forwards resume, pause and destroy to the Ads lifecycle binding. The event listener is
 * registered in onCreate, released in onStop and onDestroy, and registered again in onRestart.
 */
package com.calrilor.safernet;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StateSender;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.ads.Ads;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;
import com.calrilor.safernet.vpn.SafernetVPNApplication;

import java.util.List;

public class SafernetBaseActivity extends AppCompatActivity {

    protected StateSender stateSender;
    private Handler                   evtHdlr;
    private MaterialMenuDrawable mIconDrawable;
    private Ads                       ads;
    private IEventListener            evtListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stateSender = new StateSender(this);

        // Each event is wrapped in a Message and posted to evtHdlr, so onHandleEvent runs on the
        // thread that created the handler rather than on the sender's thread.
        stateSender.doEventListner(evtListener = new IEventListener() {
            @Override
            public void onEvent(Event evt) {
                Message m = new Message();
                m.obj = evt;
                evtHdlr.sendMessage(m);
            }
        });

        evtHdlr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages with what 1101 are dropped, and any other message must carry an Event
                // in obj to reach onHandleEvent.
                if (msg.what == 1101) {
                    return;
                }
                if (msg.obj instanceof Event == false) {
                    return;
                }
                Event evt = (Event) msg.obj;
                onHandleEvent(evt);


            }
        };
        initAdMobIfPossible(false);
    }

    private boolean isMeActiveAndForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo appProcess : appProcesses) {
            if (getPackageName().equalsIgnoreCase(appProcess.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public void setAds(Ads ads) {
        this.ads = ads;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The login check runs on every resume, so a logout that happens while the screen is in
        // the background redirects it on return. This screen is also recorded as the application's
        // top activity.
        Ads.of(this).getAdsActivityLifeCycleBinding().onResume(this);
        if ((this instanceof SafernetMainActivity) == false) {
            if (isLoggedIn() == false) {
                goToLogin();
            }
        }
        Application application = getApplication();
        if (application instanceof SafernetVPNApplication) {
            ((SafernetVPNApplication) application).setTopActivity(this);
        }
        initAdMobIfPossible(false);
    }

    public void initAdMobIfPossible(boolean fromPlain) {
        Application application = getApplication();
        if (application instanceof SafernetVPNApplication) {
            SafernetVPNApplication vpnApplication = (SafernetVPNApplication) application;
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing SafernetMainActivity in the
     * task instead of stacking a new one on top.
     */
    private void goToLogin() {
        Intent intent = new Intent(this, SafernetMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Logged in means that storage holds a non-null active login response.
     */
    public boolean isLoggedIn() {
        return Space.storage.getActiveLoginResponse(getApplicationContext()) != null;
    }

    /**
     * onInit runs only for a logged-in user. Otherwise the screen redirects to login and onInit is
     * never called.
     */
    private void checkLogin() {

        if (isLoggedIn() == false) {
            goToLogin();
        } else {
            onInit();
        }
    }

    protected void onInit() {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toolbar is optional. When it is present, the icon starts in its default state and
        // animates to an arrow 200 ms later, and tapping it goes to onNaviMenuClicked.
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final MaterialMenuDrawable icon = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.REGULAR);
            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNaviMenuClicked();
                }
            });
            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    icon.animateIconState(MaterialMenuDrawable.IconState.ARROW);
                }
            }, 200);
            // Toolbars without the toggler are left alone; subclasses show it by overriding
            // hasToggleButton.
            if (toolbar.findViewById(R.id.btn_parent_net_toggler) != null) {
                if (hasToggleButton() == false) {
                    toolbar.findViewById(R.id.btn_parent_net_toggler).setVisibility(View.GONE);
                } else {
                    toolbar.findViewById(R.id.btn_parent_net_toggler).setVisibility(View.VISIBLE);
                }
            }
            mIconDrawable = icon;
        }
        // SafernetMainActivity always gets onInit. Other screens get it only after checkLogin
        // passes.
        if ((this instanceof SafernetMainActivity) == false) {
            checkLogin();
        } else {
            onInit();
        }
    }

    protected boolean hasToggleButton() {
        return false;
    }

    /**
     * Has no effect on screens without a toolbar, because the icon is created only in
     * onPostCreate.
     */
    public void changeIconState(MaterialMenuDrawable.IconState iconState) {
        if (mIconDrawable != null) {
            mIconDrawable.animateIconState(iconState);
        }
    }

    protected void onNaviMenuClicked() {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ads != null) {
            ads.hide();
        }
        Ads.of(this).getAdsActivityLifeCycleBinding().onDestroy(this);
        stateSender.release();
        Utils.log(getClass().getCanonicalName() + " is destroying ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ads.of(this).getAdsActivityLifeCycleBinding().onPause(this);
    }

    /**
     * Reports a pause to the ads binding and releases the event sender, so a stopped screen does
     * not react to events until onRestart registers the listener again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Ads.of(this).getAdsActivityLifeCycleBinding().onPause(this);
        stateSender.release();
        Utils.log(getClass().getCanonicalName() + " is destroying ");
    }

    /**
     * onStop released the sender; back in front, the screen hears events such as LOGOUT again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        stateSender.doEventListner(evtListener);
    }

    /**
     * By default a LOGOUT event closes the screen. Subclasses can override this to handle other
     * event types.
     */
    public void onHandleEvent(Event evt) {
        if (evt.type == Event.Type.LOGOUT) {
            finish();
        }
    }
}
