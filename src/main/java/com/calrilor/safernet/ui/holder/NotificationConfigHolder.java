/*
 * Shows a dialog with a profile's notification settings: one global receive-notifications switch
 * and a list of categories that can each be turned on or off. hold must run first, because it
 * stores the activity and inflates the view that every dialog reuses. show then opens a DialogPlus
 * around that view, binds the views and calls setup, which fetches the profile's unnotified
 * categories. buildLv merges that response with the profile detail's role categories and the
 * stored age-range categories to make the rows. Saving sends the ids of unselected rows with the
 * inverted switch state, reports a NotificationConfig to the listener and closes the dialog.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.SilentNotificationConfigResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationConfigHolder {

    /**
     * Value handed to the saved listener: silent is the inverse of the global switch, and catIds
     * holds the ids of the rows that were unselected when saved.
     */
    public static class NotificationConfig {
        public boolean silent;
        public List<Long> catIds;
    }

    private View mView;

    @Bind(R.id.sb_receive_notifications)
    SwitchButton sbReceiveNotifications;

    @Bind(android.R.id.list)
    ListView lv;

    @Bind(R.id.wr_loader)
    View wrLoader;

    private DialogPlus dlg;
    /**
     * True whenever no dialog is open. buildLv checks it so that a response arriving after the
     * dialog closed leaves the views alone.
     */
    private boolean dismissed = true;
    /**
     * Set to true by createData when any listed category is neither ok nor BLOCKED_PERMANENTLY.
     * buildLv uses it to decide whether the global switch can be changed.
     */
    private boolean globalCfgEnabled = false;
    private Activity activity;
    UIArrayAdapter<AgeRangeFilterResponse.Category> adapter;
    /**
     * Category ids from the server response. createData reads them to mark matching rows as
     * unselected.
     */
    private List<Long> catIds;
    private AccountFragment.IValueListener<NotificationConfig> onSavedListener;

    private AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder;
    private AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> profileDetailIValueBinder;

    /**
     * Must be called before show. The view inflated here is the one every later dialog reuses.
     */
    public void hold(Activity activity) {
        this.activity = activity;
        mView = activity.getLayoutInflater().inflate(R.layout.z_mgr_notification_holder, null);
    }

    public void show(AccountFragment.IValueBinder<ProfileDto> profileDto,
                     AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> profileDetail,
                     AccountFragment.IValueListener<NotificationConfig> onSavedListener) {
        profileDtoIValueBinder = profileDto;
        this.onSavedListener = onSavedListener;

        this.profileDetailIValueBinder = profileDetail;
        // lv stays null until the first DepInjector.bind below. On later shows this clears the
        // previous list so it is not shown or saved while the new request loads.
        if (lv != null) {
            lv.setAdapter(null);
            adapter = null;
        }
        // The dialog height is 80% of the root view's height, so a 1000 px root gives 800. If the
        // root is not found, the height stays 0.
        View v = activity.findViewById(R.id.top_level_root);
        int height = 0;
        if (v != null) {
            int totalHeight = v.getHeight();
            height = (int) (0.8 * totalHeight);
        }

        dlg = DialogPlus.newDialog(activity).setContentHolder(new ViewHolder(mView)).
                setCancelable(true).
                setExpanded(false, height).
                setContentHeight(height).setGravity(Gravity.CENTER).
                setContentBackgroundResource(android.R.color.transparent).
                setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        dismissed = true;
                    }
                }).
                create();
        dlg.show();
        dismissed = false;
        // Fills the @Bind fields from mView. setup and the loader methods use those fields, so
        // this must come before setup.
        DepInjector.bind(this, mView);
        setup();
    }

    private void setup() {
        // Resets the global switch to off without firing its listener. buildLv later sets both its
        // state and its enabled flag from the response.
        sbReceiveNotifications.setCheckedNoEvent(false);
        sbReceiveNotifications.setEnabled(true);
        ProfileDto dto = profileDtoIValueBinder.getValue();
        IRemoteEndpoint remote = RemoteEndpointFactory.create(activity);
        // onStarted shows the loader and onSuccess builds the list. onFailure hides the loader and
        // shows the error message as a toast, and the list stays empty.
        remote.getUnnotifiedCategories(dto, new IResponseHandler<SilentNotificationConfigResponse>() {
            @Override
            public void onStarted() {
                showLoader();
            }

            @Override
            public void onSuccess(SilentNotificationConfigResponse resp) {
                buildLv(resp);
                hideLoader();
            }

            @Override
            public void onFailure(int code, Throwable error) {
                hideLoader();
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        sbReceiveNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onReceiveNotificationsCheckedChanged(isChecked);
            }
        });
    }

    private void onReceiveNotificationsCheckedChanged(boolean isChecked) {
        // Rows are redrawn because doLabel reads the global switch to decide whether each row
        // shows its own state or shows off. There are no rows while the categories load.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @OnClick(value = R.id.fb_save, fromTouch = true)
    void onBtnSaveClicked() {
        // Collects the ids of categories whose selected flag is false. The silent flag sent with
        // them is the inverse of the global switch. Nothing is saved while the categories load.
        if (adapter == null)
            return;
        // Example: rows with ids 4, 7 and 9 and selected flags true, false, false give notified =
        // [7, 9].
        final List<Long> notified = new LinkedList<>();
        for (AgeRangeFilterResponse.Category cat : adapter.getData()) {
            if (!cat.selected) {
                notified.add(Long.valueOf(cat.id));
            }
        }
        // The progress dialog is opened in onStarted and closed on both outcomes. On success the
        // same list that was sent is passed on to onSaved.
        RemoteEndpointFactory.create(activity).setUnnotifiedCategories(profileDtoIValueBinder.getValue(), !sbReceiveNotifications.isChecked(), notified, new IResponseHandler<Void>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(Void resp) {
                dialog.close();
                onSaved(notified);
            }

            @Override
            public void onFailure(int code, Throwable error) {
                dialog.close();
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the config from the list that was sent and the switch's current state, notifies the
     * listener, then closes the dialog through the cancel handler.
     */
    private void onSaved(List<Long> notified) {
        NotificationConfig cfg = new NotificationConfig();
        cfg.catIds = notified;
        cfg.silent = isSilentEnabled();
        onSavedListener.onValueChanged(cfg);
        onBtnCancelClicked();
    }

    private void showLoader() {
        lv.setVisibility(View.GONE);
        wrLoader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        wrLoader.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
    }

    @OnClick(value = R.id.btn_cancel)
    void onBtnCancelClicked() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    private boolean isSilentEnabled() {
        return !sbReceiveNotifications.isChecked();
    }

    private void buildLv(SilentNotificationConfigResponse response) {
        // A response for a dialog that has already closed is dropped.
        if (dismissed) return;
        // Shows the inverse of response.silent without firing the switch listener, so the rows are
        // not redrawn before the adapter exists.
        sbReceiveNotifications.setCheckedNoEvent(!response.silent);
        this.catIds = response.catIds;
        List<AgeRangeFilterResponse.Category> data = createData();
        // Must come after createData, because createData is what sets globalCfgEnabled.
        sbReceiveNotifications.setEnabled(this.globalCfgEnabled);
        adapter = new UIArrayAdapter<AgeRangeFilterResponse.Category>(activity, R.layout.z_mgr_app_web_notification_item, data);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Category>() {
            @Override
            public int[] getViewIds(int position, AgeRangeFilterResponse.Category item, View parent) {
                // The order here defines the indexes 0, 1 and 2 that doLabel passes to
                // getViewById.
                return new int[]{android.R.id.icon, android.R.id.text1, R.id.sb_receive_notifications};
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder uiViewHolder, View parent, ViewGroup root, AgeRangeFilterResponse.Category item, List<AgeRangeFilterResponse.Category> catList) {
                uiViewHolder.<ImageView>getViewById(0).setVisibility(View.GONE);
                uiViewHolder.<TextView>getViewById(1).setText(item.title);

                final SwitchButton sb = uiViewHolder.<SwitchButton>getViewById(2);
                // Permanently blocked rows are disabled and always shown as on. All other rows can
                // be toggled.
                if (!Utils.in(item.access, new String[]{"BLOCKED_PERMANENTLY"})) {
                    sb.setEnabled(true);

                    // While the global switch is off, every editable row shows off. item.selected
                    // is kept, so the row shows its own state again once the switch turns on.
                    if (isSilentEnabled()) {
                        sb.setCheckedNoEvent(false);
                    } else {
                        sb.setCheckedNoEvent(item.selected);
                    }

                    sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // In silent mode the row's toggle is reversed. Otherwise the selected
                            // flag of the item at the position captured when this row was labelled
                            // is flipped.
                            if (isSilentEnabled()) {
                                sb.setChecked(!isChecked);
                            } else {
                                AgeRangeFilterResponse.Category category = adapter.getItem(position);
                                category.selected = !category.selected;
                            }
                        }
                    });
                } else {
                    sb.setEnabled(false);
                    sb.setCheckedNoEvent(true);
                }
            }
        });
        lv.setAdapter(adapter);
        // Tapping a row toggles its selection only when notifications are on and the row is not
        // permanently blocked, then redraws the list.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!isSilentEnabled()) {
                    AgeRangeFilterResponse.Category cat = adapter.getItem(position);
                    if (!Utils.in(cat.access, new String[]{"BLOCKED_PERMANENTLY"})) {
                        cat.selected = !cat.selected;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Indexes the role's categories by id and finds the age range whose id matches the role id. It
     * then deep-copies that range's categories and keeps only those whose access is not ok,
     * filling them in from the profile detail.
     */
    private List<AgeRangeFilterResponse.Category> createData() {
        final Map<Long, ProfileDetailResponse.Category> cats = new HashMap<>();

        for (ProfileDetailResponse.Category cat : profileDetailIValueBinder.getValue().role.categories) {
            cats.put(Long.valueOf(cat.id), cat);
        }

        final String roleId = profileDetailIValueBinder.getValue().role.roleId;
        AgeRangeFilterResponse.Range range = Utils.findFirst(Space.storage.ageRangeFilterResponse.ranges, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
            @Override
            public boolean accept(AgeRangeFilterResponse.Range item) {
                return Utils.in(roleId, new String[]{item.id});
            }
        });

        List<AgeRangeFilterResponse.Category> raw = range.categories;
        // deep copy through JSON so the shared storage is not modified
        Gson gson = new Gson();
        String json = gson.toJson(raw);
        Type listType = new TypeToken<ArrayList<AgeRangeFilterResponse.Category>>() {
        }.getType();
        List<AgeRangeFilterResponse.Category> clone = gson.fromJson(json, listType);

        List<AgeRangeFilterResponse.Category> data = Utils.filter(clone, new Utils.IFilter<AgeRangeFilterResponse.Category>() {
            @Override
            public boolean accept(AgeRangeFilterResponse.Category item) {
                // Where the profile has a category with the same id, its access, title and
                // description override the copied values.
                ProfileDetailResponse.Category detailCategory = cats.get(Long.valueOf(item.id));
                if (detailCategory != null) {
                    item.access = detailCategory.access;
                    item.title = detailCategory.title;
                    item.description = detailCategory.description;
                }
                // Every row starts selected. Only a non-ok row whose id is in catIds becomes
                // unselected, and the labelled break stops the search at the first match.
                item.selected = true;
                cats:
                if (!Utils.in(item.access, new String[]{"ok", "OK", "Ok"})) {
                    for (Long id : catIds) {
                        if (Long.valueOf(item.id).equals(id)) {
                            item.selected = false;
                            break cats;
                        }
                    }
                }

                // Example: access "blocked" is kept with sort 1, "BLOCKED_PERMANENTLY" is kept
                // with sort 0 without enabling the global switch, and "OK" is dropped.
                boolean accept = !Utils.in(item.access, new String[]{"ok", "OK", "Ok"});
                if (accept && !Utils.in(item.access, new String[]{"BLOCKED_PERMANENTLY"})) {
                    globalCfgEnabled = true;
                }

                if (Utils.in(item.access, new String[]{"blocked", "BLOCKED"})) {
                    item.sort = 1;
                } else {
                    item.sort = 0;
                }
                return accept;
            }
        });
        // Boolean.compare puts false before true, so unselected rows come first. Collections.sort
        // is stable, so rows keep their range order within each group.
        Collections.sort(data, new Comparator<AgeRangeFilterResponse.Category>() {
            @Override
            public int compare(AgeRangeFilterResponse.Category l, AgeRangeFilterResponse.Category r) {
                return Boolean.compare(l.selected, r.selected);
            }
        });
        return data;
    }
}
