/*
 * Shows a parent's profile list in an expandable header and four pages (Monitor, Control, Blocked,
 * Allowed) in a ViewPager with tabs, all acting on the profile picked in the list. onCreate builds
 * the pager adapter and wires the tabs and the page listener, then init() reads the stored login
 * response and selects a profile. selectProfile() is the only place that assigns
 * selectedProfileDto, updates the header and current tab, and notifies each page fragment. Pages
 * are built lazily from frCreators and read the selection through binders that return
 * selectedProfileDto at call time, so they see the current choice. Edits come back through
 * listeners that persist into the stored login response via save() or reload the list.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.fr.ZMonitorFragment;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.comp.TabLayout;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.HistoryFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Parent control dashboard activity
 */
public class SafernetMgrParentControlMemberPanelActivityV1 extends SafernetBaseActivity {

    @Bind(R.id.wr_profile_click_handler)
    View wrProfileClickHandler;
    @Bind(R.id.vp_item_details)
    ViewPager vp;
    @Bind(R.id.slider)
    ExpandableLayout slider;
    @Bind(R.id.profile_image)
    CircleImageView imgProfile;
    @Bind(R.id.txt_profile_name)
    TextView txtProfileName;
    @Bind(R.id.tabs)
    TabLayout tabs;
    @Bind(R.id.lv_profiles)
    UIRecyclerListView lvProfiles;

    boolean open = true;

    private UIArrayAdapter<ProfileDto> lvProfilesAdapter;
    private ProfileDto selectedProfileDto;
    private ViewPagerFragmentAdapter vpAdapter;
    /**
     * Stays -1 until the first selectProfile call; afterwards it is the selected row's index in
     * lvProfilesAdapter's list, used to redraw that row when the selection moves.
     */
    private int selectedProfileIndex = -1;
    private Menu menu; //For notification

    /**
     * Page factories keyed by pager index 0 to 3, filled on first use by initCreators(); the keys
     * follow the title order in createAdapter, so key 2 is Blocked and key 3 is Allowed.
     */
    private Map<Integer, SafernetMgrParentControlMemberPanelActivity.IValueBinder<Fragment>> frCreators =
            new HashMap<>();

    /**
     * Reads the laid-out height of the root view, which is 0 until the first layout pass.
     */
    public int getHeight() {
        return this.findViewById(R.id.top_level_root).getHeight();
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setHasMenu can toggle the notification item later; that first item starts
        // hidden.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.z_mgr_notif_mnu, menu);
        menu.getItem(0).setVisible(false);
        return true;
    }

