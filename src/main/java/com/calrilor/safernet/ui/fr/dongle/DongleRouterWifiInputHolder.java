/*
 * Binds a dialog for a dongle's Wi-Fi name and password, with a confirmation field and a switch
 * that shows or hides both password fields. The caller builds it with the activity and then calls
 * hold with the inflated view, which injects the views and the save handler. On save the input
 * goes through a fixed chain of checks, each showing a toast and leaving the dialog open on
 * failure. Only when every check passes is the dialog closed and the save callback run. The
 * callback reads the values through getName and getPassword.
 */
package com.calrilor.safernet.ui.fr.dongle;

import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.BtnPrimary;

public class DongleRouterWifiInputHolder {
    @Bind(R.id.btn_save)
    BtnPrimary btnSave;

    @Bind(android.R.id.title)
    EditText txtName;
    @Bind(android.R.id.text1)
    EditText txtPassword;
    @Bind(android.R.id.text2)
    EditText txtPasswordConfirm;

    @Bind(R.id.sb_show_pass)
    SwitchButton sbShowPass;

    private Utils.ICloseable dialog;
    private AppCompatActivity mActivity;
    private Utils.IConfirmable onBtnSaveClicked;

    public DongleRouterWifiInputHolder(AppCompatActivity activity) {
        this.mActivity = activity;
    }

    /**
     * The views are null until DepInjector.bind runs here, so hold must come before setValue or
     * any getter.
     */
    public void hold(View view, Utils.ICloseable dialog, String btnSaveTitle, Utils.IConfirmable onBtnSaveClicked) {
        DepInjector.bind(this, view);

        this.dialog = dialog;
        btnSave.setTitle(btnSaveTitle);
        this.onBtnSaveClicked = onBtnSaveClicked;

        sbShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //show hide password
                int inputType = (isChecked ? InputType.TYPE_TEXT_VARIATION_NORMAL : InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) | InputType.TYPE_CLASS_TEXT;

                // The same input type goes to both fields, so the password and its confirmation
                // are always shown or hidden together.
                select(txtPassword, inputType);
                select(txtPasswordConfirm, inputType);
            }
        });
    }

    /**
     * The selection is read before setInputType and set again afterwards, so the cursor or
     * highlighted range stays where it was.
     */
    private void select(EditText field, int inputType) {
        int start, end;
        start = field.getSelectionStart();
        end = field.getSelectionEnd();

        field.setInputType(inputType);

        field.setSelection(start, end);
    }

    public Utils.ICloseable getDialog() {
        return dialog;
    }

    /**
     * Focus moves to the password, since the name is already filled by the caller.
     */
    public void setValue(String name) {
        this.txtName.setText(name);
        this.txtPassword.requestFocus();
    }

    @OnClick(R.id.btn_save)
    void onBtnSaveClicked() {
        // Checks run in this order and stop at the first failure: non-empty trimmed name,
        // non-empty trimmed password, strength per Utils.isPasswordEnough, at most 20 characters,
        // then the confirmation matches.
        if (onBtnSaveClicked != null) {

            if (Utils.isEmptyString(getName())) {
                Toast.makeText(mActivity, "Please enter dongle name!", Toast.LENGTH_LONG).show();
                return;
            }

            final String password = getPassword();
            if (Utils.isEmptyString(password)) {
                Toast.makeText(mActivity, "Please enter dongle wifi password!", Toast.LENGTH_LONG).show();
                return;
            }

            if (!Utils.isPasswordEnough(password)) {
                Toast.makeText(mActivity, "Please enter a password including at least "
                        + "one uppercase, one lowercase letter, one digit, one symbol, and 8 characters", Toast.LENGTH_LONG).show();
                return;
            }

            // The upper limit is checked after the strength check: a 21-character strong password
            // passes isPasswordEnough and is still rejected here.
            if (password.length() > 20) {
                Toast.makeText(mActivity, "Password is longer than 20 characters", Toast.LENGTH_LONG).show();
                return;
            }

            // The trimmed password is compared with the confirmation text exactly as typed, with
            // no trimming.
            if (!Utils.in(password, txtPasswordConfirm.getText().toString())) {
                Toast.makeText(mActivity, "Your password and confirmation password do not match!", Toast.LENGTH_LONG).show();
                return;
            }

            // The dialog is closed before the callback runs, so the callback reads the values from
            // a closed dialog's views.
            dialog.close();
            onBtnSaveClicked.onConfirm();
        }
    }

    public String getName() {
        return this.txtName.getText().toString().trim();
    }

    /**
     * The password is trimmed, so leading and trailing spaces are never part of the returned
     * value.
     */
    public String getPassword() {
        return this.txtPassword.getText().toString().trim();
    }
}
