/*
 * Binds a dialog for entering a dongle's name and serial and runs the caller's callbacks for save
 * and remove. The caller builds it with the activity and the dongle's general info, then calls
 * hold with the inflated view, which injects the views and click handlers that every later method
 * uses. Saving requires a non-empty serial, then closes the dialog before calling the save
 * callback. The callback reads the entered values through getSerial and getName. The remove button
 * is shown only when a remove callback is supplied.
 */
package com.calrilor.safernet.ui.fr.dongle;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.DongleLoadResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.BtnPrimary;

public class DongleRouterInputHolder {
    @Bind(R.id.btn_save)
    BtnPrimary btnSave;

    @Bind(android.R.id.text1)
    TextView txtName;
    @Bind(android.R.id.text2)
    TextView txtSerial;

    @Bind(R.id.z_mgr_btn_remove)
    View btnRemove;

    private Utils.ICloseable dialog;
    private AppCompatActivity mActivity;
    private Utils.IConfirmable onBtnSaveClicked;
    private Utils.IConfirmable btnRemoveClicked;
    private DongleLoadResponse.GeneralInfo data;

    /**
     * The general info is kept only for its default SSID, which hold uses to prefill the name.
     */
    public DongleRouterInputHolder(AppCompatActivity activity, DongleLoadResponse.GeneralInfo data) {
        this.mActivity = activity;
        this.data = data;
    }

    /**
     * This must run before setValues, the getters or any click, because the view fields are null
     * until DepInjector.bind fills them.
     */
    public void hold(View view, Utils.ICloseable dialog, String btnSaveTitle, Utils.IConfirmable onBtnSaveClicked, Utils.IConfirmable btnRemoveClicked) {
        DepInjector.bind(this, view);

        this.dialog = dialog;

        // With a known default SSID the name is prefilled and locked, and focus moves to the
        // serial field after a 400 ms delay instead of at once.
        if (!Utils.isEmptyString(data.defaultSSID)) {
            txtName.setText(data.defaultSSID);
            txtName.setEnabled(false);

            txtSerial.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtSerial.requestFocus();
                }
            }, 400);
        }

        // A null remove callback hides the button, so onBtnDeleteSaveClicked is only reachable
        // when there is a callback to run.
        btnRemove.setVisibility(btnRemoveClicked == null ? View.GONE : View.VISIBLE);

        btnSave.setTitle(btnSaveTitle);
        this.onBtnSaveClicked = onBtnSaveClicked;
        this.btnRemoveClicked = btnRemoveClicked;
    }

    public Utils.ICloseable getDialog() {
        return dialog;
    }

    /**
     * The name field is unlocked here even if hold locked it for a default SSID.
     */
    public void setValues(String serial, String name) {
        this.txtName.setEnabled(true);
        this.txtName.setText(name);
        this.txtSerial.setText(serial);
        txtSerial.requestFocus();
    }

    @OnClick(R.id.z_mgr_btn_remove)
    void onBtnDeleteSaveClicked() {
        if (btnRemoveClicked != null) {
            btnRemoveClicked.onConfirm();
        }
    }

    @OnClick(R.id.btn_save)
    void onBtnSaveClicked() {
        if (onBtnSaveClicked != null) {

            // Only the serial is checked, and it is checked untrimmed; an empty serial shows a
            // toast and leaves the dialog open.
            if (Utils.isEmptyString(txtSerial.getText().toString())) {
                Toast.makeText(mActivity, "Please enter dongle serial", Toast.LENGTH_LONG).show();
                return;
            }

            // The dialog is closed before the callback, so the callback runs with the dialog
            // already gone.
            dialog.close();
            onBtnSaveClicked.onConfirm();
        }
    }

    /**
     * Both getters trim, so "  ABC1 " is read as "ABC1".
     */
    public String getSerial() {
        return this.txtSerial.getText().toString().trim();
    }

    public String getName() {
        return this.txtName.getText().toString().trim();
    }
}
