/*
 * Shows a centered dialog that lists a profile's app restrictions, lets the user flip rows between
 * allowed and blocked, and submits only the flipped rows. hold must run first: it keeps the
 * activity and inflates the layout once. show then builds the dialog, binds views and click
 * handlers, and calls setup, which fetches the list and hands it to buildLv. Row clicks record
 * toggles in updates, keyed by list position, and the renderer flips each toggled row's icon.
 * Saving sends the toggles, passes the server's list to the saved listener and dismisses the
 * dialog; its dismiss listener resets dismissed and updates.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AppsRestrictionsResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWebRestrictionHolder {

    /**
     * Bound by DepInjector.bind in show, so it stays null until the first show has run.
     */
    @Bind(android.R.id.list)
    ListView lv;

    @Bind(R.id.wr_loader)
    View wrLoader;
    /**
     * Rebuilt on every show; onBtnCancelClicked dismisses whichever instance is current.
     */
    private DialogPlus dlg;
    private View mView;
    UIArrayAdapter<AppsRestrictionsResponse.AppRestriction> adapter;
    private Activity activity;
    private AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder;
    private AccountFragment.IValueListener<List<AppsRestrictionsResponse.AppRestriction>> onSavedListener;
    /**
     * True from construction until show displays the dialog, and true again once it is dismissed.
     * buildLv checks it, so a fetch that finishes after the dialog closed does not rebuild the
     * list.
     */
    private boolean dismissed = true;
    /**
     * Pending toggles, mapping list position to the row as loaded. A position is present only
     * while its row is flipped from its stored access; a second click removes it.
     */
    private Map<Integer, AppsRestrictionsResponse.AppRestriction> updates = new HashMap<>();

    /**
     * The view is inflated once with no parent and reused as the content of every dialog that show
     * builds.
     */
    public void hold(Activity activity) {
        this.activity = activity;
        mView = activity
                .getLayoutInflater()
                .inflate(R.layout.z_mgr_app_web_restriction,
                null);
    }

    public void show(final AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder,
                     final AccountFragment.IValueListener<List<AppsRestrictionsResponse.AppRestriction>> onSavedListener) {

        this.profileDtoIValueBinder = profileDtoIValueBinder;
        this.onSavedListener = onSavedListener;
        // On the first call lv is still null because binding happens below. On later calls the old
        // adapter is dropped, so the previous rows are not shown while the new list loads.
        if (lv != null)
            lv.setAdapter(null);
        int minimumHeight;
        View root = activity.findViewById(R.id.top_level_root);
        if (root != null) {
            // Dialog height is 80% of the root view, e.g. a 1000 px root gives 800 px; without the
            // root it falls back to 0.
            minimumHeight = (int) (root.getHeight() * 0.8);
        } else
            minimumHeight = 0;


        dlg = DialogPlus.newDialog(activity)
                .setContentHolder(new ViewHolder(mView))
                .setCancelable(true)
                .setExpanded(false, minimumHeight)
                .setContentHeight(minimumHeight)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(android.R.color.transparent)
                .setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        dismissed = true;
                        updates.clear();
                    }
                }).create();
        dlg.show();
        // Set only after the dialog is showing, so buildLv accepts results from the fetch that
        // setup starts below.
        dismissed = false;
        // Binding must come before setup, which uses lv and wrLoader through the loader calls and
        // buildLv.
        DepInjector.bind(this, mView);
        setup();
    }

    private void setup() {
        ProfileDto profile = profileDtoIValueBinder.getValue();

        RemoteEndpointFactory
                .create(activity)
                .getAppsRestrictions(profile, new IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>>() {

                    @Override
                    public void onStarted() {
                        showLoader();
                    }

                    @Override
                    public void onSuccess(List<AppsRestrictionsResponse.AppRestriction> restrictions) {
                        // buildLv runs before hideLoader so the list becomes visible already
                        // populated. If the dialog was dismissed meanwhile, buildLv does nothing
                        // but the loader is still hidden.
                        buildLv(restrictions);
                        hideLoader();
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable ex) {
                        hideLoader();
                        Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }


    @OnClick(value = R.id.button_save_filter_level, fromTouch = true)
    void onBtnSaveClicked() {
        // The save runs inside the Utils.checkPlan confirmation. With nothing toggled, only a
        // toast appears and no request is sent.
        Utils.checkPlan("Allowed/Blocked Apps", activity, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                if (updates.isEmpty()) {
                    Toast.makeText(activity, "No updates to submit", Toast.LENGTH_LONG).show();
                    return;
                }
                saveRestrictions();
            }
        });

    }

    private void onSaved(List<AppsRestrictionsResponse.AppRestriction> restrictions) {
        // Cleared before notifying so the pending toggles are not reused. Dismissing then fires
        // the dismiss listener, which clears updates again.
        updates.clear();
        onSavedListener.onValueChanged(restrictions);
        onBtnCancelClicked();
    }

    private void saveRestrictions(final List<Long> appsIds, final List<AppsRestrictionsResponse.AppRestriction> restrictions) {
        RemoteEndpointFactory.create(activity)
                .saveAppsRestrictions(profileDtoIValueBinder.getValue(),
                        appsIds,
                        new IResponseHandler<ApiBaseResponse>() {

                            Utils.ICloseable dialog = null;

                            @Override
                            public void onStarted() {
                                dialog = Utils.showProgressDialog(activity);
                            }

                            @Override
                            public void onSuccess(ApiBaseResponse response) {
                                dialog.close();
                                onSaved(restrictions);
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable ex) {
                                dialog.close();
                                Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });

    }

    private void saveRestrictions() {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
        ProfileDto profileDto = profileDtoIValueBinder.getValue();
        // Maps appId to whether that app should become blocked; it is filled only from the toggled
        // rows.
        Map<Long, Boolean> apps = new HashMap<>();

        for (Map.Entry<Integer, AppsRestrictionsResponse.AppRestriction> r : updates.entrySet()) {
            // Only toggled rows are sent, keyed by appId. blocked is the flip of the row's stored
            // access, where 1 means allowed. If two positions share an appId, the last one
            // iterated wins.
            boolean blocked = Utils.in(r.getValue().access, 1);
            apps.put(r.getValue().appId, blocked);
        }

        endpoint.saveAppsRestrictions(profileDto,
                apps,
                new IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>>() {

                    // Set in onStarted; both close calls depend on onStarted having run before
                    // onSuccess or onFailure.
                    Utils.ICloseable dialog = null;

                    @Override
                    public void onStarted() {
                        dialog = Utils.showProgressDialog(activity);
                    }

                    @Override
                    public void onSuccess(List<AppsRestrictionsResponse.AppRestriction> restrictions) {
                        dialog.close();
                        // The server's returned list, not the local rows, is passed on to the
                        // saved listener.
                        onSaved(restrictions);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable ex) {
                        dialog.close();
                        Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showLoader() {
        // showLoader and hideLoader mirror each other, so exactly one of the list and the loader
        // view is visible.
        lv.setVisibility(View.GONE);
        wrLoader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        wrLoader.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
    }

    private void buildLv(List<AppsRestrictionsResponse.AppRestriction> restrictions) {


        // Drops a result that arrives after dismissal, since updates has been cleared and the view
        // is no longer shown.
        if (dismissed)
            return;

        adapter = new UIArrayAdapter<AppsRestrictionsResponse.AppRestriction>(
                activity,
                R.layout.z_mgr_app_web_restriction_item,
                restrictions);

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AppsRestrictionsResponse.AppRestriction>() {
            @Override
            public int[] getViewIds(int position, AppsRestrictionsResponse.AppRestriction model, View view) {
                // The order of these ids fixes the indexes read in doLabel: 0 icon, 1 text1, 2
                // icon1, 3 icon2, 4 text2.
                return new int[]{
                        android.R.id.icon, android.R.id.text1,
                        android.R.id.icon1, android.R.id.icon2,
                        android.R.id.text2
                };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder uiHolder,
                                View convertView, ViewGroup parent, AppsRestrictionsResponse.AppRestriction item,
                                List<AppsRestrictionsResponse.AppRestriction> items) {


                ImageView icon = uiHolder.getViewById(0);
                // Index 1 (text1) shows the app name and index 4 (text2) shows its category
                // string.
                TextView
                        size = uiHolder.getViewById(1),
                        title = uiHolder.getViewById(4);
                ImageView blocked = uiHolder.getViewById(2);
                ImageView allowed = uiHolder.getViewById(3);

                title.setVisibility(View.VISIBLE);
                size.setText(item.name);
                title.setText(item.toCategoryStr());

                // currValue true means the row shows the allowed icon. A toggled row shows the
                // opposite of its stored access; for example, stored access 1 with its position in
                // updates renders the blocked icon.
                boolean currValue = Utils.in(item.access, 1);

                if (updates.containsKey(position)) {
                    currValue = !currValue;
                }

                if (currValue) {
                    blocked.setVisibility(View.GONE);
                    allowed.setVisibility(View.VISIBLE);
                } else {
                    allowed.setVisibility(View.GONE);
                    blocked.setVisibility(View.VISIBLE);
                }


                // The icon is loaded only when a URL exists; otherwise the view keeps whatever
                // image it already had.
                if (!Utils.isEmptyString(item.iconUrl)) {
                    Utils.loadPic(item.iconUrl, icon, activity);
                }


            }
        });

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking toggles the position in updates and redraws all rows so the icon flips
                // at once. Two clicks on the same row leave nothing to send.
                AppsRestrictionsResponse.AppRestriction restriction = adapter.getItem(position);
                if (updates.containsKey(position)) {
                    updates.remove(position);
                } else {
                    updates.put(position, restriction);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }


    @OnClick(R.id.button_cancel_filter_level)
    void onBtnCancelClicked() {
        // Dismissing fires the listener set in show, which resets dismissed and clears updates.
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
    }
}
