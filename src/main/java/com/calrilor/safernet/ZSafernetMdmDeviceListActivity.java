/*
 * Fetches the devices of the profile passed in as JSON, keeps the enabled devices of one vendor,
 * and lists them. Tapping a row opens the device control screen. onCreate parses the "json" extra
 * into profileDto and schedules load. load shows a progress dialog while the remote call runs, and
 * a successful response goes to draw. draw filters the devices, builds the adapter whose provider
 * labels each row, and wires clicks to onDeviceClicked. If no device passes the filter, an alert
 * closes the screen instead.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class ZSafernetMdmDeviceListActivity extends SafernetBaseActivity {

    @Bind(android.R.id.list)
    ListView lv;
    @Bind(R.id.toolbar_title)
    TextView mTitle;

    /**
     * Set once in onCreate. Read later by the request in load, by every row's subtitle and usage
     * text, and by the JSON handed to the control screen.
     */
    private ProfileDto profileDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mdm_device_list);
        DepInjector.bind(this);
        mTitle.setText("Advanced Mobile Device Management");
        // Without the "json" extra there is no profile to query, so the screen closes. The return
        // keeps the parse below from running on a missing extra.
        if (!getIntent().hasExtra("json")) {
            finish();
            return;
        }
        profileDto = new Gson().fromJson(getIntent().getStringExtra("json"), ProfileDto.class);
        // Posting through the list view runs load on the UI thread 400 ms after onCreate, rather
        // than inside onCreate itself.
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 400);
    }

    private void showNoMdmDevice(){
        // The alert's only button closes the activity, because the list has nothing to show.
        Utils.showAlert(this, null, "No MDM supported device found!", "Close", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
    }

    private void draw(DeviceListResponse res) {
        List<DeviceListResponse.Device> devices = Utils.filter(res.devices, new Utils.IFilter<DeviceListResponse.Device>() {
            @Override
            public boolean accept(DeviceListResponse.Device item) {
                // The enabled flag is accepted in string, numeric and boolean form ("1", 1,
                // "true", true), so a device counts as enabled however the response encodes it.
                // The vendor is lower-cased before it is compared.
                return Utils.in(item.vendor.toLowerCase(), "samsung") && Utils.in(item.enabled, "1", 1, "true", true);
            }
        });
        // Both a null and an empty filter result lead to the alert, and no adapter is ever
        // attached.
        if(devices == null || devices.isEmpty()){
            showNoMdmDevice();
            return;
        }
        final UIArrayAdapter<DeviceListResponse.Device> adapter = new UIArrayAdapter<>(this, R.layout.z_mgr_mdm_device_list_item, devices);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<DeviceListResponse.Device>() {
            @Override
            public int[] getViewIds(int position, DeviceListResponse.Device device, View v) {
                // The adapter looks up these ids in each row, and doLabel reads the views back by
                // the same ids through the view holder.
                return new int[]{android.R.id.text1, android.R.id.text2, android.R.id.icon, R.id.txt_pause_status, R.id.txt_usage, R.id.txt_device_included};
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View view, ViewGroup parent, final DeviceListResponse.Device device, List<DeviceListResponse.Device> data) {
                int resId = Utils.getDeviceIcon(device.type);
                boolean isPauseMode = false;
                ImageView icon = vh.getViewByResId(android.R.id.icon);
                // The icon is set only when getDeviceIcon returns a non-zero resource and the row
                // has an icon view.
                if (resId != 0 && icon != null)
                    icon.setImageResource(resId);
                ((TextView) vh.getViewByResId(android.R.id.text1)).setText(device.nameCanonical);
                ((TextView) vh.getViewByResId(android.R.id.text2)).setText(profileDto.title);
                TextView pauseStatus = vh.getViewByResId(R.id.txt_pause_status);
                // Three outcomes: "waiting" shows the waiting text; "paused" with devicePaused
                // other than "0" shows the minutes (minutes 15 gives "Protection Paused for 15
                // Minute(s)."); anything else hides the line.
                if (Utils.in(device.pauseStatus, "waiting")) {
                    pauseStatus.setVisibility(View.VISIBLE);
                    pauseStatus.setText("Waiting for response to pause protection.");
                    isPauseMode = true;
                } else if (Utils.in(device.pauseStatus, "paused") && !Utils.in(device.devicePaused, "0")) {
                    isPauseMode = true;
                    pauseStatus.setText(String.format("Protection Paused for %s Minute(s).", device.minutes));
                    pauseStatus.setVisibility(View.VISIBLE);
                } else {
                    pauseStatus.setVisibility(View.GONE);
                }
                if (!isPauseMode)
                    pauseStatus.setVisibility(View.GONE);
                TextView txtUsage = vh.getViewByResId(R.id.txt_usage);
                String usage = Utils.getUsageStr(device, profileDto);
                // An empty usage string is shown as "0m", so the row reads "Usage: 0m".
                if (Utils.isEmptyString(usage)) usage = "0m";
                txtUsage.setText("Usage: " + usage);
            }
        });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes the filtered list the adapter holds, not the full
                // response.
                DeviceListResponse.Device d = adapter.getItem(position);
                onDeviceClicked(d);
            }
        });
    }

    private void onDeviceClicked(DeviceListResponse.Device d) {
        // The device and the profile travel as JSON extras under "device-json" and "profile-json",
        // and the control screen rebuilds them from these.
        String deviceJson = new Gson().toJson(d);
        Intent i = new Intent(this, ZSafernetMgrMdmCtrlActivity.class);
        i.putExtra("device-json", deviceJson);
        i.putExtra("profile-json", new Gson().toJson(profileDto));
        startActivity(i);
    }

    private void load() {
        final AppCompatActivity activity = this;
        // onStarted opens the dialog before any result arrives. A response that is not successful
        // is routed into onFailure with its code and message, so one path closes the dialog and
        // shows the toast.
        RemoteEndpointFactory.create(activity).getProfileDevices(profileDto, new IResponseHandler<DeviceListResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(DeviceListResponse data) {
                if (data.isSuccessful()) {
                    dialog.close();
                    draw(data);
                } else {
                    onFailure(data.code, new Exception(data.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
