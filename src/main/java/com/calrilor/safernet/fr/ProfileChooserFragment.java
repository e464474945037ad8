/*
 * Lets a signed-in manager pick one of the account's member profiles, either to manage it or to
 * start protection on this device. The list and header come from the stored active login response:
 * the first profile with parent 1 names the network and backs the settings button, and rows show
 * only profiles with parent 0. Once the view exists, a queue of one-at-a-time startup prompts runs
 * (location disclosure, then background-data notice). A row tap first passes through an optional
 * MDM activation offer, then a choice dialog; starting protection asks the server whether the
 * device is usable before the host listener is told. Results with request code 11 (member panel,
 * possible logout) and 1111 (MDM admin grant) arrive in onActivityResult.
 */
package com.calrilor.safernet.fr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetBaseActivity;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;
import com.calrilor.safernet.ZSafernetCommandHandlerActivity;
import com.calrilor.safernet.ZSafernetMgrBillingInfoActivity;
import com.calrilor.safernet.ZSafernetMgrLegalInfoActivity;
import com.calrilor.safernet.ZSafernetMgrUserInfoActivity;
import com.calrilor.safernet.ZSafernetNotificationsActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.Utils.IConfirmable;
import com.calrilor.safernet.tools.ZBackgroundDataTool;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.calrilor.safernet.ui.holder.MdmHelper;
import com.calrilor.safernet.vpn.SafernetVPNApplication;

import java.util.LinkedList;
import java.util.List;

/**
 * Also the list's item-click listener; onCreateView registers it after binding the views.
 */
public class ProfileChooserFragment extends Fragment implements AdapterView.OnItemClickListener {
	@Bind(android.R.id.list)
	ListView lv;
	@Bind(R.id.txt_parent_name)
	TextView txtParentName;
	/**
	 * Pending continuation set when checkMdm launches MDM enabling; onMdmAdminResultComplete takes
	 * and clears it once the 1111 result has been handled.
	 */
	private Utils.IConfirmable mdmAdminHandler;
	private Activity mActivity;
	private IProfileSelectionListener profileSelectionListener;
	private Menu menu;
	/**
	 * Startup prompts waiting to run; showFlowDialog removes the head and runs it, so entries run
	 * in insertion order.
	 */
	private List<IFlowRunner> flow = new LinkedList<IFlowRunner>();
	@Bind(R.id.wr_btn_mdm_ctrl)
	View wrBtnMdmCtrl;
	private MdmControllerHolder mdmControllerHolder;


	/**
	 * Factory that stores the host listener; it must not be null, since logout and selection call
	 * it without a check.
	 */
	public static ProfileChooserFragment create(IProfileSelectionListener profileSelectionListener) {
		ProfileChooserFragment fr = new ProfileChooserFragment();
		fr.profileSelectionListener = profileSelectionListener;
		return fr;
	}

