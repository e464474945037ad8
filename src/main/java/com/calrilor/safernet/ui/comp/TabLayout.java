/*
 * Horizontal tab strip that builds one BtnRadio per ViewPager page, titled from the adapter's page
 * titles, and keeps tab and page selection in step. Tab clicks move the pager, while page changes
 * select the matching tab, unselect the previous one and inform an optional selection listener.
 * Colors come from XML attributes with defaults, and selected tabs swap foreground and background.
 * setViewPager must run before setSelection or setTabVisibility, since both index the button array
 * it creates.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.ViewPager;

import com.calrilor.safernet.R;

public class TabLayout
        extends LinearLayout {
    private int DEFAULT_fgColor = Color.parseColor("#ccfdfd");
    private int DEFAULT_bgColor = Color.parseColor("#44ffdd");
    private int fgColor = DEFAULT_fgColor;
    private int bgColor = DEFAULT_bgColor;
    /**
     * Null until setViewPager runs; after that it holds one button per page, indexed like the
     * pager.
     */
    private BtnRadio[] btns = null;
    /**
     * -1 means no tab has been selected yet.
     */
    private int selectedIndex = -1;
    private ITabSelectionListener tabSelectionListener;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    private void setup(Context ctx, AttributeSet attr) {
        setOrientation(LinearLayout.HORIZONTAL);
        TypedArray a = ctx.obtainStyledAttributes(attr, R.styleable.TabLayout);
        try {
            fgColor = a.getColor(R.styleable.TabLayout_zz_tabs_fg, DEFAULT_fgColor);
            bgColor = a.getColor(R.styleable.TabLayout_zz_tabs_bg, DEFAULT_bgColor);
        } catch (Exception e) {
            a.recycle();
        }
    }

    public void setSelection(int position, boolean notifyListeners) {
        // Unselects the previous tab silently, so only the newly selected button can notify.
        if (selectedIndex > -1 && selectedIndex != position)
            btns[selectedIndex].setSelected(false, false);
        // With notifyListeners true, the button's listener scrolls the ViewPager to this position;
        // the tab selection listener is not called from here.
        btns[position].setSelected(true, notifyListeners);
        selectedIndex = position;
    }

    public void setTabVisibility(int visibility, int ... position){
        for(int pos : position){
            // Positions at or beyond the tab count are ignored.
            if(pos < btns.length){
                btns[pos].setVisibility(visibility);
            }
        }
    }

    public void setViewPager(ViewPager vp, boolean smoothScroll) {
        // Reads the page count once, so tabs are not rebuilt if the adapter's count changes later.
        int n = vp.getAdapter().getCount();
        btns = new BtnRadio[n];
        for (int i = 0; i < n; i++) {
            CharSequence title = vp.getAdapter().getPageTitle(i);
            BtnRadio b = new BtnRadio(getContext());
            btns[i] = b;
            // Every page title must be non-null, since toString is called on each.
            b.setTitle(title.toString());
            // Colors are crossed over: a selected tab shows bgColor text on fgColor, and an
            // unselected tab shows the reverse.
            b.setSelectedBackgroundColor(fgColor);
            b.setNotSelectedBackgroundColor(bgColor);
            b.setSelectedTextColor(bgColor);
            b.setNotSelectedTextColor(fgColor);
            // WRAP_CONTENT combined with weight 1 splits the row's spare width equally among the
            // tabs.
            LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.weight = 1.0f;
            b.setLayoutParams(lp);
            addView(b);
            final int pos = i;
            b.setOnItemSelectionListener(new BtnRadio.OnItemSelectionListener() {
                @Override
                public void onChanged(BtnRadio btn, boolean isSelected) {
                    // Runs only for the first selection, when no tab is selected yet: the clicked
                    // tab is marked through selectTab, which also informs the selection listener.
                    // Later clicks rely on the page-change callback that setCurrentItem triggers.
                    if (selectedIndex == -1)
                        selectTab(pos);
                    if (isSelected)
                        vp.setCurrentItem(pos, smoothScroll);
                }

            });
            // Every tab starts unselected without notifying; nothing is selected until a click,
            // setSelection or a page change.
            b.setSelected(false, false);
        }


        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the strip in step whether the page changes by swipe or through
                // setCurrentItem after a tab click.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void selectTab(int index) {
        // Unselects the previous tab silently and reports it before the new one; moving from tab 0
        // to tab 2 calls onUnSelected(0) and then onSelected(2). Reselecting the same index
        // reports both events for it.
        if (selectedIndex > -1) {
            btns[selectedIndex].setSelected(false, false);
            if (null != tabSelectionListener) {
                tabSelectionListener.onUnSelected(selectedIndex);
            }
        }
        btns[index].setSelected(true, false);
        selectedIndex = index;
        if (null != tabSelectionListener) {
            tabSelectionListener.onSelected(index);
        }
    }

    public void setOnTabSelectionListener(ITabSelectionListener listener) {
        this.tabSelectionListener = listener;
    }

    public interface ITabSelectionListener {
        void onSelected(int index);

        void onUnSelected(int index);
    }
}
