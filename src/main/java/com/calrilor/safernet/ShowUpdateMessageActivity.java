/*
 * Shows an update prompt over the current screen. It records when the prompt appeared, builds a
 * confirm dialog from version data passed as JSON in the "json" extra, and either opens the app's
 * store listing or simply closes. The dialog appears 200 ms after creation. A second timer, 60
 * seconds later, dismisses it and finishes the activity if it is still open. The dialog field is
 * shared between show and tryToClose.
 */
package com.calrilor.safernet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

public class ShowUpdateMessageActivity extends AppCompatActivity {

    @Bind(R.id.wr_item) View mView;


    MaterialDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Stores the current time in milliseconds under the key r-version.ch before any UI is
        // built.
        Space.storage.saveData(this, "r-version.ch", "" + System.currentTimeMillis());


        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_update_message);
        DepInjector.bind(this);
        // Touches outside the window do not finish the activity; it is closed through the dialog
        // callbacks or the timeout instead.
        setFinishOnTouchOutside(false);
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, 200);
    }

    private void show() {
        String json = getIntent().getStringExtra("json");
        AppVersionResponse.AppVersionResponseData data = new Gson().fromJson(json, AppVersionResponse.AppVersionResponseData.class);

        // Which button fires which of these three callbacks is decided inside
        // Utils.showConfirmDialog; notNow does nothing.
        final Utils.IConfirmable rateMe = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                onYes();
            }
        };

        final Utils.IConfirmable cancel = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                onNo();
            }
        };

        final Utils.IConfirmable notNow = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        };

        dialog = Utils.showConfirmDialog(this, "New Version Available", data.description, R.color.z_mgr_text_color_normal, R.color.z_mgr_dlg_active_btn_color, R.color.z_mgr_text_color_normal, "Yes", "No", cancel, rateMe, notNow);

        // After 60 * 1000 = 60000 ms the prompt closes itself if the user has not answered.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryToClose();
            }
        }, 60 * 1000);

    }

    /**
     * Finishes the activity only when the dialog is still showing, and ignores any exception
     * raised while dismissing.
     */
    private void tryToClose() {
        try {
            if (mView != null && dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    finish();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Tries the market: URI first. If no app handles it, the ActivityNotFoundException falls back
     * to the web store page, and if that also fails a toast is shown. In every case the activity
     * then closes through onNo.
     */
    private void onYes() {

        String packageName = getPackageName();
        try {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            startActivity(browse);
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
                Toast.makeText(this, "Google Play is not installed on this device", Toast.LENGTH_LONG).show();
            }

        }

        onNo();
    }

    /**
     * onBackPressed finishes this activity, which ends the prompt.
     */
    private void onNo() {
        onBackPressed();
    }

}
