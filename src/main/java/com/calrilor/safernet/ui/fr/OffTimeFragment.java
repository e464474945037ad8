/*
 * Shows a profile's off-time schedules in a list and lets the user add, edit, delete or switch
 * each one on or off, sending every change to the remote endpoint. load() fetches the profile
 * detail and keeps it in response, and setup() builds the adapter directly over
 * response.profileDetail.schedules. A row click or the add button opens DailyScheduleHolder
 * through showDialog. Its save or delete builds a SetProfileScheduleRuleReq that comes back to
 * onDailyScheduleChanged. The row switch goes through onTogglerStateChanged instead. Both success
 * paths edit the shared schedule list in place and then call onValueUpdated to refresh the list
 * and notify the listener.
 */
package com.calrilor.safernet.ui.fr;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ScheduleChangeResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.BtnToggle;
import com.calrilor.safernet.ui.comp.TimePickerWheelView;

import java.util.List;

public class OffTimeFragment extends ProfileDetailFragment {
    @Bind(android.R.id.list)
    ListView lv;
    /**
     * Created only by setup() after the first successful load, so it stays null until then, and
     * onItemCliecked and onValueUpdated rely on a load having completed.
     */
    private UIArrayAdapter<ProfileDetailResponse.Schedule> adapter;
    /**
     * Supplies the ProfileDto that the load, rule-update and toggle requests are all sent for.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;
    /**
     * Last successful profile-detail response. Its schedules list backs the adapter, so the
     * success callbacks edit it in place. It is null until a load succeeds and again after
     * notifyProfileChanged(false).
     */
    private ProfileDetailResponse response;
    /**
     * Editor dialog that is shown now or was shown last. backHandled closes it, and the holder's
     * binder dismisses through it.
     */
    DialogPlus dlg = null;

    /**
     * Receives the updated profile detail after each successful schedule change.
     */
    private AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener;

    /**
     * Sets both bindings directly on the new instance, without an arguments Bundle. setBindings
     * does the same for an existing instance.
     */
    public static OffTimeFragment create(SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder,
                                         AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener) {
        OffTimeFragment f = new OffTimeFragment();
        f.profileDtoBinder = profileDtoBinder;
        f.onDetailChangedListener = onDetailChangedListener;
        return f;
    }

    public void setBindings(SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder,
                            AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener) {
        this.profileDtoBinder = profileDtoBinder;
        this.onDetailChangedListener = onDetailChangedListener;
    }

