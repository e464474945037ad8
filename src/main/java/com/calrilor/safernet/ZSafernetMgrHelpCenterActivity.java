package com.calrilor.safernet;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;

/**
 * The "Help Center" row of the help menu: the help pages in a WebView.
 */
public class ZSafernetMgrHelpCenterActivity extends SafernetBaseActivity {
    private static final String HELP_URL = "https://app.provider.example/help";

    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(R.id.webView)
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_help_center);
        DepInjector.bind(this);
        setTitle("");
        title.setText("Help Center");

        // Links open inside the screen rather than in a browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(HELP_URL);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
