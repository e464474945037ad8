/*
 * Lets the user change how many devices the subscription covers, and shows the monthly fee and the
 * amount due today. onCreate takes the subscription and last4 from extras, or fetches billing
 * info. draw(last4) sets the terms text and then loads the plan list. onLoaded finds the current
 * plan and the per-device plan, seeds count from the subscription total and calls calc. calc asks
 * the server to price the devices above the plan's included number. The plus and minus buttons
 * change count and re-price. Save needs the terms box checked and at least one extra device. It
 * sends the change, shows a success banner and then finishes with RESULT_OK.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.tapadoo.alerter.OnHideAlertListener;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.BillingInformationResponse;
import com.calrilor.safernet.model.response.CalcResponse;
import com.calrilor.safernet.model.response.PlanListResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

import java.util.List;

public class ZSafernetMgrAddDeviceActivity extends SafernetBaseActivity {

    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(R.id.txt_count)
    TextView txtCount;
    @Bind(R.id.txt_pkg_amt)
    TextView txtPkgAmt;
    @Bind(R.id.txt_pkg_nm)
    TextView txtPkgName;
    @Bind(R.id.txt_device_included)
    TextView txtDeviceIncluded;
    @Bind(R.id.txt_price)
    TextView txtPrice;
    @Bind(R.id.txt_additional_device_count)
    TextView txtAddDeviceCnt;
    @Bind(R.id.txt_additional_device_price)
    TextView txtAddDevicePrice;
    @Bind(R.id.txt_monthly_fee)
    TextView txtMonthlyFee;
    @Bind(R.id.txt_due_today)
    TextView txtDueToday;
    @Bind(R.id.chbox_terms)
    CheckBox chTerms;

    /**
     * The plan whose id equals subs.plan. Its device field is the number of devices included, and
     * every pricing step subtracts it from count. Plan amounts are multiplied by 0.01 before they
     * are shown in dollars.
     */
    private PlanListResponse.PlanListResponseData myPlanData;
    /**
     * The plan with id "perdevice". Its amount is the price of each extra device.
     */
    private PlanListResponse.PlanListResponseData perDevicePlanData;
    /**
     * Holds the last successful server calculation. doSave sends its monthPay and todayPay, so it
     * reflects the most recent calc that succeeded.
     */
    private CalcResponse calRes;

    /**
     * Total devices requested. It is seeded from subs.total_device in onLoaded, and the minus
     * button never takes it below the plan's included count.
     */
    private int count = 0;

    /**
     * Comes from the "subs" extra or from the billing response. onLoaded reads its plan and
     * total_device, so it must be set before the plan list loads.
     */
    private BillingInformationResponse.Subscription subs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_add_device);
        DepInjector.bind(this);
        title.setText("SaferNet Subscription");
        String subsJson = getIntent().getStringExtra("subs");
        // The "subs" extra is parsed only when "last4" is also present. Otherwise both values come
        // from the billing request.
        if (getIntent().hasExtra("last4")) {
            subs = new Gson().fromJson(subsJson, BillingInformationResponse.Subscription.class);
            draw(getIntent().getStringExtra("last4"));
        } else
            loadLast4();
        chTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box restores the normal text color that onBtnSaveClicked turns red
                // when save is pressed unchecked.
                if (isChecked) {
                    chTerms.setTextColor(Utils.getColor(R.color.mgr_black, getContext()));
                }
            }
        });
    }

    private void loadLast4(){
        RemoteEndpointFactory.create(this).getBillingInfo(new IResponseHandler<BillingInformationResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrAddDeviceActivity.this);
            }

            @Override
            public void onSuccess(BillingInformationResponse data) {
                if (data.isSuccessful()) {
                    dialog.close();
                    // subs is assigned before draw, which in turn triggers the plan load that
                    // reads it.
                    subs = data.billing.subscription;
                    draw(data.billing.last4);
                } else {
                    onFailure(data.status, new Exception(data.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(ZSafernetMgrAddDeviceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void draw(String last4) {
        // The terms string resource is formatted with the last4 value.
        String terms = String.format(getString(R.string.frmt_terms), last4);
        chTerms.setText(terms);
        // The plan list loads 200 ms later on the UI thread. By then subs has already been
        // assigned on both entry paths.
        chTerms.postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 200);
    }

    private void load() {
        RemoteEndpointFactory.create(getApplicationContext()).getPlanList(new IResponseHandler<PlanListResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(getContext());
            }

            @Override
            public void onSuccess(PlanListResponse data) {
                if (data.isSuccessful()) {
                    dialog.close();
                    onLoaded(data);
                } else {
                    onFailure(data.code, new Exception(data.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                // A failed plan load leaves nothing to price, so this request also cancels the
                // whole screen. The other requests only show a toast.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @OnClick(R.id.cmd_cancel)
    void onBtnCancelClicked() {
        onBackPressed();
    }

    @OnClick(R.id.cmd_save)
    void onBtnSaveClicked() {
        // Save does nothing until the plans are loaded and count exceeds the included devices. For
        // example, with 5 included and a count of 5, there are 0 extra devices and the method
        // returns.
        if (myPlanData == null || count - myPlanData.device <= 0)
            return;
        if (chTerms.isChecked())
            doSave();
        else chTerms.setTextColor(Utils.getColor(R.color.mgr_red_2, getContext()));
    }

    private void doSave() {
        // Sends the extra-device count, the total count, the last calculated monthly and today
        // amounts, and the current plan id. For example, with 5 included and a count of 7, it
        // sends 2 and 7.
        RemoteEndpointFactory.create(getContext()).doChangeSubsPlan(count - myPlanData.device, count, calRes.monthPay, calRes.todayPay, myPlanData.id, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(getContext());
            }

            @Override
            public void onSuccess(ApiBaseResponse data) {
                if (data.isSuccessful()) {
                    onSaved(dialog);
                } else {
                    onFailure(data.code, new Exception(data.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onValueUpdated(Utils.ICloseable dialog) {
        dialog.close();
        // The banner closes the progress dialog first and stays for 2000 ms or until swiped away.
        // Only when it hides does the activity report RESULT_OK and finish.
        Alerter.create(ZSafernetMgrAddDeviceActivity.this)
                .setText("Your SaferNet subscription has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .setDuration(2000)
                .setOnHideListener(new OnHideAlertListener() {
                    @Override
                    public void onHide() {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .show();
    }
    private void onSaved(Utils.ICloseable dialog) {
        onValueUpdated(dialog);
        txtPkgAmt.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
    }

    private void onLoaded(PlanListResponse data) {
        List<PlanListResponse.PlanListResponseData> plans = data.plans;
        // findFirst takes the first plan that matches. The code below dereferences both results
        // and subs without checks.
        myPlanData = Utils.findFirst(plans, new Utils.IFilter<PlanListResponse.PlanListResponseData>() {
            @Override
            public boolean accept(PlanListResponse.PlanListResponseData item) {
                return Utils.in(item.id, subs.plan);
            }
        });
        perDevicePlanData = Utils.findFirst(plans, new Utils.IFilter<PlanListResponse.PlanListResponseData>() {
            @Override
            public boolean accept(PlanListResponse.PlanListResponseData item) {
                return Utils.in(item.id, "perdevice");
            }
        });
        txtDeviceIncluded.setText(myPlanData.device + " Devices Included");
        String usd = "$";
        // An amount of 2999 becomes 29.99 and is shown as "$" followed by
        // Utils.formatMoney(29.99).
        String price = usd + formatMoney(myPlanData.amount * 0.01);
        txtPrice.setText(usd + formatMoney(perDevicePlanData.amount * 0.01));
        txtPkgName.setText(price + " Package");
        txtPkgAmt.setText(price);
        // count starts at the subscription's current total. The calc that follows then prices
        // however many devices that is above the plan.
        count = subs.total_device;
        txtCount.setText("" + count);
        calc();
    }

    String formatMoney(double number) {
        return Utils.formatMoney(number);
    }

    private void draw() {
        // The extra-device price is computed locally. For example, 2 extra devices at a per-device
        // amount of 500 gives 1000 × 0.01 = 10.0, shown as "$" plus formatMoney(10.0).
        int addCount = count - myPlanData.device;
        txtAddDeviceCnt.setText(addCount + "");
        String price = String.format("$%s", formatMoney((double) addCount * perDevicePlanData.amount * 0.01));
        txtAddDevicePrice.setText(price);
        txtCount.setText(count + "");
    }

    private void onCalc(CalcResponse res) {
        draw();
        // The due and monthly amounts are the server's strings, with "$" added in front.
        txtDueToday.setText("$" + res.todayPay);
        txtMonthlyFee.setText("$" + res.monthPay);
    }

    private void calc() {
        // Returns early until the plan list has loaded, because additional is derived from
        // myPlanData.
        if (myPlanData == null)
            return;
        int additional = count - myPlanData.device;
        final AppCompatActivity activity = this;
        // When called from onLoaded, additional can be 0. The server then prices only the current
        // plan.
        RemoteEndpointFactory.create(getApplicationContext()).getCalculateSubscriptionPlan(additional,
                subs.plan, new IResponseHandler<CalcResponse>() {
                    Utils.ICloseable dialog;

                    @Override
                    public void onStarted() {
                        dialog = Utils.showProgressDialog(activity);
                    }

                    @Override
                    public void onSuccess(CalcResponse data) {
                        if (data.isSuccessful()) {
                            dialog.close();
                            calRes = data;
                            onCalc(data);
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

    @OnClick(R.id.btn_plus)
    void onBtnIncreaseClicked() {
        // There is no upper limit, and every press triggers a new server calculation with its own
        // progress dialog.
        count++;
        calc();
    }

    @OnClick(R.id.btn_minus)
    void onBtnDecreaseClicked() {
        // The count cannot drop below the devices included in the plan.
        if (myPlanData == null || count <= myPlanData.device)
            return;
        count--;
        // At exactly the included count, no server call is made, and drawDefault fills in the
        // values locally.
        if (count == myPlanData.device)
            drawDefault();
        else
            calc();
    }

    private void drawDefault(){
        CalcResponse res = new CalcResponse();
        // The monthly fee is the plan's own price and today's amount is "0". calRes is left
        // unchanged, and save is refused at this count anyway.
        res.monthPay = "" + formatMoney(myPlanData != null ? myPlanData.amount * 0.01 : 0.0);
        res.todayPay = "0";
        onCalc(res);
    }

    @OnClick(R.id.btn_change_pkg)
    void onBtnChangePkgClicked() {
        // The response carries a URL, which onTryNowSucceeded opens in a browser view.
        RemoteEndpointFactory.create(this).tryNowToPaid(new IResponseHandler<TryNowToPaidResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrAddDeviceActivity.this);
            }

            @Override
            public void onSuccess(TryNowToPaidResponse data) {
                if (data.isSuccessful()) {
                    dialog.close();
                    onTryNowSucceeded(data);
                } else {
                    onFailure(data.code, new Exception(data.message));
                }
            }

            @Override
            public void onFailure(int code, Throwable e) {
                dialog.close();
                Toast.makeText(ZSafernetMgrAddDeviceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onTryNowSucceeded(TryNowToPaidResponse res) {
        String url = res.url;
        // Relative URLs are resolved against the API host
        if (!url.startsWith("http")) {
            String dir = url.startsWith("/") ? "" : "/";
            Uri currentApi = Uri.parse("https://app.provider.example/api/");
            url = currentApi.getScheme() + "://" + currentApi.getHost() + dir + url;
        }
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
        // The screen closes 300 ms after the view intent is started.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a result with request code 103 comes back as RESULT_OK, this screen also reports
        // RESULT_OK and closes.
        if (resultCode == RESULT_OK && requestCode == 103) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns the activity itself, so the anonymous handlers can pass it wherever a context or an
     * activity is required.
     */
    private AppCompatActivity getContext() {
        return this;
    }
}
