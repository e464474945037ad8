/*
 * Shows the terms of service and privacy policy as two swipeable tabs, each a fragment that loads
 * a fixed web address into a WebView. The activity builds a pager adapter for two pages, whose URL
 * and title arrays are both indexed by page position. It attaches the adapter to the ViewPager and
 * links the tab strip to the pager, so the tabs take their labels from getPageTitle.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;

public class ZSafernetMgrLegalInfoActivity extends SafernetBaseActivity {
    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(R.id.tabs)
    TabLayout tabs;
    @Bind(R.id.vp)
    ViewPager vp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zsafernet_mgr_legal_info);
        DepInjector.bind(this);

        title.setText("Legal Information");

        // The count of 2 must match the length of urls and titles, since create and getPageTitle
        // index them by position without bounds checks.
        ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), 2) {
            String[] urls = new String[]
                    {
                            "https://app.legal-portal.example/terms",
                            "https://app.legal-portal.example/privacy",
                    };
            String[] titles = new String[]
                    {
                            "Terms of Service",
                            "Privacy Policy",
                    };

            @Override
            public Fragment create(int position) {
                return LegalInfoFragment.create(urls[position]);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

        };

        vp.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter's page titles, so it runs after the
        // adapter is set.
        tabs.setupWithViewPager(vp);


    }

    public static class LegalInfoFragment extends Fragment {
        /**
         * Read from the arguments create() sets, which a fragment restored after rotation keeps.
         */
        private String url;

        public LegalInfoFragment() {
        }

        /**
         * Storing the URL in the argument bundle rather than in a constructor parameter keeps the
         * no-argument constructor usable when the system recreates the fragment.
         */
        public static LegalInfoFragment create(String url) {
            LegalInfoFragment f = new LegalInfoFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
            View view = inflater.inflate(R.layout.z_mgr_legal_page, parent, false);
            url = getArguments().getString("url");
            final WebView web = view.findViewById(R.id.webView);
            // The URL is loaded 200 ms after the view is created rather than immediately.
            web.postDelayed(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl(url);
                }
            }, 200);
            return view;
        }
    }
}
