/*
 * Account screen that loads the signed-in user's details from the remote endpoint and renders them
 * into general, security, password, device and optional "boom" sections. The `response` field
 * holds the last loaded details: `onStart` fetches only while it is null, `draw` stores and
 * renders it, and the edit handlers change it in place and then redraw or rewrite single rows.
 * Handlers that read `response.user` (edit email, edit general info, email validation) rely on a
 * successful load having reached `draw` first. Each network call follows the same pattern: a
 * progress dialog opens in `onStarted`, an unsuccessful reply is passed to `onFailure`, and
 * `onFailure` closes the dialog and shows the error as a toast.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.BtnPrimary;

public class ZSafernetMgrUserInfoActivity extends SafernetBaseActivity {
    /**
     * These views are filled by `DepInjector.bind` in `onCreate`, so they stay null until
     * `setContentView` and `bind` have both run.
     */
    @Bind(R.id.wr_general_info)
    ViewGroup wrGeneralInfo;
    @Bind(R.id.wr_device_info)
    ViewGroup wrDeviceInfo;
    @Bind(R.id.wr_security_info)
    ViewGroup wrSecurityInfo;
    @Bind(R.id.wr_password_info)
    ViewGroup wrPasswordInfo;
    /**
     * This view holds the add-device and cancel-subscription buttons; only `setBtnsVisibility`
     * changes its visibility.
     */
    @Bind(R.id.wr_btns)
    View wrBtnAddDeviceNCancelSubs;
    /**
     * This section starts hidden in `onCreate`, and only `drawBoom` makes it visible, when the
     * user has boom data.
     */
    @Bind(R.id.wr_boom)
    View wrBoom;
    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;

    /**
     * This stays null until the first successful load; the edit callbacks change its fields in
     * place rather than fetching again.
     */
    private UserDetailResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_user_info);
        // Binding must come after `setContentView`, because the annotated ids are looked up in the
        // inflated layout.
        DepInjector.bind(this);

        toolbarTitle.setText("My Account");

        // At this point `response` is still null, so `setBtnsVisibility` applies the value it is
        // given without the corporate check.
        if (Utils.isFreemium(this)) {
            findViewById(R.id.wr_btn_pkg).setVisibility(View.GONE);
        }else if(Utils.isInApp(this)){
            setBtnsVisibility(View.GONE);
        }

        wrBoom.setVisibility(View.GONE);
    }

    /**
     * A corporate user always gets GONE, whatever `vis` is; before any response has loaded, `vis`
     * is applied as given.
     */
    private void setBtnsVisibility(int vis) {
        if(response==null || response.user==null || !response.user.isCorporate()){
            wrBtnAddDeviceNCancelSubs.setVisibility(vis);
        }else{
            wrBtnAddDeviceNCancelSubs.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because `response` stays set after the first load, returning from the edit screens does
        // not fetch again, and local edits are kept.
        if (response == null) {
            loadMyUserDetail();
            Utils.log("onStart");
        }
    }

    private void doValidateEmailAndSubmit(String email) {
        // Both local checks run before any network call, so an invalid or unchanged address never
        // reaches the endpoint.
        if (!Utils.isEmail(email)) {
            Toast.makeText(this, "Enter a valid email", Toast.LENGTH_LONG).show();
            return;
        }

        // `email` is compared with the current login email, so submitting the address that is
        // already saved is rejected.
        if (Utils.in(response.user.email, new String[]{email})) {
            Toast.makeText(this, "Enter a different email", Toast.LENGTH_LONG).show();
            return;
        }

        RemoteEndpointFactory.create(this).doUpdateLoginEmail(email, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrUserInfoActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse r) {
                if (r.isSuccessful()) {
                    dialog.close();
                    onEmailUpdated(email);
                } else {
                    // An unsuccessful reply is sent through `onFailure`, so the dialog is closed
                    // and the server message is shown on one path.
                    onFailure(r.status, new Exception(r.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable t) {
                dialog.close();
                Toast.makeText(ZSafernetMgrUserInfoActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }

            // This dialog is shared by the callbacks of this handler, and `onStarted` has to run
            // before `onSuccess` or `onFailure` can close it.
            Utils.ICloseable dialog = null;
        });
    }

    private void onValueUpdated() {
        onValueUpdated("Profile configuration has been updated successfully.");
    }

    private void onValueUpdated(String msg) {
        // This shows a green, swipe-dismissable banner that both the profile-update message and
        // the subscription-cancel message use.
        Alerter.create(this).setText(msg).setBackgroundColorRes(R.color.mgr_green_selected).setIcon(R.mipmap.ic_safer_check_w).setTextAppearance(R.style.AlertText).enableSwipeToDismiss().show();
    }

    /**
     * The email is saved locally under "un.dat" and copied into the cached response; only the
     * email row is rewritten, with no full redraw.
     */
    private void onEmailUpdated(String email) {
        onValueUpdated();
        saveUsername(email);
        response.user.email = email;
        setRow("Login E-mail address", response.user.email, wrSecurityInfo);
    }

    private void saveUsername(String email) {
        Space.storage.saveData(this, "un.dat", email);
    }

    @OnClick(R.id.btn_edt_email)
    void onBtnEdtEmailClicked() {
        // The input dialog is filled with the current email; the dialog handle given to `onInput`
        // is not closed here.
        Utils.showInputDialog(this, "Reset Password", response.user.email, "Enter login email", "Save", new Utils.InputCallback() {
            @Override
            public void onInput(Utils.ICloseable dialog, String text) {
                doValidateEmailAndSubmit(text);
            }
        });
    }

    @OnClick(R.id.btn_reset_pwd)
    void onBtnPasswordResetClicked() {
        Intent intent = new Intent(this, ZSafernetMgrEditActivity.class);
        // Type 2 opens the password editor with request code 11, and `onActivityResult` takes no
        // action for that code.
        intent.putExtra("type", 2);
        startActivityForResult(intent, 11);
    }

    @OnClick(R.id.btn_edt)
    void onBtnEditGeneralInfoClicked() {
        Intent intent = new Intent(this, ZSafernetMgrEditActivity.class);
        // Type 1 passes the current name and phone, and the edited values come back under request
        // code 10.
        intent.putExtra("type", 1);
        intent.putExtra("first-name", response.user.firstName);
        intent.putExtra("last-name", response.user.lastName);
        intent.putExtra("phone-number", response.user.phoneNumber);
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result is dropped before `data` is read.
        if (resultCode != RESULT_OK) return;
        // Only request 10 changes state; results for 11 (password) and 102 (add device) pass
        // through with no action.
        if (requestCode == 10) {
            String firstName = data.getStringExtra("first-name");
            String lastName = data.getStringExtra("last-name");
            String phoneNumber = data.getStringExtra("phone-number");
            response.user.firstName = firstName;
            response.user.lastName = lastName;
            response.user.phoneNumber = phoneNumber;
            // A full redraw rebuilds the general rows from the updated cached values.
            draw(response);
        }
    }

    /**
     * Each call inflates and appends a new row, so callers must clear the container first; `draw`
     * does this for the general section.
     */
    private void addRow(String title, String content, ViewGroup container) {
        LayoutInflater inf = getLayoutInflater();
        View view = inf.inflate(R.layout.z_mgr_two_line_text, container, false);
        TextView text1 = view.findViewById(android.R.id.text1);
        TextView text2 = view.findViewById(android.R.id.text2);
        text1.setText(title);
        text2.setText(content);
        container.addView(view);
    }

    /**
     * Unlike `addRow`, this writes into the first text1/text2 pair already in the container. The
     * title is parsed as HTML, so markup such as `<strong>` renders, while the content stays plain
     * text.
     */
    private void setRow(String title, String content, ViewGroup container) {
        TextView text1 = container.findViewById(android.R.id.text1);
        TextView text2 = container.findViewById(android.R.id.text2);
        text1.setText(Html.fromHtml(title));
        text2.setText(content);
    }

    private void draw(UserDetailResponse response) {
        this.response = response;
        // Clearing first stops repeated draws, such as after an edit, from stacking copies of the
        // three general rows.
        wrGeneralInfo.removeAllViews();

        addRow("First Name", response.user.firstName, wrGeneralInfo);
        addRow("Last Name", response.user.lastName, wrGeneralInfo);
        addRow("Phone Number", response.user.phoneNumber, wrGeneralInfo);

        setRow("Login E-mail address", response.user.email, wrSecurityInfo);
        setRow("Password", "********** ", wrPasswordInfo);

        ViewGroup container = wrDeviceInfo;

        // For example, 5 total and 3 active devices give 2, which shows as "You have 2 slot(s)
        // remaining".
        int remainingSlots = response.user.userBoard.totalDevice - response.user.userBoard.activeDevice;

        // Freemium users get a bold "Unlimited" label; their second line is hidden and replaced by
        // an upgrade button placed inside `wr_text2`.
        if(!Utils.isFreemium(this)) {
            String slotRemaining = String.format("You have %d slot(s) remaining", remainingSlots);
            setRow("Total devices in package: " + response.user.userBoard.totalDevice, slotRemaining, container);
        }else{
            setRow("Total devices in package: <html><strong>Unlimited</strong></html>", "", container);
            // From here on, `container` points to the inner `wr_text2` holder, not the whole
            // device section.
            container = wrDeviceInfo.findViewById(R.id.wr_text2);
            wrDeviceInfo.findViewById(android.R.id.text2).setVisibility(View.GONE);
            // The button is inflated with `wrDeviceInfo` as its layout parent but is attached to
            // `container`.
            View child = getLayoutInflater().inflate(R.layout.z_mgr_change_pkg_btn, wrDeviceInfo, false);
            // A redraw replaces the button an earlier draw added.
            container.removeView(container.findViewById(R.id.btn_change_package));
            container.addView(child);
            BtnPrimary btnPrimary = container.findViewById(R.id.btn_change_package);
            btnPrimary.setTitle("Upgrade SaferNet");
            btnPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBtnChangePkgClicked();
                }
            });
        }

        drawBoom();
        // This runs after each draw, so button visibility is set from the freemium flag alone,
        // whatever `onCreate` chose; corporate users still get GONE.
        drawOnFreemiumCheck();
    }

    private void drawOnFreemiumCheck() {
        if (Utils.isFreemium(this)) {
            setBtnsVisibility(View.GONE);

        } else {
            setBtnsVisibility(View.VISIBLE);
        }
    }

    private String getFormattedPhoneNumber(UserDetailResponse.Boom boom) {
        // A null phone becomes empty here, and `getVal` then shows it as "~".
        return getOrEmpty(boom.phoneNumber);
    }

    private void drawBoom() {
        // Without boom data the whole section stays hidden and no boom rows are written.
        if (response == null || response.user == null || response.user.boom == null) {
            wrBoom.setVisibility(View.GONE);
            return;
        }

        UserDetailResponse.Boom boom = response.user.boom;
        // Each pair maps a row's view-id resource name to {label, value}. The start/end date value
        // always contains "/", so it never becomes "~"; with both dates null it shows "/".
        Pair[] pairs = {
                new Pair<String, String[]>("wr_boom_fn", getVal("First Name", boom.firstName)),
                new Pair<String, String[]>("wr_boom_ln", getVal("Last Name", boom.lastName)),
                new Pair<String, String[]>("wr_boom_phone", getVal("Phone Number", getFormattedPhoneNumber(boom))),
                new Pair<String, String[]>("wr_boom_addr", getVal("Address", boom.addressLine1)),
                new Pair<String, String[]>("wr_boom_addr_2", getVal("Address 2", boom.addressLine2)),
                new Pair<String, String[]>("wr_boom_plan_info", getVal("Plan", boom.plan)),
                new Pair<String, String[]>("wr_boom_plan_call", getVal("Usage (Calls)", boom.calls)),
                new Pair<String, String[]>("wr_boom_plan_sms", getVal("Usage (Sms)", boom.sms)),
                new Pair<String, String[]>("wr_boom_plan_data", getVal("Usage (Data)", boom.data)),
                new Pair<String, String[]>("wr_boom_plan_start_end_date", getVal("Start/end date", getOrEmpty(boom.planStartDate) + "/" + getOrEmpty(boom.planEndDate))),
                new Pair<String, String[]>("wr_boom_plan_auto_pay_status", getVal("Auto Pay Status", getOrEmpty(boom.autoPayStatus))),
                new Pair<String, String[]>("wr_boom_plan_cust_number", getVal("Customer Number", getOrEmpty(boom.boomId))),
                new Pair<String, String[]>("wr_boom_plan_device_model", getVal("Device Make/Model", getOrEmpty(boom.deviceModel))),
                new Pair<String, String[]>("wr_boom_plan_line_status", getVal("Line Status", getOrEmpty(boom.lineStatus))),
                new Pair<String, String[]>("wr_boom_plan_mdn", getVal("MDN", boom.mdn)),
                new Pair<String, String[]>("wr_boom_plan_meid", getVal("MEID/SIM", getOrEmpty(boom.meid))),
        };
        // Each row view is looked up by its resource name
        for (int i = 0, l = pairs.length; i < l; i++) {
            Pair<String, String[]> pair = pairs[i];
            // `getIdentifier` returns 0 for an unknown name, and the null check skips any row the
            // layout does not contain.
            View view = findViewById(getResources().getIdentifier(pair.first, "id", getPackageName()));
            if (view != null) {
                setRow(pair.second[0], pair.second[1], (ViewGroup) view);
            }
        }

        // The address 2 row was already filled (with "~" if empty) and is now hidden unless there
        // is a second address line.
        View view = findViewById(R.id.wr_boom_addr_2);
        if (!Utils.isEmptyString(boom.addressLine2)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        wrBoom.setVisibility(View.VISIBLE);
    }

    /**
     * Any value that `Utils.isEmptyString` treats as empty is shown as "~", so a row never
     * displays a blank value.
     */
    private String[] getVal(String key, String value) {
        return new String[]{key, Utils.isEmptyString(value) ? "~" : value};
    }

    /**
     * This asks the server for an upgrade URL and opens it in the browser on success; the upgrade
     * and re-subscribe buttons both call it.
     */
    void onBtnChangePkgClicked()
    {
        RemoteEndpointFactory.create(this).tryNowToPaid(new IResponseHandler<TryNowToPaidResponse>() {
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrUserInfoActivity.this);
            }

            @Override
            public void onSuccess(TryNowToPaidResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    onTryNowSucceeded(response);
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                dialog.close();
                Toast.makeText(ZSafernetMgrUserInfoActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }

            Utils.ICloseable dialog = null;
        });
    }

    private void onTryNowSucceeded(TryNowToPaidResponse response) {

        String url = response.url;
        // A relative URL is resolved against the API host
        if (!url.startsWith("http")) {
            // Only the scheme and host of this base are used, so its "/api/" path is dropped.
            String baseUrl = "https://portal.example/api/";
            String slash = "";
            if (!url.startsWith("/")) {
                slash = "/";
            }
            Uri baseUri = Uri.parse(baseUrl);
            url = baseUri.getScheme() + "://" + baseUri.getHost() + slash + url;
        }
        Uri uri = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(launchBrowser);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 300);
    }

    private void loadMyUserDetail() {
        RemoteEndpointFactory.create(this).getUserDetail(new IResponseHandler<UserDetailResponse>() {
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrUserInfoActivity.this);
            }

            @Override
            public void onSuccess(UserDetailResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    // `draw` stores this reply in the field, and that stored value is what stops
                    // `onStart` from fetching again.
                    draw(response);
                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                dialog.close();
                Toast.makeText(ZSafernetMgrUserInfoActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }

            Utils.ICloseable dialog = null;
        });
    }

    @OnClick(R.id.btn_re_subs)
    void onBtnReSubsClicked() {
        onBtnChangePkgClicked();
    }

    @OnClick(R.id.btn_subs_cancel)
    void onBtnSubsCancelClicked() {
        askToCancelSubs();
    }

    @OnClick(R.id.btn_add_devices)
    void onBtnAddDevicesClicked() {
        // `Utils.checkPlan` controls whether the add-device screen opens; its result code 102 is
        // not acted on in `onActivityResult`.
        Utils.checkPlan("Add Device(s)", this, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(ZSafernetMgrUserInfoActivity.this, ZSafernetMgrAddDeviceActivity.class);
                startActivityForResult(intent, 102);
            }
        });
    }

    private void askToCancelSubs() {
        // The first callback runs the cancellation and the second does nothing, so choosing the
        // other option simply closes the dialog.
        Utils.showConfirmDialog(this, "Confirm", "Are you sure want to cancel your SaferNet subscription?", R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal, "No", "Yes", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                doCancelSubs();

            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        }, true);
    }

    private void doCancelSubs() {
        // A successful cancel shows a banner but does not reload or redraw the account details.
        RemoteEndpointFactory.create(this).doCancelSubscription(new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrUserInfoActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    onValueUpdated("Your SaferNet subscription has been successfully cancelled.");
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                dialog.close();
                Toast.makeText(ZSafernetMgrUserInfoActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }

            Utils.ICloseable dialog = null;
        });
    }

    /**
     * Null is turned into "" so that joined values such as the start/end date never contain the
     * text "null".
     */
    private String getOrEmpty(String s) {
        return s == null ? "" : s;
    }
}
