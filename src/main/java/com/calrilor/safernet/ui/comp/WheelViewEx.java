/*
 * Shows a list framed by a top and a bottom line and snaps it so a whole item is aligned after the
 * user scrolls. setup inflates the frame, styles the lines and builds a string adapter from the
 * attributes, sizing the list to one item's height. A touch listener records where the finger went
 * down. 400 ms after the finger lifts, it snaps to the first visible item or the next one,
 * depending on drag direction. A scroll listener sets the shared skip flag when a fling starts, so
 * that delayed snap does nothing, and snaps itself once scrolling goes idle.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.LinkedList;
import java.util.List;

public class WheelViewEx extends FrameLayout{
    private View topLine, bottomLine;
    private ListView lv;
    /**
     * Fallback color for both lines when the attributes give none.
     */
    private int DEFAULT_COLOR=Color.parseColor("#00796b");

    public WheelViewEx(Context context)
    {
        super(context);
        setup(context,  null);
    }

    public WheelViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context,attrs);
    }

    public WheelViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WheelViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }
    private int[] getLoc(View v){
        int[] loc=new int[2];
        v.getLocationInWindow(loc);
        return loc;

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setTextAppearance(TextView view, int resId){
        // API 23 and above use the one-argument form, while older versions need the Context
        // overload.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
            view.setTextAppearance(resId);
        }else{
            view.setTextAppearance(this.getContext(), resId);
        }
    }
    private void setViewHeight(View view, float height)
    {
        // Replaces any existing layout params with LinearLayout ones at full width, with the
        // height truncated to whole pixels.
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) height);
        view.setLayoutParams(lParam);
        view.requestLayout();
    }

    public int dipToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 50dp at density 2.625 is 131.25 and
        // becomes 131, and 1dp at density 1.5 becomes 2.
        return (int) (dpValue * scale + 0.5f);
    }
    public int spToPx(float sp) {
        // Unlike dipToPx, this truncates without rounding.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getContext().getResources().getDisplayMetrics());
    }
    private void setup(Context context, AttributeSet attrs) {
        // The inflated layout must provide views with ids top_line and bottom_line and the
        // standard list id.
        inflate(context, R.layout.z_mgr_wheel_view_ex, this);
        topLine=findViewById(R.id.top_line);
        bottomLine=findViewById(R.id.bottom_line);
        lv=findViewById(android.R.id.list);
        // Default item height of 50dp, used when no item height attribute is given.
        int height=dipToPx(50);
        // Without attrs the lines keep their layout defaults and no adapter is set; the touch and
        // scroll listeners below are still attached.
        if(attrs!=null){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
            try{
                // Each line defaults to 2dp high and DEFAULT_COLOR.
                float topHeight=a.getDimension(R.styleable.WheelView_wv6_top_line_height, dipToPx(2));
                int topColor=a.getColor(R.styleable.WheelView_wv5_top_line_color, DEFAULT_COLOR);
                setViewHeight(topLine, topHeight);
                float bottomHeight=a.getDimension(R.styleable.WheelView_wv1_bottom_line_height, dipToPx(2));
                int bottomColor=a.getColor(R.styleable.WheelView_wv0_bottom_line_color, DEFAULT_COLOR);
                setViewHeight(bottomLine,bottomHeight);
                topLine.setBackgroundColor(topColor);
                bottomLine.setBackgroundColor(bottomColor);
                final int textAppearance=a.getResourceId(R.styleable.WheelView_wv4_text_appearance, R.style.WheelViewTextAppearance);
                // A single-element array lets the provider below read a height computed only after
                // the provider is created; doLabel runs later, when rows are bound.
                final int[] itemHeight=new int[1];
                {
                    final int resId = a.getResourceId(R.styleable.WheelView_wv2_entries, 0);
                    String[] values=null;
                    UIArrayAdapter<String> adapter;
                    // Entries come from a string array resource when one is given; otherwise the
                    // list starts empty. Either way the context is cast to Activity, so this view
                    // must be created from one.
                    if(resId!=0){
                        values = getResources().getStringArray(resId);
                        adapter =new UIArrayAdapter<String>((Activity) context, R.layout.z_mgr_wheel_text_ex, values);
                    }
                    else{
                        adapter =new UIArrayAdapter<String>((Activity) context, R.layout.z_mgr_wheel_text_ex, new LinkedList<String>());
                    }
                    adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<String>() {
                        @Override
                        public int[] getViewIds(int position, String item, View v) {
                            // Order matters: doLabel reads the title TextView as index 0 and the
                            // content LinearLayout as index 1.
                            return new int[]{android.R.id.title, android.R.id.content};
                        }

                        @Override
                        public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View view, ViewGroup parent, String item, List<String> data) {
                            TextView tv=holder.getViewById(0);
                            tv.setText(item);
                            // Every bound row gets the text appearance reapplied, and its
                            // container is sized to the shared item height and centered.
                            if(textAppearance !=0)setTextAppearance(tv, textAppearance);
                            LinearLayout linear=holder.getViewById(1);
                            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, itemHeight[0]);
                            linear.setLayoutParams(lParam);
                            linear.requestLayout();
                            linear.setGravity(Gravity.CENTER);
                        }
                    });
                    // measure a sample row to find the minimum item height
                    View view=adapter.createView("", 0);
                    TextView tv=view.findViewById(android.R.id.title);
                    setTextAppearance(tv, textAppearance);
                    // The row height is the larger of this sample's height plus vertical padding
                    // and the item height attribute: a sample of 40 against the 50dp default of
                    // 131 pixels gives 131.
                    int tvHeight=tv.getHeight()+tv.getPaddingTop() + tv.getPaddingBottom();
                    float userHeight=a.getDimension(R.styleable.WheelView_wv3_item_height, height);
                    if(tvHeight>userHeight)itemHeight[0]=tvHeight;
                    else itemHeight[0]=(int)userHeight;
                    LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, itemHeight[0]);
                    // The list itself is one item high, so it shows one row at a time.
                    lv.setLayoutParams(lParam);
                    lv.requestLayout();
                    lv.setAdapter(adapter);

                }
            }finally {
                a.recycle();
            }

        }

        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the down position; the snap compares its y with the release y.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    loc[0]=(int)event.getX();
                    loc[1]=(int)event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                        upY=(int)event.getY();
                            // snap to the nearest item once the list settles
                            lv.postDelayed(new Runnable() {
                                private int current = 0;
                                public void run() {
                                    if(skip){
                                        Log.e("MY-APP","skipped fix");
                                        return;
                                    }
                                    // diff is down y minus up y: dragging up from 300 to 220 gives
                                    // 80, so the next item is chosen, while dragging down or not
                                    // moving gives 0 or less and the first visible item is chosen.
                                    int diff=loc[1]-upY;
                                int firstVisibleItem=lv.getFirstVisiblePosition();
                                    if(diff<=0){
                                        scrollToItem(firstVisibleItem);

                                    }else{
                                        scrollToItem(firstVisibleItem+1);
                                    }
                            }
                        }, 400);
                }
                // Returning false leaves the touch to the ListView so it still scrolls.
                return false;
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int current = 0;
            private boolean adjusting = false;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                Log.e("MY-APP", scrollState+","+lv.getScrollY());
                // A fling turns the pending delayed snap into a no-op, and reaching idle clears
                // the flag again.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    skip=true;
                }
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    skip=false;
                    int firstVisibleItem=lv.getFirstVisiblePosition();

                    // current holds the last position snapped to, starting at 0, so idle snaps
                    // only when the first visible item has changed; both branches snap to the
                    // first visible item.
                    if(current !=firstVisibleItem){
                        if(loc[1]-upY<0){
                            scrollToItem(firstVisibleItem);
                            current=firstVisibleItem;
                        }else{
                            scrollToItem(firstVisibleItem);
                            current=firstVisibleItem;
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
                Log.e("MY-APP", firstVisibleItem+","+(firstVisibleItem+visibleItemCount-1)+","+visibleItemCount+","+totalItemCount);
            }
        });
    }
    private void scrollToItem(int pos){
        // Aligns the item's top with the list's top over 200 ms.
        lv.smoothScrollToPositionFromTop(pos, 0, 200);
    }
    /**
     * skip, upY and loc are shared by the touch listener, its delayed snap and the scroll
     * listener; upY and loc stay -1 until the first touch.
     */
    private boolean skip=false;
    private int upY=-1;
    final int[] loc={-1,-1};
}
