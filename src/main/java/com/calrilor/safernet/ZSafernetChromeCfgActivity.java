/*
 * Shows a settings screen with two buttons, each opening a different help page in one specific
 * browser app through startChrome.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;

public class ZSafernetChromeCfgActivity extends SafernetBaseActivity {

    @Bind(R.id.toolbar_title)
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_activity_zsafernet_chrome_cfg);
        DepInjector.bind(this);
        setTitle("");
        title.setText("Chrome Settings");
    }

    @OnClick(fromTouch = false, value = R.id.btn_clear)
    void onBtnClearClicked() {

        // The two buttons open the same page and differ only in its q parameter.
        startChrome("https://app.vendor.example/chrome-settings.html?q=1");
    }

    @OnClick(fromTouch = false, value = R.id.btn_disable_async_dns)
    void onBtnDisableAsyncDnsClicked() {

        startChrome("https://app.vendor.example/chrome-settings.html?q=2");
    }

    /**
     * setPackage limits the view intent to the named browser package, so no other browser is
     * offered. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    private void startChrome(String url) {

        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browse.setPackage("com.android.chrome");
        startActivity(browse);

    }
}
