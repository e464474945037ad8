/*
 * Lists the dongle routers held by the management activity's shared data source and lets the user
 * refresh the list, add a router by serial or rename one. It is meant to be built through create,
 * which sets the activity and data source, and the host activity must be
 * ZSafernetDongleMgmtActivity because the refresh handler casts to it. Pull-to-refresh asks the
 * activity to reload the routers and stops the spinner in the completion callback. load is the
 * IDataLoad entry point: it rebuilds the adapter from the data source. It needs lv, so it must run
 * after onCreateView has bound the views.
 */
package com.calrilor.safernet.ui.fr.dongle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrilor.safernet.R;
import com.calrilor.safernet.ZSafernetDongleMgmtActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.DongleLoadResponse;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

@Deprecated()
public class DongleRoutersTabFragment extends Fragment implements ZSafernetDongleMgmtActivity.IDataLoad {
    private View mView;
    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;

    @Bind(android.R.id.list)
    ListView lv;
    UIArrayAdapter<DongleLoadResponse.DongleRouterDto> adapter = null;
    private ZSafernetDongleMgmtActivity.DataSource<DongleLoadResponse> dataSource;

    private AppCompatActivity mActivity;

    /**
     * The activity and data source are set as fields on the new instance, not passed through a
     * fragment arguments bundle.
     */
    public static DongleRoutersTabFragment create(AppCompatActivity activity, ZSafernetDongleMgmtActivity.DataSource<DongleLoadResponse> dataSource) {
        DongleRoutersTabFragment ret = new DongleRoutersTabFragment();
        ret.mActivity = activity;
        ret.dataSource = dataSource;
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so binding and the refresh listener are set up only once per
        // instance.
        if (mView != null)
            return mView;
        this.mView = inflater.inflate(R.layout.z_activity_safernet_dongle_mgmt_fr_routers, container, false);
        DepInjector.bind(this, mView);

        refresher.setColorSchemeResources(R.color.z_mgr_color_background);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                ((ZSafernetDongleMgmtActivity) mActivity).loadRouters(new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        refresher.setRefreshing(false);
                    }
                });
            }
        });

        return mView;
    }

    @OnClick(R.id.btn_add_router)
    void onBtnAddRouterClicked() {
        //add dongle by serial number
        Utils.showInputDialog(mActivity, "Enter router serial", "", "type here", "Add", new Utils.InputCallback() {
            @Override
            public void onInput(Utils.ICloseable dialog, String input) {
                // Empty input is ignored, so no lookup happens.
                if (!Utils.isEmptyString(input)) {
                    addRouter(input);
                }
            }
        });
    }

    void addRouter(String serial) {
        //check in model
        DongleLoadResponse.DongleRouterDto dto = dataSource.get().find(serial);
        if (dto != null) {
            //already exists
            Toast.makeText(mActivity, "'" + serial + "' is aleady added as '" + dto.name + "'", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void load() {
        // The adapter is rebuilt over the data source's current router list on every load, so a
        // reload shows new data once load is called again.
        final List<DongleLoadResponse.DongleRouterDto> routers = dataSource.get().routers;

        this.adapter = new UIArrayAdapter<>(mActivity, R.layout.z_activity_safernet_dongle_item, routers);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<DongleLoadResponse.DongleRouterDto>() {
            @Override
            public int[] getViewIds(int index, DongleLoadResponse.DongleRouterDto item, View convertView) {
                // doLabel reads these views by index, so the order sets their roles: 0 icon, 1
                // name, 2 serial, 3 status indicator.
                return new int[]{
                        android.R.id.icon,
                        android.R.id.text1,
                        android.R.id.text2,
                        android.R.id.icon1
                };
            }

            @Override
            public void doLabel(int i, UIArrayAdapter.UIViewHolder holder, View convertView, ViewGroup context, DongleLoadResponse.DongleRouterDto item, List<DongleLoadResponse.DongleRouterDto> elements) {

                ((ImageView) holder.getViewById(0)).setImageResource(R.mipmap.ic_wifi);
                ((TextView) holder.getViewById(1)).setText(item.name);
                ((TextView) holder.getViewById(2)).setText(item.serial);
                //on/off status indicator is hidden
                holder.getViewById(3).setVisibility(View.GONE);
            }
        });
        lv.setAdapter(adapter);
        // The row is read from the adapter that load built, so a click maps to the router at that
        // row.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                DongleLoadResponse.DongleRouterDto item = adapter.getItem(i);
                onItemClicked(item);
            }
        });
    }

    private void onItemClicked(final DongleLoadResponse.DongleRouterDto router) {
        // The dialog is prefilled with the router's current name, and empty input is dropped
        // before saving.
        Utils.showInputDialog(mActivity, "Enter router name", router.name, "Enter router name", "Save", new Utils.InputCallback() {
            @Override
            public void onInput(Utils.ICloseable dialog, String input) {
                if (!Utils.isEmptyString(input)) {
                    saveRouterName(input, router);
                }
            }
        });
    }

    private void saveRouterName(String newRouterName, DongleLoadResponse.DongleRouterDto router) {
        RemoteEndpointFactory.create(mActivity);
    }
}
