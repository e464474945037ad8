package com.calrilor.safernet.ui.fr;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.ZSafernetMdmDeviceListActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AppsRestrictionsResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.ScheduleChangeResponse;
import com.calrilor.safernet.model.response.SilentCatsAndAppBlockedResponse;
import com.calrilor.safernet.model.response.TimezoneListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.TimePickerWheelView;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.holder.AppWebRestrictionHolder;
import com.calrilor.safernet.ui.holder.CustomizeAgeFilterHolder;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.calrilor.safernet.ui.holder.NotificationConfigHolder;
import com.calrilor.safernet.ui.holder.WhiteBlackListHolder;

import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Screen fragment for one profile; the host drives it through onSelected, notifyProfileChanged,
 * backHandled and onMdmEnabled, and the fragment reaches back through the ProfileDto binder and
 * detail listener that create sets.
 */
public class AccountFragment extends ProfileDetailFragment {
	AppWebRestrictionHolder appWebRestrictionHolder = null;
	WhiteBlackListHolder whiteBlackListHolder = null;
	private View mView;
	/**
	 * Told of every saved change by onValueUpdated, which calls it without a null check, so it has
	 * to be set through create.
	 */
	private IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener;
	/**
	 * The last reply given to drawUi, or null between startLoading or notifyProfileChanged and the
	 * next successful detail reply; ready(), the binders handed to holders and most save handlers
	 * read the profile detail from it.
	 */
	private ProfileDetailResponse response;
	private TextView txtSilentCats;
	private TextView txtAppsBlocked;
	private TextView txtFilterLevel;
	private TextView txtCurrentDailyHourLimit;
	private ExpandableLayout wrOfftimeList;
	private UIRecyclerListView lvOfftimeSchedules;
	private View btnAddSchedule = null;
	/**
	 * Load pending from startLoading; the delayed runnable in onCreateView runs it once and clears
	 * it, which covers a load asked for before the view existed.
	 */
	private IInitLoader initLoader;
	private TextView txtTimezone;
	private SwitchButton sbInet;
	/**
	 * Site lists from reloadWhiteList, null until the first successful reply; drawWhiteListSum
	 * reads index 0 as the allowed list and index 1 as the blocked list, the same order as the two
	 * filters passed to split.
	 */
	private List<ProfileWhilteListResponse.WhiteListItem>[] whiteListItems;
	/**
	 * True while the load started by onSelected is running; the pull-to-refresh handler skips
	 * starting another load meanwhile, and the end of the silent-category request or an age-range
	 * failure sets it back to false.
	 */
	private boolean firstLoad = false;
	private TextView txtAllowed;
	private TextView txtBlocked;
	private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;
	private UIArrayAdapter<ProfileDetailResponse.Schedule> adapter;
	private CustomizeAgeFilterHolder custimizeAgeFilterHolder = null;
	private ProfileDetailResponse.Schedule shDailyTime;
	private ProfileDetailResponse.Schedule shBedTime;
	/**
	 * Sheet last opened by showDialog; backHandled closes it and the holder binders dismiss it.
	 */
	DialogPlus dlg = null;

	/**
	 * Sets both callbacks straight on the new instance; other code calls profileDtoBinder and
	 * onDetailChangedListener without null checks, so the fragment is meant to be made here.
	 */
	public static AccountFragment create(
			SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoIValueBinder,
			IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener) {
		AccountFragment f = new AccountFragment();
		f.profileDtoBinder = profileDtoIValueBinder;
		f.onDetailChangedListener = onDetailChangedListener;
		return f;
	}

	/**
	 * False during every reload, because startLoading and notifyProfileChanged null the response
	 * before any request goes out.
	 */
	public boolean ready() {
		return response != null && response.profileDetail != null;
	}

