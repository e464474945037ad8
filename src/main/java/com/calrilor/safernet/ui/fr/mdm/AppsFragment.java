/*
 * Lets a manager view and change the mobile-device-management settings of one remote device:
 * whether admin control is on, whether safe mode is on, and which installed apps are blocked. The
 * injected loader delivers the device's info and app list, onInfoDownloaded stores it, and
 * filterApps turns it into a sorted, filtered list adapter whose rows carry per-app block
 * switches. Switch changes are collected in a MdmChangedValues instance rather than sent at once,
 * and the save button packs those pending edits into one request for the bound device. Tapping a
 * row opens a details dialog whose buttons send start, stop or uninstall actions for that single
 * app straight away.
 */
package com.calrilor.safernet.ui.fr.mdm;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.AppUsage;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

public class AppsFragment extends ProfileDetailFragment {
    @Bind(R.id.wr_loader)
    View wrLoader;
    @Bind(android.R.id.list)
    ListView lvApps;
    @Bind(R.id.sb_mdm_admin)
    SwitchButton sbMdmAdmin;
    @Bind(R.id.sb_mdm_global)
    SwitchButton sbMdmAppsGlobal;
    @Bind(R.id.wr_mdm_admin)
    View wrMdmAdmin;
    @Bind(R.id.sb_mdm_admin_safemode)
    SwitchButton sbMdmSafeMode;
    @Bind(R.id.sp_app_filter)
    AppCompatSpinner spFilter;
    /**
     * Rebuilt by every filterApps call and null until a response has been shown, which is why
     * several handlers check it before use.
     */
    private UIArrayAdapter<MdmInfoResponse.MdmApp> adapter;
    /**
     * Stays null until a response for a supported device arrives; filterApps and the admin switch
     * listener read it.
     */
    private MdmInfoResponse mdmInfoResponse;
    private View mView;
    /**
     * Pending edits since the view was built; a null Boolean inside means that setting was not
     * touched.
     */
    private MdmChangedValues changedValues = new MdmChangedValues();
    private AccountFragment.IValueBinder<DeviceListResponse.Device> deviceValueBinder;
    ZSafernetMgrMdmCtrlActivity.ILoader<MdmInfoResponse> loader;

    /**
     * Sets the binder and loader directly on the instance, so both must be supplied before the
     * view is created: setup calls loader.load and the save path reads the binder.
     */
    public static AppsFragment create(AccountFragment.IValueBinder<DeviceListResponse.Device> deviceValueBinder, ZSafernetMgrMdmCtrlActivity.ILoader<MdmInfoResponse> loader) {
        final AppsFragment fr = new AppsFragment();
        fr.deviceValueBinder = deviceValueBinder;
        fr.loader = loader;
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the cached view when the view is requested again, so binding, listeners and the
        // load request happen only on the first call.
        if (mView != null) return mView;

        this.mView = inflater.inflate(R.layout.z_safernet_mdm_fr_apps, container, false);

        DepInjector.bind(this, mView);

        setup();

        return mView;
    }

