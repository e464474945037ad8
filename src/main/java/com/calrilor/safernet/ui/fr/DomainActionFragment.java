/*
 * Shows a profile's whitelist domains from valueBinder and lets the user add or remove entries,
 * handing the real work to an external IActionListener. Adding builds a WhiteListItem from the
 * text field and passes it, along with actionListenerCb, to actionListener. Removing first stores
 * the row's position in selectedPosition and then calls the listener the same way. The adapter's
 * list changes only when the listener calls back into actionListenerCb, which inserts at the top
 * or removes at selectedPosition.
 */
package com.calrilor.safernet.ui.fr;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.holder.WhiteBlackListHolder;

import java.util.List;

public class DomainActionFragment extends Fragment {

	private View mView;
	private ListView lv;
	private UIArrayAdapter<ProfileWhilteListResponse.WhiteListItem> adapter = null;
	private EditText edtDomain;
	/**
	 * Stays -1 until a row's remove handler records its position for the callback.
	 */
	private int selectedPosition = -1;
	WhiteBlackListHolder.IActionListener actionListener;
	SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>> valueBinder;

	/**
	 * Callback handed to actionListener. onRemove removes the index in selectedPosition and does
	 * not look at the item; onAdd inserts the item at index 0.
	 */
	WhiteBlackListHolder.IActionListener actionListenerCb = new WhiteBlackListHolder.IActionListener() {

		@Override
		public void onRemove(ProfileWhilteListResponse.WhiteListItem item,
				WhiteBlackListHolder.IActionListener callback) {
			adapter.getData().remove(selectedPosition);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onAdd(ProfileWhilteListResponse.WhiteListItem item,
				WhiteBlackListHolder.IActionListener callback) {
			adapter.getData().add(0, item);
			adapter.notifyDataSetChanged();
			edtDomain.setText("");
			// Re-enables the field that addDomain disabled, so until this callback runs the field
			// stays disabled.
			edtDomain.setEnabled(true);
			// Scrolls to the new first row 200 ms after the data change instead of at once.
			lv.postDelayed(new Runnable() {

				@Override
				public void run() {
					lv.smoothScrollToPosition(0);
				}
			}, 200);

		}
	};

	public static DomainActionFragment create(WhiteBlackListHolder.IActionListener actionListener,
			SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>> valueBinder) {

		DomainActionFragment f = new DomainActionFragment();
		f.actionListener = actionListener;
		f.valueBinder = valueBinder;

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (this.mView != null)
			return this.mView;

		View v = this.mView = inflater.inflate(
				R.layout.z_mgr_fr_account_wb_page, container, false);

		this.lv = v.findViewById(android.R.id.list);
		this.edtDomain = v.findViewById(R.id.txt_domain);

		this.edtDomain.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				Utils.log(actionId + ":" + EditorInfo.IME_ACTION_DONE
						+ "," + EditorInfo.IME_ACTION_UNSPECIFIED);

				// Both DONE and UNSPECIFIED add the domain, and returning true in that case
				// consumes the editor action.
				boolean handled = Utils.in(actionId, new Integer[]{EditorInfo.IME_ACTION_DONE,
						EditorInfo.IME_ACTION_UNSPECIFIED});

				if (handled) {
					addDomain();
				}

				return handled;
			}
		});

		v.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v1) {
				addDomain();
			}
		});

		int layoutItem = R.layout.z_mgr_fr_account_wb_page_item;
		// The adapter shows the list from valueBinder.getBoundValue(), and the callbacks edit it
		// through getData.
		this.adapter = new UIArrayAdapter<ProfileWhilteListResponse.WhiteListItem>(getActivity(),
				layoutItem, this.valueBinder.getBoundValue());

		this.adapter
				.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileWhilteListResponse.WhiteListItem>() {

					@Override
					public int[] getViewIds(int position,
							final ProfileWhilteListResponse.WhiteListItem current, View v) {

						// Holder index 0 is the domain label and index 1 the row's remove click
						// target.
						return new int[] {
								android.R.id.title,
								R.id.wr_item_click_handler,

						};
					}

					@Override
					public void doLabel(
							final int position,
							UIArrayAdapter.UIViewHolder holder,
							View cv,
							ViewGroup parent,
							final ProfileWhilteListResponse.WhiteListItem current,
							List<ProfileWhilteListResponse.WhiteListItem> items) {

						((TextView) holder.getViewById(0)).setText(current.domain);

						holder.getViewById(1).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								remove(position, current);
							}
						});
					}
				});

		this.lv.setAdapter(this.adapter);

		return this.mView;
	}

	/**
	 * Empty text is ignored. Otherwise the keyboard is hidden and the field disabled until onAdd
	 * is called back; the text is sent as typed, with no trimming.
	 */
	private void addDomain() {

		String domain = this.edtDomain.getText().toString();

		if (Utils.isEmptyString(domain))
			return;

		Utils.hideVirtualKeyBoard(this.edtDomain);
		this.edtDomain.setEnabled(false);

		ProfileWhilteListResponse.WhiteListItem item = new ProfileWhilteListResponse.WhiteListItem();
		item.domain = domain;
		this.actionListener.onAdd(item, this.actionListenerCb);
	}

	/**
	 * The position is stored before the listener is called, because onRemove in the callback reads
	 * it rather than the item.
	 */
	private void remove(int position,
			ProfileWhilteListResponse.WhiteListItem current) {
		this.selectedPosition = position;
		this.actionListener.onRemove(current, this.actionListenerCb);
	}

}