	/**
	 * Request 222 comes from onBtnEditProfileClicked and 1111 from enableMdm; results other than
	 * RESULT_OK are ignored. Both were started on the host activity, so they arrive here only when
	 * that activity passes them on.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utils.log("RESULT: " + resultCode + "," + resultCode + ",");
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 222) {
				if (data.hasExtra("profile-deleted"))
				{
					String profileId = data.getStringExtra("profileId");
				}
				else {

					// The "filter-level" extra counts from 1 while the string array counts from 0,
					// so level 3 shows the third title, at index 2.
					int filterLevel = data.getIntExtra("filter-level", -1);
					String filterLevelTitle = getFragmentActivity().getResources()
							.getStringArray(R.array.arr_filter_level)[filterLevel - 1];
					txtFilterLevel.setText(filterLevelTitle);

					//set updates
					if (response != null && response.profileDetail != null) {
						// Patches avatar and title into the cached detail so a later edit screen,
						// which is seeded from this detail as JSON, shows them without a reload.
						response.profileDetail.avatar = data.getStringExtra("avatar-url");
						response.profileDetail.title = data.getStringExtra("title");
					}
				}
			} else if (requestCode == 1111) {
				// Reopens the MDM controller sheet once the screen launched from it returns with
				// RESULT_OK.
				onMdmControlClicked();
			}
		}
	}

	/**
	 * Refuses with a toast until a detail is cached, since the edit screen is seeded with that
	 * detail serialized by Gson under the "profile" extra.
	 */
	private void onBtnEditProfileClicked() {
		if (response == null || response.profileDetail == null) {
			Toast.makeText(getFragmentActivity(), "Data loading", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(getFragmentActivity(), MgrAddMemberActivity.class);
		intent.putExtra("profile", new Gson().toJson(response.profileDetail));
		getFragmentActivity().startActivityForResult(intent, 222);
	}

	PtrFrameLayout refresher;
	NotificationConfigHolder notifConfigHolder;

	/**
	 * Wires pull-to-refresh: a pull calls notifyProfileChanged(true), which clears and reloads
	 * everything, unless the first load is still running. The spinner is stopped only through
	 * refreshComplete, at the end of the silent-category request or on an age-range failure.
	 */
	private void setupRefresher() {
		refresher.setPtrHandler(new PtrDefaultHandler2() {

			@Override public void onRefreshBegin(PtrFrameLayout frame) {
				if (!firstLoad) {
					notifyProfileChanged(true);
				}
			}

			@Override public void onLoadMoreBegin(PtrFrameLayout frame) {

			}
		});
		refresher.setRefreshCompleteHook(new PtrUIHandlerHook() {

			@Override public void run() {
			}
		});
		MaterialHeader header = ((MaterialHeader) refresher.getHeaderView());
		// Header colors come from the google_colors array, and the header is registered as a UI
		// handler so it follows the pull.
		header.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
		header.setPtrFrameLayout(refresher);
		refresher.addPtrUIHandler(header);
		refresher.setPinContent(true);
		refresher.setForceBackWhenComplete(true);
		refresher.setPtrIndicator(new PtrIndicator() {

			@Override public void onUIRefreshComplete() {
				super.onUIRefreshComplete();

			}
		});
		// REFRESH mode enables only the pull-down gesture, so onLoadMoreBegin has nothing to do.
		refresher.setMode(PtrFrameLayout.Mode.REFRESH);
	}

	/**
	 * Returns the already built view when asked again, so lookups and listeners are set once per
	 * fragment instance and fields such as refresher and lvOfftimeSchedules keep pointing into
	 * that one view.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                   Bundle savedInstanceState) {
		if (mView != null) {
			return mView;
		}
		mView = inflater.inflate(R.layout.z_mgr_fr_account_details, container, false);
		refresher = mView.findViewById(R.id.refresher);
		setupRefresher();
		txtAppsBlocked = mView.findViewById(R.id.txt_apps_restricted);
		txtSilentCats = mView.findViewById(R.id.txt_silent_cat_names);
		txtCurrentDailyHourLimit = mView.findViewById(R.id.txt_daily_time_limit);
		txtFilterLevel = mView.findViewById(R.id.txt_filter_level);
		txtAllowed = mView.findViewById(R.id.txt_white_listed);
		txtBlocked = mView.findViewById(R.id.txt_black_listed);
		txtTimezone = mView.findViewById(R.id.txt_timezone);
		sbInet = mView.findViewById(R.id.sb_inet_toggler);
		// Starts unchecked without firing the listener; drawUi later sets the real state the same
		// way, so only a user flip reaches doInetChanged.
		sbInet.setCheckedImmediatelyNoEvent(false);
		sbInet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				doInetChanged(sbInet, isChecked);
			}
		});

		mView.findViewById(R.id.wr_off_time).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				goToOfftimeList();
			}
		});
		lvOfftimeSchedules = mView.findViewById(R.id.lv_offtime_schedules);
		btnAddSchedule = mView.findViewById(R.id.btn_add_offtime);
		btnAddSchedule.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Position -1 with a null schedule opens the schedule editor for a new entry.
				_onOfftimeScheduleClicked(-1, null);
			}
		});

		// The dialog opens only after the plan check confirms. The detail binder reads response
		// each time it is called, so DailyTimeLimitHolder.ready() refuses while a reload is in
		// progress.
		initToggler(R.id.clicker_daily_time_limit, true, "Daily Usage Time",
				new DailyTimeLimitHolder(new IValueListener<Pair<Boolean, Double>>() {

					@Override
					public void onValueChanged(Pair<Boolean, Double> value) {
						onDailyTimeLimitChanged(value.first, value.second);
					}
				}, new IValueBinder<ProfileDetailResponse.ProfileDetail>() {
                    @Override public ProfileDetailResponse.ProfileDetail getValue() {
                        return response != null ? response.profileDetail : null;
                    }
                }));


		// This overload passes no plan check, so the timezone picker opens for any plan as soon as
		// a detail is cached.
		initToggler(R.id.clicker_timezone, new TimezoneContentHolder(
				new IValueListener<TimezoneListResponse.Timezone>() {

					@Override
					public void onValueChanged(TimezoneListResponse.Timezone value) {
						onTimezoneChanged(value);
					}
				},
                new IValueBinder<ProfileDetailResponse.ProfileDetail>() {
                    @Override public ProfileDetailResponse.ProfileDetail getValue() {
                        return response == null ? null : response.profileDetail;
                    }
                }));

		// The holder reports the chosen range with its position; onFilterLevelChanged sends that
		// position plus one to the server.
		initToggler(R.id.clicker_filter_level, true, "Profile Age Range Filter",
				new FilterLevelHolder(new IValueBinder<ProfileDto>() {
					@Override
					public ProfileDto getValue() {
						return profileDtoBinder.getBoundValue();
					}
				}, new IValueListener<Pair<Integer, AgeRangeFilterResponse.Range>>() {
                    @Override
                    public void onValueChanged(Pair<Integer, AgeRangeFilterResponse.Range> value) {
                        onFilterLevelChanged(value);
                    }
                }));


		mView.findViewById(R.id.btn_filter_customize).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBtnFilterCustomizeClicked();
			}
		});


		mView.findViewById(R.id.clicker_app_restriction).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				onAppWebRestrictionClicked();
			}
		});

		mView.findViewById(R.id.clicker_notification_config).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				onNotificationConfigurationClicked();
			}
		});

		mView.findViewById(R.id.clicker_mdm_control).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				goToMdmDeviceList();
			}
		});

		mView.findViewById(R.id.clicker_gsafe_search).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				goToGoogleSafeSearch();
			}
		});


		// The field is assigned as part of the call, so onWhitelistItemAction can tell whether the
		// screen was built. Any change reported by the holder shows the banner and refetches both
		// lists to update the counts.
		initToggler(R.id.clicker_wlist, true, "Allowed/Blocked Websites",
				whiteBlackListHolder = new WhiteBlackListHolder(getFragmentManager(),
						new IValueListener<Pair<Boolean, ProfileWhilteListResponse.WhiteListItem>>
								() {

							@Override
							public void onValueChanged(
									Pair<Boolean, ProfileWhilteListResponse.WhiteListItem>
											value) {
								onValueUpdated();
								reloadWhiteList();
							}
						}, profileDtoBinder, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>[]>
						() {

					@Override
					public List<ProfileWhilteListResponse.WhiteListItem>[] getBoundValue() {
						// The holder gets the lists at the time it asks, null until
						// reloadWhiteList has succeeded once.
						return whiteListItems == null ? null : whiteListItems;
					}
				}));

		mView.findViewById(R.id.clicker_mdm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMdmControlClicked();
			}
		});

		// Runs 200 ms after inflation, so a load requested through startLoading before the view
		// existed happens once the views it draws into are in place.
		mView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (initLoader != null) {
					initLoader.load();
					initLoader = null;
				}
			}
		}, 200);


		NestedScrollView pageScroller = mView.findViewById(R.id.page_scroller);
		if (pageScroller != null) {
			// Holds a key while a finger is down: any event except UP or CANCEL adds it, and those
			// two clear it.
			final Map touches = new HashMap();
			pageScroller.setOnTouchListener(new View.OnTouchListener() {

				@Override public boolean onTouch(View view, MotionEvent motionEvent) {
					boolean catchUpMode = false;
					if (motionEvent.getAction() == MotionEvent.ACTION_UP
							|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
						touches.clear();
					} else {
						touches.put("t", true);
					}

					// Returning false leaves the scroll view to handle every touch normally; the
					// listener only records touch state.
					return catchUpMode;
				}
			});

			pageScroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

				@Override
				public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
				                           int oldScrollX, int oldScrollY) {
					// Collapses the slider only for scrolls that actually moved while a finger was
					// down; scroll changes with no touch in progress leave it as it is.
					if (scrollY == oldScrollY || touches.isEmpty()) {
						return;
					}
					tryToCollapse();
				}
			});
		}
		return mView;
	}

	/**
	 * Lets the user pick which app opens the Safe Search address taken from the string resource.
	 */
	private void openBrowserChooser() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.txt_uri_google_safe_search)));
		startActivity(Intent.createChooser(browserIntent,
				getString(R.string.txt_google_safe_search_browser_list_title)));
	}

	/**
	 * Shows the note first; the browser chooser opens only when the user confirms.
	 */
	private void goToGoogleSafeSearch() {
		String msg = getString(R.string.txt_note_google_safe_search);
		Utils.showAlert(getContext(), "Google Safe Search", msg, "Go to Google SafeSearch", new Utils.IConfirmable() {

			@Override public void onConfirm() {
				openBrowserChooser();
			}
		});
	}

	/**
	 * Passes the bound ProfileDto to the device list as JSON under the "json" extra.
	 */
	private void _goToMdmDeviceList() {
		Intent intent = new Intent(getFragmentActivity(), ZSafernetMdmDeviceListActivity.class);
		intent.putExtra("json", new Gson().toJson(profileDtoBinder.getBoundValue()));
		startActivity(intent);
	}

	/**
	 * Methods with a leading underscore do the work, and their plain-named wrapper calls them only
	 * from the confirm callback of Utils.checkPlan under a feature title; the notification, app
	 * restriction, schedule and filter customization editors follow the same pattern.
	 */
	private void goToMdmDeviceList() {
		Utils.checkPlan("Advanced Mobile Device Management", getFragmentActivity(),
				new Utils.IConfirmable() {

					@Override
					public void onConfirm() {
						_goToMdmDeviceList();
					}
				});
	}

	MdmControllerHolder mdmControllerHolder;

	/**
	 * Builds the controller once and reuses it; the Intent it reports is launched by enableMdm,
	 * and an OK result brings control back here through onActivityResult.
	 */
	private void onMdmControlClicked() {
		if (mdmControllerHolder == null) {
			mdmControllerHolder = new MdmControllerHolder(getFragmentActivity());
		}
		mdmControllerHolder.show(new IValueListener<Intent>() {
			@Override
			public void onValueChanged(Intent value) {
				enableMdm(value);
			}
		});
	}

	private void enableMdm(Intent value) {
		// The sheet is hidden before the launched screen takes over and is shown again when that
		// screen returns OK.
		mdmControllerHolder.hide();
		getFragmentActivity().startActivityForResult(value, 1111);
	}

	/**
	 * The slider belongs to the host activity's layout; a missing view fails the instanceof test,
	 * so the call then does nothing.
	 */
	private void tryToCollapse() {
		View expander = getFragmentActivity().findViewById(R.id.slider);
		if (expander instanceof ExpandableLayout) {
			if (((ExpandableLayout) expander).isExpanded()) {
				((ExpandableLayout) expander).collapse(true);
			}
		}
	}

	/**
	 * Needs both the detail and the age ranges before the sheet opens, and the notification holder
	 * is given the detail through a binder. The holder is built and attached to the activity once,
	 * then reused on every open.
	 */
	private void _onNotificationConfigurationClicked() {
		if (response == null || Space.storage.ageRangeFilterResponse == null
				|| Space.storage.ageRangeFilterResponse.ranges == null) {
			Toast.makeText(getFragmentActivity(), "Waiting for data...", Toast.LENGTH_LONG).show();
			return;
		}
		if (notifConfigHolder == null) {
			notifConfigHolder = new NotificationConfigHolder();
			notifConfigHolder.hold(getFragmentActivity());
		}
		notifConfigHolder.show(new IValueBinder<ProfileDto>() {

            @Override
            public ProfileDto getValue() {
                return profileDtoBinder.getBoundValue();
            }
        }, new IValueBinder<ProfileDetailResponse.ProfileDetail>() {
            @Override public ProfileDetailResponse.ProfileDetail getValue() {
                return response.profileDetail;
            }
        }, new IValueListener<NotificationConfigHolder.NotificationConfig>() {
            @Override
            public void onValueChanged(NotificationConfigHolder.NotificationConfig value) {
                onValueUpdated();
                onSilentNotifSaved(value);
            }
        });
	}

	private void onNotificationConfigurationClicked() {
		Utils.checkPlan("Notifications", getFragmentActivity(), new Utils.IConfirmable() {

			@Override
			public void onConfirm() {
				_onNotificationConfigurationClicked();
			}
		});
	}

	/**
	 * Only the silent flag and category ids are set, so drawSilentCatsAndAppsBlocked redraws the
	 * categories line from what was just saved without another request.
	 */
	private void onSilentNotifSaved(NotificationConfigHolder.NotificationConfig value) {
		SilentCatsAndAppBlockedResponse response = new SilentCatsAndAppBlockedResponse();
		response.silentCatIds = value.catIds;
		response.silent = value.silent;
		drawSilentCatsAndAppsBlocked(response);
	}

	private void _onAppWebRestrictionClicked() {
		if (appWebRestrictionHolder == null) {
			appWebRestrictionHolder = new AppWebRestrictionHolder();
			appWebRestrictionHolder.hold(getFragmentActivity());
		}
		appWebRestrictionHolder.show(new IValueBinder<ProfileDto>() {

            @Override
            public ProfileDto getValue() {
                return profileDtoBinder.getBoundValue();
            }
        }, new IValueListener<List<AppsRestrictionsResponse.AppRestriction>>() {

            @Override
            public void onValueChanged(List<AppsRestrictionsResponse.AppRestriction> value) {
                onValueUpdated();
                onAppBlockedListSaved(value);
            }
        });
	}

	private void onAppWebRestrictionClicked() {
		Utils.checkPlan("Allowed/Blocked Apps", getFragmentActivity(), new Utils.IConfirmable() {
			@Override
			public void onConfirm() {
				_onAppWebRestrictionClicked();
			}
		});
	}

	/**
	 * Carries only the app list, so only the blocked-apps line is redrawn from the saved list.
	 */
	private void onAppBlockedListSaved(List<AppsRestrictionsResponse.AppRestriction> value) {
		SilentCatsAndAppBlockedResponse r = new SilentCatsAndAppBlockedResponse();
		r.apps = value;

		drawSilentCatsAndAppsBlocked(r);
	}

	/**
	 * Shows the banner, and refetches the lists only when the screen and its site list holder were
	 * built.
	 */
	public void onWhitelistItemAction(ProfileWhilteListResponse.WhiteListItem item) {
		onValueUpdated();
		if (whiteBlackListHolder != null) {
			reloadWhiteList();
		}
	}

	/**
	 * Runs from drawUi after each detail reply and from goToOfftimeList when no adapter is set. A
	 * missing detail shows a toast; a null schedule list returns before the adapter and the
	 * current-schedule line are set, leaving them as they were.
	 */
	private void setupOfftimeSchedules() {
		if (response == null || response.profileDetail == null) {
			Toast.makeText(getFragmentActivity(), "Data loading ...", Toast.LENGTH_SHORT).show();
			return;
		}
		if (response.profileDetail.schedules == null) {
			return;
		}
		adapter = new UIArrayAdapter<ProfileDetailResponse.Schedule>(getFragmentActivity(),
				R.layout.z_mgr_fr_off_time_list_item, response.profileDetail.schedules);
		adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDetailResponse.Schedule>() {
			@Override
			public int[] getViewIds(int index, ProfileDetailResponse.Schedule data, View label) {
				return new int[]{android.R.id.title, R.id.txt_schedule_start, R.id.txt_schedule_end,
						R.id.sb_daily_limit_toggler, R.id.days, R.id.clicker_daily_schedule};
			}

			@Override
			public void doLabel(final int position, UIArrayAdapter.UIViewHolder h, View label,
			                    ViewGroup parent, final ProfileDetailResponse.Schedule data,
			                    List<ProfileDetailResponse.Schedule> allData) {
				// views are looked up by their index in getViewIds()
				TextView t = h.getViewById(0);
				t.setText(data.title);
				t = h.getViewById(1);
				// The first pair holds the start and end times in that order, shown in 12-hour
				// form by Utils.time12.
				String[] vals = data.getFirstValue();
				Utils.log(data.title + "," + vals[0] + "," + vals[1]);
				t.setText(Utils.time12(vals[0]));
				t = h.getViewById(2);
				t.setText(Utils.time12(vals[1]));
				final SwitchButton sb = h.getViewById(3);
				// Sets the row state without firing a listener, so binding or rebinding a row
				// sends no request.
				sb.setCheckedImmediatelyNoEvent(data.active == 1);
				sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Guards a 400 ms window: the first change in it schedules one request, later
					// flips in the window are dropped, and the request reads the switch state when
					// it runs. Flipping on and then off within 400 ms therefore sends a single
					// request with active 0.
					private boolean checking = false;
					private boolean val;

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (checking) {
							return;
						}
						checking = true;
						sb.postDelayed(new Runnable() {

							@Override
							public void run() {
								onTogglerStateChanged(sb, data, sb.isChecked(), "");
								checking = false;
							}
						}, 400);
					}
				});
				t = h.getViewById(4);
				t.setText(data.getEnabledDayes(true, 2));
				h.getViewById(5)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The clickable row area opens the editor for this schedule at
								// this position.
								_onOfftimeScheduleClicked(position, data);
							}
						});
			}
		});
		lvOfftimeSchedules.setAdapter(adapter);
		lvOfftimeSchedules.setOnItemClickListener(
				new UIRecyclerListView.OnItemClickListener<ProfileDetailResponse.Schedule>() {

					@Override
					public void onItemClicked(int index, ProfileDetailResponse.Schedule data) {
						_onOfftimeScheduleClicked(index, data);
					}
				});

		setupCurrentSchedule();
	}

	/**
	 * The profile's timezone gives today's day name, lowercased, which is the key for isSet and
	 * get, so a day name of "Monday" becomes "monday"; the first schedule in list order that is
	 * set for today is shown. Needs a cached detail with a schedule list and a bound ProfileDto,
	 * which both callers have.
	 */
	private void setupCurrentSchedule() {
		final String today = Utils.getToday(profileDtoBinder.getBoundValue().timezone).toLowerCase();
		ProfileDetailResponse.Schedule current =
				Utils.findFirst(response.profileDetail.schedules,
						new Utils.IFilter<ProfileDetailResponse.Schedule>() {
							@Override
							public boolean accept(ProfileDetailResponse.Schedule x) {
								return x.isSet(today);
							}
						});
		TextView txt = mView.findViewById(R.id.txt_current_schedule);
		if (current != null) {
			// The pair for today holds start and end, shown in 12-hour form around a bar.
			String[] vals = current.get(today);
			String start = Utils.time12(vals[0]);
			String end = Utils.time12(vals[1]);
			txt.setText(current.title + ": " + start + " | " + end);
		} else {
			txt.setText("No schedule for today");
		}
	}

	/**
	 * Opens the schedule editor from OffTimeFragment in a sheet; the row position and original
	 * schedule are kept in the callback so the reply can update that exact entry.
	 */
	private void __onOfftimeScheduleClicked(final int position,
	                                        final ProfileDetailResponse.Schedule schedule) {
		showDialog(new OffTimeFragment.DailyScheduleHolder(getFragmentManager(),
				getFragmentActivity(), new IValueBinder<ProfileDetailResponse.ProfileDetail>() {

			@Override
			public ProfileDetailResponse.ProfileDetail getValue() {
				return response == null ? null : response.profileDetail;
			}
		}, new IValueBinder<ProfileDetailResponse.Schedule>() {

			@Override
			public ProfileDetailResponse.Schedule getValue() {
				return schedule;
			}
		}, new IValueListener<SetProfileScheduleRuleReq>() {
			@Override
			public void onValueChanged(SetProfileScheduleRuleReq value) {
				onDailyScheduleChanged(position, value, schedule);
			}
		}));
	}

	/**
	 * Passes the callbacks to Utils.checkPlan in the order given; callers put the action first.
	 */
	private void checkPlan(String featureTitle, Context context, Utils.IConfirmable... callbacks) {
		Utils.checkPlan(featureTitle, context, callbacks);
	}

	private void _onOfftimeScheduleClicked(final int position,
	                                       final ProfileDetailResponse.Schedule schedule) {
		checkPlan("Off Time Schedule", getFragmentActivity(), new Utils.IConfirmable() {

			@Override
			public void onConfirm() {
				__onOfftimeScheduleClicked(position, schedule);
			}
		}, new Utils.IConfirmable() {

			@Override public void onConfirm() {
				//do nothing
			}
		});
	}

	/**
	 * req.type decides the change to the cached list: 2 removes the original schedule, 1 copies
	 * the server's schedule into the original object in place, and any other value appends the
	 * server's schedule. Redrawing follows, then the current-schedule line is recomputed, since
	 * the change may affect today.
	 */
	private void onDailyScheduleChanged(final int position, final SetProfileScheduleRuleReq req,
	                                    final ProfileDetailResponse.Schedule originalSchedule) {
		Utils.log("REQ-TYPE: " + req.type);
		RemoteEndpointFactory.create(getActivity())
				.doUpdateProfileRule(profileDtoBinder.getBoundValue(), req, new IResponseHandler<ScheduleChangeResponse>() {
					@Override
					public void onStarted() {

					}

					@Override
					public void onSuccess(ScheduleChangeResponse response) {
						if (response == null || !response.isSuccessful()) {
							// A null or refused reply goes through onFailure, so both end in the
							// same toast with the server message or "No response".
							onFailure(-1, new Exception(response == null ? "No response" : response.message));
							return;
						}
						// Example: a type 1 reply for position 3 fills that object and redraws
						// only row 3; a type 2 reply for position 3 removes it and redraws the
						// whole list.
						if (req.type == 2) {
							AccountFragment.this.response.profileDetail.schedules.remove(originalSchedule);
						} else {
							if (req.type == 1) {
								Utils.fill(response.schedule, originalSchedule);
							} else {
								AccountFragment.this.response.profileDetail.schedules
										.add(response.schedule);
							}
						}
						onValueUpdated();
						if (lvOfftimeSchedules.getAdapter() != null) {
							// -1 comes from the add button and means a new schedule with no row
							// yet, and a deletion shifts the rows below, so in both cases the
							// whole list is refreshed.
							if (position != -1 && req.type != 2) {
								lvOfftimeSchedules.notifyDataChanged(position);
							} else {
								lvOfftimeSchedules.notifyDataChanged();
							}
						} else {
							Toast.makeText(getFragmentActivity(), "No Adapter", Toast.LENGTH_LONG).show();
						}

						setupCurrentSchedule();
					}

					@Override
					public void onFailure(int statusCode, Throwable e) {
						Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
	}

	private ImageView imgOfftimeArrow;

	/**
	 * Animates from the arrow's current angle to the target in 200 ms, so repeated taps start from
	 * wherever the previous animation left it.
	 */
	private void rotateArrow(float degree) {
		if (imgOfftimeArrow == null) {
			imgOfftimeArrow = mView.findViewById(R.id.img_arrow_offtime);
		}
		float curRotation = imgOfftimeArrow.getRotation();
		ObjectAnimator objectAnimator =
				ObjectAnimator.ofFloat(imgOfftimeArrow, "rotation", curRotation, degree);
		objectAnimator.setDuration(200);
		objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		objectAnimator.start();
	}

	/**
	 * The first tap has no adapter yet and only builds the list; later taps toggle the wrapper and
	 * turn the arrow to 270 degrees when collapsing an expanded list and to 360 when expanding.
	 */
	private void goToOfftimeList() {
		if (wrOfftimeList == null) {
			wrOfftimeList = mView.findViewById(R.id.wr_z_mgr_vertical_recycler_lv);
		}
		if (lvOfftimeSchedules.getAdapter() == null) {
			setupOfftimeSchedules();
		} else {
			float angle = 360;
			if (wrOfftimeList.isExpanded()) {
				angle = 270;
			}
			wrOfftimeList.toggle(true);
			rotateArrow(angle);
		}
	}

	/*************************************
	 * action handlers
	 *************************************/

	private void _doInetChanged(final boolean val) {
		// Sends 1 or 0; the bound ProfileDto is updated only after the server accepts it. Any
		// failure, including a refusal or an empty reply, puts the switch back to its previous
		// state without firing the listener, so no second request follows.
		final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
		final ProfileDto profileDto = profileDtoBinder.getBoundValue();
		endpoint.doSetInternetProfile(profileDto, val ? 1 : 0,
				new IResponseHandler<ApiBaseResponse>() {
					@Override
					public void onStarted() {

					}

					@Override
					public void onSuccess(ApiBaseResponse response) {
						if (response != null) {
							if (!response.isSuccessful()) {
								onFailure(response.status, new Exception(response.message));
							} else {
								profileDto.internet = (val ? 1 : 0);
								onValueUpdated();
							}
						} else {
							onFailure(-1, new Exception("No data"));
						}
					}

					@Override
					public void onFailure(int statusCode, Throwable e) {
						sbInet.setCheckedImmediatelyNoEvent(!val);
						Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * The second callback puts the switch back to its previous state 250 ms later, again without
	 * an event.
	 */
	private void doInetChanged(final SwitchButton sb, final boolean val) {
		checkPlan("Profile Internet On/Off", getFragmentActivity(), new Utils.IConfirmable() {

			@Override public void onConfirm() {
				_doInetChanged(val);
			}
		}, new Utils.IConfirmable() {

			@Override public void onConfirm() {
				sb.postDelayed(new Runnable() {

					@Override
					public void run() {
						sb.setCheckedNoEvent(!val);
					}
				}, 250);
			}
		});
	}

	/**
	 * Skips the request when nothing changed: with cached dailyHours 2.0 and unlimitedUsage "1", a
	 * change of (true, 2.0) returns here, while (false, 2.0) is still sent.
	 */
	private void _onDailyTimeLimitChanged(final boolean unlimited, final double hours) {
		if (response != null && response.profileDetail != null
				&& Utils.in(hours, response.profileDetail.dailyHours)) {
			// The inner call turns the cached flag into a boolean, true only for "1", which the
			// outer call compares with the new flag.
			if (Utils.in(unlimited,
					Utils.in(response.profileDetail.unlimitedUsage, "1"))) {
				return;
			}
		}
		RemoteEndpointFactory.create(getActivity())
				.doSetProfileConfig(profileDtoBinder.getBoundValue(), unlimited, hours,
                    new IResponseHandler<ApiBaseResponse>() {
						@Override
						public void onStarted() {

						}

						@Override
						public void onSuccess(ApiBaseResponse response) {
							if (response != null && response.isSuccessful()) {
								if (AccountFragment.this.response != null
										&& AccountFragment.this.response.profileDetail != null) {
									AccountFragment.this.response.profileDetail.dailyHours = hours;
                                    // Both the cached detail and the bound ProfileDto get the new
                                    // values, so later readers of either see the same limit.
                                    profileDtoBinder.getBoundValue().dailyHours=hours;
									AccountFragment.this.response.profileDetail.unlimitedUsage =
											unlimited ? "1" : "0";
                                    profileDtoBinder.getBoundValue().unlimitedUsage = AccountFragment.this.response.profileDetail.unlimitedUsage;
								}
								// Hours become whole seconds for formatting, so 2.5 hours is 9000
								// seconds; an unlimited choice shows "Unlimited" whatever the
								// hours.
								String dailyHoursStr = Utils.toTimeFormat((long) (hours * 3600));
								if (unlimited) {
									dailyHoursStr = "Unlimited";
								}
								txtCurrentDailyHourLimit.setText("Current limit: " + dailyHoursStr);
								onValueUpdated();
							} else {
								onFailure(-1, new Exception("No response"));
							}
						}

						@Override
						public void onFailure(int statusCode, Throwable e) {

						}
					});
	}

	private void onDailyTimeLimitChanged(final boolean unlimited, final double hours) {
		checkPlan("Daily Usage Time", getFragmentActivity(), new Utils.IConfirmable() {

			@Override
			public void onConfirm() {
				_onDailyTimeLimitChanged(unlimited, hours);
			}
		});
	}

	/**
	 * Sends nothing when the chosen zone's full name matches the cached one, ignoring case. On
	 * success the cached detail and the timezone label take the new name.
	 */
	private void onTimezoneChanged(final TimezoneListResponse.Timezone value) {
		if (response != null && response.profileDetail != null
				&& response.profileDetail.timeZone.equalsIgnoreCase(value.full)) {
			return;
		}
		RemoteEndpointFactory.create(getActivity())
				.doSetProfileConfig(profileDtoBinder.getBoundValue(), value,
						new IResponseHandler<ApiBaseResponse>() {
							@Override
							public void onStarted() {

							}

							@Override
							public void onSuccess(ApiBaseResponse response) {
								if (response != null && response.isSuccessful()) {
									if (AccountFragment.this.response != null
											&& AccountFragment.this.response.profileDetail != null) {
										AccountFragment.this.response.profileDetail.timeZone = value
												.full;
									}
									txtTimezone.setText(value.full);
									onValueUpdated();
								} else {
									onFailure(-1, new Exception("No response"));
								}
							}

							@Override
							public void onFailure(int statusCode, Throwable e) {
								Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
	}

	/**
	 * Only the title, active flag, id and type 1 are sent. On success the server's schedule is
	 * copied into the row's object and drawUi redraws the whole screen, which also rebuilds the
	 * schedule adapter; on failure the switch goes back without an event.
	 */
	private void onTogglerStateChanged(final SwitchButton toggler,
	                                   final ProfileDetailResponse.Schedule schedule,
	                                   final boolean on, final String titleDefault) {
		IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
		SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
		req.title = schedule != null ? schedule.title : titleDefault;
		req.active = (on ? 1 : 0);
		// The only caller passes the schedule bound to a row.
		req.id = schedule.id;
		req.type = 1;
		endpoint.doUpdateProfileRule(profileDtoBinder.getBoundValue(), req,
				new IResponseHandler<ScheduleChangeResponse>() {
					@Override
					public void onStarted() {

					}

					@Override
					public void onSuccess(ScheduleChangeResponse response) {
						if (response == null || !response.isSuccessful()) {
							onFailure(-1, new Exception(response == null ? "No response" : response.message));
							return;
						}
						if (schedule == null) {
							ProfileDetailResponse.Schedule s =
									new ProfileDetailResponse.Schedule();
							Utils.fill(response.schedule, s);
							AccountFragment.this.response.profileDetail.schedules.add(s);
						} else {
							Utils.fill(response.schedule, schedule);
						}
						// drawUi is given the cached reply again, so it re-copies the detail into
						// the bound ProfileDto and rebuilds the schedule list.
						drawUi(AccountFragment.this.response);
						onValueUpdated();
					}

					@Override
					public void onFailure(int statusCode, Throwable e) {
						toggler.setCheckedNoEvent(!on);
						Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
	}


	/**
	 * Loads only when nothing is cached, so returning to this screen keeps the shown data;
	 * firstLoad keeps a pull from starting a second load until this one ends.
	 */
	@Override public void onSelected() {
		super.onSelected();
		if (response == null) {
			firstLoad = true;
			startLoading();
		}
		if (mView != null) {
			doFilterLevelUiNormalize();
		}
	}

	/**
	 * Clears every cached value first, so ready() and the holder readiness checks report false
	 * until new data arrives. The loader runs now if the fragment is attached, and otherwise from
	 * the delayed runnable in onCreateView.
	 */
	private void startLoading() {
		response = null;
		shDailyTime = shBedTime = null;
		whiteListItems = null;
		initLoader = new IInitLoader() {
			@Override
			public void load() {

				// The response was just nulled, so this draws the "~" placeholders and clears the
				// schedule list.
				drawUi(response);
				final IRemoteEndpoint endpoint =
						RemoteEndpointFactory.create(getActivity());
				endpoint.getProfileDetail(profileDtoBinder.getBoundValue(),
						new IResponseHandler<ProfileDetailResponse>() {
							@Override
							public void onStarted() {
								// The detail request's start shows the pull-to-refresh spinner,
								// which the age-range chain later stops.
								refresher.autoRefresh();
							}

							@Override
							public void onSuccess(ProfileDetailResponse response) {
								if (response != null && response.isSuccessful()) {
									drawUi(response);
								}
							}

							@Override
							public void onFailure(int statusCode, Throwable e) {

							}
						});
				// The site lists load alongside the detail, so their counts may be drawn before or
				// after it.
				reloadWhiteList();

				// The age ranges go into Space.storage, shared with the holders, before the
				// silent-category request runs, because category names are looked up in these
				// ranges.
				endpoint.getAgeRangeFilterList(new IResponseHandler<AgeRangeFilterResponse>() {
					@Override
					public void onStarted() {

					}

					@Override
					public void onSuccess(AgeRangeFilterResponse response) {
						if (response != null && response.isSuccessful()) {
							Space.storage.ageRangeFilterResponse = response;
						}
						// Runs even when the age-range reply was refused, so the spinner still
						// ends.
						loadSilentCatsAppBlocked();
					}

					@Override
					public void onFailure(int statusCode, Throwable e) {
						// A failure here ends the loading state, since the silent-category request
						// that would otherwise end it is not made.
						firstLoad = false;
						refresher.refreshComplete();
					}
				});
			}
		};
		if (isAdded()) {
			initLoader.load();
		}
	}

	/**
	 * Also rerun after a filter-level change or customization. Success and failure both end the
	 * spinner and firstLoad; only success redraws.
	 */
	private void loadSilentCatsAppBlocked() {
		RemoteEndpointFactory.create(getFragmentActivity())
				.getSilentCatsAndAppBlockedList(profileDtoBinder.getBoundValue(),
						new IResponseHandler<SilentCatsAndAppBlockedResponse>() {
							@Override
							public void onStarted() {

							}

							@Override
							public void onSuccess(SilentCatsAndAppBlockedResponse response) {
								firstLoad = false;
								refresher.refreshComplete();
								drawSilentCatsAndAppsBlocked(response);
							}

							@Override
							public void onFailure(int statusCode, Throwable e) {
								firstLoad = false;
								refresher.refreshComplete();
							}
						});
	}

	private void drawSilentCatsAndAppsBlocked(SilentCatsAndAppBlockedResponse response) {
        List<AppsRestrictionsResponse.AppRestriction> appList = response.apps;
        List<Long> blockedCatIds = response.silentCatIds;
		// Each save passes only its own part: a null part leaves its line as it is.
		if (appList != null) {
			List<String> names = new LinkedList<>();
			for (AppsRestrictionsResponse.AppRestriction app : appList) {
				// An access of 1 means allowed.
				if (!Utils.in(app.access, 1)) names.add(app.name);
			}
			// The blocked names are joined with ", "; an empty list gives an empty label.
			txtAppsBlocked.setText(TextUtils.join(", ", names));
		}
		// The names come from the age ranges, which are not kept when their request failed.
		if (blockedCatIds != null && Space.storage.ageRangeFilterResponse != null) {
			// Every age range lists the same categories, so a name is taken once.
			Set<String> names = new LinkedHashSet<>();
			for (AgeRangeFilterResponse.Range range : Space.storage.ageRangeFilterResponse.ranges) {
				for (AgeRangeFilterResponse.Category cat : range.categories) {
					// The id is boxed to Long because List<Long>.contains compares with equals,
					// and an Integer is never equal to a Long.
					if (blockedCatIds.contains(Long.valueOf(cat.id))) names.add(cat.title);
				}
			}
			txtSilentCats.setText(TextUtils.join(", ", names));
		}
	}

	/**
	 * Failures leave the earlier lists and labels in place.
	 */
	private void reloadWhiteList() {
		IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
		endpoint.getProfileWhilteList(profileDtoBinder.getBoundValue(),
				new IResponseHandler<ProfileWhilteListResponse>() {
					@Override
					public void onStarted() {

					}

					@Override
					public void onSuccess(ProfileWhilteListResponse response) {
						if (response != null && response.isSuccessful()) {
							AccountFragment.this.whiteListItems =
									response.split(new Utils.IFilter<ProfileWhilteListResponse.WhiteListItem>() {
										@Override
										public boolean accept(ProfileWhilteListResponse.WhiteListItem x) {
											return "allow".equals(x.action);
										}
									}, new Utils.IFilter<ProfileWhilteListResponse.WhiteListItem>() {
										@Override
										public boolean accept(ProfileWhilteListResponse.WhiteListItem x) {
											return "block".equals(x.action);
										}
									});
							// Counts are redrawn only after a successful reply has replaced both
							// lists.
							drawWhiteListSum();
						}
					}

					@Override
					public void onFailure(int statusCode, Throwable e) {

					}
				});
	}

	/**
	 * Always clears the cached detail; only with justLoad true is a new load started, so with
	 * false ready() stays false until something else loads.
	 */
	@Override public void notifyProfileChanged(boolean justLoad) {

		response = null;
		if (justLoad) {
			startLoading();
		}
		if (mView != null) {
			doFilterLevelUiNormalize();
		}
	}

	/**
	 * Makes the filter row clickable and shows the customize button each time the screen is
	 * selected or the profile changes.
	 */
	private void doFilterLevelUiNormalize() {
		ProfileDto dto = profileDtoBinder.getBoundValue();
		View wrFilterLevel = mView.findViewById(R.id.clicker_filter_level);
		View btnFilterCustomize = mView.findViewById(R.id.btn_filter_customize);
		wrFilterLevel.setClickable(true);
		btnFilterCustomize.setVisibility(View.VISIBLE);
	}

	/**
	 * Each count fills the first argument of its MessageFormat pattern; with 3 allowed and 0
	 * blocked items the two labels show 3 and 0. Called only after whiteListItems was set.
	 */
	private void drawWhiteListSum() {
		int wSize = whiteListItems[0].size();
		int bSize = whiteListItems[1].size();
		txtAllowed.setText(MessageFormat.format(getString(R.string.ppt_white_list), wSize));
		txtBlocked.setText(MessageFormat.format(getString(R.string.ppt_black_list), bSize));
	}

	/**
	 * Stores r first, so every later read of response, including holders and save handlers, sees
	 * this reply.
	 */
	private void drawUi(ProfileDetailResponse r) {
		response = r;
		Utils.log("RES: " + new Gson().toJson(r));
		// A null reply resets each label to "~", unchecks the switch without an event and drops
		// the schedule adapter, so the next tap on the off-time row rebuilds it.
		if (r == null) {
			txtCurrentDailyHourLimit.setText("~");
			txtFilterLevel.setText("~");
			txtTimezone.setText("~");
			txtAllowed.setText("~");
			txtBlocked.setText("~");
			sbInet.setCheckedNoEvent(false);

			lvOfftimeSchedules.setAdapter(null);
			lvOfftimeSchedules.notifyDataChanged();
			drawUi(null, null);
			return;
		}
		ProfileDetailResponse.ProfileDetail detail = r.profileDetail;
		try {
			// Copies the detail's fields into the bound ProfileDto, so code reading that DTO sees
			// the loaded values; a failing copy is ignored and the labels are still drawn.
			Utils.fill(detail, profileDtoBinder.getBoundValue());
		} catch (Exception ex) {

		}
		//current daily Limit;
		String dailyHoursStr = Utils.toTimeFormat((long) (detail.dailyHours * 3600));
		// An empty flag counts as unlimited as well as "1". Otherwise hours turn into seconds for
		// the label, so 1.5 hours is 5400 seconds.
		if (Utils.isEmptyString(detail.unlimitedUsage)
				|| Utils.in(detail.unlimitedUsage, "1")) {
			dailyHoursStr = "Unlimited";
		}
		txtCurrentDailyHourLimit.setText("Current limit: " + dailyHoursStr);
		//Filter Level
		ProfileDetailResponse.Role role = null;
		if (detail.role != null) {
			role = detail.role;
		}
		// A role with its own category list is shown with "/ Customized" after its title; no role
		// leaves the label empty.
		if (role != null) {
			txtFilterLevel.setText(role.title);
			if (role.categories != null && !role.categories.isEmpty()) {
				txtFilterLevel.setText(role.title + "/ Customized");
			}
		} else
			txtFilterLevel.setText("");

		//Timezone
		txtTimezone.setText(r.profileDetail.timeZone);

		// Set without an event, so drawing never sends an internet change.
		sbInet.setCheckedNoEvent(r.profileDetail.internet == 1);

		drawUi(null, null);
		// Every drawn reply rebuilds the schedule list and the current-schedule line from its
		// schedules.
		setupOfftimeSchedules();
	}

	private void drawUi(ProfileDetailResponse.Schedule daily, ProfileDetailResponse.Schedule bedTime) {
	}


	/**
	 * Redraws from the cached reply and refetches the silent categories and blocked apps.
	 */
	private void onFilterLevelCustomized(ProfileDetailResponse.Role role) {
		onValueUpdated();
		drawUi(response);
		loadSilentCatsAppBlocked();
	}


	/**
	 * Refuses until the age ranges are stored. The sheet opens 200 ms later; its holder is built
	 * once and reused.
	 */
	private void _onBtnFilterCustomizeClicked() {
		if (Space.storage.ageRangeFilterResponse == null) {
			Toast.makeText(getFragmentActivity(),
					"Waiting for data loading ...", Toast.LENGTH_LONG).show();
			return;
		}
		mView.postDelayed(new Runnable() {
			@Override public void run() {
				if (custimizeAgeFilterHolder == null) {
					custimizeAgeFilterHolder = new CustomizeAgeFilterHolder();
					custimizeAgeFilterHolder.hold(getFragmentActivity());
				}
				// Expects a cached detail with a role whose roleId parses as an integer;
				// Integer.valueOf throws otherwise.
				int suggestionRoleId = Integer.valueOf(response.profileDetail.role.roleId);
				custimizeAgeFilterHolder.show(suggestionRoleId,
						new IValueBinder<ProfileDto>() {
							@Override public ProfileDto getValue() {
								return profileDtoBinder.getBoundValue();
							}
						}, new IValueBinder<ProfileDetailResponse.Role>() {
							@Override public ProfileDetailResponse.Role getValue() {
								return response.profileDetail.role;
							}
						}, new IValueListener<ProfileDetailResponse.Role>() {
							@Override public void onValueChanged(
									ProfileDetailResponse.Role value) {
								onFilterLevelCustomized(value);
							}
						});
			}
		}, 200);
	}

	private void onBtnFilterCustomizeClicked() {
		Utils.checkPlan("Age Range Filter Customization", getFragmentActivity(),
				new Utils.IConfirmable() {
					@Override public void onConfirm() {
						_onBtnFilterCustomizeClicked();
					}
				});
	}

	/**
	 * Changes the cached role's title and id to the chosen range, so redraws and the customize
	 * sheet use the new level. Needs a cached detail with a role.
	 */
	private void setFilterLevel(AgeRangeFilterResponse.Range range) {
		txtFilterLevel.setText(range.title);
		response.profileDetail.role.title = range.title;
		response.profileDetail.role.roleId = range.id;
	}

	/**
	 * A range with id "custom" sends nothing. Otherwise the zero-based position goes to the server
	 * plus one, so the first range is sent as level 1.
	 */
	private void onFilterLevelChanged(Pair<Integer, AgeRangeFilterResponse.Range> value) {
		final AgeRangeFilterResponse.Range range = value.second;
		if (!Utils.in(range.id, "custom")) {
			// The label shows a placeholder until the server replies. setFilterLevel shows the new
			// title; a refusal or failure puts the earlier label back.
			final CharSequence shown = txtFilterLevel.getText();
			txtFilterLevel.setText(" ... ");
			RemoteEndpointFactory.create(getActivity())
					.doSetFilterLevel(profileDtoBinder.getBoundValue(), value.first + 1,
							new IResponseHandler<ApiBaseResponse>() {
								@Override
								public void onStarted() {

								}

								@Override
								public void onSuccess(ApiBaseResponse response) {
									if (response == null || !response.isSuccessful()) {
										onFailure(-1, new Exception(response == null ? "No response" : response.message));
										return;
									}
									// Only an accepted reply changes the cached role and refetches
									// silent categories and blocked apps.
									setFilterLevel(range);
									onValueUpdated();
									loadSilentCatsAppBlocked();
								}

								@Override
								public void onFailure(int statusCode, Throwable e) {
									txtFilterLevel.setText(shown);
									Toast.makeText(getFragmentActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
		}
	}

	private void initToggler(int id, DlgContentHolder holder) {
		initToggler(id, false, "", holder);
	}

	/**
	 * With checkFreemium false the dialog opens straight away and the feature title is unused.
	 */
	private void initToggler(int id, final boolean checkFreemium, final String feature,
	                         final DlgContentHolder holder) {
		mView.findViewById(id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkFreemium) {
					checkPlan(feature, getFragmentActivity(), new Utils.IConfirmable() {

						@Override
						public void onConfirm() {
							showDialog(holder);
						}
					});
				} else {
					showDialog(holder);
				}
			}
		});
	}

	/**
	 * Lists the stored age ranges and reports the chosen one with its position, then closes the
	 * sheet.
	 */
	private class FilterLevelHolder extends DlgContentHolder {

		IValueListener<Pair<Integer, AgeRangeFilterResponse.Range>> valueListener;
		private IValueBinder<ProfileDto> profileDtoBinder;
		private int selectedPosition;
		ListView lv;
		private UIArrayAdapter<AgeRangeFilterResponse.Range> adapter;

		FilterLevelHolder(IValueBinder<ProfileDto> profileDtoBinder,
		                  IValueListener<Pair<Integer, AgeRangeFilterResponse.Range>> valueListener) {

			this.valueListener = valueListener;
			this.profileDtoBinder = profileDtoBinder;
		}

		@Override protected void inflate() {

			view = LayoutInflater.from(context)
					.inflate(R.layout.z_mgr_fr_account_filter_level, null, false);
			lv = view.findViewById(android.R.id.list);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

					AgeRangeFilterResponse.Range item = adapter.getItem(i);
					// A range whose position was set, not -1, reports that position, otherwise the
					// row index. For admins the list is filtered, so a range that was fifth in the
					// full list reports 4 even from row 0.
					if (item.position != -1) {
						valueListener.onValueChanged(new Pair<>(item.position, item));
					} else {
						valueListener.onValueChanged(new Pair<>(i, item));
					}
					binder.dismiss();
				}
			});
			setup();
		}

		private void setup() {
			AgeRangeFilterResponse r = Utils.copy(Space.storage.ageRangeFilterResponse);
			List<AgeRangeFilterResponse.Range> ranges = r.ranges;
			// For admin profiles only ranges with id "5" or "6" are listed. Each range seen by the
			// filter gets its index in the full list as position before the test, so positions
			// follow the unfiltered order.
			if (profileDtoBinder.getValue().isAdmin()) {
				ranges = Utils.filter(ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {

					int pos = 0;

					@Override
					public boolean accept(AgeRangeFilterResponse.Range x) {
						x.position = pos++;
						return Utils.in(x.id, "5", "6");
					}
				});
			}
			adapter = new UIArrayAdapter<AgeRangeFilterResponse.Range>((Activity) context,
					android.R.layout.simple_list_item_1, ranges);
			adapter.setProvider(
					new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Range>() {
						@Override
						public int[] getViewIds(int index,
						                        AgeRangeFilterResponse.Range data,
						                        View label) {
							return new int[]{android.R.id.text1};
						}

						@Override
						public void doLabel(int index, UIArrayAdapter.UIViewHolder h,
						                    View label, ViewGroup parent,
						                    AgeRangeFilterResponse.Range data,
						                    List<AgeRangeFilterResponse.Range> allData) {
							TextView t = h.getViewById(0);
							t.setText(data.title);
						}
					});
			lv.setAdapter(adapter);
		}

		/**
		 * Opens only once startLoading has stored the age ranges; otherwise showDialog shows
		 * reasonForNotReady.
		 */
		@Override public boolean ready() {
			return Space.storage.ageRangeFilterResponse != null;
		}

		@Override protected Object getValue() {
			return selectedPosition;
		}
	}


	/**
	 * Shows the cached timezone and a server list of zones; the chosen zone goes to the listener
	 * and the sheet closes. The list is fetched again each time showDialog inflates the holder.
	 */
	public static class TimezoneContentHolder extends DlgContentHolder {

		IValueListener<TimezoneListResponse.Timezone> valueListener;
		private IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinder;
		View loaderView;
		private ListView lv;

		TimezoneContentHolder(IValueListener<TimezoneListResponse.Timezone> valueListener,
		                      IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinder) {
			this.valueListener = valueListener;
			this.valueBinder = valueBinder;
		}

		/**
		 * Sheet height is 60 percent of the panel activity's height, so 1000 px gives 600; any
		 * other host gets 0.
		 */
		@Override protected int getViewHeight() {
			int h = 0;
			if (context instanceof SafernetMgrParentControlMemberPanelActivity) {
				h = (int) (((SafernetMgrParentControlMemberPanelActivity) context).getHeight() * .6);
			}
			return h;
		}

		@Override public boolean ready() {
			return valueBinder.getValue() != null;
		}

		@Override protected void inflate() {
			view = LayoutInflater.from(context)
					.inflate(R.layout.z_mgr_fr_account_timezone, null, false);
			lv = view.findViewById(android.R.id.list);
			loaderView = view.findViewById(R.id.pr_loader);
			setup();
		}

		/**
		 * Shows the spinner while the request runs and hides it on both outcomes; a refused reply
		 * becomes a toast through onFailure.
		 */
		private void setup() {
			TextView txt = view.findViewById(R.id.txt_timezone);
			// This expects a loaded detail, which ready() waits for.
			txt.setText(valueBinder.getValue().timeZone);
			RemoteEndpointFactory.create(context).getTimezoneList(
					new IResponseHandler<TimezoneListResponse>() {
						@Override public void onStarted() {
							loaderView.setVisibility(View.VISIBLE);
						}

						@Override public void onSuccess(TimezoneListResponse response) {
							loaderView.setVisibility(View.GONE);
							if (response != null && response.isSuccessful()) {
								build(response);
							} else {
								onFailure(-1, new Exception("No response"));
							}
						}

						@Override public void onFailure(int statusCode, Throwable e) {
							loaderView.setVisibility(View.GONE);
							Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
		}

		private void build(TimezoneListResponse response) {
			List<TimezoneListResponse.Timezone> list = response.getAsList();
			final UIArrayAdapter<TimezoneListResponse.Timezone> adapter =
					new UIArrayAdapter<TimezoneListResponse.Timezone>((Activity) context,
							android.R.layout.simple_list_item_1, list);
			adapter.setProvider(
					new UIArrayAdapter.UIAdapterProvider<TimezoneListResponse.Timezone>() {
						@Override
						public int[] getViewIds(int index, TimezoneListResponse.Timezone data,
						                        View label) {
							return new int[]{android.R.id.text1};
						}

						@Override
						public void doLabel(int index, UIArrayAdapter.UIViewHolder h,
						                    View label, ViewGroup parent, TimezoneListResponse.Timezone data, List<TimezoneListResponse.Timezone> allData) {
							TextView t = h.getViewById(0);
							t.setText(data.full);
						}
					});
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					TimezoneListResponse.Timezone timezone = adapter.getItem(index);
					valueListener.onValueChanged(timezone);
					// binder is set by showDialog right after the sheet is shown, before any row
					// can be clicked.
					binder.dismiss();
				}
			});
		}

	}

	/**
	 * Shows the success banner, then passes the cached detail to the listener, so it needs a
	 * non-null response. The bound ProfileDto takes the detail's unlimitedUsage and the active
	 * login response is saved back through Space.storage; errors in that part are ignored.
	 */
	private void onValueUpdated() {
		Alerter.create(getActivity())
				.setText("Profile configuration has been updated successfully.")
				.setBackgroundColorRes(R.color.mgr_green_selected)
				.setIcon(R.mipmap.ic_safer_check_w).setTextAppearance(R.style.AlertText)
				.enableSwipeToDismiss().show();

		onDetailChangedListener.onValueChanged(response.profileDetail);
		try {
			LoginResponse activeLoginResponse =
					Space.storage.getActiveLoginResponse(getFragmentActivity());
			profileDtoBinder.getBoundValue().unlimitedUsage
					= response.profileDetail.unlimitedUsage;
			Space.storage.setActiveLoginResponse(activeLoginResponse, getFragmentActivity());

		} catch (Exception ex) {
		}
	}

	/**
	 * True tells the host that back closed an open sheet; otherwise the host handles back itself.
	 */
	@Override public boolean backHandled() {
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * The holder's context is set first because ready, inflate and getViewHeight read it. inflate
	 * builds a new view on every show, and setup gets the sheet's holder view once it is shown.
	 */
	private void showDialog(DlgContentHolder holder) {
		holder.context = getActivity();
		if (holder.ready()) {
			holder.inflate();
			int viewHeight = holder.getViewHeight();
			boolean expandable = holder.expandable();
			dlg = DialogPlus.newDialog(getActivity()).setCancelable(true)
					.setExpanded(expandable, viewHeight)
					.setContentHolder(new ViewHolder(holder.getView())).create();
			dlg.show();
			holder.setup(dlg.getHolderView());
			// Both binder calls close the sheet and hide the keyboard, so holders can use either.
			holder.binder = new IDialogBinder() {

				@Override
				public void dismiss() {
					dlg.dismiss();
					Utils.hideVirtualKeyBoard(mView);
				}

				@Override
				public void cancel() {
					dlg.dismiss();
					Utils.hideVirtualKeyBoard(mView);
				}
			};
		} else {
			// A holder that is not ready gives the toast text, picked by whether Utils reports
			// loading.
			Toast.makeText(getActivity(), holder.reasonForNotReady(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A click on the view toggles the given expandable layout with animation.
	 */
	private void initToggler(int id, final ExpandableLayout toggler) {
		mView.findViewById(id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggler.toggle(true);
			}
		});
	}

	/**
	 * Reopens the MDM controller 300 ms later, posted on a view of this screen, so onCreateView
	 * must have run.
	 */
	public void onMdmEnabled() {
		txtAppsBlocked.postDelayed(new Runnable() {

			@Override
			public void run() {
				onMdmControlClicked();
			}
		}, 300);
	}

	/********************************
	 * Inner classes
	 ********************************/
	public static class DlgContentHolder {

		/**
		 * Filled by showDialog before any other method runs; binder only after the sheet is shown.
		 */
		public Context context;
		public IDialogBinder binder;
		protected View view;

		/**
		 * The freshly inflated view is not laid out yet, so its height is 0; holders that need a
		 * sized sheet override this.
		 */
		protected int getViewHeight() {
			return view.getHeight();
		}


		protected View getView() {
			return view;
		}


		/**
		 * Base holders are always ready; subclasses wait for the data they draw.
		 */
		public boolean ready() {
			return true;
		}

		protected void inflate() {

		}

		protected void setup(View view) {

		}

		public String reasonForNotReady() {
			if (Utils.isLoading()) {
				return context.getString(R.string.z_mgr_loading);
			}
			return context.getString(R.string.z_mgr_cfg_not_set);
		}

		protected boolean expandable() {
			return false;
		}

		protected Object getValue() {
			return null;
		}
	}

	/**
	 * One-shot load built by startLoading.
	 */
	private interface IInitLoader {

		void load();
	}

	/**
	 * Read at the moment a value is needed, so callers see the current state rather than what
	 * existed when the holder was built.
	 */
	public interface IValueBinder<T> {

		T getValue();
	}

	/**
	 * Set by showDialog; dismiss follows a choice and cancel the cancel button, and both close the
	 * sheet.
	 */
	public interface IDialogBinder {

		void dismiss();

		void cancel();

	}

	/**
	 * Receives the value a holder produced.
	 */
	public interface IValueListener<T> {

		void onValueChanged(T value);
	}

	//time-management
	public class DailyTimeLimitHolder extends DlgContentHolder {

		/**
		 * Inner, not static, because onSetNolimit loads animations from the fragment's activity.
		 * sbNoLimit and picker stay null until setup(View) runs DepInjector.bind.
		 */
		private IValueListener<Pair<Boolean, Double>> valueListener;
		private IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinder;
		@Bind(R.id.sb_no_limit)
		SwitchButton sbNoLimit;
		@Bind(R.id.time_picker)
		TimePickerWheelView picker;

		/**
		 * With no limit checked, the cached hours are sent instead of the picker time, so
		 * switching to unlimited keeps the stored hours. The pair goes to onDailyTimeLimitChanged,
		 * which skips unchanged values.
		 */
		@OnClick(value = R.id.btn_save, fromTouch = true)
		void onBtnSaveClicked() {
			String timeStr = picker.getTime();
			if (sbNoLimit.isChecked()) {
				timeStr = getDailyHoursAsTime();
			}
			int[] vals = Utils.time(timeStr, ":");
			// Both strings carry minutes, so "2:30" gives 2.5 hours.
			double hour = vals[0] + (vals[1] / 60d);
			Utils.log(sbNoLimit.isChecked() + ", " + hour);
			valueListener.onValueChanged(new Pair<>(sbNoLimit.isChecked(), hour));
			binder.dismiss();
		}

		@OnClick(R.id.prt_cancel)
		void onBtnCancelClicked() {
			binder.cancel();
		}

		DailyTimeLimitHolder(IValueListener<Pair<Boolean, Double>> valueListener,
		                     IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinder) {
			this.valueListener = valueListener;
			this.valueBinder = valueBinder;
		}

		@Override public boolean ready() {
			return valueBinder.getValue() != null;
		}

		@Override
		protected void inflate() {
			view = LayoutInflater.from(context)
					.inflate(R.layout.z_mgr_fr_account_daily_time_limit, null, false);
		}

		@Override
		protected int getViewHeight() {
			int h = 0;
			if (context instanceof SafernetMgrParentControlMemberPanelActivity) {
				h = (int) (((SafernetMgrParentControlMemberPanelActivity) context).getHeight() * .6);
			}
			return h;
		}


		@Override
		protected void setup(View view) {
			DepInjector.bind(this, view);
			setup();
		}

		/**
		 * Hiding waits for the vanish animation to end before making the picker invisible; showing
		 * makes it visible first so the show animation is seen.
		 */
		private void onSetNolimit(boolean noLimit) {
			Animation anim;
			if (noLimit) {
				anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.vanish_out);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						picker.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			} else {
				anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.show);
				picker.setVisibility(View.VISIBLE);
			}
			picker.startAnimation(anim);


		}

		/**
		 * Splits the cached hours into whole hours and minutes: 1.75 hours is 6300 seconds, giving
		 * 1 hour and 45 minutes.
		 */
		private String getDailyHoursAsTime() {
			long totalSeconds = (long) (valueBinder.getValue().dailyHours * 3600);
			int h = (int) (totalSeconds / 3600);
			int m = (int) ((totalSeconds - h * 3600) / 60);
			return Utils.time(h, m);
		}

		private void setup() {
			picker.setMinuteOption(0, 45, 15);
			TextView txtCurrentLimit = view.findViewById(R.id.txt_current_limit);

			// Here only "1" counts as unlimited, while drawUi also shows an empty flag as
			// Unlimited.
			final boolean noLimit =
					Utils.in(valueBinder.getValue().unlimitedUsage, "1");

			long totalSeconds = (long) (valueBinder.getValue().dailyHours * 3600);
			String txt = Utils.toTimeFormat(totalSeconds);
			int h = (int) (totalSeconds / 3600);
			int m = (int) ((totalSeconds - h * 3600) / 60);
			txtCurrentLimit.setText("current limit: " + txt);

			// The picker starts at the cached limit, so saving without a change sends the same
			// hours.
			String timeStr = getDailyHoursAsTime();
			picker.setTime(timeStr);
			picker.setTitle("");
			sbNoLimit.setCheckedImmediatelyNoEvent(noLimit);
			sbNoLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onSetNolimit(isChecked);
				}
			});
			// Visibility matches the switch state now, as onSetNolimit leaves it after each
			// toggle.
			picker.setVisibility(noLimit ? View.INVISIBLE : View.VISIBLE);


		}
	}
}