    private void setup() {
        wrMdmAdmin.setVisibility(View.GONE);
        // Pending enabled starts unset, so only a touch of the admin switch makes a save send it;
        // the switch is checked below only until the device's state has loaded.
        changedValues.setEnabled(null);
        sbMdmAdmin.setCheckedImmediately(true);
        hideLoader();
        
        // Each spinner choice reruns filterApps, which builds a fresh adapter for the chosen type.
        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filterApps();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        
        sbMdmAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changedValues.setEnabled(isChecked);
                // Shown safe mode follows the pending value if touched, else the device's; when
                // that is null this line needs mdmInfoResponse already loaded. Example: device
                // safe mode on, admin switched off gives true && false, an unchecked safe-mode
                // switch, set without an event so the pending safe-mode value stays unchanged.
                boolean safeModeOn = changedValues.getSafeModeOn()==null ? mdmInfoResponse.deviceInfo.safeModeOn : changedValues.getSafeModeOn();
                boolean safeModeOnEnabled = safeModeOn && isChecked;
                sbMdmSafeMode.setCheckedNoEvent(safeModeOnEnabled);

                // Rows redraw so their block switches pick up the new admin state through isAdmin.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        sbMdmSafeMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changedValues.setSafeModeOn(isChecked);

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
        
        sbMdmAppsGlobal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onGlobalOptionChanged(isChecked);
            }
        });

        getFragmentActivity();
        // The response may arrive later through this listener; onInfoDownloaded then fills the
        // screen.
        loader.load(new AccountFragment.IValueListener<MdmInfoResponse>() {
            @Override
            public void onValueChanged(MdmInfoResponse response) {
                onInfoDownloaded(response);
            }
        });
    }

    private void onGlobalOptionChanged(boolean checked) {
        if (adapter == null) {
            // With no list yet, the switch is put back to its previous state without firing this
            // listener again.
            sbMdmAppsGlobal.setCheckedNoEvent(!checked);
            return;
        }

        // Only apps in the current adapter get the value, so after filtering only the visible
        // subset changes. Checked means allowed, hence blocked is the negation; entries are put
        // directly, not toggled as chApp does.
        for (MdmInfoResponse.MdmApp app : adapter.getData()) {
            app.blocked = !checked;
            changedValues.apps.put(app.pkdId, app);
        }

        adapter.notifyDataSetChanged();
    }

    private void onInfoDownloaded(MdmInfoResponse mdmInfoResponse) {
        // A null response or device info is replaced by empty objects so the reads below do not
        // dereference null.
        if (mdmInfoResponse == null)
            mdmInfoResponse = new MdmInfoResponse();

        if (mdmInfoResponse.deviceInfo == null)
            mdmInfoResponse.deviceInfo = new MdmInfoResponse.MdmDevice();

        // A null supported flag counts as supported; only an explicit false shows the alert and
        // returns before storing the response, so mdmInfoResponse stays null and no list is built.
        if (mdmInfoResponse.deviceInfo.supported != null && !mdmInfoResponse.deviceInfo.supported) {
            Utils.showAlert(getFragmentActivity(), "", "The device '" + deviceValueBinder.getValue().nameCanonical + "' does not support MDM functionalities!", new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                }
            });
            return;
        }

        this.mdmInfoResponse = mdmInfoResponse;

        // Both switches are set without events so loading records no pending change; safe mode
        // shows on only when admin control is also on.
        sbMdmAdmin.setCheckedNoEvent(mdmInfoResponse.deviceInfo.enabled);
        sbMdmSafeMode.setCheckedNoEvent(mdmInfoResponse.deviceInfo.enabled && mdmInfoResponse.deviceInfo.safeModeOn);

        filterApps();

        checkDeviceInfo();
    }

    private void checkDeviceInfo() {
        // Sets the admin switch again without animation, and shows the wrMdmAdmin panel only while
        // admin control is off on the device.
        sbMdmAdmin.setCheckedImmediatelyNoEvent(mdmInfoResponse.deviceInfo.enabled);
        if (!mdmInfoResponse.deviceInfo.enabled)
            wrMdmAdmin.setVisibility(View.VISIBLE);
        else
            wrMdmAdmin.setVisibility(View.GONE);
    }

    /**
     * Reads the switch rather than the response, so rows follow the pending admin state, not the
     * downloaded one.
     */
    private boolean isAdmin() {
        return sbMdmAdmin.isChecked();
    }

    private void filterApps() {
        if (mdmInfoResponse == null) return;

        AppCompatActivity activity = getFragmentActivity();
        List<MdmInfoResponse.MdmApp> apps = mdmInfoResponse.apps;
        // The spinner position indexes the label array below; position 0 keeps the full list.
        int tab = spFilter.getSelectedItemPosition();

        if (tab > 0) {
            final String[] labels = {"All", "b", "c", "l", "default"};
            final int _tab = tab;
            // For example position 2 keeps only apps for which hasType returns true for the label
            // at index 2.
            final String type = labels[tab];
            apps = Utils.filter(mdmInfoResponse.apps, new Utils.IFilter<MdmInfoResponse.MdmApp>() {
                @Override
                public boolean accept(MdmInfoResponse.MdmApp item) {
                    // the "default" filter also takes apps without any type
                    if(_tab==4 && item.types.isEmpty()) return true;

                    return item.hasType(type);
                }
            });
        }

        // At position 0 apps is the response's own list, so this sort reorders it in place;
        // ignoring case puts "alpha" before "Beta".
        Collections.sort(apps, new Comparator<MdmInfoResponse.MdmApp>() {
            @Override
            public int compare(MdmInfoResponse.MdmApp o1, MdmInfoResponse.MdmApp o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });

        // The new adapter replaces the previous one, so later global-switch and notify calls act
        // on this filtered list.
        this.adapter = new UIArrayAdapter<MdmInfoResponse.MdmApp>(activity, R.layout.z_mgr_mdm_app_item_2, apps);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<MdmInfoResponse.MdmApp>() {
            @Override
            public int[] getViewIds(int position, final MdmInfoResponse.MdmApp app, View view) {
                return new int[]{android.R.id.icon, android.R.id.text1, android.R.id.text2, R.id.sb_blocked, R.id.wr_item};
            }

            // Fills one row; the usage text divides the duration in milliseconds by 1000, so 90000
            // is formatted as 90 seconds, and missing usage is read from a new AppUsage.
            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View convertView, ViewGroup parent, final MdmInfoResponse.MdmApp current, List<MdmInfoResponse.MdmApp> dataSet) {
                // views are looked up by their index in getViewIds
                ((TextView) holder.getViewById(1)).setText(current.getName());
                ((TextView) holder.getViewById(2)).setText(Utils.toTimeFormatShort((current.appUsage == null ? new AppUsage() : current.appUsage).duration / 1000L));
                final ImageView ivIcon = holder.getViewById(0);
                loadIcon(current, ivIcon);

                // Index 3 in getViewIds is the per-app switch; checked means the app is allowed.
                final SwitchButton sbBlocked = holder.getViewById(3);
                boolean enabled = isAdmin();
                sbBlocked.setEnabled(enabled);
                // With admin off every switch is disabled and shown checked; with admin on it
                // shows the negation of blocked. The no-event setter matters because a recycled
                // row may still hold the previous app's listener, which would otherwise fire and
                // flip that app.
                sbBlocked.setCheckedImmediatelyNoEvent(!enabled || !current.blocked);
                sbBlocked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // chApp toggles the record, so flipping an app and flipping it back leaves
                        // nothing to send for it.
                        current.blocked = !isChecked;
                        changedValues.chApp(current);

                        adapter.notifyDataSetChanged();
                    }
                });

                Utils.log("USAGE: " + new Gson().toJson(current.appUsage));

                // Index 4 is the whole row, which opens the details dialog for this app.
                holder.getViewById(4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(current);
                    }
                });
            }
        });

        lvApps.setAdapter(adapter);
    }

    private void undrawDetailsRows(ExpandableLayout el) {
        el.postDelayed(new Runnable() {
            public void run() {
            }
        }, el.getDuration() + 50);
    }

    private void drawDetailsRows(ExpandableLayout el, final MdmInfoResponse.MdmApp app) {
        Utils.log("ON-DRAW: " + app.pkdId + "," + app.startedManually);

        // Missing usage is read from a new AppUsage so each row below has a value object.
        AppUsage usage = app.appUsage != null ? app.appUsage : new AppUsage();

        List<String[]> rows = new LinkedList<>();

        rows.add(new String[]{"Launched at: ", Utils.isEmptyString(usage.launchedAt) ? "~" : usage.launchedAt});
        rows.add(new String[]{"Duration: ", Utils.toTimeFormatShort(usage.duration / 1000L)});
        // A startedManually value, set by the start/stop buttons, wins; otherwise the app counts
        // as running while no stop time is recorded, e.g. startedManually null and stoppedAt empty
        // gives RUNNING.
        boolean running = app.startedManually != null ? app.startedManually : Utils.isEmptyString(usage.stoppedAt);

        rows.add(new String[]{"State: ", running ? "RUNNING" : "STOPPED"});

        // The stop time row appears only for a stopped app.
        if (!running) rows.add(new String[]{"Stopped at: ", usage.stoppedAt});

        // One-element DIV rows mark where the loop draws a divider.
        rows.add(new String[]{"DIV"});
        rows.add(new String[]{"Cpu Usage: ", usage.cpu + ""});
        rows.add(new String[]{"Memory Usage: ", Utils.humanReadableByteCount(usage.mem)});
        rows.add(new String[]{"DIV"});
        rows.add(new String[]{"Total Size: ", Utils.humanReadableByteCount(usage.totalSize)});
        rows.add(new String[]{"Data Size: ", Utils.humanReadableByteCount(usage.dataSize)});
        rows.add(new String[]{"Cache Size: ", Utils.humanReadableByteCount(usage.cacheSize)});

        LinearLayout root = new LinearLayout(getFragmentActivity());
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.VERTICAL);

        for (int i=0;i<rows.size();i++){
            String[] row = rows.get(i);
            // DIV rows get a divider and their missing second cell is never read; every other row
            // fills a label and a value.
            if(Utils.in("DIV", new String[]{row[0]})){
                root.addView(getLayoutInflater().inflate(R.layout.z_mgr_divider, root, false));
            }else{
                View r = getLayoutInflater().inflate(R.layout.z_mgr_mdm_app_item_2_detail_row, root, false);
                root.addView(r);
                ((TextView)r.findViewById(android.R.id.text1)).setText(row[0]);
                ((TextView)r.findViewById(android.R.id.text2)).setText(row[1]);
            }
        }


        String title = String.format("[ %s ] App Details", app.name);
        Utils.IConfirmable positive, neutral, negative;
        String posLabel, neutLabel;
        // The main button offers the opposite of the current state: stop when running, start
        // otherwise.
        if (running) {
            positive = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    sendRunState(false, app);
                }
            };

            posLabel = "Stop App";
        } else {
            positive = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    sendRunState(true, app);
                }
            };
            posLabel = "Start App";
        }

        // Uninstallable apps get three buttons with Un-install in the middle; others get two,
        // where Close is the neutral button and the shared no-op negative is not passed on.
        if(app.uninstallable){
            neutral = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    sendUninstall(app);
                }
            };
            neutLabel = "Un-install";

            negative = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                }
            };

            Utils.showDialog(getFragmentActivity(), title, root, posLabel, R.color.z_mgr_color_background,
                    positive, neutLabel, R.color.z_mgr_color_background,
                    neutral, "Close", R.color.z_mgr_text_color_normal, negative);
        }else{
            negative = neutral = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                }
            };
            neutLabel = "Close";

            Utils.showDialog(getFragmentActivity(), title, root, posLabel, R.color.z_mgr_dlg_active_btn_color,
                    positive, neutLabel, R.color.z_mgr_text_color_normal,
                    neutral);
        }
    }

    private void sendRunState(boolean state, final MdmInfoResponse.MdmApp app){
        // The requested state is stored on the app before sending, so the next details dialog
        // shows it as running or stopped; it is not reset on failure.
        app.startedManually = state;

        IRemoteMdmController ep = RemoteEndpointFactory.createMdmController(getFragmentActivity());

        // Request parameters name the action and the package; the controller also receives the app
        // object itself.
        Map<String, Object> params = new HashMap<>();
        params.put("action-type", "run-state");
        params.put("state", state);
        params.put("pkg-id", app.pkdId);

        ep.sendAppAction(app, params, new IResponseHandler<MdmInfoResponse.MdmApp>() {
            // Created in onStarted and closed on success or failure, so this handler relies on
            // onStarted being called first.
            Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
                this.dialog = Utils.showProgressDialog(getFragmentActivity());
            }

            @Override
            public void onSuccess(MdmInfoResponse.MdmApp data) {
                dialog.close();

                // Success merges the returned app into the shown one.
                onActionResponse(app, data);
            }

            @Override
            public void onFailure(int status, Throwable error) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    private void onActionResponse(MdmInfoResponse.MdmApp app, MdmInfoResponse.MdmApp data) {
        // Merges into the same object the adapter holds, so the refresh shows the result without
        // reloading the list.
        app.merge(data);
        adapter.notifyDataSetChanged();

        Utils.log("AFTER_SEND: " + app.pkdId + "," + app.startedManually);

    }

    private void sendUninstall(final MdmInfoResponse.MdmApp app) {
        // Clearing startedManually makes the details dialog fall back to the recorded stop time to
        // decide the state.
        app.startedManually = null;

        IRemoteMdmController ep = RemoteEndpointFactory.createMdmController(getFragmentActivity());

        Map<String, Object> params = new HashMap<>();
        params.put("action-type", "uninstall");
        params.put("pkg-id", app.pkdId);

        ep.sendAppAction(app, params, new IResponseHandler<MdmInfoResponse.MdmApp>() {
            Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
                this.dialog = Utils.showProgressDialog(getFragmentActivity());
            }

            @Override
            public void onSuccess(MdmInfoResponse.MdmApp data) {
                dialog.close();

                onActionResponse(app, data);
            }

            @Override
            public void onFailure(int status, Throwable error) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), error.getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    private void onItemClicked(final MdmInfoResponse.MdmApp app) {
        // The expandable layout is not used by drawDetailsRows, so null is passed.
        drawDetailsRows(null, app);
    }

    private void loadIcon(MdmInfoResponse.MdmApp app, ImageView imageView) {
        // Loads the app's picture into the row's icon view; the completion callback does nothing.
        Utils.loadPic(app, imageView, getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
            }
        });
    }

    /**
     * Called in setup before loading, so the list is visible while the response is awaited.
     */
    private void hideLoader() {
        wrLoader.setVisibility(View.GONE);
        lvApps.setVisibility(View.VISIBLE);
    }

    private void showLoader() {
        lvApps.setVisibility(View.GONE);
        wrLoader.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_save)
    void onBtnSaveClicked() {
        // Returns with nothing to send when admin was not touched and no app is recorded; a
        // pending safe-mode change alone does not pass this check.
        if(changedValues.enabled == null && changedValues.getApps().isEmpty()) return;

        ZSafernetMgrMdmCtrlActivity.MdmSaveValues saveValues = new ZSafernetMgrMdmCtrlActivity.MdmSaveValues();

        // Pending values are copied as they are, null included for untouched settings.
        saveValues.safeModeOn = changedValues.safeModeOn;
        saveValues.enabled = changedValues.enabled;
        saveValues.apps = changedValues.getAppsStatesAsMap();

        // Requester identity comes from the stored client id and the active login's username; the
        // profile id is sent empty.
        saveValues.requesterDeviceId = Space.storage.getClientId(super.getFragmentActivity());
        saveValues.requesterProfileName = Space.storage.getActiveLoginResponse(getFragmentActivity()).username;
        saveValues.requesterProfileId = "";

        final AppCompatActivity activity = getFragmentActivity();
        // Targets the device from the binder; the progress dialog follows the same onStarted-first
        // rule as the app actions.
        RemoteEndpointFactory.createMdmController(activity).setMdmStates(deviceValueBinder.getValue(), saveValues, new IResponseHandler<Void>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(Void aVoid) {
                dialog.close();
                onSaved();
            }

            @Override
            public void onFailure(int status, Throwable error) {
                dialog.close();
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onSaved() {
        Utils.showAlert(getFragmentActivity(), "", "MDM configuration is saved successfully!", "Close", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                // The cancel handler runs 250 ms after the alert is confirmed; its body is empty.
                sbMdmAdmin.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBtnCancelClicked();
                    }
                }, 250L);
            }
        });
    }

    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked() {
    }

    /**
     * Pending edits kept until save; it tracks admin state, safe mode and changed apps keyed by
     * package id.
     */
    private static class MdmChangedValues {
        private Boolean enabled;
        private Boolean safeModeOn;
        private Map<String, MdmInfoResponse.MdmApp> apps = new HashMap<String, MdmInfoResponse.MdmApp>();

        public Boolean getSafeModeOn() {
            return safeModeOn;
        }

        public void setSafeModeOn(Boolean safeModeOn) {
            this.safeModeOn = safeModeOn;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        // a second change of the same app cancels the first one
        public void chApp(MdmInfoResponse.MdmApp app) {
            final String id = app.pkdId;

            // Example: the first chApp for an id puts it, a second removes it; an entry put by the
            // global switch is removed the same way.
            if (apps.containsKey(id))
                apps.remove(id);
            else
                apps.put(id, app);
        }

        public List<MdmInfoResponse.MdmApp> getApps() {
            // Copies the recorded apps into a new list sized to the map, in the map's iteration
            // order.
            List<MdmInfoResponse.MdmApp> list = new ArrayList<>(apps.size());
            for (Map.Entry<String, MdmInfoResponse.MdmApp> iter : apps.entrySet())
                list.add(iter.getValue());

            return list;
        }

        /**
         * Builds a map from each recorded app's numeric id, not its package id, to its blocked
         * flag, as the save request expects.
         */
        public Map<Long, Boolean> getAppsStatesAsMap() {
            List<MdmInfoResponse.MdmApp> apps = getApps();

            return Utils.getAsMap(apps, new Utils.IFinder<MdmInfoResponse.MdmApp, Pair<Long, Boolean>>() {
                @Override
                public Pair<Long, Boolean> find(MdmInfoResponse.MdmApp item) {
                    return Pair.create(item.id, item.blocked);
                }
            });
        }
    }
}
