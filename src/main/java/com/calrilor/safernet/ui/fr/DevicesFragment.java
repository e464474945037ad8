/*
 * Lists the devices of the profile supplied by profileValueBinder and lets the user rename or
 * unlink each one. load fetches the list from a remote endpoint, stores the response, and draw
 * builds a new adapter over its devices. Renaming and unlinking each go through a dialog and then
 * a remote call, and only a successful reply changes the adapter's data and refreshes the list.
 * onSelected loads when nothing is loaded or the stored list is empty, while notifyProfileChanged
 * either reloads or drops the stored response. The view is inflated once and its annotated fields
 * are filled by DepInjector.
 */
package com.calrilor.safernet.ui.fr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class DevicesFragment extends ProfileDetailFragment {

    private View mView;
    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;
    @Bind(android.R.id.list)
    ListView lv;
    private UIArrayAdapter<DeviceListResponse.Device> adapter;

    /**
     * Last successful device list; null means nothing is loaded yet or the profile changed.
     */
    private DeviceListResponse response;
    private AccountFragment.IValueBinder<ProfileDto> profileValueBinder;

    public static DevicesFragment create(AccountFragment.IValueBinder<ProfileDto> profileValueBinder) {
        DevicesFragment f = new DevicesFragment();
        f.profileValueBinder = profileValueBinder;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cached view keeps the injected fields and refresh listener from the first call.
        if (this.mView != null)
            return this.mView;

        View v = this.mView = inflater.inflate(R.layout.z_mgr_fr_devices, container, false);
        // Must run before refresher is used on the next line, since binding is what assigns it.
        DepInjector.bind(this, v);
        this.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                load();
            }
        });
        this.refresher.setColorSchemeColors(getFragmentActivity().getResources().getIntArray(
                R.array.google_colors));

        return this.mView;
    }

    /**
     * Called after every successful load and replaces the adapter. The order of getViewIds fixes
     * the holder indices: 0 name, 1 profile title, 2 edit button, 3 remove button.
     */
    private void draw() {

        int layoutItem = R.layout.z_mgr_fr_devices_list_item;
        this.adapter = new UIArrayAdapter<DeviceListResponse.Device>(getFragmentActivity(), layoutItem,
                this.response.devices);

        this.adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<DeviceListResponse.Device>() {

            @Override
            public int[] getViewIds(int position, final DeviceListResponse.Device current, View v) {
                return new int[]{
                        android.R.id.text1,
                        android.R.id.text2,
                        R.id.z_mgr_btn_edit,
                        R.id.z_mgr_btn_remove,
                };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder holder, View cv, ViewGroup parent,
                                final DeviceListResponse.Device current, List<DeviceListResponse.Device> items) {

                ((TextView)holder.getViewById(0)).setText(current.nameCanonical);
                ((TextView)holder.getViewById(1)).setText(profileValueBinder.getValue().title);
                // The click listeners capture this row's current device and position at the moment
                // doLabel runs.
                holder.getViewById(2).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        edit(current);
                    }
                });
                holder.getViewById(3).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        askToRemove(position, current);
                    }
                });
            }
        });

        this.lv.setAdapter(this.adapter);
    }

    /**
     * The local name changes only after the server confirmed the rename.
     */
    private void onEdited(String name, DeviceListResponse.Device current) {
        current.nameCanonical = name;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Sends the new name for this device of the current profile. A null or unsuccessful reply is
     * routed into onFailure with "No response" or the server message, so every error ends in the
     * same toast.
     */
    private void doEdit(final String name, final DeviceListResponse.Device current) {

        ProfileDto profile = this.profileValueBinder.getValue();
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        IResponseHandler<ApiBaseResponse> h = new IResponseHandler<ApiBaseResponse>() {

            @Override
            public void onFailure(int status, Throwable exception) {
                Toast.makeText(getFragmentActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onSuccess(ApiBaseResponse responseDto) {
                if (responseDto == null || !responseDto.isSuccessful()) {
                    onFailure(-1, new Exception(responseDto == null ? "No response" : responseDto.message));
                    return;
                }
                onEdited(name, current);
            }

            @Override
            public void onStarted() {
            }
        };

        endpoint.doUpdateDevice(profile, current, name, h);
    }

    /**
     * Opens an input dialog prefilled with the current name, with length bounds 3 and 100 passed
     * to Utils.showInputDialog. Empty input is dropped and no request is sent.
     */
    private void edit(final DeviceListResponse.Device current) {
        String title = "Edit device name";
        String value = current.nameCanonical;
        String hint = "Enter device name here";
        int min = 3;
        int max = 100;

        Utils.InputCallback c = new Utils.InputCallback() {

            @Override
            public void onInput(Utils.ICloseable d, String value) {

                if (Utils.isEmptyString(value))
                    return;

                doEdit(value, current);
            }
        };
        Utils.showInputDialog(this.getFragmentActivity(), title, value, hint, min, max, c);

    }

    /**
     * Removes by the position captured when the row was labelled, then redraws the list.
     */
    private void onRemoved(int position, DeviceListResponse.Device current) {

        this.adapter.getData().remove(position);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Unlinks the device by calling doSignout with the profile id, the device id and the token of
     * the active login stored in Space.storage.
     */
    private void doRemove(final int position, final DeviceListResponse.Device current) {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profile = this.profileValueBinder.getValue();
        LoginResponse loginData = Space.storage.getActiveLoginResponse(getFragmentActivity());

        IResponseHandler<ApiBaseResponse> h = new IResponseHandler<ApiBaseResponse>() {

            @Override
            public void onFailure(int status, Throwable exception) {
                Toast.makeText(getFragmentActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(ApiBaseResponse responseDto) {
                // Same handling as in doEdit: a null or unsuccessful reply becomes a failure
                // toast, and the row is kept.
                if (responseDto == null || !responseDto.isSuccessful()) {
                    onFailure(-1, new Exception(responseDto == null ? "No response" : responseDto.message));
                    return;
                }
                onRemoved(position, current);
            }

            @Override
            public void onStarted() {
            }
        };
        endpoint.doSignout(profile.profileId, current.deviceId, loginData.token, h);

    }

    /**
     * The confirm dialog is tinted with the red colour, and only onConfirm starts the remote
     * removal.
     */
    private void askToRemove(final int position, final DeviceListResponse.Device current) {

        String title = "Device unlink";
        String prompt = "Are you sure you want to disconnect this device?";
        int color = Utils.getColor(R.color.mgr_red_2, getFragmentActivity());
        Utils.IConfirmable c = new Utils.IConfirmable() {

            @Override
            public void onConfirm() {

                doRemove(position, current);
            }
        };
        Utils.showConfirmDialog(getFragmentActivity(), title, prompt, color, c);
    }

    @Override
    public void onSelected() {
        // A stored list with at least one device is reused; a null response or an empty list
        // triggers a fresh load on every selection.
        boolean shouldLoad = this.response == null || this.response.devices.isEmpty();
        if (shouldLoad) {
            load();
        }
    }

    @Override
    public void notifyProfileChanged(boolean hasChanged) {

        if (hasChanged)
            load();
        else
            clear();
    }

    private void clear() {
        this.response = null;
    }

    /**
     * onStarted shows the refresh spinner, and both success and failure hide it. A failed reply
     * passes its own status, or -1 when there is no reply.
     */
    private void load() {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profile = this.profileValueBinder.getValue();

        IResponseHandler<DeviceListResponse> h = new IResponseHandler<DeviceListResponse>() {
            @Override
            public void onStarted() {
                refresher.setRefreshing(true);
            }

            @Override
            public void onFailure(int status, Throwable exception) {
                refresher.setRefreshing(false);
                Toast.makeText(getFragmentActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(DeviceListResponse response) {
                refresher.setRefreshing(false);

                if (response == null || !response.isSuccessful()) {
                    onFailure(response == null ? -1 : response.status, new Exception(response == null ? "No response" : response.message));
                    return;
                }

                // The qualified this is needed because the handler's parameter has the same name
                // as the field.
                DevicesFragment.this.response = response;
                DevicesFragment.this.draw();
            }
        };

        endpoint.getProfileDevices(profile, h);
    }
}
