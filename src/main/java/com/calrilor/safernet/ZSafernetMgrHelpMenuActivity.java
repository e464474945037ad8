/*
 * Shows a two-entry help menu: the first row opens the help center screen and the second asks the
 * server for the latest app version. onCreate binds the views, labels the toolbar and calls setup,
 * which fills the list and routes row taps through onItemClicked. While an update check runs, a
 * progress dialog is shown. The check then either opens an update screen carrying the server's
 * version data as JSON or shows an up-to-date banner. Failures close the dialog and show the error
 * text as a toast.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class ZSafernetMgrHelpMenuActivity extends SafernetBaseActivity {
    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(android.R.id.list)
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zsafernet_mgr_help_menu);
        // Binding must come after setContentView so the annotated fields can be found in the
        // inflated layout; title and list are used just below.
        DepInjector.bind(this);

        setTitle("");

        title.setText("Help");

        setup();
    }

    private void setup() {
        // The order of these labels fixes the positions onItemClicked tests: position 0 is the
        // help center, and any other position starts an update check.
        UIArrayAdapter adapter = new UIArrayAdapter<String>(this, R.layout.z_mgr_activity_safernet_mgr_help_action_item, new String[]
                {
                        "Help Center",
                        "Check For Updates",
                });
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<String>() {
            // Sets each row's text from the view at index 0, and getViewIds lists text1 as the
            // only id.
            @Override
            public void doLabel(int i, UIArrayAdapter.UIViewHolder holder, View reuseView, ViewGroup parent, String item, List<String> items) {
                ((TextView) holder.getViewById(0)).setText(item);
            }

            @Override
            public int[] getViewIds(int i, String item, View reuseView) {
                return new int[]
                        {
                                android.R.id.text1,
                        };
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                onItemClicked(pos);
            }
        });
    }

    private void onItemClicked(int pos) {
        if (pos == 0) {
            goToHelpCenter();
        } else {
            checkForUpdates();
        }
    }

    private void checkForUpdates() {
        final ZSafernetMgrHelpMenuActivity activity = this;
        // dialog is created in onStarted, and both onSuccess and onFailure close it without a null
        // check, so they rely on onStarted having run first.
        RemoteEndpointFactory.create(getApplicationContext()).getAppVersion(new IResponseHandler<AppVersionResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(AppVersionResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    onVersionResponse(response);
                } else {
                    // An unsuccessful response is routed through onFailure with its code and
                    // message, so closing the dialog and showing the toast happen in one place.
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable throwable) {
                dialog.close();
                Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onVersionResponse(AppVersionResponse response) {
        // Only a strictly larger server versionCode opens the update screen: 331 opens it, while
        // 330 or lower shows the up-to-date banner.
        if (330 < response.version.versionCode) {
            Intent intent = new Intent(this, ShowUpdateMessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The whole version object travels as a Gson JSON string under the "json" extra for
            // the update screen to read.
            intent.putExtra("json", new Gson().toJson(response.version));
            startActivity(intent);
        } else {
            Alerter.create(this)
                    .setText("Your SaferNet application is up to date.\nVersion 1.0.70")
                    .setBackgroundColorRes(R.color.z_mgr_color_background)
                    .setIcon(R.mipmap.ic_safer_check_w)
                    .setTextAppearance(R.style.AlertText)
                    .enableSwipeToDismiss()
                    .show();
        }
    }

    private void goToHelpCenter() {
        startActivity(new Intent(this, ZSafernetMgrHelpCenterActivity.class));
    }
}
