/*
 * Shows a registration form with name, phone, email, password and referral-code fields, and wires
 * the toolbar's back arrow and the referral switch. onCreate binds the views and calls setup,
 * which makes the referral-code section expand and collapse with the switch. onPostCreate installs
 * the toolbar as the action bar with an animated back icon. Email validation builds a RegisterDto
 * through createValidDto and sends it to the server, with a progress dialog, only when that
 * returns non-null. On success it calls the given callback, and on failure it shows a toast with
 * the error text.
 */
package com.calrilor.safernet;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.request.RegisterDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ZSafernetMgrRegisterActivity extends AppCompatActivity {

    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;
    @Bind(R.id.txt_firstname)
    TextView txtFirstName;
    @Bind(R.id.txt_lastname)
    TextView txtLastName;
    @Bind(R.id.txt_phone)
    TextView txtPhone;
    @Bind(R.id.txt_email)
    TextView txtEmail;
    @Bind(R.id.txt_pass)
    TextView txtPass;
    @Bind(R.id.txt_pass_confirm)
    TextView txtPassConfirm;
    @Bind(R.id.sb_referred)
    SwitchButton sbReferred;
    @Bind(R.id.wr_referral_code)
    ExpandableLayout wrReferralCode;
    @Bind(R.id.txt_referral_code)
    TextView txtReferralCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zmgr_register);

        DepInjector.bind(this);
        setTitle("");

        toolbarTitle.setText("Safernet Register");

        setup();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate has set the content view, so the toolbar can be found
        // here; if the layout has no toolbar, the action bar and back icon are skipped.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            final MaterialMenuDrawable materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.REGULAR);
            toolbar.setNavigationIcon(materialMenu);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // The icon starts in its default state and animates into an arrow 200 ms later.
            toolbar.postDelayed(new Runnable() {
                public void run() {
                    materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW);
                }
            }, 200);
        }
    }

    private void setup() {
        sbReferred.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The referral-code section is shown only while the switch is on and collapses as
                // soon as it is turned off.
                wrReferralCode.setExpanded(isChecked);
            }
        });
    }

    @OnClick(R.id.btn_save)
    void onBtnSaveClicked() {
        Toast.makeText(this, "Not implemented", Toast.LENGTH_LONG).show();
    }

    private void validateEmail(RegisterDto dto, final Utils.IConfirmable onValid) {
        final ZSafernetMgrRegisterActivity activity = this;
        RemoteEndpointFactory.create(getApplicationContext()).validateEmail(dto, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    // dialog is null-checked because it is only set in onStarted.
                    if (dialog != null) dialog.close();
                    onValid.onConfirm();
                } else {
                    // Unsuccessful responses are routed through onFailure with the response's
                    // status and message, so closing the dialog and showing the toast happen in
                    // one place.
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable throwable) {
                if (dialog != null) dialog.close();
                Toast.makeText(activity, throwable.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void validateEmail(Utils.IConfirmable onValid) {
        RegisterDto dto = createValidDto();
        // A null dto from createValidDto stops here without a request or any message.
        if(null != dto) {
            validateEmail(dto, onValid);
        }
    }

    private void register() {
        createValidDto();
    }

    private RegisterDto createValidDto() {
        RegisterDto dto = new RegisterDto();

        return dto;
    }
}
