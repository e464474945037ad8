/*
 * Edits one scheduled limit in a dialog: a name, an on/off switch, weekdays, a start and an end
 * time on two wheels, and a set of apps. The constructor works on a Gson copy of the binder's
 * limit. Setup fills the widgets from it, splitting the stored "start|end" string, and asks
 * appsLoader for apps, whose arrival triggers setupApps and the adapter. Row taps toggle package
 * names in selectedApps, which both the row marks and the selected-only filter read. Save writes
 * the widgets back to the copy, refuses an empty name, no days or equal times, then hands the copy
 * to valueListener and dismisses the dialog.
 */
package com.calrilor.safernet.ui.fr.mdm.holder;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.mdm.AppLimitResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.BtnToggle;
import com.calrilor.safernet.ui.comp.TimePickerWheelView;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleLimitHolder extends AbstractHolder {

    /**
     * Toggles ordered Monday to Sunday; setup addresses them by the index of R.array.arr_days,
     * which therefore may hold at most seven names.
     */
    @Bind({R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun})
    BtnToggle[] btns;

    @Bind(R.id.btn_del)
    View btnDelete;

    @Bind(R.id.sb_enabled)
    SwitchButton sbEnabled;

    @Bind(R.id.chb_show_selected_apps)
    CheckBox chBoxShowSelectedApps;

    @Bind(android.R.id.list)
    ListView lvApps;

    /**
     * Start and end of the window, read and written as two-digit hour and minute strings and
     * stored joined by a pipe in values.
     */
    @Bind(R.id.tpv_sh_start)
    TimePickerWheelView selectorStart;

    @Bind(R.id.tpv_sh_end)
    TimePickerWheelView selectorEnd;

    @Bind(android.R.id.title)
    EditText edtName;

    private ZSafernetMgrMdmCtrlActivity.ILoader<List<MdmInfoResponse.MdmApp>> appsLoader;
    private AccountFragment.IValueListener<AppLimitResponse.AppLimit> valueListener;
    private AccountFragment.IValueListener<Void> deleteListener;
    /**
     * Private copy built in the constructor; the widgets fill from it and save writes back into it
     * before passing it out.
     */
    private AppLimitResponse.AppLimit appLimit;

    @Override
    public void inflate() {
        view = LayoutInflater.from(context).inflate(R.layout.z_safernet_mdm_fr_holder_schedule_limit, null, false);
        // The annotated fields and click methods are attached to this layout here; setup relies on
        // them being set.
        DepInjector.bind(this, view);
    }

    /**
     * Only a value of two digits, a colon and two digits reaches the picker; anything else,
     * including an empty end time, resets it to 00:00. For example "7:30" fails the pattern and
     * shows 00:00.
     */
    private void setTime(TimePickerWheelView selector, String time) {
        if (time.matches("\\d{2}:\\d{2}")) {
            selector.setTime(time);
        } else {
            selector.setTime("00:00");
        }
    }

    @Override
    public void setup(View v) {
        super.setup(v);
        // The delete button appears only for a stored limit whose id is above zero.
        btnDelete.setVisibility(appLimit.id > 0 ? View.VISIBLE : View.GONE);
        edtName.setText(appLimit.name);
        edtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Utils.hideVirtualKeyBoard(v);
                return true;
            }
        });
        // Restores the switch without triggering its change event.
        sbEnabled.setCheckedImmediatelyNoEvent(appLimit.enabled);
        // Lowercases both the stored day list and the arr_days names so matching ignores case;
        // "sat,sun" selects only the toggles at the positions of those names.
        List<String> sdays = Arrays.asList(appLimit.days.toLowerCase().split(","));
        String[] arr_days = context.getResources().getStringArray(R.array.arr_days);
        for (int i = 0; i < arr_days.length; i++) {
            boolean contains = sdays.contains(arr_days[i].toLowerCase());
            btns[i].setSelected(contains);
        }
        // The pipe is escaped because split takes a regular expression: "08:00|17:30" gives start
        // 08:00 and end 17:30. With no pipe the whole string is the start and the end stays empty;
        // an empty values still yields one entry, so split[0] exists.
        String[] split = appLimit.values.split("\\|");
        String startTime = "";
        String endTime = "";
        if (split.length > 1) {
            startTime = split[0];
            endTime = split[1];
        } else {
            startTime = split[0];
        }
        setTime(selectorStart, startTime);
        setTime(selectorEnd, endTime);
        // Copies each stored package name into selectedApps before the list is shown, so saved
        // apps appear marked.
        Utils.loop(appLimit.appPkgs, new Utils.IFilter<String>() {
            @Override
            public boolean accept(String s) {
                selectedApps.put(s, "");
                return false;
            }
        });

        chBoxShowSelectedApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterApps(isChecked);
            }
        });
        // The adapter only exists after the loader answers and setupApps runs.
        appsLoader.load(new AccountFragment.IValueListener<List<MdmInfoResponse.MdmApp>>() {
            @Override
            public void onValueChanged(List<MdmInfoResponse.MdmApp> value) {
                setupApps(value);
            }
        });
    }

    private List<MdmInfoResponse.MdmApp> apps;
    private UIArrayAdapter<MdmInfoResponse.MdmApp> adapter;

    /**
     * Package names picked in the list, kept as map keys with empty-string values.
     */
    private Map<String, String> selectedApps = new HashMap<>();

    /**
     * Shows either every loaded app or only those whose package is in selectedApps, then redraws;
     * apps and adapter must already be set.
     */
    private void filterApps(boolean selectedOnly) {
        if (selectedOnly) {
            List<MdmInfoResponse.MdmApp> filtered = Utils.filter(apps, new Utils.IFilter<MdmInfoResponse.MdmApp>() {
                @Override
                public boolean accept(MdmInfoResponse.MdmApp mdmApp) {
                    return selectedApps.containsKey(mdmApp.pkdId);
                }
            });
            adapter.setData(filtered);
        } else {
            adapter.setData(apps);
        }
        adapter.notifyDataSetChanged();
    }

    public ScheduleLimitHolder(AccountFragment.IValueBinder<AppLimitResponse.AppLimit> binder
            , ZSafernetMgrMdmCtrlActivity.ILoader<List<MdmInfoResponse.MdmApp>> appsLoader
            , AccountFragment.IValueListener<AppLimitResponse.AppLimit> valueListener
            , AccountFragment.IValueListener<Void> deleteListener) {
        // Serialising and parsing through Gson yields a separate AppLimit, so cancelled edits
        // never touch the binder's object.
        String corejson = new Gson().toJson(binder.getValue());
        this.appLimit = new Gson().fromJson(corejson, AppLimitResponse.AppLimit.class);
        this.appsLoader = appsLoader;
        this.valueListener = valueListener;
        this.deleteListener = deleteListener;

    }

    private void createAdapter() {
        // Each row gets icon, name, package and a selection mark driven by selectedApps.
        adapter = new UIArrayAdapter<>((Activity) context, R.layout.z_safernet_mdm_fr_rules_app_item, apps);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<MdmInfoResponse.MdmApp>() {
            @Override
            public int[] getViewIds(int position, MdmInfoResponse.MdmApp item, View convertView) {
                return new int[]{android.R.id.icon, android.R.id.text1, android.R.id.text2, R.id.selected};
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View convertView, ViewGroup parent, MdmInfoResponse.MdmApp value, List<MdmInfoResponse.MdmApp> objects) {
                Utils.loadPic(value, (ImageView) holder.getViewByResId(android.R.id.icon), (Activity) context, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {

                    }
                });
                ((TextView) holder.getViewByResId(android.R.id.text1)).setText(value.name);
                ((TextView) holder.getViewByResId(android.R.id.text2)).setText(value.pkdId);
                View selected = holder.getViewByResId(R.id.selected);
                if (selectedApps.containsKey(value.pkdId)) {
                    selected.setVisibility(View.VISIBLE);
                } else {
                    selected.setVisibility(View.GONE);
                }
            }
        });
        lvApps.setAdapter(adapter);
        lvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes whatever data the adapter holds now, which is the filtered
                // list when the checkbox is on; tapping adds or removes the package and redraws
                // the marks.
                MdmInfoResponse.MdmApp item = adapter.getItem(position);
                if (selectedApps.containsKey(item.pkdId)) {
                    selectedApps.remove(item.pkdId);
                } else {
                    selectedApps.put(item.pkdId, "");
                }
                adapter.notifyDataSetChanged();

            }
        });
    }

    private void setupApps(List<MdmInfoResponse.MdmApp> value) {
        final Gson gson = new Gson();
        // The Gson round trip gives the holder its own ArrayList and item objects, independent of
        // what the loader passed in.
        apps = gson.fromJson(gson.toJson(value), new TypeToken<ArrayList<MdmInfoResponse.MdmApp>>() {
        }.getType());
        createAdapter();
    }

    /**
     * Builds a comma-joined lowercase string from the titles of the selected toggles, dropping the
     * final comma; no selection leaves days empty.
     */
    private void setSelectedDays() {
        String sdays = "";
        for (int i = 0; i < btns.length; i++) {
            if (btns[i].isSelected()) {
                sdays += btns[i].getTitleText().toLowerCase() + ",";
            }
        }
        if (sdays.length() > 0) {
            sdays = sdays.substring(0, sdays.length() - 1);
        }
        appLimit.days = sdays;
    }

    @Override
    public boolean ready() {
        return super.ready();
    }

    @Override
    public boolean expandable() {
        return false;
    }

    @Override
    public int getViewHeight() {
        // Dialog height is 60 percent of top_level_root, truncated: a 1200 px root gives 720.
        return (int) ((((Activity) context).findViewById(R.id.top_level_root).getHeight()) * 0.6);
    }

    private boolean isValidTime(TimePickerWheelView selector) {
        return !Utils.in(selector.getTime(), "00:00");
    }

    @OnClick(value = R.id.btn_save, fromTouch = true)
    void onBtnSaveClicked() {
        // Each field is written before its check, so a refused save leaves earlier edits on the
        // copy while the dialog stays open.
        appLimit.enabled = sbEnabled.isChecked();
        appLimit.name = edtName.getText().toString();
        if (Utils.isEmptyString(appLimit.name)) {
            Toast.makeText(context, "Enter Daily limit Name!", Toast.LENGTH_LONG).show();
            return;
        }
        setSelectedDays();
        if (Utils.isEmptyString(appLimit.days)) {
            Toast.makeText(context, "Select day(s)!", Toast.LENGTH_LONG).show();
            return;
        }
        appLimit.enabled = sbEnabled.isChecked();

        String start = selectorStart.getTime();
        String end = selectorEnd.getTime();

        // Save is refused when Utils.in matches start against end, as with 09:00 and 09:00.
        if (Utils.in(start, end)) {
            Toast.makeText(context, "Choose Schedule Start Time!", Toast.LENGTH_LONG).show();
            return;
        }
        // Stored in the same "start|end" form that setup splits back apart.
        appLimit.values = start + "|" + end;
        // Replaces the stored packages with the current selection, in HashMap iteration order.
        appLimit.appPkgs.clear();
        for (Map.Entry<String, String> en : selectedApps.entrySet()) {
            appLimit.appPkgs.add(en.getKey());
        }
        // valueListener receives the edited copy, and only then is the dialog dismissed.
        valueListener.onValueChanged(appLimit);
        binder.dismiss();
    }

    @OnClick(value = R.id.btn_cancel, fromTouch = true)
    void onBtnCancelledListener() {
        binder.cancel();
    }

    @OnClick(value = R.id.btn_del, fromTouch = true)
    void onBtnDeleteListener() {
        // The dialog is cancelled before deleteListener is told, and the listener gets null since
        // its type is Void.
        binder.cancel();
        deleteListener.onValueChanged(null);
    }
}
