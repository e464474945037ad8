/*
 * Shows one day's schedule as a range on a circular selector and reports edits to a listener. The
 * view is inflated once and cached. onSelected resets the selector, fades the page in, and when
 * the fade ends loads the day's stored start and end strings into the labels and the selector.
 * Thumb moves rewrite the labels through display, and selecting a thumb animates the two label
 * sizes. Releasing a thumb posts checkIfShouldSave two seconds later, which reads the label text
 * as the values to send, so whatever display last wrote is what goes into the request.
 */
package com.calrilor.safernet.ui.fr;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.UICircleRangeSelector;

public class DailyLimitFragment extends ProfileDetailFragment {

	private String day;
	/**
	 * Per-day times: get(day) returns an array whose index 0 is the start string and index 1 the
	 * end string; title is copied into each request.
	 */
	private ProfileDetailResponse.Schedule schedule;
	private UICircleRangeSelector selector;
	private TextView txtStartTime;
	private TextView txtEndTime;
	private View mView;
	private AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener;

	public DailyLimitFragment() {

	}

	/**
	 * The fields are assigned directly rather than through arguments, so day, schedule and
	 * listener are present only on the instance this method returns.
	 */
	public static DailyLimitFragment create(String day,
			ProfileDetailResponse.Schedule schedule,
			AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener) {
		DailyLimitFragment f = new DailyLimitFragment();
		f.schedule = schedule;
		f.day = day;
		f.valueListener = valueListener;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.log("inflating: " + day);

		// Returning the cached view means the selector, labels and listeners below are set up once
		// per fragment instance.
		if (this.mView != null)
			return this.mView;
		View v = this.mView = inflater.inflate(
				R.layout.z_mgr_fr_account_daily_limit_selector_page, container,
				false);
		this.selector = (UICircleRangeSelector) v
				.findViewById(R.id.ui_range_selector);

		this.txtStartTime = v.findViewById(R.id.txt_start);
		this.txtEndTime = v.findViewById(R.id.txt_end);

		this.selector.setThumbSelectionListener(new UICircleRangeSelector.IThumbSelectionListener() {

			@Override
			public void onValueChanged(boolean isStart, float value, boolean dragging) {
				_onValueChanged(isStart, value, dragging);
			}

			@Override
			public void onSelectionChanged(boolean isStart, boolean isEnd) {
				_onThumbSelected(isStart, isEnd);
			}
		});

		this.selector.setSelectability(new UICircleRangeSelector.ISelectability() {

			@Override
			public boolean canSelect(float start, float end) {
				// A range can be selected when start is before end, or when end is 0; for example
				// start 10 and end 0 pass, start 10 and end 5 are rejected.
				return start < end || end == 0;
			}
		});

		return this.mView;
	}

	/**
	 * Grows the focused thumb's label to the giant size and shrinks the other to the large size.
	 */
	private void _onThumbSelected(boolean isStart, boolean isEnd) {

		TextView active = isStart ? this.txtStartTime : this.txtEndTime;
		TextView other = isStart ? this.txtEndTime : this.txtStartTime;

		// getDimensionPixelSize gives pixels, the same unit as getTextSize and as the
		// COMPLEX_UNIT_PX used in animate.
		float activeSize = getActivity().getResources().getDimensionPixelSize(
				R.dimen.z_mgr_text_size_gaint);
		float otherSize = getActivity().getResources().getDimensionPixelSize(
				R.dimen.z_mgr_text_size_large);

		// If the active label already has the giant size, no animation starts, so reselecting the
		// same thumb does nothing.
		if (active.getTextSize() != activeSize) {
			animate(active, otherSize, activeSize);
			animate(other, activeSize, otherSize);
		}

	}

	/**
	 * Shared between _onValueChanged and the delayed checkIfShouldSave.
	 */
	private boolean dragging = false;

	/**
	 * Runs 2 s after a thumb is released. It sends a request only if no new drag began, the range
	 * is still valid, and the label text differs from the stored schedule strings. The request
	 * always carries enabled = 1.
	 */
	private void checkIfShouldSave() {

		if (!this.dragging && !this.selector.isRangeInvalid()) {
			String[] times = this.schedule.get(this.day);
			String start = this.txtStartTime.getText().toString();
			String end = this.txtEndTime.getText().toString();
			Utils.log(times[0] + "," + times[1]);
			Utils.log(start + "," + end);
			// Comparing text means a thumb moved away and back to its stored value within the
			// delay sends nothing.
			if (!times[0].equals(start) || !times[1].equals(end)) {
				SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
				req.enabled = 1;
				req.day = this.day;
				req.start = start;
				req.end = end;
				req.title = this.schedule.title;
				this.valueListener.onValueChanged(req);
			}
		}

	}

	private void _onValueChanged(boolean isStart, float value, boolean dragging) {
		display(isStart, value);

		// The delayed check rereads dragging when it fires, so a true value set within the 2 s
		// skips that save.
		this.dragging = dragging;

		// When the range is invalid, display has already written placeholder text and no save
		// check is posted.
		if (this.selector.isRangeInvalid())
			return;

		if (!this.dragging) {
			// Each release posts its own Runnable and none are removed, so several releases within
			// two seconds each run checkIfShouldSave.
			this.txtEndTime.postDelayed(new Runnable() {

				@Override
				public void run() {
					checkIfShouldSave();
				}
			}, 2000);
		}
	}

	@Override
	public void onSelected() {
		// The range is collapsed to 0..0 with false before the 200 ms fade, and the stored range
		// is applied with true only when the fade ends.
		this.selector.setRange(0f, 0f, false);

		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(200);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Stored strings are converted with Utils.time and shown on both labels before the
				// same values are applied to the selector.
				String times[] = schedule.get(day);
				int t1 = getMinuteValue(times[0]);
				int t2 = getMinuteValue(times[1]);
				display(true, t1);
				display(false, t2);
				selector.setRange(t1, t2, true);
			}
		});
		this.mView.startAnimation(anim);
		Utils.log("selecting: " + day);
	}

	private int getMinuteValue(String time) {
		return Utils.time(time);
	}

	@Override
	public void onUnSelected() {

	}

	/**
	 * Interpolates the text size in pixels from start to end over 400 ms after a 50 ms delay,
	 * setting it on every frame.
	 */
	private void animate(final TextView txtView, float start, float end) {

		ValueAnimator va = ValueAnimator.ofFloat(start, end);
		int duration = 400;
		va.setStartDelay(50);
		va.setDuration(duration);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
			}

		});
		va.start();

	}

	/**
	 * For an invalid range, a negative range start shows "~" with an empty end, otherwise the
	 * start time and "~" for the end. For a valid range, only the moved thumb's label is
	 * rewritten.
	 */
	private void display(boolean start, float value) {

		TextView txt = start ? this.txtStartTime : this.txtEndTime;

		if (this.selector.isRangeInvalid()) {
			float[] range = this.selector.getRange();
			if (range[0] < 0) {
				this.txtStartTime.setText("~");
				this.txtEndTime.setText("");
			} else {
				String text = Utils.time((int) range[0]);
				this.txtStartTime.setText(text);
				this.txtEndTime.setText("~");
			}
		} else {
			// The float is truncated, so 12.7 becomes tick 12; an end tick of 0 is shown as the
			// full tick count, for example Utils.time(48) with 48 ticks, instead of Utils.time(0).
			int tick = (int) value;
			if (!start && tick == 0)
				tick = this.selector.getTickCount();

			txt.setText(Utils.time(tick));
		}

	}
}
