/*
 * Shows an upgrade note or refreshes account profiles, depending on the intent action. With the
 * show action it sizes a panel, loads a local HTML page into a WebView and exposes the "feature"
 * extra and the stored plan id to it through a JavaScript bridge named "binding". Without that
 * action it only fetches profiles and finishes. "Try now" requests an upgrade URL, opens it
 * outside the app and saves the "try.st.dat" flag. On each onPostResume while that flag is set,
 * profiles are reloaded, and checkPlanId clears the flag and finishes once the account is no
 * longer freemium.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.vpn.SafernetVPNApplication;

public class ZSafernetFreemiumNoteActivity extends AppCompatActivity {
    @Bind(R.id.top_level_root)
    View topRoot;
    @Bind(R.id.wr_item)
    View wrContent;
    @Bind(R.id.webView)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        // Without the show action no layout is set; the activity stays blank and finishes after
        // the profiles call, whether it succeeds or fails.
        if (!Utils.in(action, new String[]{"com.calrilor.safernet.show.freemium.node"})) {
            callProfilesDetails();
        } else {
            setContentView(R.layout.activity_zsafernet_freemium_note);
            DepInjector.bind(this);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int dimen = getResources().getDimensionPixelSize(R.dimen.width_upgrade_landscape);
            // fall back to match-parent when the preferred width doesn't fit the screen
            int w = dimen > dm.widthPixels ? -1 : dimen;
            // The panel height is 75% of the screen height, rounded up. Example: 1920 px gives
            // 1440 px; with a 900 px preferred width on a 720 px wide screen, w becomes -1, which
            // is MATCH_PARENT.
            int h = Double.valueOf(Math.ceil(dm.heightPixels * 0.75)).intValue();
            setup(h, w);
            wrContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAd();
                }
            }, 200);
        }
    }

    @OnClick(R.id.top_level_root)
    void onTopLevelRootClicked() {
        onBackPressed();
    }

    /**
     * The profiles returned are not read; the call only has to complete before the activity
     * finishes.
     */
    private void callProfilesDetails() {
        Utils.log("*********");
        Utils.log("Calling PLAN_ID");
        Utils.log("*********");
        RemoteEndpointFactory.create(this).getProfiles(new IResponseHandler<ProfileListResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetFreemiumNoteActivity.this);
            }

            @Override
            public void onSuccess(ProfileListResponse res) {
                dialog.close();
                finish();
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
                dialog.close();
                Toast.makeText(ZSafernetFreemiumNoteActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void checkAd() {
    }

    private void setup(int h, int w) {
        // The existing layout params are changed during onCreate, before the first layout pass, so
        // the new size applies when the view is first measured.
        wrContent.getLayoutParams().height = h;
        wrContent.getLayoutParams().width = w;
        String feature = getIntent().getStringExtra("feature");
        // Turning null into "" means the page's getFeature never returns null.
        if (null == feature) {
            feature = "";
        }
        // The plan id comes from the stored login response and is fixed in the bridge object when
        // the page is set up.
        String planId = Space.storage.getActiveLoginResponse(this).planId;
        // The page reaches this object as the global "binding". Only its @JavascriptInterface
        // methods can be called from script.
        webView.addJavascriptInterface(new WebAppInterface(feature, planId), "binding");
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        // Script must be enabled for the page to call the bridge.
        webSettings.setJavaScriptEnabled(true);
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/freemium-note.html");
            }
        }, 80);
    }

    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked() {
        onBackPressed();
    }

    @OnClick(R.id.btn_try_now)
    void onBtnTryNowClicked() {
        RemoteEndpointFactory.create(this).tryNowToPaid(new IResponseHandler<TryNowToPaidResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetFreemiumNoteActivity.this);
            }

            @Override
            public void onSuccess(TryNowToPaidResponse res) {
                // A reply that is not successful goes to onFailure with its own code and message,
                // so the dialog closing and the toast happen in one place.
                if (res.isSuccessful()) {
                    dialog.close();
                    onTryNowSucceeded(res);
                } else {
                    onFailure(res.code, new Exception(res.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
                dialog.close();
                Toast.makeText(ZSafernetFreemiumNoteActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onTryNowSucceeded(TryNowToPaidResponse resp) {
        String url = resp.url;
        if (!url.startsWith("http")) {
            String prs = url.startsWith("/") ? "" : "/";
            Uri uri = Uri.parse("https://app.service.example/api/");
            String adr = uri.getScheme() + "://" + uri.getHost() + prs + url;
            url = adr;
        }
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        // Saved after the browser is launched, so onPostResume starts checking the plan when the
        // user comes back.
        Space.storage.saveData(this, "try.st.dat", true);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // read gives null when the flag was never saved; null counts as false.
        Boolean tryStarted = Space.storage.read(this, "try.st.dat", Boolean.class);
        if (null != tryStarted && tryStarted) {
            loadPlanId();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Application app = getApplication();
        if (app instanceof SafernetVPNApplication) {
        }
    }

    private void checkPlanId() {
        // While the account is still freemium nothing changes and the flag stays set, so the next
        // resume checks again. Otherwise the flag is cleared and the activity finishes 300 ms
        // later.
        if (!Utils.isFreemium(this)) {
            Space.storage.saveData(this, "try.st.dat", false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }
    }

    /**
     * The profile response is used only as a success signal. The plan decision itself is made by
     * Utils.isFreemium in checkPlanId.
     */
    private void loadPlanId() {
        Activity activity = this;
        RemoteEndpointFactory.create(this).getProfiles(new IResponseHandler<ProfileListResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) activity);
            }

            @Override
            public void onSuccess(ProfileListResponse res) {
                if (res.isSuccessful()) {
                    dialog.close();
                    checkPlanId();
                } else {
                    onFailure(res.code, new Exception(res.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {
                dialog.close();
                Toast.makeText((AppCompatActivity) activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @OnClick(R.id.top_level_root)
    void onOutsideClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag before leaving keeps a later instance of this screen from starting
        // plan checks on resume.
        Space.storage.saveData(this, "try.st.dat", false);
        super.onBackPressed();
    }

    /**
     * Holds the values passed when the page was set up; the page reads them through the two
     * annotated getters.
     */
    public class WebAppInterface {
        public String feature;
        public String planId;

        public WebAppInterface(String feature, String planId) {
            this.feature = feature;
            this.planId = planId;
        }

        @JavascriptInterface
        public String getFeature() {
            return feature;
        }

        @JavascriptInterface
        public String getPlanId() {
            return planId;
        }
    }
}
