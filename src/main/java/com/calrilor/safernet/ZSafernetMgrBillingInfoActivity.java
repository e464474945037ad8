/*
 * Shows the account's billing details, subscription status and payment history, and lets the user
 * cancel, resubscribe, change package or add devices. After a 200 ms delay, loadBillingInfo sends
 * two remote requests. Each of their handlers bumps a shared counter, so a single progress dialog
 * closes once both have answered. The info reply fills three row containers, and the history reply
 * appends rows. Button visibility depends on freemium state, subscription status and the corporate
 * flag, and is recomputed after each render. An OK result from the add-device screen (request 102)
 * reloads everything.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.tapadoo.alerter.OnHideAlertListener;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.BillingHistoryResponse;
import com.calrilor.safernet.model.response.BillingInformationResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZSafernetMgrBillingInfoActivity extends SafernetBaseActivity {

	@Bind(R.id.toolbar_title)              TextView toolbarTitle;
	@Bind(R.id.wr_payment_info)            ViewGroup wrPaymentInfo;
	@Bind(R.id.wr_address_info)            ViewGroup wrAddressInfo;
	@Bind(R.id.wr_subs_info)               ViewGroup wrSubsInfo;
	@Bind(R.id.chbox_terms)                CheckBox chTerms;
	@Bind(R.id.wr_btn_pkg)                 View wrBtns;
	@Bind(R.id.wr_bill_his)                ViewGroup wrHistory;
	@Bind(R.id.wr_btn_re_subs)             View wrBtnReSubs;		
	
	/**
	 * Counts finished load requests, success or failure, from the two calls in loadBillingInfo; it
	 * is reset to 0 before each load and compared with 2 by closeIfOk.
	 */
	private int loaded = 0;
	/**
	 * Last rendered billing reply; null until the first successful info reply, and read by
	 * setBtnsVisibility and the add-device handler.
	 */
	private BillingInformationResponse billingInfo;
	
	/**
	 * Progress dialog shared by both load requests, replaced each time loadBillingInfo runs.
	 */
	Utils.ICloseable dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zsafernet_mgr_billing_info);

		DepInjector.bind(this);		
		toolbarTitle.setText("Billing Information");
		
		this.wrBtns.setVisibility(View.GONE);
		// Loading is posted to a view's queue with a 200 ms delay, so the requests and their
		// progress dialog start after onCreate has returned.
		this.toolbarTitle.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadBillingInfo();
			}
		},200);
		
		this.drawOnFreemiumCheck();
	}
	
	/**
	 * For freemium accounts, shows the freemium button block and hides the regular buttons, and
	 * the reverse otherwise; draw calls it last, so it overrides the status-based choice made
	 * there.
	 */
	private void drawOnFreemiumCheck() {
		View v = findViewById(R.id.wr_btn_pkg_freemium);
		
		if (Utils.isFreemium(this)) {
			this.setBtnsVisibility(View.GONE);
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
			this.setBtnsVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void addRow(String name, String val, ViewGroup wr) {
		addRow(name,val,wr,true);
	}

	/**
	 * Inflates one label/value row without attaching it, hides its separator when asked (used for
	 * the last row of a group), then appends it to wr.
	 */
	private void addRow(String name, String val, ViewGroup wr, boolean use_separator) {
		View row = getLayoutInflater().inflate(R.layout.z_mgr_two_line_text,wr,false);
		
		if (!use_separator) {
			View separator = row.findViewById(R.id.separator);
			
			if (separator != null) {
				separator.setVisibility(View.GONE);
			}
		}
		
		TextView first = row.findViewById(android.R.id.text1);
		TextView second = row.findViewById(android.R.id.text2);
		
		first.setText(name);
		second.setText(val);

		wr.addView(row);
	}

	/**
	 * Appends one history row: the created date reformatted by getMediumDate, the item's object
	 * text, and the amount with a dollar prefix, e.g. 12.50 becomes $12.50.
	 */
	private void addHisRow(BillingHistoryResponse.BillingHistory item, ViewGroup wr) {
		View row = getLayoutInflater().inflate(R.layout.z_mgr_billing_his_item,wr,false);
		
		TextView first = row.findViewById(android.R.id.title);
		TextView second = row.findViewById(android.R.id.text1);
		TextView third = row.findViewById(android.R.id.text2);
		
		first.setText(getMediumDate(item.created));
		second.setText(item.object);
		third.setText(String.format("$%s", item.amount));		

		wr.addView(row);
	}

	/**
	 * Returns silently on a null reply or null item list; new rows go after any already in
	 * wrHistory.
	 */
	private void draw(BillingHistoryResponse response) {
		if (response == null) return;
		if (response.historyItems == null) return;
		
		for (BillingHistoryResponse.BillingHistory item : response.historyItems) {
			this.addHisRow(item, wrHistory);
		}		
	}

	/**
	 * Stores the reply for later button checks, then rebuilds the payment, address and
	 * subscription groups, clearing each first so a reload does not duplicate rows.
	 */
	private void draw(BillingInformationResponse response) {
		this.billingInfo = response;
		wrPaymentInfo.removeAllViews();
		
		addRow("Cardholder name", response.billing.name, wrPaymentInfo);
		addRow("Card Number", "**** **** **** "+response.billing.last4, wrPaymentInfo);
		// If either part is empty, expiry shows "~ / ~"; otherwise the month is zero-padded, e.g.
		// "3" and "2027" give 03 / 2027, and a non-numeric part makes Integer.valueOf throw
		// NumberFormatException.
		if (Utils.isEmptyString(response.billing.exp_month) || Utils.isEmptyString(response.billing.exp_year)) {
			addRow("Month / Year", String.format("%s / %s", "~", "~"), wrPaymentInfo);
		} else {
			int month = Integer.valueOf(response.billing.exp_month);
			int year = Integer.valueOf(response.billing.exp_year);
			addRow("Month / Year", String.format("%02d / %d", month, year), wrPaymentInfo);
		}
		addRow("CVV",response.billing.cvv, wrPaymentInfo);

		wrAddressInfo.removeAllViews();
		addRow("Country",response.billing.address_country, wrAddressInfo);
		addRow("Street",response.billing.address_line1, wrAddressInfo);
		addRow("City",response.billing.address_city, wrAddressInfo);
		addRow("State",response.billing.address_state, wrAddressInfo);
		addRow("Postal Code",response.billing.address_zip, wrAddressInfo, false);

		wrSubsInfo.removeAllViews();
		// Freemium accounts show Unlimited instead of active/total counts such as 2 of 5.
		if (!Utils.isFreemium(this)) {
			addRow("Devices",response.billing.subscription.active_device + " of "+response.billing.subscription.total_device, wrSubsInfo);
		} else {
			addRow("Devices","Unlimited", wrSubsInfo);
		}
		addRow("Status", response.billing.subscription.status, wrSubsInfo);
		addRow("Next Billing Date", getMediumDate(response.billing.subscription.current_period_end), wrSubsInfo);
		addRow("Monthly Amount", "$"+response.billing.subscription.amount_formatted, wrSubsInfo, false);
		
		// Either spelling of a cancelled status swaps the regular buttons for the resubscribe
		// button.
		if (Utils.in(response.billing.subscription.status, new String[] { "cancelled", "canceled" } )) {
			this.setBtnsVisibility(View.GONE);
			wrBtnReSubs.setVisibility(View.VISIBLE);			
		} else {
			wrBtnReSubs.setVisibility(View.GONE);
			this.setBtnsVisibility(View.VISIBLE);
		}
		
		this.drawOnFreemiumCheck();
	}
	
	/**
	 * A corporate subscription always hides the button block, whatever v is; until a billing reply
	 * is stored, v is applied directly.
	 */
	void setBtnsVisibility(int v) {
		if (this.billingInfo!=null&&this.billingInfo.billing.subscription.isCorporate()) {
			wrBtns.setVisibility(View.GONE);
		} else {
			wrBtns.setVisibility(v);
		}
	}

	/**
	 * Parses the month/day/year form and reformats it with an abbreviated month name; on any parse
	 * exception it logs and returns the input unchanged.
	 */
	private String getMediumDate(String orig) {
		SimpleDateFormat oldFormatter = new SimpleDateFormat("MM/dd/yyyy");
		try {
			Date oldDate = oldFormatter.parse(orig);
            SimpleDateFormat mediumFormatter = new SimpleDateFormat("MMM dd, yyyy");
            Utils.log(orig + ":" + mediumFormatter.format(oldDate));

			return mediumFormatter.format(oldDate);
		} catch (Exception err) {
			Utils.log("ERR",err);
			return orig;
		}
	}

	// Closes the progress dialog once both billing info and history have answered
	private void closeIfOk() {
		// Each handler path increments exactly once, so the second answer, in either order, brings
		// the count to 2.
		if (this.loaded>=2) {
			this.dialog.close();
		}
	}

	private void loadBillingInfo() {
		IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
		
		// Reset before the new requests, so a reload from onActivityResult again waits for both
		// answers.
		loaded = 0;
		dialog = Utils.showProgressDialog(this);
		
		endpoint.getBillingInfo(new IResponseHandler<BillingInformationResponse>() {
			@Override
			public void onStarted() {
								
			}

			@Override
			public void onSuccess(BillingInformationResponse response) {
				// An unsuccessful reply goes to onFailure, so it still counts toward closing the
				// dialog and shows the server's message.
				if (response.isSuccessful()) {
					loaded++;
					closeIfOk();
					draw(response);
				} else {
					onFailure(response.status, new Exception(response.message));
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				loaded++;
				closeIfOk();
				
				Toast.makeText(ZSafernetMgrBillingInfoActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
				// A failed load hides the button block, overriding any visibility set earlier.
				wrBtns.setVisibility(View.GONE);
			}
		});
		
		endpoint.getBillingHistory(new IResponseHandler<BillingHistoryResponse>() {
			@Override
			public void onStarted() {
								
			}

			@Override
			public void onSuccess(BillingHistoryResponse response) {
				if (response.isSuccessful()) {
					loaded++;
					closeIfOk();
					draw(response);
				} else {
					onFailure(response.status, new Exception(response.message));
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				loaded++;
				closeIfOk();
				
				Toast.makeText(ZSafernetMgrBillingInfoActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
				wrBtns.setVisibility(View.GONE);
			}
		});
	}
	

	/**
	 * The resubscribe and change-package buttons take the same path as btn_one_month: a
	 * try-now-to-paid request.
	 */
	@OnClick({R.id.btn_re_subs, R.id.btn_change_package})
	void onBtnReSubsClicked() {
		this.onBtnChangePkgClicked();
	}

	@OnClick(R.id.btn_subs_cancel)
	void onBtnSubsCancelClicked() {
		this.askToCancelSubs();
	}

	/**
	 * The first callback starts the cancellation and the second does nothing; the trailing true is
	 * passed straight to Utils.
	 */
	private void askToCancelSubs() {
		Utils.showConfirmDialog(
				this,
				"Confirm",
				"Are you sure want to cancel your SaferNet subscription?",
				R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal,
				"No", "Yes",
				new Utils.IConfirmable() {
					@Override
					public void onConfirm() {
						doCancelSubs();
					}
				},
				new Utils.IConfirmable() {
					@Override
					public void onConfirm() {
						// do nothing
					}
				}, true
		);
	}

	private void doCancelSubs() {
		// This progress dialog is created in onStarted and held in the handler's own field,
		// separate from the activity's load dialog.
		RemoteEndpointFactory.create(this).doCancelSubscription(new IResponseHandler<ApiBaseResponse>() {
			Utils.ICloseable dialog = null;

			@Override
			public void onStarted() {
				dialog = Utils.showProgressDialog(ZSafernetMgrBillingInfoActivity.this);
			}

			@Override
			public void onSuccess(ApiBaseResponse response) {
				if (response.isSuccessful()) {
					// On success, onValueUpdated closes this dialog and shows an alert; the screen
					// finishes when the alert hides.
					onValueUpdated(dialog,"Your SaferNet subscription has been successfully cancelled.");
				} else {
					onFailure(response.code, new Exception(response.message));
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error) {
				dialog.close();
				Toast.makeText(ZSafernetMgrBillingInfoActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}


	/**
	 * Shows a green alert for 2000 ms; when it hides, by timeout or swipe, the activity sets
	 * RESULT_OK and finishes.
	 */
	private void onValueUpdated(Utils.ICloseable dialog, String msg) {
		dialog.close();
		Alerter.create(this)
			.setText(msg)
			.setBackgroundColorRes(R.color.mgr_green_selected)
			.setIcon(R.mipmap.ic_safer_check_w)
			.setTextAppearance(R.style.AlertText)
			.enableSwipeToDismiss()
                .setDuration(2000)
                .setOnHideListener(new OnHideAlertListener() {
                    @Override
                    public void onHide() {
						ZSafernetMgrBillingInfoActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                })
			.show();
	}

	@OnClick(R.id.btn_add_device)
	void onBtnAddDevicesClicked() {
        // Utils.checkPlan decides whether to proceed; on confirm the subscription is sent as JSON
        // along with the card's last four digits, and request code 102 links the result to
        // onActivityResult.
        Utils.checkPlan("Add Device(s)", this, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(ZSafernetMgrBillingInfoActivity.this,ZSafernetMgrAddDeviceActivity.class);
                String json = new Gson().toJson(billingInfo.billing.subscription);
                intent.putExtra("last4",billingInfo.billing.last4);
                intent.putExtra("subs",json);
                startActivityForResult(intent,102);
            }
        });
	}
	
	@OnClick(R.id.btn_one_month)
	void onBtnChangePkgClicked() {
		RemoteEndpointFactory.create(this).tryNowToPaid(new IResponseHandler<TryNowToPaidResponse>() {
			Utils.ICloseable dialog = null;

			@Override
			public void onStarted() {
				dialog = Utils.showProgressDialog(ZSafernetMgrBillingInfoActivity.this);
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
				Toast.makeText(ZSafernetMgrBillingInfoActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Opens the returned URL with a view intent and finishes this screen 300 ms later.
	 */
	private void onTryNowSucceeded(TryNowToPaidResponse response) {
		String toOpen = response.url;

		// Relative links are resolved against the API host
		if (!toOpen.startsWith("http")) {
			String slash = toOpen.startsWith("/") ? "" : "/";

			Uri baseUri = Uri.parse("https://app.service.example/api/");
			toOpen = baseUri.getScheme()+"://"+baseUri.getHost()+slash+toOpen;
		}

		final Uri uri = Uri.parse(toOpen);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);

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

		// Only an OK result from the add-device screen (code 102) reloads billing info and
		// history.
		if (resultCode == RESULT_OK&&requestCode==102) {
			this.loadBillingInfo();
		}
	}
}
