/*
 * Lets a subscriber pick a plan and an extra device count, has the server price the choice, and
 * submits the change. After a 200 ms delay it loads the plans, keeps the per-device plan apart as
 * the price of each added device, and lists the rest in rows that expand into an order form when
 * selected. The card's last four digits and the current plan id come from intent extras or, when
 * load-billing-info is set, from a billing request made after the plan list. Each plan's
 * DataSelection holds its device count and quoted payments, shared by the rows, calc, doCalc and
 * doSave.
 */
package com.calrilor.safernet;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tapadoo.alerter.Alerter;
import com.tapadoo.alerter.OnHideAlertListener;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.BillingInformationResponse;
import com.calrilor.safernet.model.response.CalcResponse;
import com.calrilor.safernet.model.response.PlanListResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ZSafernetChangePackageActivity extends SafernetBaseActivity {

    @Bind(android.R.id.list)
    ListView lv;
    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(R.id.txt_per_device_price)
    TextView txtPerDevicePrice;
    /**
     * Rows are bound by the provider set in draw; every selection or price change reaches the
     * screen through notifyDataSetChanged on this adapter.
     */
    private UIArrayAdapter<PlanListResponse.PlanListResponseData> adapter;
    /**
     * Id of the subscriber's current plan. It starts empty and is read in draw to preselect that
     * plan and on each row bind to show the my-package label.
     */
    private String myPlanId = "";

    /**
     * Order form inside an expanded row. One instance lives in each recycled row's holder, so its
     * fields are bound once per view, while drawCalc and onSaveAction are refreshed for whichever
     * plan the row currently shows.
     */
    public static class OrderViewHolder {
        @Bind(R.id.o_txt_pkg_price)
        TextView pkgPrice;
        @Bind(R.id.o_txt_pkg_nm)
        TextView pkgName;

        @Bind(R.id.o_txt_device_included)
        TextView deviceIncluded;
        @Bind(R.id.o_chbox_terms)
        CheckBox chBoxTerms;
        @Bind(R.id.o_txt_additional_device_count)
        TextView addDeviceCnt;
        @Bind(R.id.o_txt_additional_device_price)
        TextView addDevicePrice;

        @Bind(R.id.o_txt_monthly_pay)
        TextView monthlyPay;
        @Bind(R.id.o_txt_today_pay)
        TextView todayPay;

        Utils.IConfirmable onSaveAction;
        AppCompatActivity ctx;

        OrderViewHolder(AppCompatActivity ctx, View view) {
            // Binds the annotated fields from the row view; chBoxTerms is used on the next line,
            // so this must come first.
            DepInjector.bind(this, view);
            this.ctx = ctx;
            chBoxTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Turns the red warning colour set by onBtnSaveClicked back to black once the
                    // box is checked; unchecking leaves the colour as it is.
                    if (isChecked) {
                        chBoxTerms.setTextColor(Utils.getColor(R.color.mgr_black, ctx));
                    }

                }
            });
        }

        /**
         * Plan amounts are in cents, so they are multiplied by 0.01 before formatting.
         */
        void drawCalc(PlanListResponse.PlanListResponseData plan, PlanListResponse.PlanListResponseData perDeviceData, String last4) {
            String termsText = Utils.norm(String.format(ctx.getString(R.string.frmt_terms), last4));
            chBoxTerms.setText(termsText);

            String pkg = "$ " + Utils.formatMoney((double) plan.amount * 0.01);
            pkgPrice.setText(pkg);

            String pkgTitle = pkg + " Package";
            pkgName.setText(pkgTitle);

            String dvText = String.format("%s Device Included", plan.device);
            deviceIncluded.setText(dvText);

            // Extra devices beyond those the plan includes; for example, a plan with 3 included
            // and a count of 5 gives 2.
            int countDevice = (plan.selection.deviceCount - plan.device);

            addDeviceCnt.setText("" + countDevice);
            // Example: 2 extra devices at a per-device amount of 199 cents give 398 cents,
            // formatted from 3.98.
            addDevicePrice.setText("$ " + Utils.formatMoney((double) countDevice * perDeviceData.amount * 0.01));

            // With no extra devices the monthly payment equals the package price, which already
            // carries the "$ " prefix, so it is written back into the selection and shown as is.
            // Otherwise the server-quoted value stored by doCalc gets the prefix here.
            if (countDevice == 0) {
                plan.selection.monthlyPay = pkg;
                monthlyPay.setText(plan.selection.monthlyPay);
            } else {
                monthlyPay.setText("$ " + plan.selection.monthlyPay);
            }
            todayPay.setText("$ " + plan.selection.todayPay);
        }

        /**
         * Saving needs the terms box checked; otherwise the box text turns red and nothing is
         * sent.
         */
        @OnClick(R.id.o_btn_save)
        void onBtnSaveClicked() {
            if (!chBoxTerms.isChecked()) {
                chBoxTerms.setTextColor(Utils.getColor(R.color.mgr_red_2, ctx));

            } else {
                doSave();
            }
        }

        /**
         * onSaveAction is assigned by the row provider right after the holder is created and on
         * every bind, so it is set before the save button can be tapped.
         */
        private void doSave() {
            onSaveAction.onConfirm();
        }
    }

    /**
     * Plan currently marked selected. onItemClick uses it to clear the previous plan's flag when
     * another row is tapped.
     */
    private PlanListResponse.PlanListResponseData selectedPlan;
    /**
     * First plan that Utils.in matches against "perdevice"; its amount is the price of each extra
     * device.
     */
    private PlanListResponse.PlanListResponseData perDeviceData;
    /**
     * Last four card digits inserted into the terms text; taken from the intent or from billing
     * info.
     */
    private String last4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_change_package_selection);
        DepInjector.bind(this);

        title.setText(getString(R.string.z_mgr_change_pkg_title));

        // When this extra is true, last4 and myPlanId are not read here and are filled by
        // loadBillingInfo instead.
        final boolean loadBillingInfo = getIntent().getBooleanExtra("load-billing-info", false);

        // The posted runnable runs only after onCreate returns, so the extras read below are
        // already stored when load starts.
        title.postDelayed(new Runnable() {
            @Override
            public void run() {
                load(loadBillingInfo);
            }
        }, 200);

        if (!loadBillingInfo) {
            last4 = getIntent().getStringExtra("last4");
            myPlanId = getIntent().getStringExtra("my-plan-id");
        }
    }

    /**
     * Fetches billing details and stores them through onResponse; any failure shows an alert that
     * finishes the activity.
     */
    private void loadBillingInfo() {

        final AppCompatActivity activity = this;
        RemoteEndpointFactory.create(this).getBillingInfo(new IResponseHandler<BillingInformationResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(BillingInformationResponse response) {
                // A null or unsuccessful response is routed to onFailure, which closes the
                // progress dialog, so the dialog is closed once on every path.
                if (response == null || !response.isSuccessful()) {
                    if (response != null) {
                        onFailure(response.code, new Exception(response.message));
                    } else {
                        onFailure(-1, new Exception("No response"));
                    }
                } else {
                    dialog.close();
                    onResponse(response);
                }
            }

            @Override
            public void onFailure(
                    int code, Throwable e) {
                dialog.close();
                showError(e.getMessage());
            }
        });
    }

    /**
     * Only stores the values; rows pick them up the next time the adapter redraws them.
     */
    private void onResponse(BillingInformationResponse response) {
        last4 = response.billing.last4;
        myPlanId = response.billing.subscription.plan;
    }

    /**
     * Confirming the alert closes the screen.
     */
    private void showError(String s) {
        Utils.showAlert(this, "Download Error", s, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
    }

    /**
     * Loads all plans and draws them. The billing request, when asked for, starts after this
     * result whether or not the plan request succeeded.
     */
    private void load(final boolean loadBillingInfo) {

        RemoteEndpointFactory.create(getApplicationContext()).getPlanList(new IResponseHandler<PlanListResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(getActivity());
            }

            @Override
            public void onSuccess(PlanListResponse response) {
                if (!response.isSuccessful()) {
                    onFailure(response.code, new Exception(response.message));
                } else {
                    dialog.close();
                    draw(response);
                }
                if (loadBillingInfo) {
                    loadBillingInfo();
                }
            }

            @Override
            public void onFailure(
                    int code, Throwable e) {
                dialog.close();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Submits the change: extra device count, total device count, the two payment strings from the
     * last calculation, and the plan id. On success onSaved closes the progress dialog and shows
     * the confirmation.
     */
    private void doSave(final PlanListResponse.PlanListResponseData data) {

        final AppCompatActivity activity = this;

        RemoteEndpointFactory.create(getActivity()).doChangeSubsPlan(data.selection.deviceCount - data.device, data.selection.deviceCount, data.selection.monthlyPay, data.selection.todayPay, data.id, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {

                if (response.isSuccessful()) {
                    onSaved(dialog);
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(
                    int code, Throwable e) {
                dialog.close();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Shows a green banner for 2000 ms. Only when it hides is RESULT_OK set and the activity
     * finished, so the caller sees RESULT_OK only after a successful change.
     */
    private void onValueUpdated(Utils.ICloseable dialog) {
        dialog.close();

        final Alerter alerter = Alerter.create(this);
        alerter.setText("Your SaferNet subscription has been updated successfully.");
        alerter.setBackgroundColorRes(R.color.mgr_green_selected);
        alerter.setIcon(R.mipmap.ic_safer_check_w);

        alerter.setTextAppearance(R.style.AlertText);
        alerter.enableSwipeToDismiss();
        alerter.setDuration(2000);

        alerter.setOnHideListener(new OnHideAlertListener() {
            @Override
            public void onHide() {

                setResult(RESULT_OK);
                finish();
            }
        });

        alerter.show();
    }

    private void onSaved(Utils.ICloseable dialog) {

        onValueUpdated(dialog);
    }

    /**
     * Builds the list from the plan response. The filter keeps every plan except the per-device
     * one, and as a side effect it marks the plan matching myPlanId as selected so its row opens
     * expanded.
     */
    private void draw(PlanListResponse response) {

        List<PlanListResponse.PlanListResponseData> pkgList = Utils.filter(response.plans, new Utils.IFilter<PlanListResponse.PlanListResponseData>() {
            @Override
            public boolean accept(PlanListResponse.PlanListResponseData data) {

                if (Utils.in(data.id, myPlanId)) {
                    data.selection.selected = true;
                    selectedPlan = data;
                }

                return !Utils.in(data.id, "perdevice");
            }
        });

        perDeviceData = Utils.findFirst(response.plans, new Utils.IFilter<PlanListResponse.PlanListResponseData>() {
            @Override
            public boolean accept(PlanListResponse.PlanListResponseData data) {
                return Utils.in(data.id, "perdevice");
            }
        });

        // 0xffffff & strips the alpha byte from the colour so %06X prints six hex digits; for
        // example, 0xFF1E88E5 becomes 1E88E5. The per-device amount is converted from cents.
        String html = String.format("<html>Add <span style='color: #%06X;'>$%s</span> for each device added to my package</html>", 0xffffff & Utils.getColor(R.color.z_mgr_color_background, this), Utils.formatMoney(perDeviceData.amount * 0.01));

        // The fromHtml overload with flags exists from API 24, the first level above M; older
        // versions use the one-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            txtPerDevicePrice.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtPerDevicePrice.setText(Html.fromHtml(html));
        }

        adapter = new UIArrayAdapter<>(getActivity(), R.layout.activity_zsafernet_mgr_change_package_selection_item, pkgList);
        adapter.setUseNewRowUi(true);

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<PlanListResponse.PlanListResponseData>() {

            @Override
            public int[] getViewIds(int position, PlanListResponse.PlanListResponseData item, View columnLayout) {
                // The indexes given to holder.getViewById in doLabel follow this array's order: 0
                // device text, 1 price, 2 count, 3 increase, 4 decrease, 5 item wrapper, 6
                // counter, 7 order layout, 8 my-package label. Reordering the array breaks
                // doLabel.
                return new int[]{R.id.txt_device_included, R.id.txt_price, R.id.txt_count, R.id.btn_increase, R.id.btn_decrease, R.id.wr_item, R.id.wr_counter, R.id.wr_order, R.id.txt_my_package};
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder holder, final View convertView, ViewGroup parent,
                                final PlanListResponse.PlanListResponseData current, final List<PlanListResponse.PlanListResponseData> items) {

                // Rows are recycled, so the order holder is created once per row view. Its save
                // action and figures are reset on every bind because a reused row may now show
                // another plan.
                if (holder.userObject == null) {
                    holder.userObject = new OrderViewHolder(ZSafernetChangePackageActivity.this, convertView);
                }

                ((OrderViewHolder) holder.userObject).onSaveAction = new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doSave(current);
                    }
                };

                ((OrderViewHolder) holder.userObject).drawCalc(current, perDeviceData, last4);

                final ExpandableLayout wrOrder = holder.getViewById(7);

                // A selected row that is still collapsed expands after 250 ms and then prices its
                // current count through calc.
                if (current.selection.selected && !wrOrder.isExpanded()) {
                    wrOrder.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wrOrder.expand(true);
                            calc(current);
                        }
                    }, 250);
                }

                // Unselected rows collapse at once, without animation.
                if (!current.selection.selected && wrOrder.isExpanded()) {
                    wrOrder.collapse(false);
                }

                // The device counter is visible only on the selected row.
                View wrCounter = holder.getViewById(6);
                if (current.selection.selected && wrCounter.getVisibility() == View.GONE) {
                    wrCounter.setVisibility(View.VISIBLE);
                } else if (!current.selection.selected && wrCounter.getVisibility() == View.VISIBLE) {
                    wrCounter.setVisibility(View.GONE);
                }

                View wrItem = holder.getViewById(5);
                wrItem.setSelected(current.selection.selected);
                wrItem.setActivated(current.selection.selected);

                TextView cnt = holder.getViewById(2);
                TextView deviceCntText = holder.getViewById(0);

                TextView price = holder.getViewById(1);
                cnt.setText("" + current.selection.deviceCount);
                deviceCntText.setText(current.device + " Device Included");

                TextView myPackage = holder.getViewById(8);
                myPackage.setVisibility(Utils.in(current.id, myPlanId) ? View.VISIBLE : View.GONE);
                price.setText("$ " + Utils.formatMoney((double) current.amount * 0.01));

                View btnInc = holder.getViewById(3);
                View btnDec = holder.getViewById(4);
                // Each tap adds one device and reprices through calc, which asks the server
                // whenever the count exceeds the included devices.
                btnInc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        current.selection.deviceCount++;

                        calc(current);
                    }
                });

                btnDec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The count does not go below the included devices. Example with 3
                        // included: 4 becomes 3 and calc just redraws; at 3 the count stays 3 and
                        // calc redraws again.
                        if (current.selection.deviceCount > current.device) {
                            current.selection.deviceCount--;
                        }

                        if (current.selection.deviceCount >= current.device) {
                            calc(current);
                        }
                    }
                });
            }
        });

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, final View view, int position, long id) {
                // Tapping a row clears the previous selection. A plan that was not selected gets a
                // fresh DataSelection built from its included devices, while re-tapping the
                // selected plan keeps its count and quoted payments.
                PlanListResponse.PlanListResponseData data = adapter.getItem(position);
                if (selectedPlan != null) {
                    selectedPlan.selection.selected = false;
                }
                if (!data.selection.selected) {
                    data.selection = new PlanListResponse.DataSelection().init(data.device);
                }

                data.selection.selected = true;
                selectedPlan = data;
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * With no extra devices no server call is needed: the rows are redrawn and drawCalc shows the
     * package price as the monthly payment. An unselected plan also gets its selection reset
     * first. Any extra devices go to doCalc.
     */
    private void calc(final PlanListResponse.PlanListResponseData data) {

        if (data.selection.deviceCount - data.device == 0) {
            if (!data.selection.selected) {
                data.selection = new PlanListResponse.DataSelection().init(data.device);
            }
            adapter.notifyDataSetChanged();
        } else {
            doCalc(data);
        }
    }

    /**
     * Asks the server to price the extra devices for this plan, stores the returned monthly and
     * today payments in the selection, then redraws so drawCalc shows them.
     */
    private void doCalc(final PlanListResponse.PlanListResponseData data) {
        AppCompatActivity ctx = ZSafernetChangePackageActivity.this;

        RemoteEndpointFactory.create(this).getCalculateSubscriptionPlan(data.selection.deviceCount - data.device, data.id, new IResponseHandler<CalcResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ctx);
            }

            @Override
            public void onSuccess(CalcResponse response) {

                if (response.isSuccessful()) {
                    dialog.close();
                    data.selection.monthlyPay = response.monthPay;
                    data.selection.todayPay = response.todayPay;
                    adapter.notifyDataSetChanged();
                } else {
                    onFailure(response.code, new Exception(response.message));
                }

            }

            @Override
            public void onFailure(
                    int code, Throwable e) {
                dialog.close();
                Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lets anonymous handlers reach the activity, since this inside them refers to the handler
     * itself.
     */
    private AppCompatActivity getActivity() {

        return this;
    }
}
