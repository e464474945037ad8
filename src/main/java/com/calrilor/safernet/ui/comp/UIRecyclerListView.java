/*
 * Wraps a RecyclerView in a RelativeLayout and drives it from a UIArrayAdapter. setup either
 * builds the list in code with a horizontal linear layout manager or inflates a layout named by an
 * attribute. It can also apply an item border as side padding plus a gap between items. setAdapter
 * wraps the UIArrayAdapter in a private RecyclerView adapter that takes items, views, holders and
 * labels from it, and the notify and remove helpers update both adapters. Most helpers cast the
 * RecyclerView's adapter to that wrapper and expect it to come from setAdapter.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class UIRecyclerListView extends RelativeLayout{
    private RecyclerView rv;
    public UIRecyclerListView(Context context){
        super(context);
        setup(context, null);
    }
    public UIRecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }
    public UIRecyclerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }
    public RecyclerView getRecyclerView(){
        return rv;
    }
    private void setup(Context context, AttributeSet attrs) {
        // With null attrs, as from the one-argument constructor, both values keep their defaults:
        // -1 for no border and 0 for the list built in code.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_recycler_lv);
        int itemBorder=-1;
        int id=0;
        try {
            // The dimension is truncated to whole pixels, so 7.6px becomes 7.
            itemBorder = (int) a.getDimension(R.styleable.z_mgr_recycler_lv_rl0_item_border, -1);
            id=a.getResourceId(R.styleable.z_mgr_recycler_lv_rl1_layout, 0);
        } finally {
            a.recycle();
        }
        if(id==0) {
            ContextThemeWrapper ctw= new ContextThemeWrapper(context, R.style.horizontalRecyclerView);
            RecyclerView lv = new RecyclerView(ctw);
            LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lv.setLayoutParams(lParams);
            // Side padding with clipping off lets the first and last items start inside the border
            // yet scroll across it.
            lv.setClipToPadding(false);
            // A border of 0 still adds zero padding and a zero-offset decoration; only the default
            // -1 skips both.
            if(itemBorder>-1)
            {
                lv.setPadding(itemBorder, 0, itemBorder, 0);
                lv.addItemDecoration(new ItemOffsetDecoration(itemBorder));
            }
            // The created list gets the standard list id so it can be found by id.
            lv.setId(android.R.id.list);
            addView(lv);
            rv=lv;
            // Horizontal and not reversed, using the layout manager that logs index errors during
            // layout.
            lv.setLayoutManager(new WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            lv.setHorizontalScrollBarEnabled(true);
        }
        else{
            ContextThemeWrapper ctw= new ContextThemeWrapper(context, R.style.horizontalRecyclerView);
            // The inflated layout must contain a RecyclerView with id rv; no layout manager is set
            // on it here.
            inflate(ctw,id, this);
            rv=findViewById(R.id.rv);
            if(itemBorder>-1)
            {
                rv.setPadding(itemBorder, 0, itemBorder, 0);
                ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(itemBorder);
                rv.addItemDecoration(itemDecoration);
            }
            rv.setHorizontalScrollBarEnabled(true);
        }
    }
    public RecyclerView.Adapter getAdapter(){
        return rv.getAdapter();
    }

    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // An IndexOutOfBoundsException from the layout pass is logged and not rethrown.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Utils.log("ERR", e);
            }
        }
    }
    public <T> void setAdapter(UIArrayAdapter<T> adapter){
        // Each call makes a new wrapper, so a click listener set before it is dropped and must be
        // set again.
        RecyclerViewAdapter rvAdapter=new RecyclerViewAdapter();
        rvAdapter.delegator=adapter;
        rv.setAdapter(rvAdapter);
    }

    public <T> UIArrayAdapter<T> getUiAdapter(){
        // Throws a ClassCastException if the list's adapter was not set through setAdapter.
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )getAdapter();
        return rvAdapter.delegator;
    }

    public void removeAt(int position){
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )rv.getAdapter();
        if(rvAdapter!=null){
            // Removes from the list returned by getData and notifies only that position; with no
            // adapter set this does nothing.
            rvAdapter.delegator.getData().remove(position);
            rvAdapter.notifyItemRemoved(position);
        }
    }
    public void clear(){
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )rv.getAdapter();
        rvAdapter.delegator.clear();
        notifyDataChanged();
    }
    public void smoothScrollTo(int pos){
        rv.smoothScrollToPosition(pos);
    }
    public void notifyDataRemoved(int position) {
        // Only notifies: the caller must already have removed the item from the data. Both the
        // UIArrayAdapter and the RecyclerView adapter are told.
        Utils.log("Remove-POSITION: "+position);
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )rv.getAdapter();
        if(rvAdapter.delegator!=null){
            rvAdapter.delegator.notifyDataSetChanged();
        }
        rvAdapter.notifyItemRemoved(position);
    }

    public void notifyDataChanged(){
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )rv.getAdapter();
        if(rvAdapter.delegator!=null){
            rvAdapter.delegator.notifyDataSetChanged();
        }
        rvAdapter.notifyDataSetChanged();
    }
    public void notifyDataChanged(int position) {
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )rv.getAdapter();
        // Refreshes the whole UIArrayAdapter but only the given RecyclerView row.
        rvAdapter.delegator.notifyDataSetChanged();
        rvAdapter.notifyItemChanged(position);
    }

    public <T> T getItem(int position) {
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )rv.getAdapter();
        // Unchecked cast: T is whatever the caller expects, and a wrong type fails only where the
        // result is used.
        return (T)rvAdapter.delegator.getItem(position);
    }
    public <T> void setOnItemClickListener(OnItemClickListener<T> listener) {
        RecyclerViewAdapter rvAdapter=(RecyclerViewAdapter )rv.getAdapter();
        // Stored on the current wrapper, so this must follow setAdapter. Rows read the field at
        // click time, so rows already bound pick up the new listener.
        rvAdapter.mOnItemClickListener = listener;
    }
    public interface OnItemClickListener<T> {
        void onItemClicked(int position, T object);
    }
    /**
     * Delegating adapter: count, items, views, view holders and labels all come from delegator.
     */
    private class RecyclerViewAdapter<T> extends RecyclerView.Adapter<VH> {
        private UIArrayAdapter<T> delegator;

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so onCreateViewHolder reads the position back
            // from viewType, and a holder is reused only for the same position.
            return position;
        }
        private OnItemClickListener<T> mOnItemClickListener;

        @Override
        public VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // viewType is a position here, so the item and view are built for that row.
            final T item = delegator.getItem(viewType);
            View itemView = delegator.createView(item, viewType);
            UIArrayAdapter.UIViewHolder viewHolder=delegator.getUiProvider().getViewHolder(viewType, item, itemView);

            return new VH(itemView, viewHolder);
        }

        @Override
        public void onBindViewHolder(VH vh, final int position) {
            final T current = delegator.getItem(position);
            List<T> data = delegator.getData();
            delegator.getUiProvider().doLabel(position, vh.vh, vh.itemView, (ViewGroup) vh.itemView.getParent(), current,  data);
            {//item click
                // Clicks need a child with id wr_item_click_handler, and rows without one are only
                // logged. The listener reports the position and item as they were at this bind.
                final View itemClick = vh.itemView.findViewById(R.id.wr_item_click_handler);
                if (itemClick != null) {
                    itemClick.setClickable(true);
                    itemClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClicked(position, current);
                            }
                        }
                    });
                } else {
                    Utils.log("No click handler found");
                }
            }
        }

        @Override
        public int getItemCount() {
            // No delegator means an empty list.
            return delegator!=null?delegator.getCount():0;
        }
    }
    private class VH extends RecyclerView.ViewHolder
    {

        /**
         * Holder from the UIArrayAdapter's provider, handed back to doLabel on each bind.
         */
        private UIArrayAdapter.UIViewHolder vh;
        public VH(View itemView, UIArrayAdapter.UIViewHolder holder)
        {
            super(itemView);

            this.vh =holder;

        }
    }
    /**
     * Adds a gap of mItemOffset pixels to the right of each item except the last. With offset 10
     * and five items, items 0 to 3 get 10 and item 4 gets 0, so together with equal side padding
     * the items are evenly spaced.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration
    {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset)
        {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(Context context, int itemOffsetId)
        {
            // Reads the offset from a dimension resource, converted to whole pixels.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            super.getItemOffsets(outRect, view, parent, state);
            int count=state.getItemCount();
            // Compares the view's adapter position with the state's item count to detect the last
            // row.
            boolean lastItem=parent.getChildAdapterPosition(view) ==count-1;
            if(lastItem){
                outRect.set(0, 0, 0, 0);
            }else{
                outRect.set(0, 0, mItemOffset, 0);
            }
        }
    }
}
