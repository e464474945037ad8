package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AvatarListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.model.response.UploadAvatarResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class MgrAddMemberActivity extends SafernetBaseActivity {

    @Bind(R.id.wr_use_my_info)
    ExpandableLayout wrUseMyInfo;

    @Bind(R.id.mgr_edt_name)
    EditText edtName;

    @Bind(R.id.wr_filter_level)
    ExpandableLayout wrFilterLevel;

    @Bind(R.id.mgr_filter_level_selector)
    Spinner filterLevelSelector;

    @Bind(R.id.sb_is_admin)
    SwitchButton sbAdmin;
    @Bind(R.id.mgr_btn_del)
    View btnDel;

    @Bind(R.id.wr_admin_edt)
    ExpandableLayout wrAdminEdt;


    @Bind(R.id.wr_admin_email_read)
    View wrAdminEmail;

    @Bind(R.id.mgr_edt_admin_email)
    EditText edtAdminEmail;

    @Bind(R.id.sb_is_use_my_info)
    SwitchButton sbUseMyInfo;

    @Bind(R.id.mgr_avatar_selector)
    UIRecyclerListView avatarSelector;

    private UIArrayAdapter<AvatarItem> avatarAdapter;

    @Bind(R.id.mgr_edt_admin_pass)
    EditText edtAdminPass;

    @Bind(R.id.wr_admin)
    View wrAdmin;

    boolean drawing = false;

    private AvatarItem selectedAvatarItem = null;
    private UIArrayAdapter<AgeRangeFilterResponse.Range> rngAdapter;

    private ProfileDetailResponse.ProfileDetail profile;

    private AgeRangeFilterResponse.Range range;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_add_member);
        DepInjector.bind(this);

        findViewById(R.id.mgr_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.mgr_btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });

        setup();
    }

    @OnClick(R.id.mgr_btn_pic)
    void onBtnUploadPicClicked() {
        checkPlan("Upload Profile Avatar", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(MgrAddMemberActivity.this, PictureCropActivity.class);

                startActivityForResult(intent, 100);
            }
        });
    }


    private void onAvatarUploaded(UploadAvatarResponse.Avatar avatar) {
        AvatarItem avatarItem = new AvatarItem();


        avatarItem.item = new AvatarListResponse.Avatar();
        avatarItem.item.id = avatar.id;
        avatarItem.item.url = avatar.fullPath;
        avatarItem.url = avatar.fullPath;
        avatarItem.selected = true;

        // Read before the add below, so size is the index the new item will occupy. For example,
        // with 5 avatars loaded the upload lands at index 5. The scroll is only scheduled when a
        // previous selection existed.
        final int size = avatarAdapter.getData().size();

        if (selectedAvatarItem != null) {
            selectedAvatarItem.selected = false;
            avatarSelector.postDelayed(new Runnable() {
                @Override
                public void run() {
                    avatarSelector.smoothScrollTo(size);
                }
            }, 250);
        }
        selectedAvatarItem = avatarItem;

        avatarAdapter.getData().add(avatarItem);
        avatarAdapter.notifyDataSetChanged();
        avatarSelector.notifyDataChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request code 100 matches the startActivityForResult call in onBtnUploadPicClicked. The
        // picture (Base64 PNG text) comes from Space.storage.tempStr, not from the result Intent, and is cleared
        // right away so a later result cannot upload the same path again.
        if (resultCode == RESULT_OK && requestCode == 100) {
            String url = Space.storage.tempStr;
            Space.storage.tempStr = "";

            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

            endpoint.doUploadAvatar(url, new IResponseHandler<UploadAvatarResponse>() {
                Utils.ICloseable dialog = null;

                @Override
                public void onStarted() {
                    dialog = Utils.showProgressDialog(MgrAddMemberActivity.this);
                }

                @Override
                public void onSuccess(UploadAvatarResponse response) {
                    // An unsuccessful response is routed to onFailure, which closes the dialog, so
                    // the dialog is closed exactly once on each path.
                    if (response.isSuccessful()) {
                        dialog.close();
                        onAvatarUploaded(response.avatar);

                    } else {
                        onFailure(response.status, new Exception(response.message));
                    }
                }

                @Override
                public void onFailure(int status, Throwable e) {
                    dialog.close();
                    Utils.log("ERR", e);
                    Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        Utils.log("Cancelling");
        setResult(RESULT_CANCELED);
        finish();
    }

    private void checkPlan(boolean paid, String featureName, Utils.IConfirmable... confirmable) {
        Utils.checkPlan(paid, featureName, this, confirmable);
    }


    /**
     * Defaults paid to true; drawFilterLevel-driven selections use the three-argument form
     * instead.
     */
    private void checkPlan(String featureName, Utils.IConfirmable... confirmable) {
        checkPlan(true, featureName, confirmable);
    }


    private void toggleAdminFilterLevelOptions() {
        drawFilterLevel();
    }


    private void setup() {

        sbUseMyInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This toggles on every change regardless of isChecked, so the expanded state follows the
                // switch only while both start in agreement.
                wrUseMyInfo.toggle(true);






                if (isChecked) {
                    // When on, the admin email is locked to the logged-in username. When off, it
                    // reverts to the edited profile's email, or empty for a new member.
                    LoginResponse loginResponse = Space.storage.getActiveLoginResponse(MgrAddMemberActivity.this);

                    edtAdminEmail.setText(loginResponse.username);
                    edtAdminEmail.setEnabled(false);

                } else {
                    String email = profile != null? profile.email : "";

                    edtAdminEmail.setText(email);
                    edtAdminEmail.setEnabled(true);
                }
            }
        });

        sbAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The admin state changes which filter levels are allowed, so the level list is
                // rebuilt on every flip.
                wrAdminEdt.toggle(true);
                toggleAdminFilterLevelOptions();
            }
        });

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        endpoint.getAvatarList(new IResponseHandler<AvatarListResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AvatarListResponse response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        onAvatarsLoaded(response);
                    } else {
                        onFailure(response.status, new Exception(response.message));
                    }

                }
            }

            @Override
            public void onFailure(int status, Throwable e) {
                Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                // An empty list still takes the member's own uploaded picture.
                onAvatarsLoaded(new AvatarListResponse());
            }
        });

        EditText adminEmail = findViewById(R.id.mgr_admin_email);

        // A "profile" extra holding ProfileDetail JSON switches the screen into edit mode, which
        // shows delete and fills the fields. Without it, a new member is being added.
        if (getIntent().hasExtra("profile")) {

            btnDel.setVisibility(View.VISIBLE);
            String profileJson = getIntent().getStringExtra("profile");


            profile = new Gson().fromJson(profileJson, ProfileDetailResponse.ProfileDetail.class);

            edtName.setText(profile.title);
            edtName.setSelection(profile.title.length());

            if (profile.role != null) {
                int id = Integer.valueOf(profile.role.roleId);

                // Uses the role id directly as a spinner position and throws NumberFormatException
                // if roleId is not numeric. drawFilterLevel later reselects by matching the id
                // against the loaded ranges.
                filterLevelSelector.setSelection(id);
            }

            sbAdmin.setCheckedImmediately(profile.admin == 1);

            if (profile.admin == 1) {
                adminEmail.setText(profile.email);
                // A stored admin with no password is shown with "use my info" switched on.
                // Otherwise the profile email is copied into the editable admin field.
                if (Utils.isEmptyString(profile.password)) {
                    sbUseMyInfo.setCheckedImmediately(true);
                } else {
                    edtAdminEmail.setText(profile.email);
                }


            } else {
                wrAdminEmail.setVisibility(View.GONE);
            }

        } else {
            adminEmail.setVisibility(View.GONE);

            btnDel.setVisibility(View.GONE);
            wrAdminEmail.setVisibility(View.GONE);
        }

        // The filter levels are fetched once and kept in Space.storage. Later openings redraw from
        // the stored response without a request.
        if (Space.storage.ageRangeFilterResponse == null) {
            loadFilterLevel();
        } else {
            drawFilterLevel();
        }

        wrFilterLevel.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {



                // Only the fully collapsed (0) and fully expanded (1) ends change range, and
                // intermediate frames leave it as is. When collapsed, range falls back to the last
                // adapter entry, so no selection is needed.
                if (expansionFraction == 0f) {
                    if (rngAdapter != null) {
                        int count = rngAdapter.getCount();

                        range = rngAdapter.getItem(count - 1);
                    }
                } else if (expansionFraction == 1f) {
                    if (rngAdapter != null) {
                        range = (AgeRangeFilterResponse.Range) filterLevelSelector.getSelectedItem();
                    }
                }

                Utils.log("frac: " + expansionFraction + ", state: " + state);

                if (range != null) {
                    Utils.log("ID: " + range.id + ",title: " + range.title);
                }

            }


        });
    }

    private void doDelete() {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        endpoint.doDeleteProfile(profile.profileId, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(MgrAddMemberActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    Toast.makeText(MgrAddMemberActivity.this, edtName.getText().toString() + " is updated!", Toast.LENGTH_LONG).show();


                    Intent intent = new Intent();

                    // The caller receives profile-deleted and the deleted profileId in the result
                    // Intent.
                    intent.putExtra("profile-deleted", true);
                    intent.putExtra("profileId", profile.profileId);
                    doResult(RESULT_OK, intent);

                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable e) {
                dialog.close();
                Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @OnClick({R.id.mgr_btn_del})
    void onBtnDelClicked() {
        Utils.showConfirmDialog(
                this,
                "",
                "Are you sure want to delete this profile? All associated devices will be removed from the network.",
                R.color.z_mgr_color_background,
                R.color.z_mgr_text_color_inactive,
                "No",
                "Yes",
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doDelete();
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {

                    }
                }
        );
    }


    private void loadFilterLevel() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        endpoint.getAgeRangeFilterList(new IResponseHandler<AgeRangeFilterResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AgeRangeFilterResponse ageRangeFilterResponse) {
                if (ageRangeFilterResponse.isSuccessful()) {
                    MgrAddMemberActivity.this.onFilterLevelLoaded(ageRangeFilterResponse);
                } else {

                    onFailure(ageRangeFilterResponse.status, new Exception(ageRangeFilterResponse.message));
                }
            }


            @Override
            public void onFailure(int status, Throwable e) {
                Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onFilterLevelLoaded(AgeRangeFilterResponse response) {

        Space.storage.ageRangeFilterResponse = response;

        drawFilterLevel();
    }

    private void drawFilterLevel() {
        drawing = true;

        AgeRangeFilterResponse filterResponse = Utils.copy(Space.storage.ageRangeFilterResponse);

        if (filterResponse == null) {
            return;
        }

        List<AgeRangeFilterResponse.Range> ranges = filterResponse.ranges;

        boolean isAdmin = sbAdmin.isChecked();

        // Admin and parent profiles only get the admin filter levels
        if (isAdmin || profile != null && (profile.admin == 1 || profile.parent == 1)) {
            // && binds tighter than ||, so a checked admin switch applies this filter even for a
            // new member (profile == null). Only ids "5" and "6" remain.
            ranges = Utils.filter(ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                @Override
                public boolean accept(AgeRangeFilterResponse.Range range) {
                    return Utils.in(range.id, "5", "6");
                }
            });
        }


        boolean free = Utils.isFreemium(this);

        if (free) {
            // This filters filterResponse.ranges again, not the list produced by the admin filter
            // above. For a freemium account only id "7" is offered, whether or not the admin
            // filter applied. No header row is added in this branch.
            ranges = Utils.filter(filterResponse.ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                @Override
                public boolean accept(AgeRangeFilterResponse.Range range) {
                    return Utils.in(range.id, "7");
                }
            });
        } else {
            // The header row has no id set and sits at position 0. onSaveClicked treats a range
            // with an empty id as "nothing chosen" while the filter section is expanded.
            AgeRangeFilterResponse.Range range = new AgeRangeFilterResponse.Range();

            range.title = "Select filter level";

            ranges.add(0, range);

        }


        rngAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Range>(
                this,
                R.layout.z_mgr_selector_text,
                ranges
        );

        rngAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Range>() {
            @Override
            public void doLabel(
                    int position,
                    UIArrayAdapter.UIViewHolder holder,
                    View view,
                    ViewGroup group,
                    AgeRangeFilterResponse.Range item,
                    List<AgeRangeFilterResponse.Range> data
            ) {
                TextView textView = (TextView) view;

                textView.setText(item.title);
            }

            @Override
            public int[] getViewIds(
                    int position,
                    AgeRangeFilterResponse.Range item,
                    View view
            ) {
                return new int[0];
            }
        });

        filterLevelSelector.setAdapter(rngAdapter);

        filterLevelSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MgrAddMemberActivity.this.onFilterLevelSelected(i);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Reselects the edited profile's level by id, because the list contents depend on the
        // admin and freemium state.
        if (profile != null && profile.role != null) {

            int index = Utils.indexOf(ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                @Override
                public boolean accept(AgeRangeFilterResponse.Range range) {
                    return Utils.in(range.id, profile.role.roleId);
                }
            });

            filterLevelSelector.setSelection(index);
        }



        // The reset is posted instead of done here so that selection callbacks the spinner
        // delivers after this method returns, triggered by setAdapter and setSelection above,
        // still see drawing == true. onFilterLevelSelected passes !drawing as the paid flag to
        // checkPlan, so those callbacks go through with paid == false.
        filterLevelSelector.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawing = false;
            }
        }, 100);

    }

    private void onFilterLevelSelected(int i) {

        final AgeRangeFilterResponse.Range range = rngAdapter.getItem(i);

        if (Utils.in(range.id, "7")) {
            selectFilterLevel(range);
        } else {

            // Id "7" skips the plan check entirely. For any other level, the second confirmable
            // falls back to the first id "7" entry and selects it 250 ms later.
            checkPlan(
                    !drawing,
                    "Profile Age Range Filter",
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            selectFilterLevel(range);
                        }
                    },
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {

                            final AgeRangeFilterResponse.Range freemiumCat = Utils.findFirst(
                                    rngAdapter.getData(),
                                    new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                                        int position = 0;
                                        @Override
                                        public boolean accept(AgeRangeFilterResponse.Range range) {
                                            // This numbers every entry visited up to the match, so
                                            // the match's position equals its index in the adapter
                                            // data. For example, if "7" is the third entry, its
                                            // position becomes 2.
                                            range.position = position++;
                                            return Utils.in(range.id, "7");
                                        }
                                    });

                            filterLevelSelector.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    filterLevelSelector.setSelection(freemiumCat.position, true);
                                    selectFilterLevel(freemiumCat);
                                }
                            }, 250);
                        }
                    }
            );
        }
    }

    private void onRemoved(int removedPosition, AvatarItem avatarItem) {
        // Clears the selection if the removed avatar was the selected one, so onSaveClicked then
        // asks for an image again.
        if (selectedAvatarItem == avatarItem) {
            selectedAvatarItem = null;
        }

        avatarSelector.removeAt(removedPosition);
    }

    private void removeAvatar(final int position) {
        final AvatarItem avatar = avatarAdapter.getItem(position);

        RemoteEndpointFactory.create(this).doRemoveAvatar(avatar, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    onRemoved(position, avatar);

                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable e) {
                Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onAvatarsLoaded(AvatarListResponse response) {
        AvatarItem[] avatarItems = new AvatarItem[response.avatars.size()];

        for (int i = 0; i < response.avatars.size(); i++) {
            avatarItems[i] = new AvatarItem();
            avatarItems[i].item = response.avatars.get(i);
            avatarItems[i].url = response.avatars.get(i).url;
            avatarItems[i].selected = false;
        }

        avatarAdapter = new UIArrayAdapter<AvatarItem>(
                this,
                R.layout.z_mgr_avatar,
                avatarItems
        );

        avatarAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AvatarItem>() {
            @Override
            public int[] getViewIds(int position, AvatarItem item, View view) {
                return new int[]{ R.id.wr_item, R.id.profile_image, R.id.z_mgr_btn_remove };
            }

            @Override
            public void doLabel(
                    final int position,
                    UIArrayAdapter.UIViewHolder holder,
                    View view,
                    ViewGroup group,
                    AvatarItem item,
                    List<AvatarItem> data
            ) {
                ImageView img = holder.getViewById(1);
                CardView wrItem = holder.getViewById(0);

                wrItem.setCardBackgroundColor(Utils.getColor(item.selected ? R.color.z_mgr_text_color_active : R.color.mgr_white, MgrAddMemberActivity.this));

                Utils.loadPic(item.url, img, MgrAddMemberActivity.this);

                ImageView remove = holder.getViewById(2);

                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is captured when the row is bound and is passed unchanged to
                        // removeAvatar and onRemoved.
                        removeAvatar(position);
                    }
                });

                // The remove button is shown only on the selected avatar, and only when its item
                // has a non-empty user_id.
                remove.setVisibility(item.selected && !Utils.isEmptyString(item.item.user_id) ? View.VISIBLE : View.GONE);
            }
        });

        avatarSelector.setAdapter(avatarAdapter);

        avatarSelector.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<AvatarItem>() {
            @Override
            public void onItemClicked(int position, AvatarItem item) {
                selectAvatar(item);
            }
        });

        // Preselects the avatar whose url equals the edited profile's avatar. A mismatch is only
        // logged, and no avatar is selected.
        if (getIntent().hasExtra("profile")) {
            int index = Utils.indexOf(avatarAdapter.getData(), new Utils.IFilter<AvatarItem>() {
                @Override
                public boolean accept(AvatarItem item) {
                    return item.url.equals(profile.avatar);
                }
            });

            AvatarItem avatarItem = index < 0 ? null : avatarAdapter.getItem(index);

            if (avatarItem != null) {
                avatarSelector.smoothScrollTo(index);
                selectAvatar(avatarItem);
            } else {
                Utils.log("AvatarUrl-not-match: " + profile.avatar);
            }
        }
    }

    private void selectFilterLevel(AgeRangeFilterResponse.Range range) {
        this.range = range;
        Utils.log("Range: " + range.id + " " + range.title + " " + range.position);
    }

    private void selectAvatar(AvatarItem avatarItem) {
        Utils.hideVirtualKeyBoard(edtAdminEmail);

        // At most one AvatarItem has selected == true. The previous selection is cleared before
        // the new one is marked.
        if (selectedAvatarItem != null) {
            selectedAvatarItem.selected = false;
        }

        avatarItem.selected = true;

        selectedAvatarItem = avatarItem;
        avatarSelector.notifyDataChanged();
    }

    private void onSaveClicked() {

        if (Utils.isEmptyString(edtName.getText().toString())) {
            Toast.makeText(this, "Please enter member's name", Toast.LENGTH_LONG).show();

            return;
        }
        if (selectedAvatarItem == null) {
            Toast.makeText(this, "Please choose member's profile image", Toast.LENGTH_LONG).show();

            return;
        }

        // A filter level is required only while its section is expanded. When collapsed, range is
        // whatever the expansion listener last set.
        if (range == null || Utils.isEmptyString(range.id)) {
            if (wrFilterLevel.isExpanded()) {
                Toast.makeText(this, "Please choose member's filter level", Toast.LENGTH_LONG).show();

                return;
            }
        }


        final String email = edtAdminEmail.getText().toString();
        String password = edtAdminPass.getText().toString();

        // Email and password are checked only when a separate admin login is being created. The
        // server check for the email must succeed before save runs.
        if (sbAdmin.isChecked() && !sbUseMyInfo.isChecked()) {


            if (Utils.isEmail(email) == false) {
                Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_LONG).show();
                return;
            }

            if (Utils.isPasswordEnough(password) == false) {
                Toast.makeText(this, "Please enter password with 1 digit, 1 uppercase letter, and 1 symbols, 8 character at least", Toast.LENGTH_LONG).show();
                return;
            }


            RemoteEndpointFactory.create(this).isEmailValid(email, new IResponseHandler<ApiBaseResponse>() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                    if (response.isSuccessful()) {
                        save();
                    } else {

                        onFailure(response.status, new Exception(response.message));
                    }
                }

                @Override
                public void onFailure(int status, Throwable e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            save();
        }
    }

    private void doResult(final int result) {
        edtName.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(result);
                finish();
            }
        }, 200);
    }

    /**
     * Finishes 1000 ms later, so the activity stays on screen briefly after the success toast. The
     * variant without data waits 200 ms.
     */
    private void doResult(final int result, final Intent data) {
        edtName.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(result, data);
                finish();
            }
        }, 1000);
    }

    private void save() {


        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        if (profile != null) {
            String email = edtAdminEmail.getText().toString();
            String pass = edtAdminPass.getText().toString();

            boolean isAdmin = sbAdmin.isChecked();

            // A non-admin member is always sent an empty email and password. useMyInfo can only be
            // true for an admin.
            if (isAdmin == false) {
                pass = email = "";
            }

            boolean useMyInfo = false;


            // With useMyInfo on, the typed password is never sent; the fixed literal below goes
            // instead.
            if (isAdmin == true) {
                useMyInfo = sbUseMyInfo.isChecked();
                if(useMyInfo){
                    pass = "123@#$Rt|{}";
                }
            }


            endpoint.doUpdateMember(
                    profile.profileId,
                    edtName.getText().toString(),
                    Integer.valueOf(range.id),
                    selectedAvatarItem.item.url,
                    isAdmin,
                    email,
                    pass,
                    useMyInfo,
                    new IResponseHandler<ApiBaseResponse>() {
                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onSuccess(ApiBaseResponse response) {

                            if (response.isSuccessful()) {



                                Toast.makeText(MgrAddMemberActivity.this, edtName.getText().toString() + " is updated!", Toast.LENGTH_LONG).show();


                                Intent intent = new Intent();

                                intent.putExtra("title", edtName.getText().toString());
                                intent.putExtra("filter-level", range.id);
                                intent.putExtra("avatar-url", selectedAvatarItem.url);
                                doResult(RESULT_OK, intent);

                            } else {
                                onFailure(response.status, new Exception(response.message));
                            }
                        }

                        @Override
                        public void onFailure(int status, Throwable e) {
                            Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            doResult(RESULT_CANCELED);
                        }
                    }
            );


        } else {

            final IResponseHandler<ApiBaseResponse> handler = new IResponseHandler<ApiBaseResponse>() {

                Utils.ICloseable dialog;

                @Override
                public void onStarted() {
                    dialog = Utils.showProgressDialog(MgrAddMemberActivity.this);
                }

                @Override
                public void onSuccess(ApiBaseResponse response) {

                    if (response.isSuccessful()) {

                        Toast.makeText(MgrAddMemberActivity.this, edtName.getText().toString() + " is added!", Toast.LENGTH_LONG).show();
                        onAdded(dialog);
                    } else {
                        onFailure(response.status, new Exception(response.message));
                    }
                }

                @Override
                public void onFailure(int status, Throwable e) {
                    dialog.close();
                    Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    doResult(RESULT_CANCELED);
                }
            };

            String email = edtAdminEmail.getText().toString();

            String pass = edtAdminPass.getText().toString();

            boolean isAdmin = sbAdmin.isChecked();

            // This follows the same rules as the update branch: a non-admin gets empty
            // credentials, and useMyInfo replaces the typed password.
            if (isAdmin == false) {
                pass = email = "";
            }

            boolean useMyInfo = false;


            if (isAdmin == true) {
                useMyInfo = sbUseMyInfo.isChecked();
                if(useMyInfo){
                    pass = "123@#$Rt|{}";
                }
            }

            endpoint.doAddMember(
                    edtName.getText().toString(),
                    Integer.valueOf(range.id),
                    selectedAvatarItem.item.url,
                    isAdmin,
                    email,
                    pass,
                    useMyInfo,
                    handler
            );
        }
    }

    /**
     * After a successful add, the profile list stored in the active login response is refreshed
     * before returning RESULT_OK. If the refresh fails, the activity stays open and no result is
     * set.
     */
    private void onAdded(final Utils.ICloseable dialog) {
        final MgrAddMemberActivity context = this;
        RemoteEndpointFactory.create(this)
                .getProfiles(new IResponseHandler<ProfileListResponse>() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onSuccess(ProfileListResponse response) {
                        dialog.close();

                        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(context);

                        loginResponse.profiles = response.profiles;

                        Space.storage.setActiveLoginResponse(loginResponse, context);

                        doResult(RESULT_OK);
                    }

                    @Override
                    public void onFailure(int status, Throwable e) {
                        dialog.close();

                        Toast.makeText(MgrAddMemberActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * item holds the server avatar record whose url is sent on save. url is the image shown in the
     * list and returned to the caller. selected marks the single current choice.
     */
    public static class AvatarItem {
        public AvatarListResponse.Avatar item;
        public String url;
        public String user_id;
        public boolean selected;
    }
}
