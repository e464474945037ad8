/*
 * Shows MDM controls for one device in two tabs, Apps and Rules, using the device and profile
 * passed as JSON intent extras. onCreate decodes both extras, binds the views and calls setup,
 * which builds the pager, syncs the custom tab strip and notifies each page when it is selected.
 * Both page fragments receive binders that return the current device and profile. They also share
 * one loader that fetches the device's MDM information once and hands the cached result to every
 * caller. A failed fetch goes to onError, which shows either a dialog that closes the activity or
 * a toast with the error text.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.comp.TabLayout;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;
import com.calrilor.safernet.ui.fr.mdm.AppsFragment;
import com.calrilor.safernet.ui.fr.mdm.RulesFragment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZSafernetMgrMdmCtrlActivity extends SafernetBaseActivity {
    /**
     * Lets page fragments ask for a value asynchronously; the listener may be called at once or
     * only after a network request completes.
     */
    public interface ILoader<T> {
        void load(AccountFragment.IValueListener<T> listener);
    }

    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;
    @Bind(R.id.txt_device_name)
    TextView txtDeviceName;
    @Bind(R.id.tabs)
    TabLayout tabs;
    @Bind(R.id.vp_item_details)
    ViewPager vp;
    @Bind(R.id.wr_mdm_admin)
    View wrMdmAdmin;
    private ViewPagerFragmentAdapter vpAdapter;
    private DeviceListResponse.Device device;
    private ProfileDto profileDto;
    /**
     * Shared by both pages: the first load call starts a single request, listeners that arrive
     * while it runs are queued, and calls after a response has arrived are answered at once from
     * infoResponse.
     */
    private ILoader<MdmInfoResponse> mdmInfoResponseLoader = new ILoader<MdmInfoResponse>() {
        private MdmInfoResponse infoResponse;
        private List<AccountFragment.IValueListener<MdmInfoResponse>> listeners = new LinkedList<>();
        private Boolean loading = false;

        @Override
        public void load(AccountFragment.IValueListener<MdmInfoResponse> listener) {
            if (infoResponse != null) {
                listener.onValueChanged(infoResponse);
            } else {
                listeners.add(listener);
                startLoadingIfNot();
            }
        }

        private void fireListeners() {
            for (AccountFragment.IValueListener<MdmInfoResponse> listener : listeners)
                listener.onValueChanged(infoResponse);
            // Clearing after delivery keeps a listener from being notified twice; later callers
            // are served directly from the cached response.
            listeners.clear();
        }

        private void startLoadingIfNot() {
            // loading stays true once set and is not reset here, so at most one request is issued
            // per loader; the synchronized block re-checks it so two concurrent first calls cannot
            // both start a load.
            if (loading) return;
            synchronized (this) {
                if (!loading) {
                    loading = true;
                    doLoad();
                }
            }
        }

        private void doLoad() {
            // Reads device.deviceId, so device must already be decoded in onCreate before any page
            // calls load.
            RemoteEndpointFactory.createMdmController(getApplicationContext()).getMdmInformation(device.deviceId, true, new IResponseHandler<MdmInfoResponse>() {
                Utils.ICloseable dialog = null;

                @Override
                public void onStarted() {
                    dialog = Utils.showProgressDialog(ZSafernetMgrMdmCtrlActivity.this);
                }

                @Override
                public void onSuccess(MdmInfoResponse res) {
                    dialog.close();
                    infoResponse = res;
                    fireListeners();
                }

                @Override
                public void onFailure(int status, Throwable throwable) {
                    dialog.close();
                    ZSafernetMgrMdmCtrlActivity.this.onError(throwable);
                }

            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_mdm_ctrl);

        String json = getIntent().getStringExtra("device-json");
        // Decoded before setup, since setup and the page binders read device and profileDto.
        device = new Gson().fromJson(json, DeviceListResponse.Device.class);

        json = getIntent().getStringExtra("profile-json");
        profileDto = new Gson().fromJson(json, ProfileDto.class);

        DepInjector.bind(this);

        setup();
    }

    private void setup() {
        toolbarTitle.setText("Device App Control (MDM)");
        txtDeviceName.setText(device.nameCanonical + "(" + device.vendor + ")");
        createAdapter();
        vp.setAdapter(vpAdapter);
        // Setting the limit to the page count keeps both pages in memory, so neither is destroyed
        // and recreated when swiping between them.
        vp.setOffscreenPageLimit(vpAdapter.getCount());
        tabs.setViewPager(vp, false);
        tabs.setOnTabSelectionListener(new TabLayout.ITabSelectionListener() {
            @Override
            public void onSelected(int pos) {
                Utils.log("POS: " + pos);
            }

            @Override
            public void onUnSelected(int pos) {
                Utils.log("UN-SEL-POS: " + pos);
            }
        });
        int pos = vp.getCurrentItem();
        // Selects the tab matching the pager's current page without animation, so the strip starts
        // in step with the pager.
        tabs.setSelection(pos, false);
        vp.addOnPageChangeListener(getListener(vpAdapter));
    }

    private void createAdapter() {
        String[] titles = new String[]
                {
                        "Apps",
                        "Rules",
                };
        vpAdapter = new SafernetMgrParentControlMemberPanelActivityV1.VpPagerAdapter(getSupportFragmentManager(), titles) {
            @Override
            public Fragment create(int position) {
                return _createFragment(position);
            }
        };
    }

    private Fragment _createFragment(final int position) {
        // Position 0 builds the Apps page; every other position builds the Rules page, which also
        // gets the profile binder and a reference to this activity.
        return position == 0
                ? AppsFragment.create(getDeviceBinder(), mdmInfoResponseLoader)
                : RulesFragment.create(getDeviceBinder(), getProfileBinder(), mdmInfoResponseLoader).setActivity(this);
    }


    /**
     * Returns a binder rather than the value, so each getValue call reads the profileDto field as
     * it is at that moment.
     */
    private AccountFragment.IValueBinder<ProfileDto> getProfileBinder() {
        return new AccountFragment.IValueBinder<ProfileDto>() {
            @Override
            public ProfileDto getValue() {
                return profileDto;
            }
        };
    }

    private AccountFragment.IValueBinder<DeviceListResponse.Device> getDeviceBinder() {
        return new AccountFragment.IValueBinder<DeviceListResponse.Device>() {

            @Override
            public DeviceListResponse.Device getValue() {
                return device;
            }
        };
    }

    private void onError(Throwable throwable) {
        String errorMessage = throwable.getMessage();
        try {
            // a message that parses as an API response means the device rejected the MDM request
            new Gson().fromJson(errorMessage, ApiBaseResponse.class);
            final ZSafernetMgrMdmCtrlActivity ctx = this;
            // The alert is shown after a 400 ms delay, and confirming it finishes the activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.showAlert(ctx, "", "The device does not support MDM feature.", "Close", new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            ctx.finish();
                        }
                    });
                }
            }, 400);
        } catch (Exception ex) {
            // A message that is not valid JSON for ApiBaseResponse makes Gson throw, and the raw
            // message is shown as a toast instead.
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private ViewPager.OnPageChangeListener getListener(final ViewPagerFragmentAdapter adapter) {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page fragment must be a ProfileDetailFragment, otherwise this cast throws
                // when the page is selected.
                ProfileDetailFragment f = (ProfileDetailFragment) adapter.getItem(position);
                Utils.log("POS: " + position + ",clzz: " + f.getClass().getCanonicalName());
                f.onSelected();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    public static class MdmSaveValues {
        public Boolean enabled;
        public Boolean safeModeOn;
        public String requesterDeviceId;
        public String requesterProfileId;
        public String requesterProfileName;
        public Map<Long, Boolean> apps;
    }
}