    /**
     * Root view cached on the first onCreateView, so later calls return the same views that
     * DepInjector already bound.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if (mView != null)
            return mView;
        // Inflates without attaching to the parent, then lets DepInjector fill the annotated
        // fields such as lv from the new view.
        DepInjector.bind(this, mView = inflater.inflate(R.layout.z_mgr_fr_off_time_list, group, false));
        return mView;
    }

    @OnClick(value = R.id.btn_add, fromTouch = false)
    void onRuleAddBtnClicked() {
        Utils.log("Header: clicked");
        // -1 means there is no existing schedule, so the editor opens with defaults and a save
        // becomes a create request.
        onItemCliecked(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Requires response to be set, because it is called from load's success path. Each row
     * resolves its views through the id array from getViewIds, and doLabel reads them by index:
     * title 0, start 1, end 2, switch 3, Monday to Sunday buttons 4 to 10, clicker 11.
     */
    private void setup() {
        adapter = new UIArrayAdapter<ProfileDetailResponse.Schedule>(getFragmentActivity(), R.layout.z_mgr_fr_off_time_list_item, response.profileDetail.schedules);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDetailResponse.Schedule>() {
            @Override
            public int[] getViewIds(int i, ProfileDetailResponse.Schedule schedule, View view) {
                return new int[]{android.R.id.title, R.id.txt_schedule_start, R.id.txt_schedule_end, R.id.sb_daily_limit_toggler,
                        R.id.btn_mon,
                        R.id.btn_tue,
                        R.id.btn_wed,
                        R.id.btn_thu,
                        R.id.btn_fri,
                        R.id.btn_sat,
                        R.id.btn_sun,
                        R.id.clicker_daily_schedule,
                };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder holder, final View view, final ViewGroup viewGroup, final
            ProfileDetailResponse.Schedule current, final List<ProfileDetailResponse.Schedule> list) {
                ((TextView) holder.getViewById(0)).setText(current.title);
                TextView txtFrom = (((TextView) holder.getViewById(1)));
                // The first value's start and end pair is the time range shown for the whole row.
                String[] firstValue = current.getFirstValue();
                String fval = firstValue[0];
                String tval = firstValue[1];
                txtFrom.setText(fval);
                ((TextView) holder.getViewById(2)).setText(tval);
                final SwitchButton sb = holder.getViewById(3);
                // Sets the state without firing the listener, so rebinding a row does not send a
                // toggle request.
                sb.setCheckedImmediatelyNoEvent(current.enabled == 1);
                // Day names are lowercased to serve as keys for current.get. The i-th name goes
                // with the button at index i + 4, so the resource order must match the
                // Monday-to-Sunday id order.
                final String[] days = getFragmentActivity().getResources().getStringArray(R.array.arr_days);

                for (int i = 0; i < days.length; i++) {
                    String[] val = current.get(days[i].toLowerCase());
                    BtnToggle btn = holder.getViewById(i + 4);
                    // Day buttons in the list only display state: a button is selected when that
                    // day has a time set.
                    btn.setStateChangeableFromTouch(false);
                    boolean isTimeSet = current.isTimeSet(val);
                    Utils.log(current.id + "," + days[i] + "," + val[0] + "-" + val[1] + "," + isTimeSet);
                    btn.setSelected(isTimeSet);
                }
                sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    private boolean checking = false;
                    private boolean val;

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Flips that arrive during the 400 ms wait are ignored. After the delay
                        // the switch's state at that moment is sent once, so a quick on-off-on tap
                        // sequence results in one request carrying on.
                        if (checking)
                            return;
                        checking = true;
                        int delay = 400;

                        sb.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // An empty default title is passed because current is always
                                // non-null here.
                                onTogglerStateChanged(sb, current, sb.isChecked(), "");
                                checking = false;
                            }
                        }, delay);
                    }
                });
                // Index 11 is the row's clicker view, which opens the editor for this row's
                // position.
                holder.getViewById(11).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemCliecked(position);
                    }
                });
            }


        });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                onItemCliecked(i);
            }
        });
    }

    /**
     * Returns true when back was consumed by closing an open editor dialog, and false otherwise.
     */
    @Override
    public boolean backHandled() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            return true;
        }
        return false;
    }

    private void onItemCliecked(final int position) {
        Utils.log("Position :  " + position);
        // Position -1 gives a null schedule, which the editor treats as a new one.
        final ProfileDetailResponse.Schedule schedule = position > -1 ? adapter.getItem(position) : null;
        // The holder receives binders instead of values: the profile detail is read from response
        // at the time it is asked for, and the schedule is the one that was clicked.
        showDialog(new DailyScheduleHolder(getFragmentManager(), getFragmentActivity(), new AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail>() {
            @Override
            public ProfileDetailResponse.ProfileDetail getValue() {
                return response != null ? response.profileDetail : null;
            }
        }, new AccountFragment.IValueBinder<ProfileDetailResponse.Schedule>() {
            @Override
            public ProfileDetailResponse.Schedule getValue() {
                return schedule;
            }
        }, new AccountFragment.IValueListener<SetProfileScheduleRuleReq>() {
            @Override
            public void onValueChanged(SetProfileScheduleRuleReq req) {
                // The original list schedule is passed, not the editor's copy, so the success
                // branch updates the object the list shows.
                onDailyScheduleChanged(req, schedule);
            }
        }));
    }

    private void onDailyScheduleChanged(final SetProfileScheduleRuleReq req, final ProfileDetailResponse.Schedule schedule) {
        Utils.log("REQ-TYPE: " + req.type);
        RemoteEndpointFactory.create(getActivity()).doUpdateProfileRule(profileDtoBinder.getBoundValue(), req, new IResponseHandler<ScheduleChangeResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ScheduleChangeResponse response) {
                // A null or unsuccessful response is sent to onFailure so that the server's
                // message appears as a toast.
                if (response == null || !response.isSuccessful()) {
                    onFailure(-1, new Exception(response == null ? "No response" : response.message));
                    return;
                }
                // Type codes come from the editor: 2 deletes the original object from the backing
                // list, 1 copies the server's schedule into the listed one with Utils.fill(source,
                // target), and 0 appends the server's schedule. For example, saving a new schedule
                // with id "" produces type 0 and appends the result.
                if (req.type == 2) { // del
                    OffTimeFragment.this.response.profileDetail.schedules.remove(schedule);
                } else if (req.type == 1) {
                    Utils.fill(response.schedule, schedule);
                } else {
                    OffTimeFragment.this.response.profileDetail.schedules.add(response.schedule);
                }
                onValueUpdated();
            }

            @Override
            public void onFailure(int code, Throwable e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Content of the editor dialog. showDialog sets context, then calls inflate, builds the
     * dialog, calls setup(view) and only then assigns binder, so the button handlers depend on
     * that order.
     */
    public static class DailyScheduleHolder extends AccountFragment.DlgContentHolder {
        /**
         * Working schedule the editor reads id and enabled from. It is either a copy of the
         * clicked schedule or new defaults, never the listed object itself.
         */
        private ProfileDetailResponse.Schedule schedule;
        @Bind({R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun})
        BtnToggle[] btns;
        @Bind(android.R.id.title)
        EditText title;

        @Bind(R.id.tpv_start)
        TimePickerWheelView tpvStart;
        @Bind(R.id.tpv_end)
        TimePickerWheelView tpvEnd;
        AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener;
        AccountFragment.IValueBinder<ProfileDetailResponse.Schedule> valueBinder;
        AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinderProfileDetail;
        Activity activity;
        FragmentManager fm;

        DailyScheduleHolder(FragmentManager fm, Activity activity,
                            AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinderProfileDetail,
                            AccountFragment.IValueBinder<ProfileDetailResponse.Schedule> valueBinder,
                            AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener) {
            this.fm = fm;
            this.valueListener = valueListener;
            this.valueBinder = valueBinder;
            this.valueBinderProfileDetail = valueBinderProfileDetail;
            this.activity = activity;
        }

        /**
         * The delete button is hidden for new schedules, so valueBinder returns a schedule here.
         * The request carries only the id, type 2 and enabled 0.
         */
        @OnClick(value = R.id.btn_del, fromTouch = true)
        void onBtnDelCliced() {
            Utils.log("DEL");
            SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
            req.id = valueBinder.getValue().id;
            req.enabled = 0;
            req.type = 2;
            valueListener.onValueChanged(req);
            binder.dismiss();

        }

        @OnClick(value = R.id.btn_save, fromTouch = true)
        void onBtnSaveCliced() {
            // The title is required. If it is empty after trimming, a toast is shown and the
            // dialog stays open.
            String strTitle = title.getText().toString().trim();
            if (Utils.isEmptyString(strTitle)) {
                Toast.makeText(activity, "Please enter Schedule Name!", Toast.LENGTH_LONG).show();
                return;
            }
            Utils.log("SAVE");


            SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
            req.id = schedule.id;
            req.enabled = schedule.enabled;
            req.type = 1;
            // A schedule without an id (new ones have "") is created with type 0 and enabled 0.
            // Otherwise an update of type 1 keeps the current enabled flag.
            if (Utils.isEmptyString(req.id)) {
                req.type = 0;
                req.enabled = 0;
            }
            // One start and end time from the wheels is sent together with the list of selected
            // days.
            req.day = getEnabledDayes();
            req.end = tpvEnd.getTime();
            req.start = tpvStart.getTime();
            req.title = strTitle;
            valueListener.onValueChanged(req);
            binder.dismiss();

        }

        /**
         * Joins the tags of the selected buttons in btns order with commas and removes the
         * trailing comma. For example, Monday and Wednesday selected gives "mon,wed", and no
         * selection gives "". The tags are set in setup.
         */
        private String getEnabledDayes() {
            String days = "";
            for (BtnToggle btn : btns) {
                if (btn.isSelected()) {
                    days += btn.getTag() + ",";
                }
            }
            if (!Utils.isEmptyString(days)) {
                days = days.substring(0, days.length() - 1);
            }
            return days;
        }

        @OnClick(value = R.id.btn_cancel, fromTouch = true)
        void onBtnCancelCliced() {
            binder.dismiss();
            Utils.log("CANCEL");
        }

        /**
         * Deselecting a day resets its time pair in the working copy to 00:00-00:00. Selecting a
         * day changes nothing here.
         */
        private void onToggleStateChanged(BtnToggle btn, boolean isSelected) {
            String tag = (String) btn.getTag();
            if (!isSelected) {
                schedule.set(tag, new String[]{"00:00", "00:00"});
            }
        }

        @Override
        protected void inflate() {
            // Uses the context that showDialog assigned before calling inflate.
            view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_off_time_editor, null, false);
        }

        @Override
        protected void setup(View view) {
            DepInjector.bind(this, view);

            String[] days = activity.getResources().getStringArray(R.array.arr_days);
            schedule = valueBinder.getValue();

            // Defaults for a new schedule: every day starts at 00:00-00:00, then Monday to Friday
            // get 23:00-06:00. The id is empty so that save creates the schedule, and the delete
            // button is hidden.
            if (schedule == null) {
                schedule = new ProfileDetailResponse.Schedule();
                schedule.id = "";
                schedule.enabled = 1;
                schedule.title = "";
                for (int i = 0; i < days.length; i++) {
                    String day = days[i].toLowerCase();
                    schedule.set(day, new String[]{"00:00", "00:00"});
                }
                String[] daysToEnabled = "mon,tue,wed,thu,fri".split(",");
                for (String day : daysToEnabled) {
                    schedule.set(day, new String[]{"23:00", "06:00"});
                }
                this.view.findViewById(R.id.btn_del).setVisibility(View.GONE);
            } else {
                // The editor works on a copy, so the listed schedule changes only when the server
                // accepts the change.
                ProfileDetailResponse.Schedule copy = new ProfileDetailResponse.Schedule();
                Utils.fill(schedule, copy);
                schedule = copy;
            }
            String[] val = schedule.getFirstValue();
            title.setText(schedule.title);
            // The wheels take the first value's times only when that pair counts as set. Otherwise
            // they keep their own starting time.
            if (schedule.isTimeSet(val)) {
                tpvStart.setTime(val[0]);
                tpvEnd.setTime(val[1]);
            }
            for (int i = 0; i < days.length; i++) {
                String day = days[i].toLowerCase();
                val = schedule.get(day);
                boolean isSchedule = schedule.isTimeSet(val);
                // The button is looked up by the resource name "btn_" plus the lowercased day, so
                // the day names must match those ids. The tag becomes the day key used by
                // getEnabledDayes and onToggleStateChanged.
                int id = activity.getResources().getIdentifier("btn_" + day, "id", activity.getPackageName());
                Utils.log("id:" + id + ", day:" + day + ", val:(" + val[0] + "," + val[1] + ")");
                BtnToggle btn = this.view.findViewById(id);
                btn.setSelected(isSchedule);
                btn.setTag(day);
                btn.setStateChangedListener(new BtnToggle.IOnStateChangedListener() {
                    @Override
                    public void onStateChanged(BtnToggle btn, boolean isSelected) {
                        onToggleStateChanged(btn, isSelected);
                    }
                });
            }
            for (int i = 0; i < days.length; i++) {
                String day = days[i].toLowerCase();
                val = schedule.get(day);
                boolean isSchedule = schedule.isTimeSet(val);
                int id = activity.getResources().getIdentifier("btn_" + day, "id", activity.getPackageName());
                BtnToggle btn = this.view.findViewById(id);
                btn.setSelected(isSchedule);
                btn.setTag(day);
                btn.setStateChangedListener(new BtnToggle.IOnStateChangedListener() {
                    @Override
                    public void onStateChanged(BtnToggle btn, boolean isSelected) {
                        onToggleStateChanged(btn, isSelected);
                    }
                });
            }
        }

        private void _onPageSelected(int pos) {

        }

        private void _onPageUnselected(int posCurrent) {

        }

        private void _onValueChanged(boolean val, float from, boolean isOn) {

        }

        /**
         * Always true, so showDialog always opens this editor.
         */
        @Override
        public boolean ready() {
            return true;
        }
    }

    /**
     * Fetches the profile detail. On success it replaces response and rebuilds the adapter through
     * setup(). An unsuccessful or failed load only logs, leaving the previous state unchanged.
     */
    private void load() {
        RemoteEndpointFactory.create(getActivity()).getProfileDetail(profileDtoBinder.getBoundValue(), new IResponseHandler<ProfileDetailResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ProfileDetailResponse detailResponse) {
                if (detailResponse != null && detailResponse.isSuccessful()) {
                    response = detailResponse;
                    setup();
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                Utils.log("ERR", e);
            }
        });
    }

    /**
     * Empties the adapter's rows immediately. good reloads the detail, while false drops response
     * so the next onSelected loads it again.
     */
    @Override
    public void notifyProfileChanged(boolean good) {
        Utils.log(good + "," + response);
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        if (good) {
            load();
        } else {
            response = null;
        }
    }

    /**
     * Loads only when no response is held. This override does not call the base version.
     */
    @Override
    public void onSelected() {
        if (response == null)
            load();
    }

    /**
     * The order matters: the holder gets its context, is inflated, and the dialog is created from
     * its view. Then setup binds the dialog's holder view, and binder is assigned after show.
     */
    private void showDialog(AccountFragment.DlgContentHolder holder) {
        holder.context = getFragmentActivity();
        if (holder.ready()) {
            holder.inflate();
            int viewHeight = holder.getViewHeight();
            boolean expandable = holder.expandable();
            dlg = DialogPlus.newDialog(getActivity())
                    .setCancelable(true)
                    .setExpanded(expandable, viewHeight)
                    .setContentHolder(new ViewHolder(holder.getView()))
                    .create();
            View v = dlg.getHolderView();
            holder.setup(v);
            dlg.show();
            // dismiss and cancel both close the dialog and hide the soft keyboard using mView.
            holder.binder = new AccountFragment.IDialogBinder() {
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
            Toast.makeText(getActivity(), holder.reasonForNotReady(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows a green success alert, passes the edited profile detail to the listener and refreshes
     * the list from the already-edited backing list.
     */
    private void onValueUpdated() {
        Alerter.create(getActivity())
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
        onDetailChangedListener.onValueChanged(response.profileDetail);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the enabled flag with the schedule's title, id and enabled days through
     * doSetProfileRule. On success it copies the server's schedule into the row object, or appends
     * a new one when the schedule is null.
     */
    private void onTogglerStateChanged(final SwitchButton sb, final ProfileDetailResponse.Schedule schedule, final boolean val,
                                       final String defaultTitle) {
        IRemoteEndpoint ep = RemoteEndpointFactory.create(getActivity());

        final SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
        req.title = schedule != null ? schedule.title : defaultTitle;
        req.enabled = val ? 1 : 0;
        req.id = schedule.id;
        req.day = schedule.getEnabledDayes();


        ep.doSetProfileRule(profileDtoBinder.getBoundValue(), req, new IResponseHandler<ScheduleChangeResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(final ScheduleChangeResponse response) {
                if (response == null || !response.isSuccessful()) {
                    onFailure(-1, new Exception(response == null ? "No response" : response.message));
                    return;
                }

                if (schedule == null) {
                    ProfileDetailResponse.Schedule newSchedule = new ProfileDetailResponse.Schedule();
                    Utils.fill(response.schedule, newSchedule);
                    OffTimeFragment.this.response.profileDetail.schedules.add(newSchedule);
                } else {
                    Utils.fill(response.schedule, schedule);
                }
                onValueUpdated();
            }

            @Override
            public void onFailure(int code, Throwable e) {
                // Reverts the switch without firing the listener. For example, turning a switch on
                // and then getting a failure sets it back to off.
                sb.setCheckedNoEvent(!val);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }
}
