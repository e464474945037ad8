/*
 * A composite hour and minute wheel picker, with an AM/PM wheel in 12-hour mode. setup inflates
 * the layout, binds the child views through DepInjector, fills the wheels and applies the XML
 * attributes. getTime turns the wheel positions into hour and minute values formatted by
 * Utils.time, and setTime does the reverse with Utils.getTimeValues. The _24h flag and the minute
 * step in minuteData are shared by both directions: a minute position is always the minute divided
 * by the step. In 24-hour mode, the hour listener limits the minute wheel while hour 24 is
 * selected.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TimePickerWheelView extends FrameLayout {

    @Bind(android.R.id.title)
    TextView title;
    @Bind(R.id.hour)
    LoopView hour;
    @Bind(R.id.minute)
    LoopView minute;
    @Bind(R.id.wr_item)
    View wrConversion;
    @Bind(R.id.conversion)
    LoopView conversion;

    /**
     * Defaults to true, but setup calls setIs24H only when attrs is non-null, and then the
     * attribute's own default is false.
     */
    private boolean _24h = true;

    /**
     * The minute wheel's inclusive range and step; setMinuteOption replaces the object rather than
     * changing it.
     */
    private static class TimeViewData {
        public int min;
        public int max;
        public int step = 1;
    }


    public TimePickerWheelView(Context context) {
        super(context);
        setup(context, null);
    }

    public TimePickerWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TimePickerWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    public TimePickerWheelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }


    public void setTitle(String title) {
        this.title.setText(title);
    }

    public boolean is24H() {
        return _24h;
    }

    /**
     * In 24-hour mode the hour wheel holds 25 items, 00 to 24, because getItems is inclusive.
     */
    public void setIs24H(boolean _24h) {
        this._24h = _24h;
        if (this._24h) {
            this.wrConversion.setVisibility(View.GONE);
            this.hour.setItems(getItems(getContext(), 0, 24));
            this.hour.setListener(listener);
        } else {
            this.wrConversion.setVisibility(View.VISIBLE);
            int hour = this.hour.getSelectedItem();
            // A 12-hour wheel has positions 0 to 11 only, so any higher position resets to 0,
            // which shows "01"; for example, position 15 becomes 0.
            hour = hour > 11 ? 0 : hour;
            this.hour.setItems(getItems(getContext(), 1, 12));
            this.hour.setCurrentPosition(hour);
            // The listener is removed because the hour-24 minute limit applies only in 24-hour
            // mode.
            this.hour.setListener(null);
        }
    }

    public int getMinuteStep() {
        return this.minuteData.step;
    }

    private TimeViewData minuteData = new TimeViewData();

    // at hour 24 only minute 00 is allowed; the previous minute options are restored afterwards
    private OnItemSelectedListener listener = new OnItemSelectedListener() {
        TimeViewData minData;

        @Override
        public void onItemSelected(int index) {
            // The current minute options are saved before setMinuteOption replaces minuteData with
            // a new object, so the saved reference keeps the old values. A repeated 24 keeps the
            // first saved options.
            if (index == 24) {
                if (minData == null)
                    minData = minuteData;
                setMinuteOption(0, 0, 1);
            } else if (minData != null) {
                setMinuteOption(minData.min, minData.max, minData.step);
                minData = null;
            }
        }
    };

    /**
     * For example, (0, 59, 5) gives 12 items, "00", "05" up to "55".
     */
    public void setMinuteOption(int min, int max, int step) {
        this.minuteData = new TimeViewData();
        this.minuteData.step = step;
        this.minuteData.min = min;
        this.minuteData.max = max;
        this.minute.setItems(getItems(getContext(), min, max, step));
    }

    /**
     * Builds labels from min to max inclusive, zero-padded below 10. step must be positive or the
     * loop never ends, and min greater than max gives an empty list.
     */
    private List<String> getItems(Context context, int min, int max, int step) {
        List<String> items = new ArrayList<>();
        for (int i = min; i <= max; ) {
            String index = "" + i;
            if (i < 10) {
                index = "0" + i;
            }
            items.add(index);
            i += step;
        }
        return items;
    }

    private List<String> getItems(Context context, int min, int max) {
        return getItems(context, min, max, 1);
    }

    private void setup(Context context, AttributeSet attrs) {
        inflate(context, R.layout.z_mgr_timepicker, this);
        // Binding comes after inflation so the annotated child views exist.
        DepInjector.bind(this, this);
        // setup hours
        hour.setItems(getItems(context, 1, 12));
        // setup minutes
        setMinuteOption(0, 59, 1);
        // setup conversion
        conversion.setItems(Arrays.asList(new String[]{"AM", "PM"}));
        // setup params
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TimePickerWheelView);
            try {
                setTitle(array.getString(R.styleable.TimePickerWheelView_tp1_title));
                setIs24H(array.getBoolean(R.styleable.TimePickerWheelView_tp0_is24h, false));
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                array.recycle();
            }
        }
    }

    public String getTime() {
        int hour = this.hour.getSelectedItem();
        // The wheel position times the step is the minute, as setTime divides it.
        int min = this.minute.getSelectedItem() * getMinuteStep();

        if (!is24H()) {
            // Converts the 12-hour wheel position into the hour 1 to 12.
            hour += 1;
            int index = this.conversion.getSelectedItem();
            Utils.log("TIIIIMEEE-1: " + hour + "," + index);
            // A PM hour other than 12 gets 12 added, and 12 AM becomes 0; for example, position 2
            // with PM gives 15, and position 11 with AM gives 0.
            if (index > 0) {
                if (hour != 12) {
                    hour += 12;
                }
            } else if (index == 0 && hour == 12) {
                hour = 0;
            }
        }

        String time = Utils.time(hour, min);
        Utils.log("TIIIIMEEE: " + time);
        return time;
    }


    public void setTime(String time) {
        int[] values = Utils.getTimeValues(time);
        int hour = values[0];
        // For example, minute 37 with step 5 gives position 7, which shows "35".
        int minute = values[1] / getMinuteStep();
        this.minute.setCurrentPosition(minute);
        Utils.log("time: " + time + ",h:" + hour + ",m:" + minute);
        int conv = values[2];
        if (!is24H()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(0);
            calendar.set(Calendar.HOUR_OF_DAY, values[0]);
            calendar.set(Calendar.MINUTE, minute);
            // Calendar.HOUR gives 0 to 11, so 15 becomes 3 and 0 or 12 become 0.
            int hour12 = calendar.get(Calendar.HOUR);
            Utils.log(time + "," + hour + "," + hour12);

            // For hour 15 and conv 1, position 2 shows "03" with PM. For hour 9 and conv 0, the -1
            // falls back to 8, which shows "09".
            int position = hour12 * conv - 1;
            if (position < 0) {
                // 12 o'clock is the last item of the 1..12 wheel
                position = hour12 != 0 ? hour12 - 1 : 11;
            }
            this.hour.setCurrentPosition(position);
            this.conversion.setCurrentPosition(conv);
        } else {
            this.hour.setCurrentPosition(hour);
            // Running the listener applies the hour-24 minute limit, just as a user selection
            // would.
            listener.onItemSelected(hour);
        }
    }

}
