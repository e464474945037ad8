/*
 * Shows the dongle routers as expandable groups, with the devices attached to each router as
 * children, all built from a DataSource shared with the management activity. The activity calls
 * load() to rebuild the adapter, and onReady attaches it once both the adapter and the inflated
 * list exist, in whichever order they arrive. Dialogs collect a router's serial and name, a WiFi
 * name and password, or a device's profile. Each then sends a remote-endpoint request whose
 * handler opens a progress dialog on start and closes it on the result, and most handlers pass the
 * returned DongleLoadResponse to the activity's draw. Expanded groups are tracked by router id
 * across reloads, and WiFi scan results whose SSID contains "safernet" prompt for registration one
 * at a time, with their BSSIDs persisted once handled.
 */
package com.calrilor.safernet.ui.fr.dongle;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetDongleMgmtActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DongleLoadResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DongleDevicesTabFragment extends Fragment implements ZSafernetDongleMgmtActivity.IDataLoad {

    /**
     * Storage file holding the set of BSSIDs already offered through the scan prompt; it is read
     * and written as a HashSet<String> through Space.storage.
     */
    private static final String NM_BSSIDS = "NM_bssids.dat";
    private View mView;
    /**
     * Set only by create(). Many methods cast it to ZSafernetDongleMgmtActivity, so any other
     * activity type would throw ClassCastException there.
     */
    private AppCompatActivity mActivity;

    /**
     * get() is called at each use rather than cached, so lookups and createData always see the
     * response the source currently holds.
     */
    private ZSafernetDongleMgmtActivity.DataSource<DongleLoadResponse> dataSource;
    @Bind(android.R.id.list)
    ExpandableListView lv;
    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;
    /**
     * Null until load() runs. onCreateView and load() each call onReady only when the other half
     * (adapter or bound list) is already present.
     */
    private ExLvAdapter<DongleLoadResponse.DongleRouterDto, DongleLoadResponse.DongleDeviceDto> adapter = null;

    /**
     * Both values are stored in fields rather than in the arguments Bundle, so they exist only on
     * instances made through this factory.
     */
    public static DongleDevicesTabFragment create(AppCompatActivity activity, ZSafernetDongleMgmtActivity.DataSource<DongleLoadResponse> dataSource) {
        DongleDevicesTabFragment fragment = new DongleDevicesTabFragment();
        fragment.mActivity = activity;
        fragment.dataSource = dataSource;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView != null) return mView;
        // Binding must come before the refresher and list are used below, because both fields are
        // filled in by DepInjector from this view.
        DepInjector.bind(this, mView = inflater.inflate(R.layout.z_activity_safernet_dongle_mgmt_fr_devices, container, false));
        refresher.setColorSchemeResources(R.color.z_mgr_color_background);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((ZSafernetDongleMgmtActivity)mActivity).loadRouters(new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        refresher.setRefreshing(false);
                    }
                });
            }
        });
        // Covers the case where load() ran before the view existed: the adapter was built then but
        // could not be attached until now.
        if (adapter != null)
            onReady();
        return mView;
    }

    @OnClick(R.id.btnAddRouter)
    void onBtnAddRouterClicked() {
        // Opens an empty input form with no follow-up callback, unlike the scan path, which
        // pre-fills the name and chains the next prompt.
        doAddDongle(null, null);
    }

    /**
     * A non-empty name pre-fills text1 in the form. onDone is passed through to addRouter, which
     * calls it after the add request finishes.
     */
    private void doAddDongle(final String name, final Utils.IConfirmable onDone) {
        final DongleLoadResponse.GeneralInfo generalInfo = getGeneralInfo();
        final DongleRouterInputHolder holder = new DongleRouterInputHolder(mActivity, generalInfo);
        final View v = mActivity.getLayoutInflater().inflate(R.layout.z_activity_safernet_dongle_input, null);
        if (!Utils.isEmptyString(name)) {
            ((TextView) v.findViewById(android.R.id.text1)).setText(name);
        }
        // The dialog's own button has empty text and a no-op action; the holder is given the "Add"
        // label and action, plus a close callback that dismisses this dialog.
        final MaterialDialog dialog = Utils.showCustomView(mActivity, "Enter Dongle Info", v, "", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        }, null, R.color.z_mgr_color_background, null);
        // The final null leaves out the fourth callback, which the change dialog uses for
        // deletion, so adding offers no delete action.
        holder.hold(v, new Utils.ICloseable() {
            @Override
            public void close() {
                dialog.dismiss();
            }
        }, "Add", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                onRouterAddInput(holder, onDone);
            }
        }, null);
    }

    /**
     * Values are read from the holder only when the user confirms, so they reflect what was typed
     * at that moment.
     */
    private void onRouterAddInput(DongleRouterInputHolder holder, final Utils.IConfirmable onDone) {
        final String name = holder.getName();
        final String serial = holder.getSerial();
        addRouter(serial, name, onDone);
    }

    /**
     * Refuses a serial that find() already resolves to a router, showing its existing name; in
     * that case onDone is not called. Otherwise it posts the add request and draws the returned
     * response.
     */
    void addRouter(String serial, String name, final Utils.IConfirmable onDone) {
        final DongleLoadResponse.DongleRouterDto router = dataSource.get().find(serial);
        if (router != null) {
            Toast.makeText(mActivity, "'" + serial + "' is already added as '" + router.name + "'", Toast.LENGTH_LONG).show();
            return;
        }
        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(mActivity);
        endpoint.doAddRouter(serial, name, new IResponseHandler<DongleLoadResponse>() {
            // Assigned in onStarted; the result callbacks close it, so they rely on onStarted
            // having been called first.
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(mActivity);
            }

            @Override
            public void onSuccess(DongleLoadResponse body) {
                dialog.close();
                ((ZSafernetDongleMgmtActivity) mActivity).draw(body);
                // Called after both success and failure, so a caller's follow-up, such as the scan
                // chain, proceeds whichever way the request ends.
                onDone();
            }

            @Override
            public void onFailure(int code, Throwable t) {
                dialog.close();
                Toast.makeText(mActivity, t.getMessage(), Toast.LENGTH_LONG).show();
                onDone();
            }

            // The method and the captured parameter share a name; Java keeps methods and variables
            // in separate namespaces, so onDone inside refers to the parameter.
            private void onDone() {
                if (onDone != null)
                    onDone.onConfirm();
            }
        });
    }

    /**
     * Opens the WiFi form for one router; its only action sends a password reset for that router.
     */
    private void onBtnDongleRouterWifiIconClicked(final DongleLoadResponse.DongleRouterDto item) {
        final DongleRouterWifiInputHolder holder = new DongleRouterWifiInputHolder(mActivity);
        final View v = mActivity.getLayoutInflater().inflate(R.layout.z_activity_safernet_dongle_wifi_input, null);
        final MaterialDialog dialog = Utils.showCustomView(mActivity, "Enter Dongle WiFi Info", v, "", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
            }
        }, null, R.color.z_mgr_color_background, null);
        holder.hold(v, new Utils.ICloseable() {
            @Override
            public void close() {
                dialog.dismiss();
            }
        }, "Reset WiFi Password", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                saveResetPassword(holder, item);
            }
        });
        // Pre-fills the form with the router's current name, after hold has received the inflated
        // view.
        holder.setValue(item.name);
    }

    /**
     * The reply is an ApiBaseResponse rather than a DongleLoadResponse, so on success the local
     * item's name is updated by hand and the activity is asked to redraw instead of drawing a new
     * response.
     */
    private void saveResetPassword(DongleRouterWifiInputHolder holder, final DongleLoadResponse.DongleRouterDto item) {
        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(mActivity);
        final String name = holder.getName();
        final String password = holder.getPassword();
        endpoint.doDongleWifiPasswordReset(name, password, item, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(mActivity);
            }

            @Override
            public void onSuccess(ApiBaseResponse body) {
                dialog.close();
                item.name = name;
                ((ZSafernetDongleMgmtActivity) mActivity).redraw();

                // Informs the user that the new WiFi settings need a reboot of the dongle; closing
                // the alert does nothing further.
                Utils.showAlert(mActivity, null, "The dongle wifi has been successfully reset!\n To take effect on the dongle, Please reboot your dongle device", "Close", new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                    }
                });

            }

            @Override
            public void onFailure(int code, Throwable t) {
                dialog.close();
                Toast.makeText(mActivity, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shares the add form, but here it is given both a "Save" action and a delete action, and is
     * pre-filled with the router's serial and name.
     */
    private void onBtnDongleRouterChangeClicked(final DongleLoadResponse.DongleRouterDto item) {
        final DongleRouterInputHolder holder = new DongleRouterInputHolder(mActivity, getGeneralInfo());
        final View v = mActivity.getLayoutInflater().inflate(R.layout.z_activity_safernet_dongle_input, null);
        final MaterialDialog dialog = Utils.showCustomView(mActivity, "Enter Dongle Info", v, "", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
            }
        }, null, R.color.z_mgr_color_background, null);
        holder.hold(v, new Utils.ICloseable() {
            @Override
            public void close() {
                dialog.dismiss();
            }
        }, "Save", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                saveRouterInfo(holder, item);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                askDeleteRouter(item, holder);
            }
        });
        holder.setValues(item.serial, item.name);
    }

    /**
     * On success both the progress dialog and the input form, reached through holder.getDialog(),
     * are closed before the new data is drawn; on failure the form stays open so the user can
     * retry.
     */
    private void doDeleteRouter(final DongleLoadResponse.DongleRouterDto item, final DongleRouterInputHolder holder) {
        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(mActivity);
        endpoint.doDeleteRouter(item, new IResponseHandler<DongleLoadResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(mActivity);
            }

            @Override
            public void onSuccess(DongleLoadResponse body) {
                dialog.close();
                holder.getDialog().close();
                ((ZSafernetDongleMgmtActivity) mActivity).draw(body);
            }

            @Override
            public void onFailure(int code, Throwable t) {
                dialog.close();
                Toast.makeText(mActivity, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deletion goes through a yes/no prompt that names the router; only confirming reaches
     * doDeleteRouter.
     */
    private void askDeleteRouter(final DongleLoadResponse.DongleRouterDto item, final DongleRouterInputHolder holder) {
        ask(null, "Are you sure you want to delete the SaferNet Dongle '" + item.name + "'", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                doDeleteRouter(item, holder);
            }
        });
    }

    /**
     * Of the three callbacks passed, only the second, the caller's, does anything; the other two
     * are no-ops.
     */
    private void ask(String title, String message, final Utils.IConfirmable callback) {

        Utils.showConfirmDialog(mActivity, title, message, R.color.z_mgr_text_color_normal, R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_dlg_active_btn_color, "Yes", "No", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
            }
        }, callback, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * Sends the edited serial and name together with the original router. On success only
     * item.name is updated locally before drawing the returned response.
     */
    private void saveRouterInfo(DongleRouterInputHolder holder, final DongleLoadResponse.DongleRouterDto item) {
        final String name = holder.getName();
        final String serial = holder.getSerial();
        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(mActivity);
        endpoint.doChangeRouter(serial, name, item, new IResponseHandler<DongleLoadResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(mActivity);
            }

            @Override
            public void onSuccess(DongleLoadResponse body) {
                dialog.close();
                item.name = name;
                ((ZSafernetDongleMgmtActivity) mActivity).draw(body);
            }

            @Override
            public void onFailure(int code, Throwable t) {
                dialog.close();
                Toast.makeText(mActivity, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills one device row. By default it shows an unknown icon, "name-(addr)", and the owning
     * router as "name-(serial)" or "No router". When the device's profileId matches a profile of
     * the active login, the avatar and the profile title replace these and the device moves to the
     * second line. Example: device "tv" at "x1" on router "home" with serial "S1" and no profile
     * shows "tv-(x1)" over "home-(S1)".
     */
    private void doAdapterItemLabel(UIArrayAdapter.UIViewHolder h, DongleLoadResponse.DongleDeviceDto item) {
        View v = h.getViewByResId(R.id.sp_indent);
        if (v != null)
            v.setVisibility(View.VISIBLE);
        ImageView icon = h.getViewById(0);
        icon.setImageResource(R.mipmap.ic_unknown);
        TextView text1 = h.getViewById(1);
        TextView text2 = h.getViewById(2);
        text1.setText(item.name + "-(" + item.addr + ")");
        DongleLoadResponse.DongleRouterDto router = dataSource.get().find(item.routerSerial);
        if (router != null) {
            text2.setText(router.name + "-(" + router.serial + ")");
        } else {
            text2.setText("No router");
        }
        ProfileDto profile = null;
        // Rows are recycled, so any grayscale filter left by a previous device must be cleared
        // before this row decides its own.
        icon.setColorFilter(null);
        if (!Utils.isEmptyString(item.profileId)) {
            for (ProfileDto p : Space.storage.getActiveLoginResponse(mActivity).profiles) {
                // The first profile for which Utils.in accepts item.profileId against a
                // one-element array holding p.profileId is used, and the search stops there.
                if (Utils.in(item.profileId, new String[]{p.profileId})) {
                    profile = p;
                    break;
                }
            }
            if (profile != null) {
                Utils.loadPic(profile.getAvatarUrl(), icon, mActivity);
                text1.setText(profile.title);
                text2.setText(item.name + "-(" + item.addr + ")");
                if (item.status == 0) {
                    ColorMatrix matrix = new ColorMatrix();
                    // A saturation of 0 turns the avatar gray, marking a device with status 0;
                    // this only happens when a matching profile was found.
                    matrix.setSaturation(0.0f);
                    icon.setColorFilter(new ColorMatrixColorFilter(matrix));
                }
            }
        }
        ImageView icon1 = h.getViewById(3);
        // The indicator shows for status 1 only; every other status value hides it.
        icon1.setVisibility(item.status == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds router ids rather than positions, so onReady can re-expand the same routers after a
     * reload changes the group order.
     */
    private Set<Long> expandedGroups = new HashSet<>();
    /**
     * onDeleteSuccess reads this field instead of a captured value, so it uses the group of the
     * most recent child click.
     */
    private int selectedGroupPosition = -1;

    /**
     * Groups in display order, plus a map from each group object to its children. Map lookups
     * depend on the group type's equals and hashCode.
     */
    private static class ExLvData<G, C> {

        private List<G> groups;
        private Map<G, List<C>> children;

        /**
         * The null checks cover only a null group element or a missing child list; an out-of-range
         * index still throws from List.get or List.remove.
         */
        void deleteChild(int groupPosition, int childPosition) {
            G g = groups.get(groupPosition);
            if (g != null) {
                List<C> lc = children.get(g);
                if (lc != null) {
                    lc.remove(childPosition);
                }

            }
        }
    }

    /**
     * Serves the group/child counts and items from ExLvData. With no data it reports zero groups
     * and children; subclasses supply the row views.
     */
    private abstract class ExLvAdapter<G, C> extends BaseExpandableListAdapter {

        private ExLvData<G, C> data;

        public ExLvAdapter(ExLvData<G, C> data) {
            this.data = data;
        }

        /**
         * Swaps in new data on the existing adapter and tells the list to refresh.
         */
        public void setData(ExLvData<G, C> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return data != null ? data.groups.size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (data == null)
                return 0;
            // A router with no entry in the map, because no device points at it, reports 0
            // children.
            G g = data.groups.get(groupPosition);
            List<C> lc = data.children.get(g);
            return lc != null ? lc.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return data != null ? data.groups.get(groupPosition) : null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (data == null)
                return null;
            G g = data.groups.get(groupPosition);
            List<C> lc = data.children.get(g);
            // Valid only for positions below getChildrenCount, which is 0 when the group's list is
            // missing.
            return lc.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group's hashCode is widened to a long for use as the id.
            return data != null ? data.groups.get(groupPosition).hashCode() : 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (data == null)
                return 0;
            G g = data.groups.get(groupPosition);
            List<C> lc = data.children.get(g);
            C c = lc.get(childPosition);
            return c.hashCode();
        }

        @Override
        public boolean hasStableIds() {
            // Tells the list that ids may change between data sets; expansion is restored through
            // expandedGroups by router id instead.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

        @Override
        public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);
    }

    /**
     * Binds a group header's title and subtitle. One listener serves both header buttons and tells
     * them apart by whether the view argument is null.
     */
    private static class HeaderHolder {

        @Bind(android.R.id.text1)
        TextView title;
        @Bind(android.R.id.text2)
        TextView sub;
        /**
         * Replaced on every setValue, so a recycled header acts on the router it currently shows.
         */
        private View.OnClickListener onBtnChangeClicked;

        void hold(View v) {
            DepInjector.bind(this, v);
        }

        void setValue(String title, String sub, View.OnClickListener onBtnChangeClicked) {
            this.title.setText(title);
            this.sub.setText(sub);
            this.onBtnChangeClicked = onBtnChangeClicked;
        }

        /**
         * The change icon passes its real, non-null view, which the listener in load() treats as a
         * request for the change dialog.
         */
        @OnClick(android.R.id.icon)
        void onBtnChangeClicked(View v) {
            if (onBtnChangeClicked != null)
                onBtnChangeClicked.onClick(v);
        }

        // the wifi icon reports its click with a null view
        @OnClick(R.id.btnWifi)
        void onBtnWifiIconClicked() {
            if (onBtnChangeClicked != null)
                onBtnChangeClicked.onClick(null);
        }
    }

    /**
     * Groups each device under the router that find() returns for its routerSerial. Example:
     * routers [R1, R2] with devices d1(R1), d2(R1) and d3(unknown serial) give {R1: [d1, d2],
     * null: [d3]}. HashMap accepts the null key, R2 gets no entry and so shows 0 children, and d3
     * is never shown.
     */
    private ExLvData<DongleLoadResponse.DongleRouterDto, DongleLoadResponse.DongleDeviceDto> createData() {
        ExLvData<DongleLoadResponse.DongleRouterDto, DongleLoadResponse.DongleDeviceDto> data = new ExLvData<>();
        // This is the response's own router list, assigned directly rather than copied.
        data.groups = dataSource.get().routers;
        data.children = new HashMap<>();
        for (DongleLoadResponse.DongleDeviceDto d : dataSource.get().devices) {
            DongleLoadResponse.DongleRouterDto router = dataSource.get().find(d.routerSerial);
            if (!data.children.containsKey(router)) {
                List<DongleLoadResponse.DongleDeviceDto> lr = new LinkedList<>();
                data.children.put(router, lr);
            }
            data.children.get(router).add(d);
        }
        return data;
    }

    /**
     * Rebuilds the data and a fresh adapter on every call, then attaches it straight away if the
     * view is already bound.
     */
    @Override
    public void load() {
        ExLvData<DongleLoadResponse.DongleRouterDto, DongleLoadResponse.DongleDeviceDto> data = createData();
        adapter = new ExLvAdapter<DongleLoadResponse.DongleRouterDto, DongleLoadResponse.DongleDeviceDto>(data) {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View v = convertView;
                HeaderHolder holder;
                // Only a newly inflated header gets a holder; a recycled view keeps the one stored
                // in its tag.
                if (v == null) {
                    v = mActivity.getLayoutInflater().inflate(R.layout.z_activity_safernet_dongle_item_header, null);
                    holder = new HeaderHolder();
                    holder.hold(v);
                    v.setTag(holder);
                }
                final DongleLoadResponse.DongleRouterDto router = (DongleLoadResponse.DongleRouterDto) getGroup(groupPosition);
                // Read back from the tag on both paths, so the new-view and recycled-view cases
                // continue with the same code.
                holder = (HeaderHolder) v.getTag();
                holder.setValue(router.name, router.serial, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null view comes from the WiFi icon and opens the WiFi dialog; any
                        // other view opens the change dialog.
                        if (v == null)
                            onBtnDongleRouterWifiIconClicked(router);
                        else
                            onBtnDongleRouterChangeClicked(router);
                    }
                });
                return v;
            }

            @Override
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                View v = convertView;
                UIArrayAdapter.UIViewHolder holder;
                if (v == null) {
                    v = mActivity.getLayoutInflater().inflate(R.layout.z_activity_safernet_dongle_item, parent, false);
                    holder = new UIArrayAdapter.UIViewHolder();
                    // Array order sets the holder index: 0 icon, 1 text1, 2 text2, 3 icon1, 4
                    // sp_indent. doAdapterItemLabel reads indexes 0 to 3 and looks up sp_indent by
                    // resource id, so reordering this array would mix up the row fields.
                    final int[] ids = {android.R.id.icon, android.R.id.text1, android.R.id.text2, android.R.id.icon1, R.id.sp_indent};
                    int k = 0;
                    for (int i = 0, n = ids.length; i < n; i++) {
                        int id = ids[i];
                        holder.putView(k++, id, v.findViewById(id));
                    }
                    v.setTag(holder);
                } else {
                    holder = (UIArrayAdapter.UIViewHolder) v.getTag();
                }
                final DongleLoadResponse.DongleDeviceDto dev = (DongleLoadResponse.DongleDeviceDto) getChild(groupPosition, childPosition);
                doAdapterItemLabel(holder, dev);
                return v;
            }
        };
        // lv is still null before onCreateView has bound it; in that case onCreateView makes this
        // call later.
        if (lv != null) onReady();
    }

    /**
     * The first attach, with no previous adapter, installs the click and expand/collapse listeners
     * and opens group 0. Later attaches only re-expand the groups whose router ids are recorded.
     */
    private void onReady() {
        boolean hadAdapter = lv.getAdapter() != null;
        lv.setAdapter(adapter);
        ExLvData<DongleLoadResponse.DongleRouterDto, DongleLoadResponse.DongleDeviceDto> data = adapter.data;
        if (hadAdapter) {
            // The ids are copied out before any group is expanded, so the loop never iterates the
            // set while the expand listener is able to add to it.
            int n = expandedGroups.size();
            Long[] ids = new Long[n];
            int i = 0;
            for (Long id : expandedGroups) {
                ids[i++] = id;
            }
            for (int k = 0; k < n; k++) {
                Long id = ids[k];
                // A probe router carrying only the id; indexOf finds a position only if
                // DongleRouterDto.equals matches on id, otherwise the result is -1 and that group
                // stays collapsed.
                DongleLoadResponse.DongleRouterDto g = new DongleLoadResponse.DongleRouterDto();
                g.id = id;
                int position = data.groups.indexOf(g);
                if (position != -1) {
                    lv.expandGroup(position, false);
                }
            }
        } else {
            // These listeners are installed once and read the adapter field at event time, so they
            // keep working against each adapter that later reloads install.
            lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    DongleLoadResponse.DongleDeviceDto current = (DongleLoadResponse.DongleDeviceDto) adapter.getChild(groupPosition, childPosition);
                    onItemClicked(groupPosition, childPosition, current);
                    // Reports the click as not handled.
                    return false;
                }
            });
            // On the first attach, group 0 is expanded with animation whenever there is a group and
            // any device has been grouped, even if those devices belong to another group.
            if (data != null && data.children != null && data.children.size() > 0 && !data.groups.isEmpty()) {
                lv.expandGroup(0, true);
                // The expand listener is registered only below, so this first expansion must be
                // recorded here by hand.
                expandedGroups.add(data.groups.get(0).id);
            }
            // Keeps expandedGroups in step with the user: ids are added on expand and removed on
            // collapse.
            lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    DongleLoadResponse.DongleRouterDto g = (DongleLoadResponse.DongleRouterDto) adapter.getGroup(groupPosition);
                    if (!expandedGroups.contains(g.id))
                        expandedGroups.add(g.id);
                }
            });
            lv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    DongleLoadResponse.DongleRouterDto g = (DongleLoadResponse.DongleRouterDto) adapter.getGroup(groupPosition);
                    if (expandedGroups.contains(g.id))
                        expandedGroups.remove(g.id);
                }
            });
        }
    }

    /**
     * A device with status 0 first gets a choice between managing and deleting it; any other
     * status goes straight to the profile chooser.
     */
    private void onItemClicked(int groupPosition, final int childPosition, final DongleLoadResponse.DongleDeviceDto current) {
        selectedGroupPosition = groupPosition;
        if (current.status == 0) {
            askToDeleteDevice(childPosition, current);
        } else {
            showSelectProfileDialog(childPosition, current);
        }
    }

    private void askToDeleteDevice(final int position, final DongleLoadResponse.DongleDeviceDto current) {
        // The first callback opens the profile chooser, the second deletes the device, and the
        // third does nothing.
        Utils.showConfirmDialog(mActivity, null, "Would you like to manage device '" + current.name + "(" + current.addr + ")' or delete it?", R.color.z_mgr_color_background, R.color.z_mgr_color_background, R.color.z_mgr_color_background, "Delete", "Manage", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                showSelectProfileDialog(position, current);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                doDeleteDevice(position, current);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * On success the returned response is not drawn; the row is instead removed from the local
     * data by onDeleteSuccess.
     */
    private void doDeleteDevice(final int position, final DongleLoadResponse.DongleDeviceDto current) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(mActivity);
        endpoint.doDongleDeviceDelete(current, new IResponseHandler<DongleLoadResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(mActivity);
            }

            @Override
            public void onSuccess(DongleLoadResponse body) {
                dialog.close();
                onDeleteSuccess(position, current);
            }

            @Override
            public void onFailure(int code, Throwable t) {
                dialog.close();
                Toast.makeText(mActivity, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Example: deleting the third device of router group 1 removes index 2 from group 1's list,
     * refreshes the list, and keeps that group open.
     */
    private void onDeleteSuccess(int childPosition, DongleLoadResponse.DongleDeviceDto current) {
        adapter.data.deleteChild(selectedGroupPosition, childPosition);
        adapter.notifyDataSetChanged();
        lv.expandGroup(selectedGroupPosition, false);
    }

    /**
     * The second button is labelled "Un-Profile" only when the device already has a profile, and
     * its action sends a bind request with a null profile.
     */
    private void showSelectProfileDialog(final int position, final DongleLoadResponse.DongleDeviceDto current) {
        View v = mActivity.getLayoutInflater().inflate(R.layout.z_mgr_lv, null);
        MaterialDialog dlg = Utils.showCustomView(mActivity, "Choose a profile", v, "Close", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        }, Utils.isEmptyString(current.profileId) ? "" : "Un-Profile", R.color.z_mgr_dlg_active_btn_color, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                onProfileSelected(position, current, null);
            }

        });
        new ProfileSelectorHolder().hold(mActivity, v, dlg, new AccountFragment.IValueListener<ProfileDto>() {
            @Override
            public void onValueChanged(ProfileDto to) {
                onProfileSelected(position, current, to);
            }
        });
    }

    /**
     * A null profile unbinds the device; any other profile binds it. The returned response is
     * drawn either way.
     */
    private void onProfileSelected(int position, DongleLoadResponse.DongleDeviceDto item, ProfileDto profile) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(mActivity);
        endpoint.doDongleDeviceBind(item, profile, new IResponseHandler<DongleLoadResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(mActivity);
            }

            @Override
            public void onSuccess(DongleLoadResponse body) {
                dialog.close();
                ((ZSafernetDongleMgmtActivity) mActivity).draw(body);
            }

            @Override
            public void onFailure(int code, Throwable t) {
                dialog.close();
                Toast.makeText(mActivity, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Read from storage at each call, so every add or change form gets the latest saved general
     * info.
     */
    private DongleLoadResponse.GeneralInfo getGeneralInfo() {
        return Space.storage.read(mActivity, "dongle.generalInfo", DongleLoadResponse.GeneralInfo.class);
    }

    /**
     * Keeps scan results whose SSID, lowercased, contains "safernet" and whose BSSID is not yet
     * stored. Example: "SaferNet-42" with an unseen BSSID is kept, while "Home" is skipped.
     */
    public void onWifiScanFinished(List<ScanResult> scanResults) {

        Set<String> added = (Set<String>) Space.storage.read(getActivity(), NM_BSSIDS, new TypeToken<HashSet<String>>() {
        }.getType());
        // A missing file counts as an empty set, so every matching network counts as new.
        if (added == null)
            added = new HashSet<>();
        List<ScanResult> newDongles = new LinkedList<>();
        for (ScanResult s : scanResults) {
            if (s.SSID.toLowerCase().contains("safernet") && !added.contains(s.BSSID)) {
                newDongles.add(s);
            }
        }
        onSaferNetWifiFound(newDongles);
    }

    /**
     * Works through the list one network at a time by recursion. Confirming opens the add form
     * named after the SSID; once that add request finishes, cb stores the BSSID and prompts for
     * the next network. Example: for [A, B], A is prompted first and B only after A's add
     * completes. Nothing here continues the chain if the user does not confirm.
     */
    private void onSaferNetWifiFound(final List<ScanResult> newSaferNetDongles) {
        if (newSaferNetDongles.isEmpty())
            return;
        // Removing the head shrinks the shared list, so each recursive call sees only the networks
        // not yet prompted.
        final ScanResult result = newSaferNetDongles.remove(0);
        final Utils.IConfirmable cb = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                addBSSID(result);
                onSaferNetWifiFound(newSaferNetDongles);
            }
        };
        Utils.showConfirmDialog(getActivity(), null, "New '" + result.SSID + "' 360 unit found!\nWould you like to Confirm?"
                , Utils.getColor(R.color.z_mgr_dlg_active_btn_color, getActivity()), new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doAddDongle(result.SSID, cb);
                    }
                });
    }

    /**
     * Re-reads the file before adding, so BSSIDs stored earlier in the same chain are kept when
     * the whole set is written back.
     */
    private void addBSSID(ScanResult result) {
        FragmentActivity activity = getActivity();
        Set<String> added = (Set<String>) Space.storage.read(activity, NM_BSSIDS, new TypeToken<HashSet<String>>() {
        }.getType());
        if (added == null)
            added = new HashSet<>();
        added.add(result.BSSID);
        Space.storage.saveData(activity, NM_BSSIDS, added);
    }
}