	/**
	 * Caches the first non-null activity so callbacks arriving later reuse the same one.
	 */
	private Activity getMActivity() {
		if (mActivity == null) {
			mActivity = getActivity();
		}
		return mActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.z_mgr_activity_profile_chooser, container, false);
		// Views must be bound before lv is used, and setup reads the bound header and MDM button.
		DepInjector.bind(this, root);
		lv.setOnItemClickListener(this);
		mActivity = getActivity();
		setHasOptionsMenu(true);
		setup();
		// The 200 ms delay lets the view attach before dialogs open; location is queued before
		// background data, so its prompt comes first.
		root.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkAd();
				addCheckLocPermissionsTaskToFlow();
				addBackgroundDataCheckTaskToFlow();
				showFlowDialog();
			}
		}, 200);
		return root;
	}

	/**
	 * True while a disclosure or ask dialog is open, so checkLocPermissions skips instead of
	 * stacking a second dialog.
	 */
	private boolean asking = false;

	private void addBackgroundDataCheckTaskToFlow() {
		flow.add(new IFlowRunner() {
			@Override
			public void execute(Runnable onDone) {
				checkBackgroundDataOn(onDone);
			}
		});
	}

	private void addCheckLocPermissionsTaskToFlow() {
		flow.add(new IFlowRunner() {
			@Override
			public void execute(Runnable onDone) {
				checkLocPermissions(onDone);
			}
		});
	}

	/**
	 * When the restriction check applies, the notice dialog resumes the queue through
	 * showFlowDialog instead of onDone; both continue with the next queued step.
	 */
	private void checkBackgroundDataOn(final Runnable onDone) {
		ZBackgroundDataTool tool = new ZBackgroundDataTool(getMActivity());
		if (tool.shouldCheckBackgroundDataRestriction()) {
			tool.showBackgroundUsageNotifDialog(false, () -> showFlowDialog());
		} else {
			onDone.run();
		}
	}

	/**
	 * Registers this device's Firebase token against the parent profile only; nothing is sent when
	 * there is no active login response or no profile with parent 1.
	 */
	private void registerFbToken() {
		Activity act = getMActivity();
		IRemoteEndpoint ep = RemoteEndpointFactory.create(act);
		String clientId = Space.storage.getClientId(act);
		LoginResponse lr = Space.storage.readActiveLoginResponse(act);
		if (lr == null) {
			return;
		}
		ProfileDto p = Utils.findFirst(lr.profiles, new Utils.IFilter<ProfileDto>() {
			@Override
			public boolean accept(ProfileDto obj) {
				return obj.parent == 1;
			}
		});
		if (p != null) {
			ep.doFirebaseTokenRegister(clientId, p.profileId, FirebaseInstanceId.getInstance().getToken());
		}
	}

	/**
	 * Ads are initialised only when no value is stored under "end.ad.mod".
	 */
	private void checkAd() {
		Activity act = getMActivity();
		if (act instanceof SafernetBaseActivity) {
			Long adEnd = Space.storage.read(act, "end.ad.mod", Long.class);
			if (adEnd == null) {
				((SafernetBaseActivity) act).initAdMobIfPossible(true);
			}
		}
	}

	/**
	 * Each task receives a callback that re-enters this method, so the next task starts only after
	 * the current one reports done; an empty queue ends the chain.
	 */
	private void showFlowDialog() {
		if (flow.isEmpty()) {
			return;
		}
		IFlowRunner curr = flow.remove(0);
		curr.execute(new Runnable() {
			@Override
			public void run() {
				showFlowDialog();
			}
		});
	}

	/**
	 * Continues at once when a dialog is already open, for freemium accounts, when either fine or
	 * coarse location is granted, or when the stored "location-ask.dat" flag is true.
	 */
	private void checkLocPermissions(final Runnable onDone) {
		if (asking) {
			onDone.run();
			return;
		}
		final Context context = getMActivity();
		if (Utils.isFreemium(context)) {
			onDone.run();
			return;
		}
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			onDone.run();
			return;
		}
		Boolean set = Space.storage.read(getMActivity(), "location-ask.dat", Boolean.class);
		if (set == null) {
			set = false;
		}
		if (set) {
			onDone.run();
			return;
		}
		asking = true;
		// Both buttons clear asking and continue the queue; confirming also requests both location
		// permissions with code 111, and onDone runs right away without waiting for the grant
		// result.
		Utils.showConfirmDialog(context,
				"SaferNet Location Service",
				context.getString(R.string.loc_disclosure).replace("{APP_NAME}", "SaferNet"),
				new Utils.IConfirmable() {
					@Override
					public void onConfirm() {
						asking = false;
						ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 111);
						onDone.run();
					}
				}, new Utils.IConfirmable() {
					@Override
					public void onConfirm() {
						asking = false;
						onDone.run();
					}
				});
	}


	/**
	 * Creates the holder lazily; onStop and onMdmAdminResultComplete may instead adopt the shared
	 * MdmControllerHolder.instance.
	 */
	private void setupMdm() {
		if (mdmControllerHolder == null) {
			mdmControllerHolder = new MdmControllerHolder(getMActivity());
		}
	}

	@OnClick(R.id.btn_mdm_ctrl)
	void onBtnMdmCtrlClicked() {
		String profileTitle = "Device App Control (MDM)";
		// After the plan check passes, the holder supplies an Intent that the activity launches
		// with code 1111, so its result reaches onMdmAdminResult.
		Utils.checkPlan(profileTitle, getMActivity(), new Utils.IConfirmable() {
			@Override
			public void onConfirm() {
				setupMdm();
				mdmControllerHolder.show(new AccountFragment.IValueListener<Intent>() {
					@Override
					public void onValueChanged(Intent value) {
						getMActivity().startActivityForResult(value, 1111);
					}
				});
			}
		});
	}

	@OnClick(R.id.btn_add_new_profile)
	void onBtnCreateNewProfileClicked() {
		goToAddProfile();
	}

	@OnClick(R.id.btn_logout)
	void onBtnLogoutClicked() {
		profileSelectionListener.onLogout();
	}

	@OnClick(R.id.btn_settings)
	void onBtnDashboradClicked() {
		// Position -1 with the parent profile tells the listener the network settings were chosen
		// rather than a list row; parent can be null if no profile has parent 1.
		onDeviceSignedIn(-1, parent);
	}

	/**
	 * Expects an active login response; this runs again from onProfilesLoaded to rebuild the list
	 * with fresh profiles.
	 */
	private void setup() {
		List<ProfileDto> list = null;
		if (MdmHelper.isKnoxSupported()) {
			wrBtnMdmCtrl.setVisibility(View.VISIBLE);
		} else {
			wrBtnMdmCtrl.setVisibility(View.GONE);
		}
		{
			LoginResponse lr = Space.storage.readActiveLoginResponse(getMActivity());
			List<ProfileDto> profiles = lr.profiles;
			parent = Utils.findFirst(profiles, new Utils.IFilter<ProfileDto>() {
				@Override
				public boolean accept(ProfileDto obj) {
					return obj.parent == 1;
				}
			});
			String name = String.format("%s's network", Space.storage.getActiveLoginResponse(getMActivity()).username);
			txtParentName.setText(name);
			list = Utils.filter(profiles, new Utils.IFilter<ProfileDto>() {
				@Override
				public boolean accept(ProfileDto obj) {
					return obj.parent == 0;
				}
			});
		}
		UIArrayAdapter<ProfileDto> adapter = new UIArrayAdapter<ProfileDto>(getMActivity(), R.layout.z_mgr_profile_chooser_list_item, list);
		adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
			@Override
			public int[] getViewIds(int position, ProfileDto item, View existingConvertView) {
				// The order of these ids fixes the indices used in doLabel: 0 icon, 1 title, 2
				// subtitle.
				return new int[]{android.R.id.icon, android.R.id.title, android.R.id.text1};
			}

			@Override
			public void doLabel(int position, UIArrayAdapter.UIViewHolder h, View existingConvertView, ViewGroup parent, ProfileDto item, List<ProfileDto> listAll) {
				ImageView imgIcon = h.getViewById(0);
				// The avatar is grayed out when the profile has no connected devices.
				Utils.grayScale(imgIcon, item.getConnectedDeviceCount() == 0);
				TextView textTitle = h.getViewById(1);
				Utils.loadPic(item.getAvatarUrl(), imgIcon, getMActivity());
				textTitle.setText(item.title);
				TextView textSubtitle = h.getViewById(2);
				// The subtitle is set in both branches because rows are recycled; a reused row
				// would otherwise keep "(Admin)".
				if (item.isAdmin()) {
					textSubtitle.setText("(Admin)");
				} else {
					textSubtitle.setText("");
				}

			}
		});
		lv.setAdapter(adapter);

		// Token registration is delayed 250 ms and repeats every time setup runs.
		lv.postDelayed(new Runnable() {
			@Override
			public void run() {
				registerFbToken();
			}
		}, 250);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.z_mgr_settings, menu);
		// The menu is kept so updateMenu and the delayed notification count can change it later.
		this.menu = menu;
		updateMenu();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		this.menu = menu;
		updateNotifCnt();
	}

	/**
	 * Always reports the item as handled; unknown ids show a "Not implemented" toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnu_settings) {
			onBtnDashboradClicked();
		} else if (item.getItemId() == R.id.mnu_add_profile) {
			goToAddProfile();
		} else if (item.getItemId() == R.id.mnu_logout) {
			onBtnLogoutClicked();
		} else if (item.getItemId() == R.id.mnu_manage_subs) {
			Utils.showManageSubs(getMActivity());
		} else if (item.getItemId() == R.id.mnu_billing_info) {
			Activity act = getMActivity();
			Intent i = new Intent(act, ZSafernetMgrBillingInfoActivity.class);
			startActivity(i);
		} else if (item.getItemId() == R.id.mnu_my_profile) {
			Activity act = getMActivity();
			Intent i = new Intent(act, ZSafernetMgrUserInfoActivity.class);
			startActivity(i);
		} else if (item.getItemId() == R.id.mnu_legal_info) {
			Activity act = getMActivity();
			Intent i = new Intent(act, ZSafernetMgrLegalInfoActivity.class);
			startActivity(i);
		} else if (item.getItemId() == R.id.mnu_help_center) {
			Utils.showHelp(getActivity());
		} else if (item.getItemId() == R.id.mnu_notifications || item.getItemId() == R.id.ic_notif_cnt) {
			startActivity(new Intent(getActivity(), ZSafernetNotificationsActivity.class));
		} else if (item.getItemId() == R.id.mnu_loc_track) {
			Activity act = getMActivity();
			Intent i = new Intent(act, ZSafernetCommandHandlerActivity.class);
			i.putExtra("type", "get-device-location");
			startActivity(i);
		} else if (item.getItemId() == R.id.mnu_dongle) {
			Utils.goToDongleMgmt(getMActivity());
		} else if (item.getItemId() == R.id.mnu_cfg_background_data) {
			showBackgroundDataSettings();
		} else {
			Toast.makeText(getMActivity(), "Not implemented", Toast.LENGTH_LONG).show();
		}
		return true;
	}

	private void showBackgroundDataSettings() {
		ZBackgroundDataTool tool = new ZBackgroundDataTool(getMActivity());
		// Opened from the menu, so the dialog always shows; afterwards any startup prompts still
		// queued are resumed.
		tool.showBackgroundUsageNotifDialog(true, () -> showFlowDialog());
	}

	private void goToAddProfile() {
		startActivityForResult(new Intent(getMActivity(), MgrAddMemberActivity.class), 100);
	}

	/**
	 * Writes the fetched profiles into the stored active login response before setup reads it
	 * back.
	 */
	private void onProfilesLoaded(ProfileListResponse r, Context context) {
		LoginResponse lr = Space.storage.getActiveLoginResponse(context);
		lr.profiles = r.profiles;
		Space.storage.setActiveLoginResponse(lr, context);
		setup();
	}

	private void reload() {
		final Context context = getMActivity();
		IRemoteEndpoint ep = RemoteEndpointFactory.create(context);
		final IResponseHandler<ProfileListResponse> callback = new IResponseHandler<ProfileListResponse>() {
			Utils.ICloseable cls = null;

			@Override
			public void onSuccess(ProfileListResponse r) {
				// A reply that is not successful is routed to onFailure with its status and
				// message, so both paths end in a toast.
				if (r.isSuccessful()) {
					onProfilesLoaded(r, context);
				} else {
					onFailure(r.status, new Exception(r.message));
				}
			}

			@Override
			public void onStarted() {
			}

			@Override
			public void onFailure(int code, final Throwable cause) {
				Toast.makeText(getContext(), cause.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
		ep.getProfiles(callback);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Adopts the shared holder if this fragment never made one, so a later MDM result can
		// still reach it.
		if (mdmControllerHolder == null) {
			mdmControllerHolder = MdmControllerHolder.instance;
		}
	}

	/**
	 * Clears the licence listener first; a pending handler from checkMdm is detached before being
	 * run so it fires only once. Without one, the MDM panel is refreshed if showing and told when
	 * admin is now granted.
	 */
	private void onMdmAdminResultComplete() {
		Utils.onMdmLicenceListener = null;
		if (mdmAdminHandler != null) {
			IConfirmable handler = mdmAdminHandler;
			mdmAdminHandler = null;
			handler.onConfirm();
		} else {
			if (mdmControllerHolder == null) {
				mdmControllerHolder = MdmControllerHolder.instance;
			}
			if (mdmControllerHolder != null) {
				if (mdmControllerHolder.isShowing()) {
					mdmControllerHolder.onResume();
				}
				if (mdmControllerHolder.isMdmAdmin()) {
					mdmControllerHolder.onMdmAdminEnabled();
				}
			}
		}
	}

	private void onMdmAdminResult() {
		Activity act = getMActivity();
		final MdmHelper mdmHelper = MdmHelper.create(act);
		// A stored "mdm.lic.agr" of 0 finishes at once; otherwise completion waits for the licence
		// choice, and any item other than 0 disables admin first.
		Integer mdmlic = Space.storage.read(act, "mdm.lic.agr", Integer.class);
		if (mdmlic != null && mdmlic == 0) {
			onMdmAdminResultComplete();
		} else {
			Utils.onMdmLicenceListener = new Utils.ItemsListener() {
				@Override
				public void onItemSelected(int itemId, CharSequence title) {
					if (itemId != 0) {
						mdmHelper.disableAdmin();
					}
					onMdmAdminResultComplete();
				}

			};
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.log("Result: " + requestCode + ", " + resultCode);
		// Only an OK result with code 11 carrying the "logout" extra logs out; code 1111 is
		// handled whatever the result code.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 11 && data != null) {
				boolean logout = data.getBooleanExtra("logout", false);
				if (logout) {
					onBtnLogoutClicked();
				}
			}
		}
		if (requestCode == 1111) {
			onMdmAdminResult();
		}
	}

	private ProfileDto parent;

	/**
	 * The device record is created only for a non-null profile, but the listener is always told.
	 */
	private void onDeviceSignedIn(int position, ProfileDto profile) {
		if (profile != null) {
			Space.storage.createDeviceDto(profile, true, getMActivity());
		}
		profileSelectionListener.onProfileSelected(position, profile);
	}

	/**
	 * Callers pass at least one callback. The dialog's second handler runs onDone[0], the first
	 * runs onDone[1] when given, and the third runs onDone[2], falling back to onDone[1]; each
	 * clears asking first.
	 */
	private void ask(String title, String message, final Utils.IConfirmable... onDone) {
		int bg = Utils.getColor(R.color.z_mgr_color_background, getMActivity());
		asking = true;
		final Utils.IConfirmable[] callbacks = onDone;
		Utils.showConfirmDialog(getMActivity(),
				title, message, R.color.z_mgr_text_color_normal, R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_text_color_normal,
				"Yes", "No", new Utils.IConfirmable() {
					@Override
					public void onConfirm() {
						asking = false;
						if (callbacks.length > 1) {
							callbacks[1].onConfirm();
						}
					}
				}, new Utils.IConfirmable() {
					@Override
					public void onConfirm() {
						asking = false;
						callbacks[0].onConfirm();
					}
				}, new Utils.IConfirmable() {
					@Override
					public void onConfirm() {
						asking = false;
						if (callbacks.length > 2) {
							callbacks[2].onConfirm();
						} else if (callbacks.length > 1) {
							callbacks[1].onConfirm();
						}
					}
				});
	}

	/**
	 * Asks the server whether this profile's device may be used; only a successful reply closes
	 * the progress dialog and hands the profile to the listener.
	 */
	private void startVpn(final int position, final ProfileDto profile) {
		IRemoteEndpoint ep = RemoteEndpointFactory.create(getMActivity());
		ep.getDeviceUsable(Space.storage.createDeviceDto(profile, false, getMActivity()), new IResponseHandler<ApiBaseResponse>() {
			Utils.ICloseable cls = null;

			@Override
			public void onStarted() {
				cls = Utils.showProgressDialog((AppCompatActivity) getMActivity());
			}

			@Override
			public void onSuccess(ApiBaseResponse r) {
				if (r != null) {
					if (r.isSuccessful()) {
						cls.close();
						onDeviceSignedIn(position, profile);
					} else {
						onFailure(r.status, new Exception(r.message));
					}
				} else {
					// A null reply is treated as a network error with code -1.
					onFailure(-1, new Exception("Network error"));
				}
			}

			@Override
			public void onFailure(int code, final Throwable cause) {
				Utils.log("ERR", cause);
				cls.close();
				// The toast is posted 200 ms after the progress dialog closes.
				lv.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getMActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
					}
				}, 200);
			}
		});
	}

	private void onProfileItemClicked(final int position, final ProfileDto profile) {
		// The first handler starts protection, the second opens profile management and the third
		// does nothing.
		Utils.showConfirmDialog(getMActivity(), "", "Would you like to manage the profile '" + profile.title + "' or start protection?",
				R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_text_color_normal, "Manage profile", "Start protection",
				new IConfirmable() {
					@Override
					public void onConfirm() {
						startVpn(position, profile);
					}
				}, new IConfirmable() {
					@Override
					public void onConfirm() {
						onManageProfileClicked(position, profile);
					}
				}, new IConfirmable() {
					@Override
					public void onConfirm() {
					}
				});
	}

	/**
	 * The profile is passed as JSON under "parentDto" with its list position; the activity
	 * launches the panel with code 11, whose logout extra onActivityResult handles. Ads are set up
	 * 300 ms later.
	 */
	private void onManageProfileClicked(final int position, ProfileDto profile) {
		checkAdOnManage();
		Intent i = new Intent(getMActivity(), SafernetMgrParentControlMemberPanelActivityV1.class);
		i.putExtra("current", position);
		i.putExtra("parentDto", new Gson().toJson(profile));
		i.putExtra("from-notif", false);
		getMActivity().startActivityForResult(i, 11);
	}

	private void checkAdOnManage() {
		lv.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkAdMan();
			}
		}, 300);
	}

	private void checkAdMan() {
		Activity act = getMActivity();
		if (act instanceof SafernetBaseActivity) {
			((SafernetBaseActivity) act).initAdMobIfPossible(true);
		}
	}

	/**
	 * A null profile from the adapter is ignored.
	 */
	private void _onSelected(final int position, final ProfileDto profile) {
		IRemoteEndpoint ep = RemoteEndpointFactory.create(getMActivity());
		if (profile != null) {
			onProfileItemClicked(position, profile);
		}
	}

	private boolean askYesClicked = false;

	/**
	 * Skips the offer when Knox is unsupported, for freemium accounts, or when MDM and its
	 * permission are both already enabled. Yes goes straight to syncing if only the permission is
	 * missing; otherwise MDM is enabled and syncing resumes from the 1111 result.
	 */
	private void checkMdm(IConfirmable onDone) {
		if (!MdmHelper.isKnoxSupported() || Utils.isFreemium(getMActivity())) {
			onDone.onConfirm();
		} else {
			final MdmHelper mdmHelper = MdmHelper.create(getMActivity());
			if (mdmHelper.isMdmEnabled() == false || mdmHelper.isMdmPermissionEnabled("test-chooser-fr-ask") == false) {
				String profileTitle = "Device App Control (MDM)";
				ask(profileTitle, "This device can support The Device App Control (MDM) feature.\nWould you like to activate it?", new IConfirmable() {
					@Override
					public void onConfirm() {
						askYesClicked = true;
						if (mdmHelper.isMdmEnabled()) {
							startSilentSyncing(onDone);
						} else {
							mdmHelper.enableMdm(new AccountFragment.IValueListener<Intent>() {
								@Override
								public void onValueChanged(Intent intent) {
									// Kept in a field so the 1111 result can resume syncing once
									// admin is granted. onMdmAdminResultComplete clears it when it
									// runs, so a later result goes to the MDM panel.
									mdmAdminHandler = new IConfirmable() {
										@Override
										public void onConfirm() {
											startSilentSyncing(onDone);
										}
									};
									enableMdm(intent);
								}
							});
						}


					}
				}, new IConfirmable() {
					@Override
					public void onConfirm() {
						askYesClicked = false;
						onDone.onConfirm();
					}
				}, new IConfirmable() {
					// Runs onDone only when the yes path has not taken over, so onDone is not run
					// a second time after yes; it also resets the flag for the next prompt.
					@Override
					public void onConfirm() {
						if (!askYesClicked) {
							onDone.onConfirm();
						} else {
							askYesClicked = false;
						}
					}

				});
			} else {
				onDone.onConfirm();
			}
		}
	}

	/**
	 * The licence listener only clears itself when an item is chosen; onMdmAdminResult may replace
	 * it when the 1111 result arrives.
	 */
	private void enableMdm(Intent intent) {
		Utils.onMdmLicenceListener = new Utils.ItemsListener() {
			@Override
			public void onItemSelected(int itemId, CharSequence title) {
				Utils.onMdmLicenceListener = null;
			}
		};
		getMActivity().startActivityForResult(intent, 1111);
	}

	private void onActivated(MdmHelper mdmHelper) {
		final AppCompatActivity act = (AppCompatActivity) getMActivity();
		// Reports MDM as enabled with the helper's safe-mode state; the progress dialog closes on
		// success and failure alike.
		RemoteEndpointFactory.createMdmController(act).setMdmState(true, true, mdmHelper.isSafeModeOn(), new IResponseHandler<Void>() {
			Utils.ICloseable ic;

			@Override
			public void onStarted() {
				ic = Utils.showProgressDialog(act);
			}

			@Override
			public void onSuccess(Void data) {
				ic.close();
			}

			@Override
			public void onFailure(int status, Throwable e) {
				ic.close();
			}
		});
		// Syncing starts at once, without waiting for the server's reply.
		MdmSyncMessageHander h = new MdmSyncMessageHander(getMActivity());
		h.startSyncing();
	}

	/**
	 * When the MDM permission is missing, the licence is activated first and onActivated runs from
	 * its callback. Otherwise onActivated runs at once. onDone follows onActivated either way.
	 */
	private void startSilentSyncing(IConfirmable onDone) {
		MdmHelper mdmHelper = null;
		if (MdmHelper.isKnoxSupported()) {
			mdmHelper = MdmHelper.create(getMActivity());
			if (!mdmHelper.isMdmPermissionEnabled("test-check-chooser-fr")) {
				final MdmHelper helper = mdmHelper;
				MdmHelper.activateLicense(getMActivity(), true, new IConfirmable() {
					@Override
					public void onConfirm() {
						onActivated(helper);
						onDone.onConfirm();
					}
				});
				return;
			}
		}
		onActivated(mdmHelper);
		onDone.onConfirm();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The profile is read from the adapter only after checkMdm finishes, which may be after a
		// dialog or the 1111 result.
		new IConfirmable() {
			@Override
			public void onConfirm() {
				checkMdm(new IConfirmable() {
					@Override
					public void onConfirm() {
						final ProfileDto profile = (ProfileDto) adapterView.getItemAtPosition(position);
						_onSelected(position, profile);
					}
				});
			}
		}.onConfirm();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateNotifCnt();
		tryShowAd();
	}

	/**
	 * Does nothing before the menu is created. In-app billing shows subscription management and
	 * hides billing info, otherwise the reverse; the background-data item shows only when its
	 * restriction check applies.
	 */
	private void updateMenu() {
		if (menu != null) {
			boolean inapp = Utils.isInApp(getActivity());
			MenuItem mnuSubs = menu.findItem(R.id.mnu_billing_info);
			MenuItem mnuManageSubs = menu.findItem(R.id.mnu_manage_subs);
			if (inapp) {
				mnuSubs.setVisible(false);
				mnuManageSubs.setVisible(true);
			} else {
				mnuSubs.setVisible(true);
				mnuManageSubs.setVisible(false);
			}
			MenuItem mnuCfgBackData = menu.findItem(R.id.mnu_cfg_background_data);
			if (mnuCfgBackData != null) {
				ZBackgroundDataTool tool = new ZBackgroundDataTool(getMActivity());
				mnuCfgBackData.setVisible(tool.shouldCheckBackgroundDataRestriction());
			}
		}
	}

	private void tryShowAd() {
		Application app = getMActivity().getApplication();
		if (app instanceof SafernetVPNApplication) {
			SafernetVPNApplication v = (SafernetVPNApplication) app;
		}
	}

	private void updateNotifCnt() {
		updateMenu();
		// The count is set 300 ms later on a Handler for the calling thread's looper, using
		// whatever menu is stored then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.setNotifCount(menu, getMActivity());
			}

		}, 300);
	}

	/**
	 * Implemented by the host; position -1 marks the parent profile chosen through settings rather
	 * than a list row.
	 */
	public interface IProfileSelectionListener {
		public void onProfileSelected(int position, ProfileDto profile);

		public void onLogout();
	}

	/**
	 * One queued startup step; it must call onDone, or later steps never run.
	 */
	private interface IFlowRunner {
		void execute(Runnable onDone);
	}

}
