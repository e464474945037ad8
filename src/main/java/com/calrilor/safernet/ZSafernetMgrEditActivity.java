/*
 * Edits either the user's name and phone or the password, chosen by the integer extra "type" (1 or
 * 2). Save validates the visible form locally and sends it through the remote endpoint behind a
 * progress dialog. On success it shows a confirmation alert and finishes with RESULT_OK after 400
 * ms. Name edits return the new values as extras under the same keys they arrived with, and a
 * password change also writes the new password into the stored active login.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

public class ZSafernetMgrEditActivity extends SafernetBaseActivity {

    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;
    @Bind(R.id.wr_password)
    ViewGroup wrPassResetForm;
    @Bind(R.id.wr_general_info)
    ViewGroup wrGeneralInfoForm;
    @Bind(R.id.edt_first_name)
    EditText edtFirstName;
    @Bind(R.id.edt_last_name)
    EditText edtLastName;
    @Bind(R.id.edt_phone_number)
    EditText edtPhoneNumber;
    @Bind(R.id.edt_current)
    EditText edtCurrent;
    @Bind(R.id.edt_new)
    EditText edtNew;
    @Bind(R.id.edt_confirm)
    EditText edtConfirm;

    /*
    Extras:
        type: 1 General info
        type: 2 Password reset
    */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zsafernet_mgr_edit);

        DepInjector.bind(this);

        toolbarTitle.setText("Edit My Account");
        // A missing extra yields -1, which matches neither branch in setup or onBtnSaveClicked, so
        // neither form's visibility changes and Save does nothing.
        this.type = this.getIntent().getIntExtra("type", -1);
        setup();
    }

    /**
     * Type 1 fills the general form from the first-name, last-name and phone-number extras and
     * places the cursor after the first name, so it needs a non-null first-name extra; type 2
     * shows only the password form.
     */
    private void setup() {
        if (this.type == 1) {
            this.wrPassResetForm.setVisibility(View.GONE);
            this.wrGeneralInfoForm.setVisibility(View.VISIBLE);
            String firstName = getIntent().getStringExtra("first-name");
            String lastName = getIntent().getStringExtra("last-name");
            String phoneNumber = getIntent().getStringExtra("phone-number");
            this.edtFirstName.setText(firstName);
            this.edtLastName.setText(lastName);
            this.edtPhoneNumber.setText(phoneNumber);
            this.edtFirstName.setSelection(firstName.length());
        } else if (this.type == 2) {
            this.wrGeneralInfoForm.setVisibility(View.GONE);
            this.wrPassResetForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns RESULT_CANCELED without sending anything.
     */
    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked() {
        this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks first name, last name and phone in that order and stops at the first empty one with a
     * toast; the request is sent only when all three are filled.
     */
    private void doValidateGeneralInfoAndSubmit() {
        String firstName = this.edtFirstName.getText().toString();
        if (Utils.isEmptyString(firstName)) {
            Toast.makeText(this, "Enter your first name", Toast.LENGTH_LONG).show();
            return;
        }
        String lastName = this.edtLastName.getText().toString();
        if (Utils.isEmptyString(lastName)) {
            Toast.makeText(this, "Enter your last name", Toast.LENGTH_LONG).show();
            return;
        }
        String phone = this.edtPhoneNumber.getText().toString();
        if (Utils.isEmptyString(phone)) {
            Toast.makeText(this, "Enter your phone", Toast.LENGTH_LONG).show();
            return;
        }

        RemoteEndpointFactory.create(this).doUpdateUserInfo(firstName, lastName, phone, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable closeable = null;

            @Override
            public void onStarted() {
                closeable = Utils.showProgressDialog(ZSafernetMgrEditActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                // An unsuccessful reply is handled as a failure with the server's status and
                // message, which closes the dialog and shows a toast.
                if (response.isSuccessful()) {
                    closeable.close();
                    _onEdtGeneralInfoSuccess();
                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                closeable.close();
                Toast.makeText(ZSafernetMgrEditActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the alert, then after 400 ms returns the edited fields as extras under the keys setup
     * read them from.
     */
    private void _onEdtGeneralInfoSuccess() {
        this.onValueUpdated();
        this.edtPhoneNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent();
                result.putExtra("first-name", edtFirstName.getText().toString());
                result.putExtra("last-name", edtLastName.getText().toString());
                result.putExtra("phone-number", edtPhoneNumber.getText().toString());
                ZSafernetMgrEditActivity.this.setResult(RESULT_OK, result);
                finish();
            }
        }, 400);
    }

    /**
     * Shared by both success paths; this alert has no hide listener, so finishing relies on the
     * callers' 400 ms delayed runnable.
     */
    private void onValueUpdated() {
        Alerter.create(this)
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
    }

    @OnClick(R.id.btn_save)
    void onBtnSaveClicked() {
        if (this.type == 1) {
            doValidateGeneralInfoAndSubmit();
        } else if (this.type == 2) {
            doValidatePasswordFormAndSubmit();
        }
    }

    private void doValidatePasswordFormAndSubmit() {
        // The password fields are final so the response handler can pass the new password on after
        // the request succeeds.
        final String current = this.edtCurrent.getText().toString();
        final String newPass = this.edtNew.getText().toString();
        final String confirm = this.edtConfirm.getText().toString();

        // Checks run in order: current present, new present, new strong enough, then confirmation
        // matches; the first failing check shows a toast and stops.
        if (Utils.isEmptyString(current)) {
            Toast.makeText(this, "Please provide your current password", Toast.LENGTH_LONG).show();
            return;
        }

        if (Utils.isEmptyString(newPass)) {
            Toast.makeText(this, "Please provide a new password", Toast.LENGTH_LONG).show();
            return;
        }

        // The strength rules are in Utils.isPasswordEnough; the toast text describes them to the
        // user.
        if (!Utils.isPasswordEnough(newPass)) {
            Toast.makeText(this, "Please enter password with 1 digit, 1 uppercase letter, and 1 symbols, 8 character at least", Toast.LENGTH_LONG).show();
            return;
        }

        // The confirmation must equal the new password; Utils.in against a one-element array
        // serves as the equality test.
        if (!Utils.in(confirm, new String[]{newPass})) {
            Toast.makeText(this, "Please confirm the new password", Toast.LENGTH_LONG).show();
            return;
        }

        RemoteEndpointFactory.create(this).doUpdatePassword(current, newPass, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrEditActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                // Only a successful reply closes the dialog here; any other reply goes through
                // onFailure, which closes it and shows the message.
                if (response.isSuccessful()) {
                    dialog.close();
                    onPasswordReset(newPass);
                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                dialog.close();
                Toast.makeText(ZSafernetMgrEditActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the active login record from Space.storage, sets the new password on it, and writes it
     * back before alerting and finishing with RESULT_OK after 400 ms.
     */
    private void onPasswordReset(String newPassword) {
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
        loginResponse.setPassword(newPassword, true);

        Space.storage.setActiveLoginResponse(loginResponse, this);

        this.onValueUpdated();
        this.edtPhoneNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                ZSafernetMgrEditActivity.this.setResult(RESULT_OK);
                finish();
            }
        }, 400);
    }

}
