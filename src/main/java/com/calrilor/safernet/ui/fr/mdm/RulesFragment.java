/*
 * Shows and edits one device's app limits in two expandable lists: daily limits, whose type is
 * "fixed" and whose values is a count of seconds, and off-time schedules, whose values is
 * "start|end" in HH:mm. On the first onSelected, load fetches the limits through a remote MDM
 * controller, and draw splits them by type into two adapters. drawCurrentLimit then picks the
 * entry that applies now in the profile's timezone. Tapping a row or an add button opens a holder
 * dialog, whose save or delete callback sends the limit to the controller and, on success, patches
 * the adapter data, redraws the current labels and shows a confirmation banner.
 */
package com.calrilor.safernet.ui.fr.mdm;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.mdm.AppLimitResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;
import com.calrilor.safernet.ui.fr.mdm.holder.AbstractHolder;
import com.calrilor.safernet.ui.fr.mdm.holder.DailyLimitHolder;
import com.calrilor.safernet.ui.fr.mdm.holder.ScheduleLimitHolder;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class RulesFragment extends ProfileDetailFragment {
	@Bind(R.id.txt_current_daily_limit)
	TextView txtCurDailyLimit;

	@Bind(R.id.txt_current_schedule_limit)
	TextView txtCurSheduleLimit;

	@Bind(R.id.lv_offtime_schedules)
	UIRecyclerListView lvOfftimeSchedules;

	@Bind(R.id.wr_off_time_schedules)
	ExpandableLayout wrOfftimeList;

	@Bind(R.id.wr_daily_limits)
	ExpandableLayout wrDailyLimitsList;

	@Bind(R.id.img_arrow_offtime)
	View arrowOffine;

	@Bind(R.id.img_arrow_daily)
	View arrowDailyLimit;

	@Bind(R.id.lv_daily_limits)
	UIRecyclerListView lvDailyLimits;
	/**
	 * Cached root view, returned again on later onCreateView calls so that the bound views and
	 * their adapters are kept.
	 */
	private View mView;
	/**
	 * Source of MdmInfoResponse, used here only to feed app lists to the edit dialogs.
	 */
	private ZSafernetMgrMdmCtrlActivity.ILoader<MdmInfoResponse> loader;
	/**
	 * The dialog shown most recently; the dismiss and cancel closures read this field when they
	 * run, not when they are created.
	 */
	private DialogPlus dlg;
	private AccountFragment.IValueBinder<DeviceListResponse.Device> deviceValueBinder;
	private AccountFragment.IValueBinder<ProfileDto> profileDtoValueBinder;

	/**
	 * Builds the fragment with its three collaborators, which are held as plain fields.
	 */
	public static RulesFragment create(AccountFragment.IValueBinder<DeviceListResponse.Device> deviceValueBinder,
									   AccountFragment.IValueBinder<ProfileDto> profileDtoValueBinder,
									   ZSafernetMgrMdmCtrlActivity.ILoader<MdmInfoResponse> loader) {
		RulesFragment fragment = new RulesFragment();
		fragment.deviceValueBinder = deviceValueBinder;
		fragment.loader = loader;
		fragment.profileDtoValueBinder = profileDtoValueBinder;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reusing the cached view avoids a second inflate and bind that would replace views
		// already holding adapters.
		if (mView != null) {
			return mView;
		}

		mView = inflater.inflate(R.layout.z_safernet_mdm_fr_rules, container, false);
		DepInjector.bind(this, mView);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Recomputed on every resume because the time of day, and so the schedule that applies,
		// may have changed.
		drawCurrentLimit();
	}

	/**
	 * Tests a schedule limit, read as "start|end", with both bounds inclusive; when end is earlier
	 * than start, the range wraps midnight, e.g. "22:00|06:00" is checked as 22:00–24:00 or
	 * 00:00–06:00, so 23:30 and 05:00 match but 12:00 does not.
	 */
	private boolean in(long tim, AppLimitResponse.AppLimit limit) {
		String[] parts = limit.values.split("\\|");
		long s = Utils.timeToSec(parts[0]);
		long e = Utils.timeToSec(parts[1]);

		Utils.log("LIMIT: " + limit.name + ", s: " + s + ", trg: " + tim + ", e: " + e);

		// Schedule wraps past midnight
		if (e < s) {
			long e12 = Utils.timeToSec("24:00");
			long s12 = Utils.timeToSec("00:00");

			return in(tim, s, e12) || in(tim, s12, e);
		}

		return in(tim, s, e);
	}

	private boolean in(long trg, long s, long e) {
		return s <= trg && trg <= e;
	}

	/**
	 * The current time is taken in the profile's timezone rather than the phone's own.
	 */
	private String getCurProfileTimeZone() {
		return profileDtoValueBinder.getValue().timezone;
	}

	/**
	 * Formats now as "HH:mm|EEE", e.g. "14:05|Mon" lowercased to "14:05|mon", then shows the first
	 * daily limit whose days contains that weekday, and the first schedule that contains it and
	 * covers the current time.
	 */
	private void drawCurrentLimit() {
		String nowTime = Utils.now(getCurProfileTimeZone(), "HH:mm|EEE");
		// Lowercased so the weekday is compared in lowercase against limit.days.
		nowTime = nowTime.toLowerCase();

		Utils.log("NOW: " + nowTime);

		String[] parts = nowTime.split("\\|");

		final String t = parts[0];
		final String dow = parts[1];

		// Matching is a substring test on limit.days, not a parse of a day list.
		AppLimitResponse.AppLimit dailyLimit = findCurrentLimit(lvDailyLimits, new Utils.IFilter<AppLimitResponse.AppLimit>() {
			@Override
			public boolean accept(AppLimitResponse.AppLimit limit) {
				return limit.days.contains(dow);
			}
		});

		if (dailyLimit != null) {
			// Daily values are parsed as seconds; a non-numeric value throws
			// NumberFormatException.
			String time12format = Utils.secToTime(Long.valueOf(dailyLimit.values));
			txtCurDailyLimit.setText(dailyLimit.days + ": " + time12format);
		} else {
			// "~" also appears while the adapters are still unset, before draw has run.
			txtCurDailyLimit.setText("~");
		}

		// The clock part in seconds, on the same scale as timeToSec gives the schedule bounds.
		final long nSeconds = Utils.timeToSec(t);

		AppLimitResponse.AppLimit scheduleLimit = findCurrentLimit(lvOfftimeSchedules, new Utils.IFilter<AppLimitResponse.AppLimit>() {
			@Override
			public boolean accept(AppLimitResponse.AppLimit limit) {
				boolean contains = limit.days.contains(dow);
				boolean inRange = in(nSeconds, limit);
				return contains && inRange;
			}
		});

		if (scheduleLimit != null) {
			String[] two = scheduleLimit.values.split("\\|");
			String start12f = Utils.time12(two[0]);
			String end12f = Utils.time12(two[1]);

			txtCurSheduleLimit.setText(scheduleLimit.days + ": " + start12f + " | " + end12f);
		} else {
			txtCurSheduleLimit.setText("~");
		}
	}


	/**
	 * Returns null until draw has set an adapter on the list; otherwise it returns the first match
	 * in list order, and since new items are inserted at index 0, the newest added limit is
	 * checked first.
	 */
	private AppLimitResponse.AppLimit findCurrentLimit(UIRecyclerListView list, final Utils.IFilter<AppLimitResponse.AppLimit> cb) {
		if (list.getAdapter() != null) {
			return (AppLimitResponse.AppLimit) Utils.findFirst(list.getUiAdapter().getData(), new Utils.IFilter<Object>() {
				@Override
				public boolean accept(Object value) {
					return cb.accept((AppLimitResponse.AppLimit) value);
				}
			});
		}

		return null;
	}

	@OnClick(R.id.btn_add_schedule)
	void onBtnAddOfftimeClicked() {
		// Index -1 marks an add, so onAppLimitSaved inserts instead of updating; the schedule
		// starts as "00:00|00:00" with type "sch".
		final AppLimitResponse.AppLimit limit = new AppLimitResponse.AppLimit();
		limit.values = "00:00|00:00";
		limit.type = "sch";

		showScheduleLimitDialog(-1, limit, lvOfftimeSchedules.getUiAdapter());
	}

	@OnClick(R.id.btn_add_daily_limit)
	void onBtnAddDailyLimitClicked() {
		final AppLimitResponse.AppLimit limit = new AppLimitResponse.AppLimit();
		// A new daily limit starts at 0 seconds with type "fixed", the type draw routes to the
		// daily list.
		limit.values = "0";
		limit.type = "fixed";

		showDailyAppLimitDialog(-1, limit, lvDailyLimits.getUiAdapter());
	}

	@OnClick(R.id.clicker_off_time_schedules)
	void onBtnOfftimeClicked() {
		onClickerClicked(wrOfftimeList, arrowOffine);
	}

	@OnClick(R.id.clicker_daily_limits)
	void onBtnDailyLimitClicked() {
		onClickerClicked(wrDailyLimitsList, arrowDailyLimit);
	}

	/**
	 * The state is read before toggling: a list that was expanded and is now collapsing turns its
	 * arrow to 270°, and one that is expanding turns it to 360°.
	 */
	private void onClickerClicked(ExpandableLayout list, View arrow) {
		float rotate = list.isExpanded() ? 270f : 360f;

		list.toggle(true);
		rotateArrow(rotate, arrow);
	}

	private void rotateArrow(float degree, View arrow) {
		ObjectAnimator rotate = ObjectAnimator.ofFloat(arrow, "rotation", arrow.getRotation(), degree);
		rotate.setDuration(200);
		rotate.setInterpolator(new AccelerateDecelerateInterpolator());
		rotate.start();
	}

	/**
	 * Set before load runs, so further selections never fetch again, even if the first request
	 * failed.
	 */
	private boolean loaded = false;

	@Override
	public void onSelected() {
		super.onSelected();

		if (!loaded) {
			loaded = true;

			load();
		}
	}

	/**
	 * Utils.filter serves only to walk the limits; every callback returns false, and each limit
	 * lands in exactly one list: "fixed" goes to daily and any other type goes to schedules.
	 */
	private void draw(AppLimitResponse response) {
		final List<AppLimitResponse.AppLimit> dataDailyLimit = new ArrayList<>();
		final List<AppLimitResponse.AppLimit> dataOfftimeSchedule = new ArrayList<>();

		Utils.filter(response.limits, new Utils.IFilter<AppLimitResponse.AppLimit>() {
			@Override
			public boolean accept(AppLimitResponse.AppLimit limit) {
				if (Utils.in(limit.type, new String[]{"fixed"})) {
					dataDailyLimit.add(limit);

					return false;
				}

				dataOfftimeSchedule.add(limit);

				return false;
			}
		});

		// Daily rows show only the start column, as a time formatted from seconds, and hide the
		// end column and separator.
		lvDailyLimits.setAdapter(createAdapter(dataDailyLimit, new INameRenderer() {
			@Override
			public void render(AppLimitResponse.AppLimit limit, TextView tvStart, TextView tvEnd, TextView sep) {
				tvEnd.setVisibility(View.GONE);
				sep.setVisibility(View.GONE);

				tvStart.setText(Utils.secToTime(Long.valueOf(limit.values)));
			}
		}, new UIRecyclerListView.OnItemClickListener<AppLimitResponse.AppLimit>() {
			@Override
			public void onItemClicked(int idx, AppLimitResponse.AppLimit item) {
				showDailyAppLimitDialog(idx, item, lvDailyLimits.getUiAdapter());
			}
		}));

		lvDailyLimits.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<AppLimitResponse.AppLimit>() {
			@Override
			public void onItemClicked(int idx, AppLimitResponse.AppLimit item) {
				showDailyAppLimitDialog(idx, item, lvDailyLimits.getUiAdapter());
			}
		});


		// Schedule rows show both bounds in 12-hour form and keep the separator visible.
		lvOfftimeSchedules.setAdapter(createAdapter(dataOfftimeSchedule, new INameRenderer() {
			@Override
			public void render(AppLimitResponse.AppLimit limit, TextView tvStart, TextView tvEnd, TextView sep) {
				String[] parts = limit.values.split("\\|");
				String s = Utils.time12(parts[0]);
				String e = Utils.time12(parts[1]);

				tvStart.setText(s);
				tvEnd.setText(e);
			}
		}, new UIRecyclerListView.OnItemClickListener<AppLimitResponse.AppLimit>() {
			@Override
			public void onItemClicked(int idx, AppLimitResponse.AppLimit item) {
				showScheduleLimitDialog(idx, item, lvOfftimeSchedules.getUiAdapter());
			}
		}));

		lvOfftimeSchedules.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<AppLimitResponse.AppLimit>() {
			@Override
			public void onItemClicked(int idx, AppLimitResponse.AppLimit item) {
				showScheduleLimitDialog(idx, item, lvOfftimeSchedules.getUiAdapter());
			}
		});

		// Both adapters now exist, so the current-limit labels can be computed.
		drawCurrentLimit();
	}

	/**
	 * Wires a schedule dialog: the holder reads the original limit, gets the app list by adapting
	 * the shared loader, and routes save and delete to the off-time list; src stays the object
	 * held in the adapter.
	 */
	private void showScheduleLimitDialog(final int idx, final AppLimitResponse.AppLimit limit, final Adapter adapter) {
		showDialog(new ScheduleLimitHolder(new AccountFragment.IValueBinder<AppLimitResponse.AppLimit>() {
			@Override
			public AppLimitResponse.AppLimit getValue() {
				return limit;
			}
		}, new ZSafernetMgrMdmCtrlActivity.ILoader<List<MdmInfoResponse.MdmApp>>() {
			@Override
			public void load(final AccountFragment.IValueListener<List<MdmInfoResponse.MdmApp>> listener) {
				// Each app-list request goes through loader.load and passes on only its apps.
				loader.load(new AccountFragment.IValueListener<MdmInfoResponse>() {
					@Override
					public void onValueChanged(MdmInfoResponse value) {
						listener.onValueChanged(value.apps);
					}
				});
			}
		}, new AccountFragment.IValueListener<AppLimitResponse.AppLimit>() {
			@Override
			public void onValueChanged(AppLimitResponse.AppLimit value) {
				saveAppLimit(idx, value, limit, adapter, lvOfftimeSchedules);
			}
		}, new AccountFragment.IValueListener<Void>() {
			@Override
			public void onValueChanged(Void value) {
				deleteAppLimit(idx, limit, adapter, lvOfftimeSchedules);
			}
		}));
	}

	/**
	 * Same wiring as the schedule dialog, targeting the daily list.
	 */
	private void showDailyAppLimitDialog(final int idx, final AppLimitResponse.AppLimit limit, final Adapter adapter) {
		showDialog(new DailyLimitHolder(new AccountFragment.IValueBinder<AppLimitResponse.AppLimit>() {
			@Override
			public AppLimitResponse.AppLimit getValue() {
				return limit;
			}
		}, new ZSafernetMgrMdmCtrlActivity.ILoader<List<MdmInfoResponse.MdmApp>>() {
			@Override
			public void load(final AccountFragment.IValueListener<List<MdmInfoResponse.MdmApp>> listener) {
				loader.load(new AccountFragment.IValueListener<MdmInfoResponse>() {
					@Override
					public void onValueChanged(MdmInfoResponse value) {
						listener.onValueChanged(value.apps);
					}
				});
			}
		}, new AccountFragment.IValueListener<AppLimitResponse.AppLimit>() {
			@Override
			public void onValueChanged(AppLimitResponse.AppLimit value) {
				saveAppLimit(idx, value, limit, adapter, lvDailyLimits);
			}
		}, new AccountFragment.IValueListener<Void>() {
			@Override
			public void onValueChanged(Void value) {
				deleteAppLimit(idx, limit, adapter, lvDailyLimits);
			}
		}));
	}

	/**
	 * idx is the position captured when the dialog opened, which a removal since may have made
	 * stale, so the row is found by src itself.
	 */
	private void onAppLimiteDeleted(int idx, AppLimitResponse.AppLimit src, Adapter adapter, UIRecyclerListView lv) {

		// src must still be in the adapter data; otherwise indexOf gives -1 and remove throws.
		idx = ((UIArrayAdapter) adapter).getData().indexOf(src);
		((UIArrayAdapter) adapter).getData().remove(idx);
		lv.notifyDataRemoved(idx);

		onValueChanged();
	}

	/**
	 * A delete is sent as a save whose id is negative: 42 becomes -42 and -42 stays -42. The sign
	 * is set on the adapter's own object before the request, and it stays negative if the request
	 * fails.
	 */
	private void deleteAppLimit(final int idx, final AppLimitResponse.AppLimit limit, final Adapter adapter, final UIRecyclerListView lv) {
		IRemoteMdmController controller = RemoteEndpointFactory.createMdmController(getFragmentActivity());

		limit.id = Math.abs(limit.id) * -1;
		controller.saveAppLimit(limit, new IResponseHandler<AppLimitResponse.AppLimit>() {
			Utils.ICloseable dialog = null;

			@Override
			public void onStarted() {
				// The progress dialog opened here is closed in both outcomes, so onStarted must
				// run before either.
				dialog = Utils.showProgressDialog(getFragmentActivity());
			}

			@Override
			public void onSuccess(AppLimitResponse.AppLimit appLimit) {
				dialog.close();
				onAppLimiteDeleted(idx, limit, adapter, lv);
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				// On failure only the progress dialog closes; the list is unchanged.
				dialog.close();
			}
		});
	}

	/**
	 * value is the edited copy from the dialog and src is the adapter's object; the current
	 * device's id is stamped on value before it is sent.
	 */
	private void saveAppLimit(final int idx, final AppLimitResponse.AppLimit value, final AppLimitResponse.AppLimit src,
							  final Adapter adapter, final UIRecyclerListView lv) {
		DeviceListResponse.Device device = deviceValueBinder.getValue();

		value.deviceId = device.deviceId;

		IRemoteMdmController controller = RemoteEndpointFactory.createMdmController(getFragmentActivity());
		controller.saveAppLimit(value, new IResponseHandler<AppLimitResponse.AppLimit>() {
			Utils.ICloseable dialog = null;

			@Override
			public void onStarted() {
				dialog = Utils.showProgressDialog(getFragmentActivity());
			}

			@Override
			public void onSuccess(AppLimitResponse.AppLimit result) {
				dialog.close();

				if (result != null) {
					// Only a new limit, with a null or 0 id, takes the id from the server; an
					// existing id is kept.
					if (value.id == null || value.id == 0) {
						value.id = result.id;
					}
				}

				onAppLimitSaved(idx, value, src, adapter, lv);
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				dialog.close();
			}
		});
	}

	/**
	 * For an edit (idx > -1), Utils.fill is applied with value and src, and the row is refreshed
	 * at src's current position, looked up again because idx may be stale. An add inserts value at
	 * the top and refreshes the whole list.
	 */
	void onAppLimitSaved(int idx, AppLimitResponse.AppLimit value, AppLimitResponse.AppLimit src, Adapter adapter, UIRecyclerListView lv) {
		UIArrayAdapter uiArrayAdapter = (UIArrayAdapter) adapter;

		if (idx > -1) {
			Utils.fill(value, src);
			lv.notifyDataChanged(uiArrayAdapter.getData().indexOf(src));
		} else {
			uiArrayAdapter.getData().add(0, value);
			lv.notifyDataChanged();
		}

		onValueChanged();
	}


	/**
	 * Both lists share one row layout; the order of getViewIds sets the indices doLabel uses: 0
	 * title, 1 start, 2 end, 3 switch, 4 days, 5 click area, 6 separator.
	 */
	private UIArrayAdapter<AppLimitResponse.AppLimit> createAdapter(List<AppLimitResponse.AppLimit> data, final INameRenderer renderer,
																	final UIRecyclerListView.OnItemClickListener<AppLimitResponse.AppLimit> itemClickListener) {
		UIArrayAdapter<AppLimitResponse.AppLimit> adapter = new UIArrayAdapter<>(getFragmentActivity(), R.layout.z_mgr_fr_off_time_list_item, data);
		adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AppLimitResponse.AppLimit>() {
			@Override
			public int[] getViewIds(int position, AppLimitResponse.AppLimit value, View view) {
				return new int[]{
						android.R.id.title,
						R.id.txt_schedule_start,
						R.id.txt_schedule_end,
						R.id.sb_daily_limit_toggler,
						R.id.days,
						R.id.clicker_daily_schedule,
						R.id.separator
				};
			}

			@Override
			public void doLabel(final int position, UIArrayAdapter.UIViewHolder holder, View v, final ViewGroup parent, final AppLimitResponse.AppLimit current, List<AppLimitResponse.AppLimit> data) {
				((TextView) holder.getViewById(0)).setText(current.name);

				TextView txtStart = holder.getViewById(1);
				TextView txtEnd = holder.getViewById(2);
				TextView sep = holder.getViewByResId(R.id.separator);

				renderer.render(current, txtStart, txtEnd, sep);

				final SwitchButton sw = holder.getViewById(3);
				// Set without firing an event, so binding a recycled row does not count as a
				// toggle.
				sw.setCheckedImmediatelyNoEvent(current.enabled);
				sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					private boolean val;
					private boolean checking = false;

					@Override
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						if (checking)
							return;

						checking = true;
						sw.postDelayed(new Runnable() {
							@Override
							public void run() {
								checking = false;
							}
						}, 400);
					}
				});

				((TextView) holder.getViewById(4)).setText(current.days);

				// The position is captured at bind time and handed to the dialog as idx.
				if (itemClickListener != null) {
					holder.getViewById(5).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							itemClickListener.onItemClicked(position, current);
						}
					});
				}
			}
		});

		return adapter;
	}

	/**
	 * Fetches the device's limits; a null response leaves both lists without adapters, so the
	 * labels stay "~".
	 */
	private void load() {
		final AppCompatActivity activity = getFragmentActivity();

		IRemoteMdmController remoteMdmController = RemoteEndpointFactory.createMdmController(getFragmentActivity());
		remoteMdmController.getAppLimits(deviceValueBinder.getValue(), new IResponseHandler<AppLimitResponse>() {
			Utils.ICloseable dialog = null;

			@Override
			public void onStarted() {
				dialog = Utils.showProgressDialog(activity);
			}

			@Override
			public void onSuccess(AppLimitResponse value) {
				dialog.close();

				if (value != null) {
					draw(value);
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				dialog.close();

				// Shows the error's message text.
				Toast.makeText(getFragmentActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The holder needs its context before ready() is called; if it is not ready, its reason is
	 * shown and no dialog opens. It is inflated before its height is read and the dialog is built,
	 * and setup runs after show, on the dialog's holder view.
	 */
	private void showDialog(final AbstractHolder viewHolder) {
		viewHolder.context = getActivity();

		if (!viewHolder.ready()) {
			Toast.makeText(getActivity(), viewHolder.reasonForNotReady(),
					Toast.LENGTH_LONG).show();
			return;
		}

		viewHolder.inflate();

		int viewHeight = viewHolder.getViewHeight();
		boolean expandable = viewHolder.expandable();

		dlg = DialogPlus.newDialog(getFragmentActivity()).setCancelable(true)
				.setExpanded(expandable, viewHeight)
				.setContentHolder(new ViewHolder(viewHolder.getView())).create();
		dlg.show();

		viewHolder.setup(dlg.getHolderView());
		// Dismiss and cancel behave the same: close the dialog and hide the keyboard.
		viewHolder.binder = new AccountFragment.IDialogBinder() {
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
	}

	/**
	 * After each successful save or delete, the labels are redrawn before the banner is shown.
	 */
	private void onValueChanged() {
		drawCurrentLimit();

		Alerter.create(getActivity())
				.setText("Profile configuration has been updated successfully.")
				.setBackgroundColorRes(R.color.mgr_green_selected)
				.setIcon(R.mipmap.ic_safer_check_w)
				.setTextAppearance(R.style.AlertText)
				.enableSwipeToDismiss()
				.show();
	}

	/**
	 * Per-list formatting of the start, end and separator views in a row.
	 */
	private interface INameRenderer {
		void render(AppLimitResponse.AppLimit limit, TextView txtStart, TextView txtEnd, TextView sep);
	}
}
