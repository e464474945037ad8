/*
 * Shows one family profile's details next to a list of all profiles from the stored login, with a
 * row of radio buttons that drive a ViewPager of detail fragments. onCreate binds views and builds
 * the pager adapter, whose pages are created on demand through frCreators, keyed by button id.
 * init() then fills the profile list and selects the profile at the index passed in the "current"
 * intent extra. selectProfile is the central state change: it sets selectedProfileDto and
 * selectedProfileIndex, which every page's fragment reads back through binder callbacks, picks the
 * tab and tells each fragment whether it has focus. Remote calls report back through
 * IResponseHandler callbacks that update profile fields and redraw list rows.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.IUiDtoListener;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.comp.BtnRadio;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.DevicesFragment;
import com.calrilor.safernet.ui.fr.HistoryFragment;
import com.calrilor.safernet.ui.fr.OffTimeFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafernetMgrParentControlMemberPanelActivity extends SafernetBaseActivity
        implements BtnRadio.OnItemSelectionListener {

    /**
     * Holds one page per button, in the same order as btns.
     */
    @Bind(R.id.vp_item_details)
    ViewPager vpDetails;

    @Bind(R.id.lv_profiles)
    UIRecyclerListView lvProfiles;

    /**
     * The order of this array defines the page indexes: page i is created from btns[i] through
     * _create(int), and selectProfile relies on index 0 being the account tab and index 3 the
     * history tab.
     */
    @Bind({R.id.btn_account, R.id.btn_off_time, R.id.btn_devices, R.id.btn_history, R.id.btn_blocked})
    BtnRadio[] btns;

    @Bind(R.id.btn_nav)
    ImageView btnNav;

    /**
     * Assigned in onCreate before init() runs; onBackPressed, selectProfile and onActivityResult
     * all read it, so they depend on onCreate having completed.
     */
    ViewPagerFragmentAdapter adapter = null;

    private UIArrayAdapter<ProfileDto> lvProfilesAdapter;

    /**
     * Starts empty and is filled by initCreators on the first _create call, so no page factory
     * exists until the pager first asks for a page.
     */
    private Map<Integer, IValueBinder<Fragment>> frCreators = new HashMap<>();

    private ProfileDto selectedProfileDto;
    /**
     * Stays -1 until the first selectProfile call, which runs from the delayed task posted in
     * init().
     */
    private int selectedProfileIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_parent_control_member_panel);
        DepInjector.bind(this);

        // With a limit equal to the button count, the pager has no page further than the limit
        // from the current one, so every page's fragment is kept rather than destroyed when off
        // screen.
        vpDetails.setOffscreenPageLimit(btns.length);

        // Page creation goes through _create(pos), which maps the pager position to btns[pos] and
        // then to that button's factory.
        adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), btns.length) {
            @Override
            public Fragment create(int pos) {
                return _create(pos);
            }
        };
        vpDetails.setAdapter(adapter);

        // Each button reports its check changes to onChanged below, which keeps the buttons and
        // the pager in step.
        for (BtnRadio b : btns)
            b.setOnItemSelectionListener(this);

        // Menu Button
        final MaterialMenuDrawable icon = new MaterialMenuDrawable(
                this, Color.WHITE, MaterialMenuDrawable.Stroke.REGULAR);
        btnNav.setImageDrawable(icon);
        // The icon is drawn in its default state first and animates to the arrow state 200 ms
        // later.
        btnNav.postDelayed(new Runnable() {
            @Override
            public void run() {
                icon.animateIconState(MaterialMenuDrawable.IconState.ARROW);
            }
        }, 200);

        // Must run after the adapter is set, because init() registers a page listener on that
        // adapter and later calls selectProfile, which reads it.
        init(); // Initialize children
    }

    @OnClick(R.id.btn_nav)
    void onBtnNavClicked() {
        // Routing through onBackPressed gives the detail fragments a chance to consume the action
        // before the activity finishes.
        onBackPressed();
    }

    /**
     * Called by the account and off-time fragments when a profile detail changes; it copies only
     * dailyHours into the selected profile and redraws only that row. A null detail is ignored.
     */
    private void onDetailChanged(ProfileDetailResponse.ProfileDetail detail) {
        if (detail != null) {
            selectedProfileDto.dailyHours = detail.dailyHours;

            lvProfiles.notifyDataChanged(selectedProfileIndex);
        }
    }

    /**
     * Lets a fragment pull the current value whenever it needs it instead of holding a copy, so it
     * sees the new selection after selectProfile replaces selectedProfileDto.
     */
    public static interface IValueBinder<T> {
        public T getBoundValue();
    }

    /**
     * Registers one factory per tab button id. Each factory gives its fragment callbacks that read
     * selectedProfileDto at call time, not at creation time.
     */
    private void initCreators() {
        frCreators.put(R.id.btn_account, new IValueBinder<Fragment>() {

            @Override
            public Fragment getBoundValue() {
                return AccountFragment.create(new IValueBinder<ProfileDto>() {

                    @Override
                    public ProfileDto getBoundValue() {
                        return selectedProfileDto;
                    }
                }, new AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail>() {

                    @Override
                    public void onValueChanged(ProfileDetailResponse.ProfileDetail detail) {
                        onDetailChanged(detail);
                    }
                });
            }
        });

        frCreators.put(R.id.btn_off_time, new IValueBinder<Fragment>() {

            @Override
            public Fragment getBoundValue() {
                return OffTimeFragment.create(new IValueBinder<ProfileDto>() {

                    @Override
                    public ProfileDto getBoundValue() {
                        return selectedProfileDto;
                    }
                }, new AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail>() {

                    @Override
                    public void onValueChanged(ProfileDetailResponse.ProfileDetail detail) {
                        onDetailChanged(detail);
                    }
                });
            }
        });

        frCreators.put(R.id.btn_devices, new IValueBinder<Fragment>() {

            @Override
            public Fragment getBoundValue() {
                // This binder type comes from AccountFragment and exposes getValue, unlike this
                // class's IValueBinder, which exposes getBoundValue.
                return DevicesFragment.create(new AccountFragment.IValueBinder<ProfileDto>() {

                    @Override
                    public ProfileDto getValue() {
                        return selectedProfileDto;
                    }
                });
            }
        });

        frCreators.put(R.id.btn_history, new IValueBinder<Fragment>() {

            @Override
            public Fragment getBoundValue() {
                // The history tab and the blocked tab share HistoryFragment; they differ only in
                // the type string ("normal" or "block") and in the activity filter.
                return HistoryFragment.create(
                        SafernetMgrParentControlMemberPanelActivity.this,
                        "normal",
                        getWhiteListItemIValueListener(),
                        new IValueBinder<ProfileDto>() {

                            @Override
                            public ProfileDto getBoundValue() {
                                return selectedProfileDto;
                            }
                        }, new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {

                            @Override
                            public boolean accept(ProfileActiviesResponse.ProfileActivity activity) {
                                // Only activities with status 1 pass here; the blocked tab's
                                // filter accepts exactly the complement.
                                return activity.status == 1;
                            }
                        }, new HistoryFragment.IHistoryDataBinder() {
                            @Override
                            public void load(int page, String query,
                                             AgeRangeFilterResponse.Category category,
                                             String sortingOrder,
                                             IResponseHandler<ProfileActiviesResponse> callback) {
                                // The query, category and sortingOrder arguments are not used, so
                                // every load requests the given page with type "normal" and no
                                // filter.
                                loadHistory(page, "normal", null, callback);

                            }
                        });
            }
        });

        frCreators.put(R.id.btn_blocked, new IValueBinder<Fragment>() {

            @Override
            public Fragment getBoundValue() {
                return HistoryFragment.create(
                        SafernetMgrParentControlMemberPanelActivity.this,
                        "block",
                        getWhiteListItemIValueListener(),
                        new IValueBinder<ProfileDto>() {

                            @Override
                            public ProfileDto getBoundValue() {
                                return selectedProfileDto;
                            }
                        }, new Utils.IFilter<ProfileActiviesResponse.ProfileActivity>() {

                            @Override
                            public boolean accept(ProfileActiviesResponse.ProfileActivity activity) {
                                if (activity.status != 1)
                                    Utils.log("Item: " + activity.domain);

                                // Returns true for any status other than 1, so an activity appears
                                // in exactly one of the two history-style tabs.
                                return activity.status == 1 ? false : true;
                            }
                        }, new HistoryFragment.IHistoryDataBinder() {
                            @Override
                            public void load(int page, String query,
                                             AgeRangeFilterResponse.Category category,
                                             String sortingOrder,
                                             IResponseHandler<ProfileActiviesResponse> callback) {
                                loadHistory(page, "block", null, callback);
                            }
                        });
            }
        });
    }

    /**
     * Returns a listener whose body is empty, so white-list changes reported by the history tabs
     * cause no update in this activity.
     */
    private AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem> getWhiteListItemIValueListener() {
        return new AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem>() {
            @Override
            public void onValueChanged(ProfileWhilteListResponse.WhiteListItem item) {
            }
        };
    }

    /**
     * Fills frCreators on first use, then looks up the factory by the button's id. Example: pos 2
     * gives btns[2], which is btn_devices, and that factory builds a DevicesFragment.
     */
    private Fragment _create(BtnRadio b) {
        if (frCreators.isEmpty())
            initCreators();
        Utils.log("ID: " + b.getId());
        return frCreators.get(b.getId()).getBoundValue();
    }

    private Fragment _create(int pos) {
        return _create(btns[pos]);
    }

    /**
     * Requests activities for the selected profile with the given type and page, an empty string
     * and two nulls. Each start, success or failure event is forwarded unchanged to the caller's
     * handler; the filter argument is not passed on.
     */
    private void loadHistory(int page, String type, Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter,
                             final IResponseHandler<ProfileActiviesResponse> callback) {
        RemoteEndpointFactory.create(this).getProfileActivites(selectedProfileDto,
                type, page, "", null, null, new IResponseHandler<ProfileActiviesResponse>() {

                    @Override
                    public void onStarted() {
                        callback.onStarted();
                    }

                    @Override
                    public void onSuccess(ProfileActiviesResponse response) {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int status, Throwable error) {
                        callback.onFailure(status, error);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Every page's fragment receives the back event. Because |= does not short-circuit, all of
        // them are called even after one returns true. The cast requires every page fragment to be
        // a ProfileDetailFragment.
        int count = adapter.getCount();
        boolean handled = false;
        for (int i = 0; i < count; i++) {
            ProfileDetailFragment frag = (ProfileDetailFragment) adapter.getItem(i);
            handled |= frag.backHandled();
        }

        // The activity goes back only if no fragment consumed the event.
        if (!handled)
            super.onBackPressed();
    }

    /**
     * Sets every other button's selected state to the opposite of isChecked and jumps the pager,
     * without animation, to the index of the button that changed. Example: checking btns[1]
     * deselects buttons 0, 2, 3 and 4 and shows page 1.
     */
    @Override
    public void onChanged(BtnRadio b, boolean isChecked) {
        // ViewPager Scroll
        BtnRadio[] btns = this.btns;
        ViewPager vp = vpDetails;
        for (int i = 0; i < btns.length; i++) {
            BtnRadio btn = btns[i];
            if (btn != b) {
                btn.setSelected(!isChecked);
            }
            else {
                vp.setCurrentItem(i, false);
            }
        }
    }

    /**
     * Builds a page listener that tells the newly shown page's fragment it was selected; scroll
     * events are ignored.
     */
    private ViewPager.OnPageChangeListener getListener(ViewPagerFragmentAdapter adapter) {
        final ViewPagerFragmentAdapter _adapter = adapter;
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int pos) {
                ProfileDetailFragment f = (ProfileDetailFragment) _adapter.getItem(pos);
                Utils.log("POS: " + pos + ",clzz: " + f.getClass().getCanonicalName());
                f.onSelected();
            }
        };
    }

    private void init() {
        vpDetails.addOnPageChangeListener(getListener(adapter));

        LoginResponse li = Space.storage.getCopyOfActiveLoginResponse(this);
        List<ProfileDto> children = li.profiles;
        // Clears every selected flag so that only the profile from the intent starts out marked.
        for (ProfileDto c : children)
            c.selected = false;
        // The "current" extra is an index into the stored profiles list; it defaults to -1 when
        // the extra is missing.
        final int position = getIntent().getIntExtra("current", -1);

        final ProfileDto current = children.get(position);
        current.selected = true;

        lvProfilesAdapter = new UIArrayAdapter<ProfileDto>(this,
                R.layout.z_mgr_parent_profile_item, children);
        lvProfilesAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {

            @Override
            public int[] getViewIds(int position, ProfileDto dto, View convertView) {
                return new int[]{ R.id.val_progress,
                        R.id.profile_image, 0,
                        R.id.txt_profile_name, 0,
                        R.id.wr_item, R.id.txt_admin };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder uivh,
                                View convertView, ViewGroup parent, final ProfileDto item,
                                List<ProfileDto> dtos) {
                // Powerbutton
                SafernetMgrParentControlPanelActivity.ItemViewDtoHolder itemViewDtoHolder =
                        new SafernetMgrParentControlPanelActivity.ItemViewDtoHolder();
                // Each row is bound through the ItemViewDtoHolder of the main parent control
                // panel. Its click callback goes to onToggleClicked, which is separate from the
                // row click handled below.
                itemViewDtoHolder.hold(SafernetMgrParentControlMemberPanelActivity.this, uivh);
                itemViewDtoHolder.setValue(item, position,
                        new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
                    @Override
                    public void onItemClicked(int position, ProfileDto dto) {
                        onToggleClicked(position, dto);
                    }
                });
            }
        });
        lvProfiles.setAdapter(lvProfilesAdapter);
        // Clicking a row, rather than its toggle, selects that profile.
        lvProfiles.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
            @Override
            public void onItemClicked(int position, ProfileDto dto) {
                selectProfile(position, dto);
            }
        });

        // Runs 400 ms after init, so the first selectProfile call, the one made while
        // selectedProfileDto is still null, happens here.
        lvProfiles.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvProfiles.smoothScrollTo(position);
                selectProfile(position, current);
            }
        }, 400);

        // Load Daily data usages
        loadDailyUsages();
    }

    /**
     * Sends the requested internet state for the profile. Only a non-null, successful response
     * updates dto.internet and calls the listener; failures and unsuccessful responses leave the
     * profile unchanged and notify no one.
     */
    private void toggleProfileNet(ProfileDto dto, final int newNetState,
                                  final IUiDtoListener<ProfileDto> listener) {
        RemoteEndpointFactory.create(this).doSetInternetProfile(dto, newNetState,
                new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response != null && response.isSuccessful()) {
                    dto.internet = newNetState;
                    listener.onChanged(dto);
                }
            }

            @Override
            public void onFailure(int status, Throwable error) {
            }

        });
    }

    private void onToggleClicked(final int position, final ProfileDto item) {
        // The toggle acts only on the row that is already selected; a toggle on any other row just
        // selects that profile.
        if (position == selectedProfileIndex) {
            // Flips the state: 1 becomes |0| = 0, and 0 becomes |-1| = 1.
            final int newNetState = Math.abs(item.internet - 1); // 0 or 1
            // Change state and notify data change to block/unblock on server side
            toggleProfileNet(item, newNetState, new IUiDtoListener<ProfileDto>() {

                @Override
                public void onChanged(ProfileDto dto) {
                    item.internet = newNetState;
                    lvProfiles.notifyDataChanged(position);
                }
            });
        }
        else {
            selectProfile(position, item);
        }
    }

    /**
     * Picks the tab to show for the new profile. Pages follow btns order, so index 3 is the
     * history tab and 0 is the account tab. Leaving a parent for a child goes to 0. Moving to a
     * parent profile goes to 3, because the first three tabs are hidden for parents. Moving between
     * other profiles keeps the current tab. On the first call, parent profiles open on 3 and others
     * on 0.
     */
    private void selectProfile(int newPos, ProfileDto newSelection) {
        int itemToBeSelected = 0;

        if (selectedProfileDto != null) {
            selectedProfileDto.selected = false;
            if (selectedProfileDto.parent == 1 && newSelection.parent != 1)
                itemToBeSelected = 0;
            else if (newSelection.parent == 1)
                itemToBeSelected = 3;
            else
                itemToBeSelected = vpDetails.getCurrentItem();
        }
        else {
            if (newSelection.parent == 1)
                itemToBeSelected = 3;
            else
                itemToBeSelected = 0;
        }
        // Redraws the previously selected row now that its selected flag has been cleared.
        lvProfiles.notifyDataChanged(selectedProfileIndex);

        newSelection.selected = true;
        selectedProfileDto = newSelection;
        selectedProfileIndex = newPos;
        lvProfiles.notifyDataChanged(newPos);

        // Update Children focus
        ViewPager vp = vpDetails;
        ViewPagerFragmentAdapter adapter = this.adapter;

        int frCount = adapter.getCount();

        // Parent profiles hide the account, off-time and devices buttons, and child profiles show
        // them.
        int bVisibility = selectedProfileDto.parent == 1 ? View.GONE : View.VISIBLE;
        for (BtnRadio b : btns) {
            if (Utils.in(b.getId(), R.id.btn_account, R.id.btn_off_time, R.id.btn_devices)) {
                Utils.log("BID:" + b.getId() + ", " + R.id.btn_account + "," +R.id.btn_off_time + "," + R.id.btn_devices);
                b.setVisibility(bVisibility);
            }
        }

        Utils.log(itemToBeSelected + "," + vp.getCurrentItem());
        // The pager moves only when the tab changes, and the button checks follow it. Example:
        // going from a child on tab 2 to a parent gives 3, so btns[2] is unchecked, the pager
        // jumps to page 3 and btns[3] is checked.
        if (itemToBeSelected != vp.getCurrentItem()) {
            btns[vp.getCurrentItem()].setSelected(false);
            vp.setCurrentItem(itemToBeSelected, false);
            btns[itemToBeSelected].setSelected(true);
        }

        // Each page's fragment is told about the new profile and whether it is the page now in
        // focus.
        for (int i = 0; i < frCount; i++) {
            ProfileDetailFragment f = (ProfileDetailFragment) adapter.getItem(i);
            // Notify fragment that he is focus/not focus
            f.notifyProfileChanged(i == itemToBeSelected);
        }
    }

    public int getHeight() {
        // Returns the root view's current height, which is 0 until that view has been laid out.
        return findViewById(R.id.top_level_root).getHeight();
    }

    private ProfileDetailResponse.ProfileDetail getProfileDetail() {
        return null;
    }

    /**
     * The usages map is keyed by profileId. The first element of each entry's array, read as a
     * Number, becomes the profile's usage, and profiles with no entry keep their previous value.
     * The whole list is then redrawn.
     */
    private void onUsageLoaded(Map<String, Object[]> usages) {
        for (ProfileDto dto : lvProfilesAdapter.getData()) {
            Object[] usage = usages.get(dto.profileId);
            if (usage != null)
                dto.usage = ((Number)usage[0]).longValue();
        }
        lvProfiles.notifyDataChanged();
    }

    private void loadDailyUsages() {
        IRemoteEndpoint ep = RemoteEndpointFactory.create(this);
        // Datas
        String profileJson = getIntent().getStringExtra("parentDto");
        ProfileDto parent = new Gson().fromJson(profileJson, ProfileDto.class);

        ep.getDailyUsages(parent, new IResponseHandler<Map<String, Object[]>>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Map<String, Object[]> usages) {
                // A null map is treated as a failure and ends up logged by onFailure.
                if (usages != null)
                    onUsageLoaded(usages);
                else
                    onFailure(-1, new Exception("[ USAGES ] No data retreived"));
            }

            @Override
            public void onFailure(int errorCode, Throwable error) {
                Utils.log("ERR", error);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is first forwarded to the fragment on the current page, whatever the request
        // code.
        int pos = vpDetails.getCurrentItem();
        Fragment f = adapter.getItem(pos);
        f.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // For request code 222 with RESULT_OK, the returned title and avatar-url extras are
            // copied into the selected profile, its row is redrawn after 300 ms, and the profile
            // is written back into the stored login response at selectedProfileIndex so the change
            // persists.
            if (requestCode == 222) {
                String newTitle = data.getStringExtra("title");
                String avatarUrl = data.getStringExtra("avatar-url");

                selectedProfileDto.title = newTitle;
                selectedProfileDto.setAvatarUrl(avatarUrl);


                lvProfiles.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvProfiles.notifyDataChanged(selectedProfileIndex);
                    }
                }, 300);

                LoginResponse li = Space.storage.getActiveLoginResponse(this);
                li.profiles.set(selectedProfileIndex, selectedProfileDto);
                Space.storage.setActiveLoginResponse(li, this);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
