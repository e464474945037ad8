/*
 * Runs the parent control panel: a list of the account's child profiles, a header switch for the
 * parent profile's internet access, a free-slot count and an options menu. onInit calls init,
 * which builds the list from the stored active login response. It then calls reload, which fetches
 * the profiles remotely, writes them back into that stored response, calls init again and then
 * loads daily usage into the listed profiles. The shared field parentProfile is set by getData and
 * read by the header switch, the usage request and the detail screen. Toggling internet goes
 * through a plan check and a confirm dialog, then a remote call, and changes local state only when
 * the call succeeds.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import com.kyleduo.switchbutton.SwitchButton;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.IStateCallback;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.IUiDtoListener;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;

import com.calrilor.safernet.vpn.DisconnectVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SafernetMgrParentControlPanelActivity extends SafernetBaseActivity {

  /**
   * Filled by DepInjector.bind in onCreate; it receives a new adapter every time init runs.
   */
  @Bind(R.id.lv_profiles)
  UIRecyclerListView lvProfiles;
  /**
   * Created in init and replaced on every successful profile fetch; onResume checks it for null
   * because it can run before init has.
   */
  private UIArrayAdapter<ProfileDto> lvProfilesAdapter;
  /**
   * The first profile with parent == 1, found by getData; it stays null when no such profile
   * exists, and several methods check for that.
   */
  private ProfileDto parentProfile;
  /**
   * Set only by startVpnIfNot and closed by either outcome of bind; bind checks for null because
   * it can run without a dialog having been shown.
   */
  private Utils.ICloseable progressCloser;

  /**
   * Of these callbacks, only onVpnConnected does anything here; the rest are left empty.
   */
  private IStateCallback iStateCallback = new IStateCallback() {
    @Override
    public void onVpnConnected() {
      _onVpnConnected();
    }

    @Override
    public void onNeedForLogin() {
    }

    @Override
    public void onProfileSelected(ProfileDto dto) {
    }

    @Override
    public void onSavedLoginFound() {
    }

    @Override
    public void onVpnDisconnected() {
    }

    @Override
    public void onVpnNotConnected(ConnectionStatus status) {
    }

    @Override
    public void onVpnPaused() {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.z_mgr_parent_control_panel);
    // Runs after setContentView so that the @Bind view ids can be found in the inflated layout.
    DepInjector.bind(this);
  }

  @OnClick(R.id.btn_options)
  void onBtnOptionsClicked() {
    showOptionsMenu();
  }

  private void showOptionsMenu() {
    // Each entry is "label|tag": the label is shown in the dialog and the tag is later turned into
    // a resource id.
    String[] data = {
        "Add New User|mnu_add_profile",
        "Manage WiFi Dongles|mnu_dongle",
        "My Account|mnu_my_profile",
        "Billing Information|mnu_billing_info",
        "Help|mnu_help_center",
        "Legal Information|mnu_legal_info",
        "Notifications|mnu_notifications",
        "Log Out|mnu_logout"
    };
    // In the app variant, the billing entry is swapped for subscription management before any
    // labels are built.
    boolean inApp = Utils.isInApp(getApplicationContext());
    String[] labels = new String[data.length];
    for (int i = 0; i < data.length; i++) {
      String s = data[i];
      // split takes a regex, so the pipe is escaped; "Help|mnu_help_center" gives "Help" and
      // "mnu_help_center".
      String[] split = s.split("\\|");
      if (inApp && Utils.in(split[1], "mnu_billing_info")) {
        // data is rewritten as well as labels, because the selection listener maps the tapped index
        // back through data. The in-app variant must resolve to mnu_manage_subs.
        data[i] = "Manage Subscriptions|mnu_manage_subs";
        split = data[i].split("\\|");
      }
      labels[i] = split[0];
    }

    Utils.showOptionsDialog(this, "Options", labels, "Close", R.color.z_mgr_text_color_normal, new Utils.ItemsListener() {
      @Override
      public void onItemSelected(int which, CharSequence s) {
        // which is an index into labels, and labels has the same order as data, so the same index
        // finds the entry's tag.
        String item = data[which];
        String menuTag = item.split("\\|")[1];
        onMenuSelected(menuTag);
      }
    });
  }

  private void onMenuSelected(String menuTag) {
    // Turns a tag such as "mnu_logout" into R.id.mnu_logout. An unknown name yields 0, which
    // matches no branch below and ends in the "Not implemented" toast.
    int identifier = getResources().getIdentifier(menuTag, "id", getPackageName());
    onOptionsItemSelected(identifier);
  }

  /**
   * Calls onPre, makes sure the command executor exists, then sends LOGOUT_PW. onDone runs on both
   * success and failure, and also when execute throws, so the caller always goes on to sign out.
   */
  private void doDisconnect(ActiveProfileFragment.IAction onDisconnected) {
    onDisconnected.onPre();
    ICommandExecutor executor = RemoteEndpointFactory.lookup(getActivity());
    executor.createIfNotExist(getActivity(), new IResponseHandler<Boolean>() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onSuccess(Boolean ta) {
        try {
          executor.execute(SafernetCommandExecutorService.CommandType.LOGOUT_PW, null);
        } catch (Exception ex) {
          Utils.log("ERR1", ex);
          VpnStatus.logException(ex);
        }
        onDisconnected.onDone();
      }

      @Override
      public void onFailure(int code, Throwable ex) {
        Utils.log("ERR2", ex);
        onDisconnected.onDone();
      }
    });
  }

  /**
   * Reports RESULT_OK with logout=true to the caller and finishes; the stored login is not cleared
   * on this path.
   */
  private void doSignoutOnDeviceFromVpn() {
    Intent intent = new Intent();
    intent.putExtra("logout", true);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * Clears the stored login, reopens the main screen with CLEAR_TOP so activities above it close,
   * and returns RESULT_CANCELED.
   */
  private void doSignoutOnDevice() {
    Space.storage.clearLogin(getApplicationContext());
    Intent i = new Intent(this, SafernetMainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  void onBtnSignoutClicked() {
    // With an active VPN, the session is logged out through the executor before the caller is
    // told; otherwise the device is signed out locally straight away.
    if (VpnStatus.isVPNActive()) {
      final ProfileDto profileDto = Space.storage.getProfileDto(getActivity());
      final String clientId = Space.storage.getClientId(getActivity());
      final LoginResponse activeLoginResponse = Space.storage.getActiveLoginResponse(getActivity());
      doDisconnect(new ActiveProfileFragment.IAction() {
        @Override
        public void onDone() {
          doSignoutOnDeviceFromVpn();
        }

        @Override
        public void onPre() {
        }
      });
    } else {
      doSignoutOnDevice();
    }
  }

  private void goToAddProfile() {
    Intent i = new Intent(getActivity(), MgrAddMemberActivity.class);
    // Request code 10: a RESULT_OK from the add screen makes onActivityResult reload the profiles.
    startActivityForResult(i, 10);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return onOptionsItemSelected(item.getItemId());
  }

  /**
   * Always reports the item as handled, even when no branch matches and only the toast is shown.
   */
  private boolean onOptionsItemSelected(int itemId) {
    if (itemId == R.id.mnu_settings) {                     // Manage Profile
      onBtnManageProfileClicked();
    } else if (itemId == R.id.mnu_add_profile) {            // Add Profile
      goToAddProfile();
    } else if (itemId == R.id.mnu_logout) {
      onBtnSignoutClicked();
    } else if (itemId == R.id.mnu_manage_subs) {
      Utils.showManageSubs(this);
    } else if (itemId == R.id.mnu_billing_info) {
      startActivity(new Intent(getActivity(), ZSafernetMgrBillingInfoActivity.class));
    } else if (itemId == R.id.mnu_my_profile) {
      startActivity(new Intent(getActivity(), ZSafernetMgrUserInfoActivity.class));
    } else if (itemId == R.id.mnu_legal_info) {
      startActivity(new Intent(getActivity(), ZSafernetMgrLegalInfoActivity.class));
    } else if (itemId == R.id.mnu_notifications) {
      startActivity(new Intent(getActivity(), ZSafernetNotificationsActivity.class));
    } else if (itemId == R.id.mnu_help_center) {
      Utils.showHelp(this);
    } else if (itemId == R.id.mnu_dongle) {
      Utils.goToDongleMgmt(this);
    } else {
      Toast.makeText(getActivity(), "Not implemented", Toast.LENGTH_LONG).show();
    }
    return true;
  }

  void onBtnManageProfileClicked() {
    // Opens another instance of this same screen with from-active-vpn set, which makes
    // onBackPressed keep the saved profile.
    Intent i = new Intent(getActivity(), SafernetMgrParentControlPanelActivity.class);
    i.putExtra("from-active-vpn", true);
    startActivity(i);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The push token is sent again each time the activity becomes visible.
    registerFbToken();
  }

  @Override
  protected boolean hasToggleButton() {
    return true;
  }

  /**
   * Needs a stored login response and a parent profile in it (parent == 1); if either is missing,
   * no request is made. The token is registered under the client id and that profile's id.
   */
  private void registerFbToken() {
    IRemoteEndpoint e = RemoteEndpointFactory.create(this);
    String clientId = Space.storage.getClientId(this);
    LoginResponse lr = Space.storage.readActiveLoginResponse(this);
    if (lr == null) return;
    ProfileDto profile = Utils.findFirst(lr.profiles, new Utils.IFilter<ProfileDto>() {
      @Override
      public boolean accept(ProfileDto profileDto) {
        return profileDto.parent == 1;
      }
    });
    if (profile != null) {
      e.doFirebaseTokenRegister(clientId, profile.profileId, FirebaseInstanceId.getInstance().getToken());
    }
  }

  private void startVpnIfNot() {
    // Shows the progress dialog only when a VPN start is needed; bind closes it once the
    // connection is reported.
    if (!VpnStatus.isVPNActive()) {
      progressCloser = Utils.showProgressDialog(this);
      StartVpnFromStratchUtil su = StartVpnFromStratchUtil.create(this, "From Parent Panel");
      su.startVPNFromStratch();
    }
  }

  private void bind() {    // bindings
    IRemoteEndpoint e = RemoteEndpointFactory.create(this);
    ProfileDto profileDto = Space.storage.getProfileDto(this);
    // Registers a device record built from the stored profile. The progress dialog is closed on
    // success and on failure alike, so it cannot stay open.
    e.doBind(Space.storage.createDeviceDto(profileDto, this), new IResponseHandler<Void>() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onSuccess(Void deviceDto) {
        if (progressCloser != null) progressCloser.close();
      }

      @Override
      public void onFailure(int code, Throwable ex) {
        if (progressCloser != null) progressCloser.close();
      }
    });
  }

  private void _onVpnConnected() {
    // Posting to the switch's view queue runs bind on the main thread after the current callback
    // returns.
    swParentNetToggler.post(new Runnable() {
      @Override
      public void run() {
        bind();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // drawCount can finish the activity when no login is stored.
    drawCount();
    // Refreshes only a list that already exists and has rows; getData also resets parentProfile
    // and each profile's selected flag.
    if (lvProfilesAdapter != null && lvProfilesAdapter.getCount() > 0) {
      List<ProfileDto> data = getData();
      lvProfilesAdapter.setData(data);
      lvProfiles.notifyDataChanged();
    }
  }

  @Override
  protected void onInit() {
    // The cached data is drawn first, then reload fetches fresh profiles and calls init again with
    // them.
    init();
    reload();
  }

  private void _onForceLogout() {
    finish();
  }

  private Activity getActivity() {
    return this;
  }

  private void updateMenu() {
  }

  @Override
  protected void onStop() {
    super.onStop();
    stateSender.release();
  }

  @OnClick(R.id.btn_add_member)
  void onBtnAddMemberClicked() {
    onAddMemberClicked();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public void onBackPressed() {
    // Unless the screen was opened with from-active-vpn, going back removes the saved profile; the
    // result is RESULT_OK either way.
    if (!getIntent().getBooleanExtra("from-active-vpn", false))
      Space.storage.unsaveProfile(this);
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Bind(R.id.btn_parent_net_toggler)
  SwitchButton swParentNetToggler;
  @Bind(R.id.txt_parent_name)
  TextView txtParentName;
  @Bind(R.id.txt_member_count)
  TextView txtMemberCount;
  @Bind(R.id.wr_item_lv)
  View wrParentLv;

  private void stopVpn() {
    // Asks DisconnectVPN for a forced disconnect without a password prompt; a RESULT_OK for
    // request 100 finishes this screen.
    Intent i = new Intent(SafernetMgrParentControlPanelActivity.this, DisconnectVPN.class);
    i.putExtra("FORSIBLE_DISCONNECT", true);
    i.putExtra("NO_PASS_INPUT", true);
    startActivityForResult(i, 100);
  }

  /**
   * Fills one list row from a ProfileDto. The numbers passed to getViewById are positions in the
   * array returned by getViewIds in init.
   */
  public static class ItemViewDtoHolder {
    UIArrayAdapter.UIViewHolder vh;
    Activity ctx;

    void hold(Activity ctx, UIArrayAdapter.UIViewHolder vh) {
      this.vh = vh;
      this.ctx = ctx;
    }

    // view indexes refer to the ids returned by the provider's getViewIds
    void setValue(ProfileDto dto, int pos, UIRecyclerListView.OnItemClickListener<ProfileDto> listener) {
      int connectedDeviceCount = dto.getConnectedDeviceCount();
      ImageView imgAvatar = vh.getViewById(1);
      // The avatar is grayed when the profile has no connected devices.
      Utils.grayScale(imgAvatar, connectedDeviceCount == 0);
      Glide.with(ctx).load(dto.getAvatarUrl()).into(imgAvatar);
      TextView txtTitle = vh.getViewById(3);
      txtTitle.setText(dto.title.trim());
      if (dto.parent == 1)
        txtTitle.setText(dto.title.trim() + " (parent)");
      CardView wrItem = vh.getViewById(5);
      int txtColor;
      int bgColor;
      int progressColor;
      // Internet on: a deselected row gets a white ring and the not-selected colours, any other
      // row gets the active ring. Internet off: the ring is light red, and the text and card
      // colours still follow selection. A null selected counts as selected, but doLabel sets it to
      // false before calling here.
      if (dto.isInternetOn()) {
        if (dto.selected != null && !dto.selected) {
          progressColor = R.color.mgr_white;
          txtColor = R.color.z_mgr_mgmt_not_selected_profile_txt_color;
          bgColor = R.color.z_mgr_mgmt_not_selected_profile_bg;
        } else {
          progressColor = R.color.z_mgr_text_color_active;
          txtColor = R.color.z_mgr_mgmt_selected_profile_txt_color;
          bgColor = R.color.z_mgr_mgmt_selected_profile_bg;
        }
      } else {
        if (dto.selected != null && !dto.selected) {
          progressColor = R.color.mgr_red_light;
          txtColor = R.color.z_mgr_mgmt_not_selected_profile_txt_color;
          bgColor = R.color.z_mgr_mgmt_not_selected_profile_bg;
        } else {
          progressColor = R.color.mgr_red_light;
          txtColor = R.color.z_mgr_mgmt_selected_profile_txt_color;
          bgColor = R.color.z_mgr_mgmt_selected_profile_bg;
        }
      }

      int color = Utils.getColor(bgColor, ctx);
      int txtColr = Utils.getColor(txtColor, ctx);
      wrItem.setCardBackgroundColor(color);
      txtTitle.setTextColor(txtColr);

      View progress = vh.getViewById(0);
      // The ring shows usage as a share of the daily allowance: dailyHours 2 gives 7200 s, and
      // usage 1800 gives 25. With dailyHours 0, any positive usage divides to infinity and is
      // clamped to 100.
      long ttlSecs = (long) (dto.dailyHours * 3600.0);
      float ttlTick = (float) ((double) dto.usage / (double) ttlSecs * 100.0);
      if (ttlTick > 100) ttlTick = 100;
      else if (ttlTick < 0) ttlTick = 0;
      // An unlimited profile always shows a full green ring, whatever its usage or internet state.
      if (Utils.in(dto.unlimitedUsage, "1")) {                       // unlimited: full ring in green
        ttlTick = 100;
        progressColor = Utils.getColor(R.color.mgr_green_selected, ctx);
      } else {
        progressColor = Utils.getColor(progressColor, ctx);
      }
      // The layout may contain either progress widget; each has its own setters, and any other
      // view type is left unchanged.
      if (progress instanceof DonutProgress) {
        DonutProgress dp = vh.getViewById(0);
        dp.setProgress((int) ttlTick);
        dp.setFinishedStrokeColor(progressColor);
      } else if (progress instanceof CircleProgressbar) {
        CircleProgressbar pbar = vh.getViewById(0);
        pbar.setProgressWithAnimation(ttlTick, 500);
        pbar.setForegroundProgressColor(progressColor);
      }

      TextView txtAdmin = vh.getViewById(6);
      // The admin label takes white text on deselected rows. INVISIBLE still keeps its space, so
      // the row layout does not shift.
      if (dto.isAdmin()) {
        txtAdmin.setVisibility(View.VISIBLE);
        if (dto.selected != null && !dto.selected)
          txtAdmin.setTextColor(Utils.getColor(R.color.mgr_white, ctx));
      } else {
        txtAdmin.setVisibility(View.INVISIBLE);
      }
    }

  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK is acted on: request 10 (add member or detail) reloads, and request 100 (VPN
    // stop) closes this screen.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 10) {
        reload();
      } else if (requestCode == 100) {      // termination
        finish();
      }
    }
  }

  private void onAddMemberClicked() {
    Intent i = new Intent(this, MgrAddMemberActivity.class);
    startActivityForResult(i, 10);
  }

  /**
   * Returns an empty list when no login is stored and leaves parentProfile unchanged in that case.
   * Otherwise it sets parentProfile and returns only the child profiles (parent == 0). The filter
   * callback clears selected on each profile it tests.
   */
  private List<ProfileDto> getData() {
    LoginResponse lrs = Space.storage.getActiveLoginResponse(this);
    if (lrs == null) return new LinkedList<>();
    List<ProfileDto> profiles = lrs.profiles;
    parentProfile = Utils.findFirst(profiles, new Utils.IFilter<ProfileDto>() {
      @Override
      public boolean accept(ProfileDto i) {
        return i.parent == 1;
      }
    });
    return Utils.filter(profiles, new Utils.IFilter<ProfileDto>() {
      @Override
      public boolean accept(ProfileDto i) {
        i.selected = null;
        return i.parent == 0;
      }
    });
  }

  private void init() {
    // Runs on the first draw and after every successful fetch, so the adapter and all listeners
    // are built again from current storage each time.
    List<ProfileDto> data = getData();
    lvProfilesAdapter = new UIArrayAdapter<>(this, R.layout.z_mgr_parent_profile_item, data);
    lvProfilesAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
      @Override
      public int[] getViewIds(int index, ProfileDto dto, View view) {
        // Array positions are the indexes used by ItemViewDtoHolder: 0 progress, 1 avatar, 3 name,
        // 5 card, 6 admin label. The zeros fill slots 2 and 4.
        return new int[]{
            R.id.val_progress, R.id.profile_image, 0,
            R.id.txt_profile_name, 0, R.id.wr_item,
            R.id.txt_admin
        };
      }

      @Override
      public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View view, ViewGroup viewGroup, ProfileDto i, List<ProfileDto> data) {
        ItemViewDtoHolder holder = new ItemViewDtoHolder();
        holder.hold(SafernetMgrParentControlPanelActivity.this, vh);
        // Every row is marked not selected before it is coloured, so the list uses the
        // not-selected colour set.
        i.selected = false;
        holder.setValue(i, position, new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
          @Override
          public void onItemClicked(int position, final ProfileDto dto) {
            if (dto.parent == 1) return;
            // Flips 0 and 1: internet 1 gives |0| = 0, and internet 0 gives |-1| = 1.
            final int newNet = Math.abs(dto.internet - 1);
            toggleProfileNet(dto, newNet, new IUiDtoListener<ProfileDto>() {
              @Override
              public void onChanged(ProfileDto p) {
                lvProfiles.notifyDataChanged(position);
              }
            });
          }
        });
      }
    });
    lvProfiles.setAdapter(lvProfilesAdapter);
    // Tapping a row opens the member detail screen at that position.
    lvProfiles.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
      @Override
      public void onItemClicked(int position, ProfileDto profileDto) {
        _onItemClicked(position, false);
      }
    });

    drawCount();
    drawHeader();

    swParentNetToggler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no parent profile the change is undone without firing this listener again, so
        // nothing is sent.
        if (parentProfile != null)
          askToToggleINet(isChecked);
        else
          swParentNetToggler.setCheckedNoEvent(!isChecked);
      }
    });

    // Runs on every init. Because the extra is removed once its profile is found, the later init
    // after the fetch does not open the detail screen a second time.
    checkIfFromNotif();
  }

  private void checkIfFromNotif() {
    // Logs every extra with its value, between separator lines.
    if (getIntent() != null && getIntent().getExtras() != null) {
      Set<String> strings = getIntent().getExtras().keySet();
      Iterator<String> iterator = strings.iterator();
      Utils.log("==============================");
      while (iterator.hasNext()) {
        String key = iterator.next();
        Object serializableExtra = getIntent().getSerializableExtra(key);
        Utils.log(key + " = " + serializableExtra);
      }
      Utils.log("==============================");
    }
    if (getIntent().hasExtra("from-notif")) {
      boolean fromNotif = getIntent().getBooleanExtra("from-notif", false);
      final String profileId = getIntent().getStringExtra("profile-id");
      // Finds the index of the listed child whose profileId matches the one the notification
      // carried; -1 when it is not in the list.
      int pos = Utils.indexOf(lvProfilesAdapter.getData(), new Utils.IFilter<ProfileDto>() {
        @Override
        public boolean accept(ProfileDto i) {
          return Utils.in(i.profileId, profileId);
        }
      });
      if (pos != -1) {
        needCheck = false;
        getIntent().removeExtra("from-notif");
        _onItemClicked(pos, fromNotif);
      } else {
        // The profile was not in the list yet, so the extra is kept and a later init, with fetched
        // data, can find it.
        needCheck = true;
      }
    }
  }

  private boolean needCheck;

  /**
   * Sends the row position and the parent profile as JSON. Opened from a notification, it uses
   * request code 10, so a RESULT_OK reloads. Otherwise it starts with a shared-element transition
   * on the list and no result.
   */
  private void _onItemClicked(int position, boolean fromNotif) {
    Utils.log("TTTTT-NOOOTIF: " + fromNotif);
    Intent detailViewIntent = new Intent(this, SafernetMgrParentControlMemberPanelActivityV1.class);
    detailViewIntent.putExtra("current", position);
    Gson gson = new Gson();
    String json = gson.toJson(parentProfile);
    detailViewIntent.putExtra("parentDto", json);
    detailViewIntent.putExtra("from-notif", fromNotif);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !fromNotif) {
      ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, lvProfiles,
          ViewCompat.getTransitionName(lvProfiles));
      startActivity(detailViewIntent, options.toBundle());
    } else {
      startActivityForResult(detailViewIntent, 10);
    }
  }

  private void onAlert(String content) {
    // Shows a green banner with a check icon that can be swiped away.
    Alerter.create(this)
        .setText(content)
        .setBackgroundColorRes(R.color.mgr_green_selected)
        .setIcon(R.mipmap.ic_safer_check_w)
        .setTextAppearance(R.style.AlertText)
        .enableSwipeToDismiss()
        .show();
  }

  private void _askToToggleINet(final boolean checked) {
    String question, doneText;
    // The wording follows the switch's new state: on asks to enable, off asks to disable.
    if (checked) {
      question = "Do you want to turn on all profiles' internet access?";
      doneText = "Successfully turned on all profiles' internet access";
    } else {
      question = "Do you want to turn off all profiles' internet access?";
      doneText = "Successfully turned off all profiles' internet access";
    }
    final String notifText = doneText;
    Utils.showConfirmDialog(this, "", question,
        R.color.z_mgr_dlg_active_btn_color,
        R.color.gray_btn_bg_color,
        "No", "Yes", new Utils.IConfirmable() {
          @Override
          public void onConfirm() {   // ok clicked
            // alert
            toggleParentNet(new Utils.IConfirmable() {
              @Override
              public void onConfirm() {
                onAlert(notifText);
              }
            });
          }
        }, new Utils.IConfirmable() {
          @Override
          public void onConfirm() {   // no clicked
            // No undoes the switch without firing its listener, so no request is sent.
            swParentNetToggler.setCheckedNoEvent(!checked);
          }
        });
  }

  // confirm
  private void askToToggleINet(final boolean checked) {
    // Confirmation is shown only if the plan check passes; otherwise the switch is put back
    // silently.
    Utils.checkPlan("All Profiles' Internet On/Off", this, new Utils.IConfirmable() {
      @Override
      public void onConfirm() {
        _askToToggleINet(checked);
      }
    }, new Utils.IConfirmable() {
      @Override
      public void onConfirm() {
        swParentNetToggler.setCheckedNoEvent(!checked);
      }
    });
  }

  private void drawCount() {
    // Without a stored login the screen cannot be drawn, so it finishes with RESULT_CANCELED.
    LoginResponse lr = Space.storage.getActiveLoginResponse(getApplicationContext());
    if (lr == null) {
      setResult(Activity.RESULT_CANCELED);
      finish();
      return;
    }
    int freeSlots = 0;
    if (lr.userBoard != null) {
      // Free slots are total minus active devices: totalDevice 5 and activeDevice 3 give "You have
      // 2 slot(s) remaining". It stays 0 when userBoard is missing.
      freeSlots = lr.userBoard.totalDevice - lr.userBoard.activeDevice;
    }
    String remaining = String.format("You have %s slot(s) remaining", freeSlots);
    txtMemberCount.setText(remaining);
  }

  private void drawHeader() {
    if (parentProfile != null) {
      boolean internetOn = parentProfile.isInternetOn();
      // Syncs the switch to the stored state without firing its listener, which would otherwise
      // ask for confirmation.
      swParentNetToggler.setCheckedNoEvent(internetOn);
    }
  }

  private void toggleParentNet(final Utils.IConfirmable cb) {
    // The new state comes from the stored flag, not from the switch: internet 1 becomes 0, and 0
    // becomes 1.
    final int newNet = Math.abs(parentProfile.internet - 1);
    toggleProfileNet(parentProfile, newNet, new IUiDtoListener<ProfileDto>() {
      @Override
      public void onChanged(ProfileDto p) {
        // Once the server confirms, the header is redrawn and the profile list is fetched again
        // before the caller's callback runs.
        parentProfile = p;
        drawHeader();
        getProfiles(null);
        cb.onConfirm();
      }
    });
  }

  private void reload() {
    getProfiles(null);
  }

  private void onUsageLoaded(Map<String, Object[]> usages) {
    // Usage is keyed by profileId, and element 0 of each entry is read as a Number; listed
    // profiles with no entry keep their previous usage.
    for (ProfileDto dto : lvProfilesAdapter.getData()) {
      Object[] usage = usages.get(dto.profileId);
      if (usage != null) {
        dto.usage = ((Number) usage[0]).longValue();
      }
    }
    // The usage map is saved to usage.dat, then the stored login response is read and written
    // back.
    Space.storage.saveData(this, "usage.dat", usages);                    // persist
    lvProfiles.notifyDataChanged();
    LoginResponse lr = Space.storage.getActiveLoginResponse(this);
    Space.storage.setActiveLoginResponse(lr, this);        // persist
  }

  private void loadDailyUsages() {
    // Usage is requested per parent profile, so nothing is fetched when there is none. A null map
    // goes to onFailure and is only logged.
    if (parentProfile == null) return;
    IRemoteEndpoint e = RemoteEndpointFactory.create(this);
    e.getDailyUsages(parentProfile, new IResponseHandler<Map<String, Object[]>>() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onSuccess(Map<String, Object[]> usages) {
        if (usages != null) {
          onUsageLoaded(usages);
        } else {
          onFailure(-1, new Exception("[ USAGES ] No data retreived"));
        }
      }

      @Override
      public void onFailure(int code, Throwable ex) {
        Utils.log("ERR", ex);
      }
    });
  }

  // Fetches the profiles from the web api, stores them in the active login response and rebuilds the list
  private void getProfiles(final IUiDtoListener<Object> listener) {
    IRemoteEndpoint e = RemoteEndpointFactory.create(this);
    e.getProfiles(new IResponseHandler<ProfileListResponse>() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onSuccess(ProfileListResponse res) {
        // Without a stored login nothing is rebuilt and no usage is requested.
        LoginResponse lrs = Space.storage.getActiveLoginResponse(SafernetMgrParentControlPanelActivity.this);
        if (lrs != null) {
          lrs.profiles = res.profiles;
          Space.storage.setActiveLoginResponse(lrs, SafernetMgrParentControlPanelActivity.this);
          // init runs first so that parentProfile and the adapter's data are current when the
          // usage request reads them.
          init();
          loadDailyUsages();
        }
      }

      @Override
      public void onFailure(int code, Throwable ex) {
        Toast.makeText(SafernetMgrParentControlPanelActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        // On a failed fetch the cached list stays, and the usage figures are still requested.
        loadDailyUsages();
      }
    });
  }

  /**
   * Sends the requested state for one profile. The caller's listener runs only on success.
   */
  private void toggleProfileNet(final ProfileDto dto, final int newNetState, final IUiDtoListener<ProfileDto> listener) {
    IRemoteEndpoint e = RemoteEndpointFactory.create(this);
    e.doSetInternetProfile(dto, newNetState, new IResponseHandler<ApiBaseResponse>() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onSuccess(ApiBaseResponse res) {
        // The local flag and the callback change only on a successful response. A failed or
        // unsuccessful call leaves the dto untouched, puts the switch back and says why.
        if (res != null && res.isSuccessful()) {
          dto.internet = newNetState;
          listener.onChanged(dto);
        } else {
          // An unsuccessful body is routed into onFailure with the server's message, so both
          // failure cases share one path.
          onFailure(-1, new Exception(res != null ? res.message : null));
        }
      }

      @Override
      public void onFailure(int code, Throwable ex) {
        // The header is redrawn from parentProfile, which still holds the old flag, so the switch
        // returns to the state the server kept.
        drawHeader();
        Toast.makeText(SafernetMgrParentControlPanelActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
      }
    });

  }

}
