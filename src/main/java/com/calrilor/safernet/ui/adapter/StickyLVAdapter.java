/*
 * Array adapter base for lists with sticky headers. Subclasses supply a header view and a header
 * id for each position. After every data-change notification they also get a callback with the
 * item count.
 */
package com.calrilor.safernet.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class StickyLVAdapter<T>
        extends UIArrayAdapter<T>
        implements StickyListHeadersAdapter {
    public StickyLVAdapter(Activity ctx, int resource, T[] list) {
        super(ctx, resource, list);
    }

    public StickyLVAdapter(Activity ctx, int resource, List<T> list) {
        super(ctx, resource, list);
    }

    @Override
    public abstract View getHeaderView(int position, View convertView, ViewGroup parent);

    @Override
    public abstract long getHeaderId(int position);

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Called after the superclass notification, with the current item count, so subclasses
        // react to the new size (for example 0 when the list has been emptied).
        onDataChangedNotified(getCount());
    }

    public abstract void onDataChangedNotified(int length);
}