    public void setHasMenu(boolean hasMenu, MenuItem.OnMenuItemClickListener clickListener) {
        // A call made before the options menu exists does nothing, so the requested state is not
        // kept for later.
        if(menu == null) {
            return;
        }
        menu.getItem(0).setVisible(hasMenu);
        // The listener is only attached when showing; hiding leaves any earlier listener on the
        // invisible item.
        if(hasMenu) {
            menu.getItem(0).setOnMenuItemClickListener(clickListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restore from saved state is handled as a back press, so a page may consume it and
        // otherwise the activity goes back.
        onRestored(savedInstanceState);
    }

    private void onRestored(Bundle savedInstanceState) {
        Utils.log("RESTORING: " + savedInstanceState);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_activity_safernet_mgr_parent_control_member_panel_1);
        DepInjector.bind(this);
        // The adapter must exist before setAdapter; a page limit equal to its count (4) keeps all
        // pages retained instead of destroyed when off screen.
        createAdapter();
        vp.setAdapter(vpAdapter);
        vp.setOffscreenPageLimit(vpAdapter.getCount());
        tabs.setViewPager(vp, false);
        tabs.setOnTabSelectionListener(new TabLayout.ITabSelectionListener() {
            @Override
            public void onSelected(int position) {
                Utils.log("POS: " + position);
            }

            @Override
            public void onUnSelected(int position) {
                Utils.log("UN-SEL-POS: " + position);
            }
        });
        // setup() and init() run after the adapter is attached because init ends in selectProfile,
        // which moves the pager and notifies every page; showTabIfRequested runs last so a
        // notification's tab overrides the tab selectProfile chose.
        setup();
        init();
        showTabIfRequested();
    }

    private void showTabIfRequested() {
        boolean fromNotif = getIntent().getBooleanExtra("from-notif", false);
        Utils.log("FROM-NOTIF: " + getIntent().hasExtra("from-notif") + "," + fromNotif);
        // Both the extra's presence and a true value are required.
        if(getIntent().hasExtra("from-notif") && fromNotif) {
            // The stored index is removed as it is read, so the notification tab is applied once.
            Integer index = Space.storage.removeIntExtra("notif-tab-index");
            if(index != null) {
                tabs.setSelection(index, true);
            }
        }
    }

    @OnClick(R.id.wr_profile_click_handler)
    void onProfileClickHandlerClicked() {
        if(slider.isExpanded()) {
            slider.collapse(true);
        } else {
            slider.expand(true);
        }
    }

    @OnClick(R.id.btn_edit_profile)
    private void onBtnEditProfileClicked() {
        // The progress dialog opened in onStarted is closed on either path; a reply whose
        // isSuccessful() is false is routed to onFailure, so its message shows as a toast.
        IResponseHandler<ProfileDetailResponse> callback = new IResponseHandler<ProfileDetailResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(SafernetMgrParentControlMemberPanelActivityV1.this);
            }

            @Override
            public void onSuccess(ProfileDetailResponse resp) {
                if(resp.isSuccessful()) {
                    dialog.close();
                    goToEditProfile(resp);
                } else {
                    onFailure(resp.status, new Exception(resp.message));
                }
            }

            @Override
            public void onFailure(int errCode, Throwable e) {
                dialog.close();
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        // Fetches the full details of the currently selected profile.
        RemoteEndpointFactory.create(this).getProfileDetail(selectedProfileDto, callback);
    }

    private void goToEditProfile(ProfileDetailResponse resp) {
        Intent intent = new Intent(this, MgrAddMemberActivity.class);
        // The detail travels as JSON; request code 222 makes onActivityResult reload the profile
        // list when the editor returns RESULT_OK.
        intent.putExtra("profile", new Gson().toJson(resp.profileDetail));
        startActivityForResult(intent, 222);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for both request codes.
        if(resultCode == RESULT_OK) {
            if(requestCode == 222) {
                loadProfileList();
            } else if(requestCode == 1111) {
                //Enable MDM
                AccountFragment fr = (AccountFragment) vpAdapter.getFragment(AccountFragment.class);
                Utils.log("Activity:::: " + fr);
                // When getFragment finds no AccountFragment, the 1111 result is dropped.
                if(fr != null) {
                    fr.onMdmEnabled();
                }
            }
        }
    }

    private void loadProfileList() {
        final SafernetMgrParentControlMemberPanelActivityV1 context = this;
        IResponseHandler<ProfileListResponse> callback=
                new IResponseHandler<ProfileListResponse>() {
                    @Override
                    public void onStarted() {
                    }
                    @Override
                    public void onSuccess(ProfileListResponse data) {
                        // A null reply is ignored; an unsuccessful one is only logged through
                        // onFailure.
                        if(data != null) {
                            if (data.isSuccessful()) {
                                LoginResponse loginResponse = Space.storage.getActiveLoginResponse(context);
                                //Patch usage
                                for(ProfileDto p : data.profiles) {
                                    // Each fresh profile copies usage from the stored profile with
                                    // the same profileId; a profile with no stored match keeps its
                                    // own value.
                                    for(ProfileDto q : loginResponse.profiles) {
                                        if(Utils.in(p.profileId, new String[]{q.profileId})) {
                                            p.usage = q.usage;
                                            break;
                                        }
                                    }
                                }
                                // The stored list is replaced whole, then init() rebuilds the list
                                // and reselects the previous profile by profileId.
                                loginResponse.profiles = data.profiles;
                                Space.storage.setActiveLoginResponse(loginResponse, context);
                                init();
                            } else {
                                onFailure(data.status, new Exception(data.message));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errCode, Throwable e) {
                        Utils.log("ERR", e);
                    }
                };

        RemoteEndpointFactory.create(this).getProfiles(callback);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        for(int i = 0, n = vpAdapter.getCount(); i < n; ++i) {
             ProfileDetailFragment fr = (ProfileDetailFragment) vpAdapter.getItem(i);

             // Using |= rather than || makes every page's backHandled() run even after one returns
             // true; the activity only goes back when none did.
             handled |= fr.backHandled();
        }

        if(!handled) {
            super.onBackPressed();
        }
    }

    private void setup() {
        tabs.setOnTabSelectionListener(new TabLayout.ITabSelectionListener() {
            @Override
            public void onSelected(int position) {
            }

            @Override
            public void onUnSelected(int position) {

            }
        });

        // Aligns the tab strip with the pager's current page and hooks page changes so the page
        // shown gets onSelected().
        int currentItem = vp.getCurrentItem();
        tabs.setSelection(currentItem, false);
        vp.addOnPageChangeListener(getListener(vpAdapter));
    }

    private void createAdapter() {
        // These titles set both the page count and the tab labels; their order must match the
        // frCreators keys.
        String titles[]= {
                "Monitor",
                "Control",
                "Blocked",
                "Allowed"
        };

        vpAdapter = new VpPagerAdapter(getSupportFragmentManager(), titles) {
            @Override public Fragment create(int index) {
                return _create(index);
            }
        };
    }

    /**
     * frCreators is filled on the first page request; index must be 0 to 3, otherwise get returns
     * null and getBoundValue throws.
     */
    private Fragment _create(int index) {
        if(frCreators.isEmpty()) {
            initCreators();
        }
        return frCreators.get(index).getBoundValue();
    }

    /**
     * Page count and titles both come from one array, so they always agree.
     */
    abstract public static class VpPagerAdapter extends ViewPagerFragmentAdapter {
        private String[] titles;

        public VpPagerAdapter(FragmentManager fragmentManager, String titles[]) {
            super(fragmentManager, titles.length);
            this.titles = titles;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }

    private void init() {
        List<ProfileDto> profileDtoList;

        // Only profiles with parent 0 are listed; their selected flags are cleared so just the
        // chosen one ends up marked.
        profileDtoList = Utils.filter(Space.storage.getActiveLoginResponse(this).profiles,
                new Utils.IFilter<ProfileDto>() {
                    @Override
                    public boolean accept(ProfileDto item) {
                        return item.parent == 0; //Get only child profiles
                    }
                });

        for(ProfileDto dto : profileDtoList) {
            dto.selected = false;
        }

        // The start index comes from the intent's "current" extra, or -1 when it is absent.
        int current = getIntent().getIntExtra("current", -1);

        // After a reload, the previous selection is found again by profileId and overrides the
        // intent value.
        if(selectedProfileDto != null) {
            current = Utils.indexOf(profileDtoList, new Utils.IFilter<ProfileDto>() {
                @Override
                public boolean accept(ProfileDto item) {
                    return Utils.in(item.profileId, new String[]{selectedProfileDto.profileId});
                }
            });
        }

        // Any index outside the list, e.g. -1 with a list of 3, becomes 0 and is written back to
        // the intent so later rebuilds start there.
        if(current < 0 || current >= profileDtoList.size()) {
            //Incase we have a mess up
            current = 0;
            getIntent().putExtra("current", current);
        }

        ProfileDto preDefined = profileDtoList.get(current);

        preDefined.selected = true;

        int selectedPosition = current;

        // A new adapter is built on each init(), so a reload replaces the whole list content.
        lvProfilesAdapter= new UIArrayAdapter<>(this, R.layout.z_mgr_parent_profile_item, profileDtoList);

        lvProfilesAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int position, ProfileDto currentItem, View convertView) {
                return new int[]{
                        R.id.val_progress,
                        R.id.profile_image,
                        0,
                        R.id.txt_profile_name,
                        0,
                        R.id.wr_item,
                        R.id.txt_admin
                };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View parentView,
                                ViewGroup parent, ProfileDto item, List<ProfileDto> data) {
                SafernetMgrParentControlPanelActivity.ItemViewDtoHolder holder = new
                        SafernetMgrParentControlPanelActivity.ItemViewDtoHolder();

                // Each row is drawn by the shared ItemViewDtoHolder; its own click listener is
                // empty because taps go to the list listener set below.
                holder.hold(SafernetMgrParentControlMemberPanelActivityV1.this, viewHolder);
                holder.setValue(item, position, new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
                    @Override
                    public void onItemClicked(int position, ProfileDto profile) {
                    }
                });
            }
        });

        lvProfiles.setAdapter(lvProfilesAdapter);
        lvProfiles.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
            @Override
            public void onItemClicked(int position, ProfileDto profile) {
                selectProfile(position, profile);
            }
        });
        // The scroll is deferred 400 ms and uses selectedPosition captured now, not any later
        // selection.
        lvProfiles.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvProfiles.smoothScrollTo(selectedPosition);
            }
        }, 400);

        // Selection runs last so the list and its adapter are already in place when rows are
        // refreshed.
        selectProfile(selectedPosition, preDefined);
    }

    private ViewPager.OnPageChangeListener getListener(ViewPagerFragmentAdapter vpAdapter) {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Every page is cast to ProfileDetailFragment; the newly shown one gets
                // onSelected().
                ProfileDetailFragment fr = (ProfileDetailFragment) vpAdapter.getItem(position);
                Utils.log("POS: " + position + ",clzz: " + fr.getClass().getCanonicalName());

                fr.onSelected();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    private void selectProfile(int position, ProfileDto profile) {
        // The old profile is unmarked first, but the tab choice below still reads its parent
        // field.
        if(selectedProfileDto != null) {
            selectedProfileDto.selected = false;
        }

        // Target tab: previous profile with parent 1 gives 0; previous and new both not parent 1
        // stay on the current page; previous not parent 1 but new parent 1 gives 3; on the first
        // selection it is 0, or 3 if the new profile has parent 1.
        int lastIndex = 3;
        //TAB Switching logic
        if(selectedProfileDto != null) {
            if(selectedProfileDto.parent == 1) {
                lastIndex = 0; //Monitor
            } else if(profile.parent != 1) {
                lastIndex = vp.getCurrentItem(); //Stay as it is
            }
        } else if(profile.parent != 1) {
            lastIndex = 0; //Monitor
        }
        //END LOGIC

        lvProfiles.notifyDataChanged(selectedProfileIndex);

        // The row index held before this call was redrawn just above to clear its mark, and the
        // new row is redrawn below; on the first call that old index is -1.
        profile.selected = true;
        selectedProfileDto = profile;
        selectedProfileIndex = position;
        lvProfiles.notifyDataChanged(position);

        txtProfileName.setText(profile.title);
        Utils.loadPic(profile.getAvatarUrl(), imgProfile, this);

        int vpLen = vpAdapter.getCount();

        //Visibilty logic
        int startIdx = 0;
        // Profiles with parent 1 pass 8 as the first argument of setTabVisibility, others pass 0.
        if(selectedProfileDto.parent == 1) {
            startIdx = 8;
        }
        tabs.setTabVisibility(startIdx, 0, 1);

        int currentItem = vp.getCurrentItem();

        // The page is moved without animation only when it differs, which makes the pager fire
        // onPageSelected for the new page.
        if(lastIndex != currentItem) {
            vp.setCurrentItem(lastIndex, false);
        }

        // Each page is told the profile changed; only the page at lastIndex gets true.
        for(int i = 0; i < vpLen; ++i) {
            ProfileDetailFragment fr = (ProfileDetailFragment) vpAdapter.getItem(i);
            fr.notifyProfileChanged(i == lastIndex);
        }
    }

    /**
     * The binder returns selectedProfileDto at each call rather than the value at creation time.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> getProfileBinder() {
        return new SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto>() {
            @Override
            public ProfileDto getBoundValue() {
                return selectedProfileDto;
            }
        };
    }

    private void onTryToCollapse() {
        if(slider.isExpanded()) {
            slider.collapse(true);
        }
    }

    private void save() {
        // Each profile of the adapter's list, which holds only the parent-0 profiles shown here,
        // replaces the stored profile with its profileId; the other stored profiles stay.
        List<ProfileDto> data = lvProfilesAdapter.getData();

        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
        for(int i = 0; i < loginResponse.profiles.size(); i++) {
            for(ProfileDto p : data) {
                if(Utils.in(p.profileId, new String[]{loginResponse.profiles.get(i).profileId})) {
                    loginResponse.profiles.set(i, p);
                }
            }
        }

        Space.storage.setActiveLoginResponse(loginResponse, this);
    }

    private void initCreators() {
        // Monitor page: profile edits are saved and the whole list is redrawn; its boolean
        // callback collapses the header.
        frCreators.put(0, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                return ZMonitorFragment.create(
                        getProfileBinder(),
                        new AccountFragment.IValueListener<ProfileDto>() {
                            @Override
                            public void onValueChanged(ProfileDto v) {
                                save(); //Persist data
                                lvProfiles.notifyDataChanged();
                            }
                        },
                        new AccountFragment.IValueListener<Boolean>() {
                            @Override
                            public void onValueChanged(Boolean v) {
                                onTryToCollapse();
                            }
                        }
                );
            }
        }); //Monitor

        // Control page: detail changes only redraw the selected row.
        frCreators.put(1, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                return AccountFragment.create(
                        new SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto>() {
                            @Override
                            public ProfileDto getBoundValue() {
                                return selectedProfileDto;
                            }
                        },
                        new AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail>() {
                            @Override
                            public void onValueChanged(ProfileDetailResponse.ProfileDetail v) {
                                onDtoPropChanged(v);
                            }
                        }
                );
            }
        }); //Account

        // Keys 3 (Allowed) and 2 (Blocked) are history pages over the same loadHistory, differing
        // in kind ("normal" or "block") and in the status filter (1 versus anything else).
        frCreators.put(3, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                return HistoryFragment.create(
                        SafernetMgrParentControlMemberPanelActivityV1.this, "normal",
                        getWhiteListItemIValueListener(),
                        new SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto>() {
                            @Override
                            public ProfileDto getBoundValue() {
                                return selectedProfileDto;
                            }
                        },
                        new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {
                            @Override
                            public boolean accept(ProfileActiviesResponse.ProfileActivity item) {
                                return item.status == 1; //Accepted
                            }
                        },
                        new HistoryFragment.IHistoryDataBinder() {
                            @Override
                            public void load(int stamp, String action, AgeRangeFilterResponse.Category category,
                                             String type, IResponseHandler<ProfileActiviesResponse> callback) {
                                // The page's stamp is passed to loadHistory as its max argument.
                                loadHistory(stamp, "normal", action, category, type, null, callback);
                            }
                        }
                );
            }
        }); //Allowed

        frCreators.put(2, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<Fragment>() {
            @Override
            public Fragment getBoundValue() {
                return HistoryFragment.create(
                        SafernetMgrParentControlMemberPanelActivityV1.this, "block",
                        getWhiteListItemIValueListener(),
                        getProfileBinder(),
                        new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {
                            @Override
                            public boolean accept(ProfileActiviesResponse.ProfileActivity item) {
                                return item.status != 1; //Blocked only
                            }
                        },
                        new HistoryFragment.IHistoryDataBinder() {
                            @Override
                            public void load(int stamp, String action, AgeRangeFilterResponse.Category category,
                                             String type, IResponseHandler<ProfileActiviesResponse> callback) {
                                loadHistory(stamp, "block", action, category, type, null, callback);
                            }
                        }
                );
            }
        }); //Blocked

    }

    /**
     * Only the selected row is redrawn; the detail value itself is not read.
     */
    private void onDtoPropChanged(ProfileDetailResponse.ProfileDetail v) {
        lvProfiles.notifyDataChanged(selectedProfileIndex);
    }

    private AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem>
    getWhiteListItemIValueListener() {
        return new AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem>() {
            @Override
            public void onValueChanged(ProfileWhilteListResponse.WhiteListItem v) {
                // Page 1 is cast to AccountFragment; when it is not ready the action is not
                // applied there and only a success alert is shown.
                AccountFragment fr = (AccountFragment) vpAdapter.getItem(1);
                Utils.log("Fr: " + fr.ready());

                if(fr.ready()) {
                    fr.onWhitelistItemAction(v);
                } else {
                    onValueUpdated();
                }
            }
        };
    }

    private void onValueUpdated() {
        Alerter.create(this)
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
    }

    private void loadHistory(int max, String kind, String action,
                             AgeRangeFilterResponse.Category category, String type,
                             Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter,
                             final IResponseHandler<ProfileActiviesResponse> callback) {
        // Queries the activities of the profile selected when the call is made, forwarding each
        // callback unchanged to the page's handler.
        RemoteEndpointFactory.create(this).getProfileActivites(selectedProfileDto, kind,
                max, action,
                category, type, new IResponseHandler<ProfileActiviesResponse>() {
                    @Override
                    public void onStarted() {
                        callback.onStarted();
                    }

                    @Override
                    public void onSuccess(ProfileActiviesResponse data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailure(int errCode, Throwable e) {
                        callback.onFailure(errCode, e);
                    }
                });
    }

}
