/*
 * Shows the signed-in profile's protection state and drives starting, pausing, resuming and
 * logging out of the VPN. onCreateView binds the views and runs setup(), which fills in the
 * profile, registers the Firebase token and schedules the ads and background-data checks. onResume
 * calls check(): it reflects the live VPN status, or binds the device and starts the VPN, or shows
 * a pause countdown. Pause state is shared through a stored "paused.vpn" record of start time, end
 * time and minutes, read by isVpnPaused and displayPauseInfo. Status callbacks reach the views
 * through uiHandler via doRun, and service commands go through runCmd.
 */
package com.calrilor.safernet.fr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetCommandExecutorService;
import com.calrilor.safernet.SafernetMgrParentControlPanelActivity;
import com.calrilor.safernet.ZSafernetChromeCfgActivity;
import com.calrilor.safernet.ZSafernetMgrBillingInfoActivity;
import com.calrilor.safernet.ZSafernetMgrLegalInfoActivity;
import com.calrilor.safernet.ZSafernetMgrUserInfoActivity;
import com.calrilor.safernet.ZSafernetNotificationsActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.PauseCheckResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.StateSender;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.ZBackgroundDataTool;
import com.calrilor.safernet.tools.crash.Crashlytics;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;
import com.calrilor.safernet.ui.comp.BtnPrimary;
import com.calrilor.safernet.ui.holder.IBackHandler;
import com.calrilor.safernet.vpn.SafernetVPNApplication;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.concurrent.TimeUnit;

/**
 * The fields set by create() are plain members, not fragment arguments, so a fragment rebuilt by
 * the system keeps only what setup() and injectCtx() restore.
 */
public class ActiveProfileFragment extends Fragment implements IBackHandler {
  /**
   * Package name whose presence isChromeInstalled() probes to decide whether the Chrome settings
   * button is shown.
   */
  public static final String CHROME_PKG_ID = "com.android.chrome";

  /**
   * Called when the user leaves with no stored profile, and after the device-limit error dialog
   * closes.
   */
  public interface ICancellable {
    void onCancel();
  }

  /**
   * runCmd() calls onPre synchronously before it looks up the executor, and calls onDone after the
   * command is sent or after executor creation fails.
   */
  public interface IAction {
    void onPre();

    void onDone();
  }

  /**
   * Set only by create(); onMnuLogoutClicked and onBoundFailed call it, so it must be set before
   * those paths run.
   */
  private ICancellable cancellable;

  @Bind(R.id.txt_manage_profile)
  View btnManageProfiles;

  @Bind(android.R.id.button1)
  BtnPrimary btnSignout;

  @Bind(R.id.txt_cfg_chrome)
  BtnPrimary btnCfgChrome;

  /**
   * Context for nearly every call here; set by create() or injectCtx(), otherwise setup() falls
   * back to getActivity().
   */
  private Activity mActivity;

  @Bind(R.id.pb_loading)
  ProgressBar pbStatus;

  @Bind(R.id.txt_profile_bound)
  TextView txtStatusInfo;

  @Bind(R.id.txt_profile_name)
  TextView txtProfileName;

  @Bind(android.R.id.icon1)
  ImageView icon;

  @Bind(R.id.wr_applovin_ad_view)
  ViewGroup wrAppLovin;
  private boolean cancelled = false;
  /**
   * Holds the StateSender made by regSigoutListener, which releases it when its listener gets an
   * event.
   */
  private StateSender sender = null;
  private ProfileChooserFragment.IProfileSelectionListener profileSelectionListener;

  /**
   * Created in setup() with the no-argument Handler constructor, so it is bound to the looper of
   * the thread that runs onCreateView; doRun needs it to exist.
   */
  private UIHandler uiHandler;
  /**
   * Last menu handed over by onCreateOptionsMenu or onPrepareOptionsMenu; null until the options
   * menu is built, which is why the menu helpers check it.
   */
  private Menu menu;
  /**
   * Root view where setVisibility() looks up ids; it is assigned after setup(), so setVisibility()
   * must not run before then.
   */
  private View mView;
  private boolean adsLoaded = false;
  /**
   * Cleared in onResume; while it is true, onBound returns without starting the VPN.
   */
  private boolean paused = false;
  /**
   * Set by startVpnFromPaused so the countdown loop stops re-posting; cleared when the VPN reports
   * it is connected.
   */
  private boolean resume = false;
  /**
   * Handler behind the once-a-second pause countdown; onPause and each new displayPauseInfo()
   * remove its message 100.
   */
  private Handler pauseInfoHandler;

  /**
   * True when no profile is stored.
   */
  private boolean isLogout() {
    return Space.storage.getProfileDto(getActivity()) == null;
  }

  /**
   * Runs a Runnable carried in msg.obj; a message carrying any other object is ignored.
   */
  private class UIHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      if (msg.obj instanceof Runnable) {
        ((Runnable) msg.obj).run();
      }
    }
  }

  /**
   * A static factory keeps the fragment's constructor free of arguments while still handing it the
   * callbacks and the Activity.
   */
  public static ActiveProfileFragment create(Activity activity, ICancellable cancellable,
                                             ProfileChooserFragment.IProfileSelectionListener profileSelectionListener) {
    ActiveProfileFragment fragment = new ActiveProfileFragment();
    fragment.cancellable = cancellable;
    fragment.profileSelectionListener = profileSelectionListener;
    fragment.mActivity = activity;
    return fragment;
  }

  /**
   * Lets the host supply the Activity again, for example to a fragment that was rebuilt without
   * create().
   */
  public void injectCtx(Activity activity) {
    this.mActivity = activity;
  }

  /**
   * Views are bound before setup() because setup() writes to them. The sign-out button is then
   * hidden, which overrides the visibility setup() gives it, so it stays hidden until check() or a
   * pause shows it again. The Chrome settings button shows only when Chrome is installed.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.z_mgr_fr_active_profile_1, container, false);
    DepInjector.bind(this, view);
    pbStatus.setVisibility(View.GONE);
    setup(view);
    mView = view;
    btnSignout.setVisibility(View.GONE);
    btnCfgChrome.setVisibility(isChromeInstalled() ? View.VISIBLE : View.GONE);
    return view;
  }

  /**
   * getApplicationInfo throws when the package is absent; any exception is taken to mean Chrome is
   * not installed.
   */
  private boolean isChromeInstalled() {
    boolean installed = false;
    try {
      mActivity.getPackageManager().getApplicationInfo(CHROME_PKG_ID, 0);
      installed = true;
    } catch (Exception ex) {
    }
    return installed;
  }

  @OnClick(R.id.txt_manage_profile)
  void onBtnManageProfileClicked() {
    Intent mnt = new Intent(mActivity, SafernetMgrParentControlPanelActivity.class);
    // Marks the launch with the boolean extra "from-active-vpn".
    mnt.putExtra("from-active-vpn", true);
    startActivity(mnt);
  }

  @OnClick(R.id.txt_cfg_chrome)
  void onBtnChromeClicked() {
    Intent intent = new Intent(mActivity, ZSafernetChromeCfgActivity.class);
    // Started through the Activity rather than the fragment, so no result comes back to this
    // fragment.
    mActivity.startActivity(intent);
  }

  /**
   * Any active network counts as connected; only a null active network is treated as offline.
   */
  private boolean isNetworkConnected() {
    ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
    if (activeNetwork == null) {
      return false;
    }
    return true;
  }

  private void doLogout() {
    _doLogout();
  }

  /**
   * Reads the profile, client id and active login before disconnecting; the login's token is read
   * inside onPre, which runs at once, so a stored login response is needed.
   */
  private void _doLogout() {
    ProfileDto profileDto = Space.storage.getProfileDto(mActivity);
    String clientId = Space.storage.getClientId(mActivity);
    LoginResponse activeLogin = Space.storage.getActiveLoginResponse(mActivity);
    // LOGOUT_PW is sent through runCmd, and the sign-out listener is registered in onPre before
    // the command goes out.
    doDisconnect(new IAction() {
      @Override
      public void onPre() {
        regSigoutListener(profileDto, clientId, activeLogin.token);
      }

      @Override
      public void onDone() {

      }
    });
  }

  @OnClick(android.R.id.button1)
  void onBtnSignoutClicked() {
    // Passes false, so while a pause is active this button resumes protection (its title reads
    // "Start Protection") instead of logging out.
    onMnuLogoutClicked(false);
  }

  /**
   * Paused: logout=true logs out and false resumes. Not paused: an active VPN logs out, no stored
   * profile cancels the screen, and otherwise the VPN is started.
   */
  private void onMnuLogoutClicked(boolean logout) {
    if (isVpnPaused()) {
      if (logout) {
        doLogout();
      } else {
        startVpnFromPaused();
      }
      return;
    }

    ProfileDto profileDto = Space.storage.getProfileDto(mActivity);
    if (VpnStatus.isVPNActive()) {
      doLogout();
    } else if (profileDto == null) {
      cancelled = true;
      cancellable.onCancel();
    } else {
      startVpn();
    }
  }

  private void regSigoutListener(ProfileDto profileDto, String clientId, String token) {
    // The StateSender is kept in a field so the listener can release it once an event arrives.
    sender = new StateSender(mActivity);
    IEventListener listener = new IEventListener() {
      @Override
      public void onEvent(Event event) {
        sender.release();
      }
    };
    sender.doEventListner(listener);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    paused = false;
    check();
    Utils.log("OnResming");
    updateNotifCnt();
  }

  /**
   * In-app users see the subscription item and not billing info; others see the reverse. If either
   * item is missing from the inflated menu, neither is touched.
   */
  private void updateMenu() {
    if (menu != null) {
      boolean isInApp = Utils.isInApp(mActivity);
      final MenuItem itemBilling = menu.findItem(R.id.mnu_billing_info);
      final MenuItem itemSub = menu.findItem(R.id.mnu_manage_subs);
      if (itemBilling != null && itemSub != null) {
        if (isInApp) {
          itemBilling.setVisible(false);
          itemSub.setVisible(true);
        } else {
          itemBilling.setVisible(true);
          itemSub.setVisible(false);
        }
      }
    }
  }

  /**
   * Menu visibility is updated at once, but the notification count is set 300 ms later, and only
   * if mActivity is still set then.
   */
  private void updateNotifCnt() {
    updateMenu();
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (mActivity != null) {
          Utils.setNotifCount(menu, mActivity);
        }
      }
    }, 300);
  }

  /**
   * Hides the pause entry while a pause record is active and shows it otherwise; the countdown
   * calls this once the remaining time turns negative.
   */
  private void normalizeMenu() {
    if (menu != null) {
      if (isVpnPaused()) {
        setVisibility(false, R.id.mnu_request_pause);
      } else {
        setVisibility(true, R.id.mnu_request_pause);
      }
    }
  }

  private void doSignout(final ProfileDto profileDto, String clientId, String token) {
    IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(mActivity);
    remoteEndpoint.doSignout(profileDto.profileId, clientId, token, new IResponseHandler<ApiBaseResponse>() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onSuccess(ApiBaseResponse response) {
        doSignoutOnDevice();
      }

      @Override
      public void onFailure(int statusCode, Throwable ex) {
        onSuccess(null);
      }
    });
  }

  private void doSignoutOnDevice() {

  }

  private void doDisconnect(final IAction action) {
    runCmd(SafernetCommandExecutorService.CommandType.LOGOUT_PW, action);
  }

  /**
   * Ensures the command executor exists before sending the command with a null payload. An
   * exception while executing is logged and does not stop onDone from running.
   */
  private void runCmd(final SafernetCommandExecutorService.CommandType type, final IAction action) {
    action.onPre();
    final ICommandExecutor executor = RemoteEndpointFactory.lookup(mActivity);
    executor.createIfNotExist(mActivity, new IResponseHandler<Boolean>() {
      @Override
      public void onStarted() {
      }

      @Override
      public void onSuccess(Boolean response) {
        try {
          executor.execute(type, null);
        } catch (Exception ex) {
          Utils.log("ERR1", ex);
          VpnStatus.logException(ex);
        }
        action.onDone();
      }

      @Override
      public void onFailure(int statusCode, Throwable ex) {
        Utils.log("ERR2", ex);
        action.onDone();
      }
    });
  }

  /**
   * Resetting resume lets a later pause run its countdown again. View errors are swallowed because
   * this runs from a posted message that may arrive after the views are gone.
   */
  private void _onVpnConnected() {
    resume = false;
    if (isDetached()) return;
    try {
      pbStatus.setVisibility(View.GONE);
      txtStatusInfo.setText(mActivity.getString(R.string.txt_on_informed));
      // The title becomes "Log Out" for the next time the button is shown, but the button stays
      // hidden while connected.
      btnSignout.setTitle("Log Out");
      btnSignout.setVisibility(View.GONE);

    } catch (Exception ignore) {
    }

    setVisibility(true, R.id.mnu_request_pause);
  }

  /**
   * Can be called from outside the main thread, so the view updates are posted through doRun.
   */
  public void onVpnNotConnected(final ConnectionStatus level) {
    Utils.log("NoVPN: " + level);
    doRun(new Runnable() {
      @Override
      public void run() {
        pbStatus.setVisibility(View.VISIBLE);
        // LEVEL_NONETWORK, or no active network, shows the offline text; any other status with a
        // network shows the waiting text.
        if (level == ConnectionStatus.LEVEL_NONETWORK) {
          txtStatusInfo.setText("Your internet connection is disconnected");
        } else {
          if (!isNetworkConnected()) {
            txtStatusInfo.setText("Your internet connection is disconnected");
          } else {
            txtStatusInfo.setText("Waiting for server response...");
          }
        }
        btnSignout.setVisibility(View.GONE);
      }
    });
  }

  public void onVpnDisconnected() {
    Utils.log("NoVPN: disconnected");
  }

  public void onVpnConnected() {
    // Posted through uiHandler so that _onVpnConnected touches the views on that handler's thread.
    doRun(new Runnable() {
      @Override
      public void run() {
        _onVpnConnected();
      }
    });
  }

  /**
   * Wraps the Runnable in a message for UIHandler; uiHandler is created in setup(), so this needs
   * onCreateView to have run.
   */
  private void doRun(Runnable runnable) {
    Message message = new Message();
    message.obj = runnable;
    uiHandler.sendMessage(message);
  }

  /**
   * mActivity is resolved first because every later step uses it, and uiHandler is created before
   * any status callback can post to it.
   */
  private void setup(View view) {
    if (mActivity == null) {
      mActivity = getActivity();
    }
    this.cancelled = false;
    this.uiHandler = new UIHandler();
    ProfileDto profileDto = Space.storage.getProfileDto(mActivity);
    if (profileDto != null) {
      Utils.loadPic(profileDto.getAvatarUrl(), icon, mActivity);
      txtProfileName.setText(profileDto.title);
      // With a profile the button starts as "Cancel"; onCreateView hides it right after this
      // method returns.
      btnSignout.setTitle("Cancel");
      btnSignout.setVisibility(View.VISIBLE);
      Crashlytics.setUserIdentifier(profileDto.profileId);
      Crashlytics.setString("pr-name", profileDto.title);
    } else {
      doSignoutOnDevice();
    }

    // Admins get the manage-profiles entry. Other profiles, and a screen restored with none stored,
    // get the sign-out button instead.
    if (profileDto != null && profileDto.isAdmin()) {
      // Both branches enable the options menu; prepareMenu picks which menu is inflated.
      setHasOptionsMenu(true);
      btnManageProfiles.setVisibility(View.VISIBLE);
    } else {
      setHasOptionsMenu(true);
      btnManageProfiles.setVisibility(View.GONE);
      btnSignout.setVisibility(View.VISIBLE);
    }
    // Then the Firebase token is registered, ads are scheduled for 3 s later, and the
    // background-data check for 50 ms later.
    registerFbToken();
    setupMobPub();
    setupCheckBackgroundDataOn();
  }

  private void setupCheckBackgroundDataOn() {
    // The dialog is shown only when the tool says the check applies and background data is not
    // allowed; closing it does nothing more.
    uiHandler.postDelayed(() -> {
      ZBackgroundDataTool tool = new ZBackgroundDataTool(mActivity);
      if (tool.shouldCheckBackgroundDataRestriction() && !tool.isBackgroundDataAllowed()) {
        tool.showBackgroundUsageNotifDialog(false, () -> {

        });
      }
    }, 50);
  }

  private void loadAds() {
    loadAdsMoPub();
    loadAdsAppLovin();
  }

  private void setupMobPub() {
    // Ads are loaded 3 s after setup, posted on a view so the call runs on the UI thread.
    txtProfileName.postDelayed(new Runnable() {
      @Override
      public void run() {
        loadAds();
      }
    }, 3000);
  }

  private void destroyMoPub() {

  }

  private void loadAdsMoPub() {

  }

  private void loadAdsAppLovin() {

  }

  private void destroyAppLovin() {

  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    destroyMoPub();
    destroyAppLovin();
  }

  void onBtnLogoutClicked() {
    onBtnSignoutClicked();
  }

  private void goToAddProfile() {
    Intent mnt = new Intent(mActivity, MgrAddMemberActivity.class);
    // Request code 100; onActivityResult only logs the result.
    startActivityForResult(mnt, 100);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Utils.log("Result: " + requestCode + ", " + resultCode);
  }

  /**
   * Example: setVisibility(false, R.id.mnu_request_pause) sets that view to GONE if the fragment's
   * view tree has it; ids not found there are skipped, and menu items are not reached this way.
   */
  private void setVisibility(boolean visible, int... ids) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    for (int id : ids) {
      View view = mView.findViewById(id);
      if (view != null) {
        view.setVisibility(visibility);
      }
    }
  }

  @Override
  public boolean onBackPressed() {
    // Returns false for every back press, taking no action here.
    return false;
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is stored first because prepareMenu inflates into this.menu.
    this.menu = menu;
    prepareMenu(inflater);
  }

  private void prepareMenu(MenuInflater inflater) {
    // Admin profiles get the admin settings menu; other profiles, or no stored profile, get the
    // menu with the pause entry.
    ProfileDto profileDto = Space.storage.getProfileDto(mActivity);
    if (profileDto != null && profileDto.isAdmin()) {
      inflater.inflate(R.menu.z_mgr_settings_admin, menu);
    } else {
      inflater.inflate(R.menu.z_mgr_settings_pause, menu);
    }

    if (isVpnPaused()) {
      setVisibility(false, R.id.mnu_request_pause);
    } else {
      setVisibility(true, R.id.mnu_request_pause);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is about to show, keeping the stored menu and the badge count
    // current.
    super.onPrepareOptionsMenu(menu);
    this.menu = menu;
    updateNotifCnt();
  }

  /**
   * min is not used. Admins pick a duration from the options dialog; other profiles ask with 0
   * minutes and use the minutes the server returns. A stored profile is required.
   */
  private void _onPauseMenuItemClicked(final int min) {
    if (Space.storage.getProfileDto(mActivity).isAdmin()) {
      showPauseOptions(null);
    } else {
      requestPause(0);
    }
  }

  private void onPauseMenuItemClicked(final int min) {
    _onPauseMenuItemClicked(min);
  }

  private void showPauseOptions(final IOptions callback) {
    // The labels in arr_pause_options and the values in arr_pause_minutes are matched by index:
    // choosing the third label gives which = 2 and uses pauseMinutes[2].
    final String[] items = mActivity.getResources().getStringArray(R.array.arr_pause_options);
    Utils.showOptionsDialog(mActivity, "Pause SaferNet VPN for:", items, "Close", R.color.z_mgr_text_color_normal, new Utils.ItemsListener() {
      @Override
      public void onItemSelected(final int which, CharSequence text) {
        txtProfileName.postDelayed(new Runnable() {
          @Override
          public void run() {
            int[] pauseMinutes = mActivity.getResources().getIntArray(R.array.arr_pause_minutes);
            // With no callback (the admin path) the pause is requested directly; onNoPermission
            // passes a callback so a password can be asked for first.
            if (callback != null) {
              callback.onOption(pauseMinutes[which]);
            } else {
              requestPause(pauseMinutes[which]);
            }
          }
        }, 200);
      }
    });
  }

  /**
   * Setting resume stops the countdown at its next tick; the menu and the button title are
   * restored 100 ms later, while startVpn() runs now.
   */
  private void startVpnFromPaused() {
    resume = true;
    txtStatusInfo.postDelayed(new Runnable() {
      @Override
      public void run() {
        setVisibility(true, R.id.mnu_request_pause);
        btnSignout.setTitle("Log Out");
      }
    }, 100);
    startVpn();
  }

  /**
   * The button is set at once and again after 500 ms, when the pause entry is also hidden.
   */
  private void schedule(final int minutes) {
    btnSignout.setTitle("Start Protection");
    btnSignout.setVisibility(View.VISIBLE);

    txtStatusInfo.postDelayed(new Runnable() {
      @Override
      public void run() {
        setVisibility(false, R.id.mnu_request_pause);
        btnSignout.setTitle("Start Protection");
        btnSignout.setVisibility(View.VISIBLE);
      }
    }, 500);

    long now = System.currentTimeMillis();
    // Example: 15 minutes at now = 1,000,000 ms gives then = 1,900,000, and the application is
    // told to pause for 900,000 ms.
    long then = TimeUnit.MINUTES.toMillis(minutes) + now;
    // Stored as {start, end, minutes}; isVpnPaused and displayPauseInfo read the first two entries
    // by index.
    Space.storage.saveData(mActivity.getApplicationContext(), "paused.vpn", new Object[]{now, then, minutes});
    SafernetVPNApplication application = (SafernetVPNApplication) mActivity.getApplication();
    application.doPause(then - now);

    ProfileDto profileDto = Space.storage.getProfileDto(mActivity);
    final ICommandExecutor executor = RemoteEndpointFactory.lookup(mActivity);
    // PAUSE_VPN is sent and the countdown started only once the executor exists; the server is
    // told of the pause in parallel, and its reply is ignored.
    executor.createIfNotExist(mActivity, new IResponseHandler<Boolean>() {
      @Override
      public void onStarted() {

      }

      @Override
      public void onSuccess(Boolean response) {
        executor.execute(SafernetCommandExecutorService.CommandType.PAUSE_VPN, null);
        displayPauseInfo();
      }

      @Override
      public void onFailure(int statusCode, Throwable ex) {

      }
    });
    RemoteEndpointFactory.create(mActivity).doPauseAndResume(profileDto, minutes, true, new IResponseHandler<Object>() {
      @Override
      public void onStarted() {

      }

      @Override
      public void onSuccess(Object response) {

      }

      @Override
      public void onFailure(int statusCode, Throwable ex) {

      }
    });
  }

  /**
   * The entries are read through Number so that any numeric type the storage returns can be used.
   * Example: start = 1,000,000 and end = 1,900,000 count as paused for now = 1,899,999 but not for
   * 1,900,000. No record means not paused.
   */
  private boolean isVpnPaused() {
    Object[] objects = Space.storage.read(mActivity.getApplicationContext(), "paused.vpn", Object[].class);
    if (objects == null) {
      return false;
    }
    long st = ((Number) objects[0]).longValue();
    long end = ((Number) objects[1]).longValue();
    long now = System.currentTimeMillis();

    return (st <= now && now < end);
  }

  /**
   * A second request during an active pause only shows a toast. An unsuccessful response is sent
   * to onFailure with its own code, so it is handled like a transport failure.
   */
  private void requestPause(final int min) {
    if (isVpnPaused()) {
      Toast.makeText(mActivity, "Safernet protection already paused", Toast.LENGTH_LONG).show();
      return;
    }
    IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(mActivity);
    remoteEndpoint.getPauseInfo(min, new IResponseHandler<PauseCheckResponse>() {
      Utils.ICloseable dialog;

      @Override
      public void onStarted() {
        dialog = Utils.showProgressDialog((AppCompatActivity) getActivity());
      }

      @Override
      public void onSuccess(PauseCheckResponse response) {
        if (response.isSuccessful()) {
          dialog.close();
          int minutes = response.data.minutes;
          doPauseVpn(minutes);
        } else {
          onFailure(response.code, new Exception(response.message));
        }
      }

      @Override
      public void onFailure(int statusCode, Throwable ex) {
        dialog.close();
        // Status 500 leads, after 250 ms, to the duration-and-password flow; any other failure
        // shows the error message.
        if (statusCode == 500) {
          txtProfileName.postDelayed(new Runnable() {
            @Override
            public void run() {
              onNoPermission();
            }
          }, 250);
        } else {
          Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * Chains three steps: choose a duration, enter the password, then send both to onPass.
   */
  private void onNoPermission() {
    showPauseOptions(new IOptions() {
      @Override
      public void onOption(final int min) {
        showPasswordInput(new IInput() {
          @Override
          public void onInput(String pass) {
            onPass(min, pass);
          }
        });
      }
    });
  }

  private void onPass(final int min, String pass) {
    // On success the duration the user picked is used, not one from the server.
    RemoteEndpointFactory.create(mActivity).getPauseInfo(min, pass, new IResponseHandler<ApiBaseResponse>() {
      Utils.ICloseable dialog;

      @Override
      public void onStarted() {
        dialog = Utils.showProgressDialog((AppCompatActivity) mActivity);
      }

      @Override
      public void onSuccess(ApiBaseResponse response) {
        if (response.isSuccessful()) {
          dialog.close();
          doPauseVpn(min);
        } else {
          onFailure(response.code, new Exception(response.message));
        }
      }

      @Override
      public void onFailure(int statusCode, Throwable ex) {
        dialog.close();
        Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  private void showPasswordInput(final IInput callback) {
    // The prompt names the user from the active login response, so one must be stored.
    LoginResponse lastLoggedIn = Space.storage.getActiveLoginResponse(mActivity);
    String username = lastLoggedIn.username;
    Utils.showInputDialog(mActivity, "Enter " + username + "'s password", new Utils.InputCallback() {
      @Override
      public void onInput(Utils.ICloseable dialog, String input) {
        // Empty input does not reach the callback.
        if (Utils.isEmptyString(input)) {
          return;
        }
        callback.onInput(input);
      }
    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
      }
    });
  }

  /**
   * schedule() runs in onPre, so the pause record and UI exist before STOP_VPN is sent and
   * anything reading the state sees a pause.
   */
  private void doPauseVpn(final int minutes) {
    IAction action = new IAction() {
      @Override
      public void onPre() {
        schedule(minutes);
      }

      @Override
      public void onDone() {
      }
    };
    runCmd(SafernetCommandExecutorService.CommandType.STOP_VPN, action);
  }

  /**
   * Returns true for every item; ids that match no case get a "Not implemented" toast. The logout
   * item passes true, so a paused VPN logs out instead of resuming.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.mnu_settings) {
      onBtnManageProfileClicked();
    } else if (item.getItemId() == R.id.mnu_add_profile) {
      goToAddProfile();
    } else if (item.getItemId() == R.id.mnu_logout) {
      onMnuLogoutClicked(true);
    } else if (item.getItemId() == R.id.mnu_billing_info) {
      Intent mnt = new Intent(mActivity, ZSafernetMgrBillingInfoActivity.class);
      startActivity(mnt);
    } else if (item.getItemId() == R.id.mnu_my_profile) {
      Intent mnt = new Intent(mActivity, ZSafernetMgrUserInfoActivity.class);
      startActivity(mnt);
    } else if (item.getItemId() == R.id.mnu_legal_info) {
      Intent mnt = new Intent(mActivity, ZSafernetMgrLegalInfoActivity.class);
      startActivity(mnt);
    } else if (item.getItemId() == R.id.mnu_notifications || item.getItemId() == R.id.ic_notif_cnt) {
      Intent mnt = new Intent(mActivity, ZSafernetNotificationsActivity.class);
      startActivity(mnt);
    } else if (item.getItemId() == R.id.mnu_request_pause) {
      onPauseMenuItemClicked(0);
    } else if (item.getItemId() == R.id.mnu_help_center) {
      Utils.showHelp((FragmentActivity) mActivity);
    } else if (item.getItemId() == R.id.mnu_manage_subs) {
      Utils.showManageSubs(mActivity);
    } else if (item.getItemId() == R.id.mnu_dongle) {
      Utils.goToDongleMgmt(mActivity);
    } else if (item.getItemId() == 0) {
      // items without an id are ignored
    } else {
      Toast.makeText(mActivity, "Not implemented", Toast.LENGTH_LONG).show();
    }
    return true;
  }

  @OnClick(R.id.txt_pause_vpn)
  void onBtnPauseVpnClicked() {
    // The on-screen pause button takes the same path as the pause menu item.
    onPauseMenuItemClicked(0);
  }

  private void registerFbToken() {
    // Runs only with a stored profile; the token arrives asynchronously, and a failed lookup is
    // logged and not registered.
    final ProfileDto profile = Space.storage.getProfileDto(mActivity);
    if (profile == null) return;

    FirebaseInstanceId.getInstance().getInstanceId()
        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
          @Override
          public void onComplete(Task<InstanceIdResult> task) {
            if (!task.isSuccessful()) {
              Utils.log("getInstanceId failed:", task.getException());
              return;
            }
            String token = task.getResult().getToken();
            regFbToken(token, profile);
          }
        });
  }

  private void regFbToken(String token, ProfileDto profile) {
    IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(mActivity);
    String clientId = Space.storage.getClientId(mActivity);
    // Registers the token under the stored client id and the profile id captured when setup ran.
    remoteEndpoint.doFirebaseTokenRegister(clientId, profile.profileId, token);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the countdown while the screen is not visible; check() in onResume starts it again.
    if (pauseInfoHandler != null) {
      pauseInfoHandler.removeMessages(100);
    }
  }

  /**
   * Receives the minutes chosen in the pause options dialog.
   */
  public interface IOptions {
    void onOption(int min);
  }

  public interface IInput {
    void onInput(String pass);
  }

  /**
   * diff is how long the bind request took. The VPN starts no sooner than 5 s after binding began:
   * diff = 1,200 waits 3,800 ms, diff = 6,000 starts at once.
   */
  private void onBound(long diff) {
    if (paused) {
      Utils.log("Detached");
      return;
    }
    if (diff < 5000) {
      txtStatusInfo.postDelayed(new Runnable() {
        @Override
        public void run() {
          startVpn();
        }
      }, 5 * 1000 - diff);
    } else {
      startVpn();
    }
  }

  private void onBoundFailed(int code) {
    // Only code 601 (device limit) is handled: an error dialog, then the screen is cancelled 200
    // ms after it closes. Other failure codes show nothing.
    if (code == 601) {
      Utils.showError(mActivity, "Device count is reached!", new Utils.IDismissable() {
        @Override
        public void onDismiss() {
          txtStatusInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
              cancellable.onCancel();
            }
          }, 200);
        }
      });
    }
  }

  private void startVpn() {
    Utils.log("STARTING VPN");
    // Nothing happens when the VPN is already active; otherwise a start failure is logged, and the
    // app's pause is cancelled either way.
    if (!VpnStatus.isVPNActive()) {
      try {
        StartVpnFromStratchUtil.create(mActivity, "From Active From Window").startVPNFromStratch();
      } catch (Exception ex) {
        Utils.log("ERR", ex);
      }
      SafernetVPNApplication application = (SafernetVPNApplication) mActivity.getApplication();
      application.doCancelPause();
    }
  }

  private void check() {
    // With the VPN active, the last reported status decides the text; a missing network then posts
    // the offline text after it, so that text wins.
    boolean vpnActive = VpnStatus.isVPNActive();
    ConnectionStatus connectionStatus = StateSender.getLasConnectionStatus();
    if (vpnActive) {
      // shown as connected only when the last reported status is connected
      if (connectionStatus == ConnectionStatus.LEVEL_CONNECTED) {
        onVpnConnected();
      } else {
        onVpnNotConnected(connectionStatus);
      }
      if (!isNetworkConnected()) {
        onVpnNotConnected(ConnectionStatus.LEVEL_NONETWORK);
      }
    } else {
      // With the VPN inactive, the offline text is set first, then the device is bound and the VPN
      // started, or, during a pause, the start button and countdown are shown.
      if (!isNetworkConnected()) {
        onVpnNotConnected(ConnectionStatus.LEVEL_NONETWORK);
      }
      if (!isVpnPaused()) {
        // bind this device, then start the VPN
        setVisibility(true, R.id.mnu_request_pause);
        IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(mActivity);
        DeviceDto deviceDto = Space.storage.getDeviceDto(mActivity);
        Utils.log("BINDING");
        remoteEndpoint.doBind(deviceDto, new IResponseHandler<Void>() {
          // Set in onStarted, so onSuccess's elapsed time assumes onStarted was called first.
          private long st;

          Utils.ICloseable dialog;

          @Override
          public void onStarted() {
            pbStatus.setVisibility(View.VISIBLE);
            st = System.currentTimeMillis();
          }

          @Override
          public void onSuccess(Void response) {
            long now = System.currentTimeMillis();
            onBound(now - st);
          }

          @Override
          public void onFailure(int statusCode, Throwable ex) {
            onBoundFailed(statusCode);
          }
        });
      } else {
        setVisibility(false, R.id.mnu_request_pause);
        btnSignout.setTitle("Start Protection");
        btnSignout.setVisibility(View.VISIBLE);
        displayPauseInfo();
      }
    }
  }

  /**
   * Polls once a second with message 100. Each tick re-posts itself while a pause record exists
   * and resume is false. The loop ends when the record is gone or resume is set, is replaced by a
   * later call and stops when the screen pauses; onResume starts it again through check().
   */
  private void displayPauseInfo() {
    if (pauseInfoHandler != null) {
      pauseInfoHandler.removeMessages(100);
    }
    pauseInfoHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 100) {
          displayPauseInfo(this);
        }
      }
    };
    pauseInfoHandler.sendEmptyMessageDelayed(100, 1000);
  }

  /**
   * Example: then - now = 125,400 ms gives 125 s, shown as 2 min 5 s. toSeconds truncates toward
   * zero, so -500 ms still gives 0 and 0; only at -1,000 ms does sec turn negative and
   * normalizeMenu run.
   */
  private void displayPauseInfo(Handler handler) {
    try {
      Object[] objects = Space.storage.read(mActivity.getApplicationContext(), "paused.vpn", Object[].class);
      if (objects != null && !resume) {
        long then = ((Number) objects[1]).longValue();
        long now = System.currentTimeMillis();
        long timeTogo = (then - now);
        long secondsToGo = TimeUnit.MILLISECONDS.toSeconds(timeTogo);
        int min = (int) (secondsToGo / 60);
        int sec = (int) (secondsToGo % 60);
        if (min < 0 || sec < 0) {
          normalizeMenu();
        } else {
          String frm = ("SaferNet protection has been paused\nTime Remaining: {TIME}");
          frm = frm.replace("{TIME}", Utils.time(min, sec));
          txtStatusInfo.setText(frm);
        }
        // Re-posts whenever a record exists and resume is false, including after the end time; an
        // exception skips the re-post and ends the loop.
        handler.sendEmptyMessageDelayed(100, 1000);
      }
    } catch (Exception ex) {

    }
  }

  /**
   * Only NONETWORK events are acted on; exceptions, such as a call arriving before setup(), are
   * ignored.
   */
  public void onEvent(Event event) {
    try {
      if (event.type == Event.Type.NONETWORK) {
        onVpnNotConnected(ConnectionStatus.LEVEL_NONETWORK);
      }
    } catch (Exception ex) {
    }
  }
}
