/*
 * Adapts a list to Android list views while keeping its own items list, which getCount, getItem
 * and getView read instead of the superclass's list. Rows come from a UIAdapterProvider: doInflate
 * makes a row, and the default layout is used when it returns null. getViewHolder collects child
 * views by the ids from getViewIds, and doLabel fills them. The holder is stored in the row's tag
 * and reused with recycled rows, unless useNewRowUi is set, in which case every call inflates a
 * new row. The default filter replaces items with the matches and notifies.
 */
package com.calrilor.safernet.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.calrilor.safernet.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class UIArrayAdapter<T> extends
	ArrayAdapter<T>
{

	public static class UIViewHolder
	{

		/**
		 * Each key is a two-element array: index 0 is the position in getViewIds and index 1 is
		 * the resource id. Arrays hash by identity, so lookups scan every entry.
		 */
		private Map<Integer[], View> views;

		@Override
		public String toString()
		{

			return views.toString();
		}

		public UIViewHolder()
		{
			views = new HashMap<>();
		}

		/**
		 * Here id is the position in getViewIds, for example 0 for its first id, not an Android
		 * view id.
		 */
		public <T extends View> T getViewById( int id )
		{
			return find( id, 0 );
		}

		/**
		 * Returns the first entry, in HashMap order, whose key at index Utils.in reports as
		 * matching id, or null when none do. The cast is unchecked, so asking for the wrong view
		 * type fails at the caller.
		 */
		private <T extends View> T find( int id, int index )
		{
			T value = null;

			Set<Entry<Integer[], View>> entries = views.entrySet();

			for ( Entry<Integer[], View> entry : entries ) {

				boolean matches = Utils.in( entry.getKey()[ index ], new Integer [] { id } );

				if ( matches ) {
					value = (T) entry.getValue();
					break;
				}
			}

			return value;
		}

		public <T extends View> T getViewByResId( int resId )
		{
			return find( resId, 1 );
		}

		public Object userObject;

		public void putView( int id, int resId, View v )
		{
			views.put( new Integer [] { id, resId }, v );
		}
	}

	public abstract static class UIAdapterProvider<T>
	{
		/**
		 * With a null root, the inflated view itself is returned unattached and the attach flag
		 * has no effect.
		 */
		public View doInflate(	LayoutInflater inflater, int position, T item,
								int defaultLayoutResourceId )
		{
			return inflater.inflate( defaultLayoutResourceId, null, true );
		}

		public abstract void doLabel(	int position, UIViewHolder holder, View convertView, ViewGroup parent,
										T item, List<T> data );

		abstract public int[] getViewIds( int id, T item, View convertView );

		/**
		 * For example, ids {7, 9} are stored under keys {0, 7} and {1, 9}. If an id is not found
		 * in view, findViewById returns null and that null is stored.
		 */
		public UIViewHolder getViewHolder( int position, T item, View view )
		{
			UIViewHolder holder = new UIViewHolder();

			int[] ids = getViewIds( position, item, view );

			// The counter starts at -1 so that the first increment gives position 0.
			int i = -1;

			for ( int resId : ids ) {
				i++;
				holder.putView( i, resId, view.findViewById( resId ) );
			}

			return holder;
		}

	}

	private Filter filter;
	private Activity context;
	/**
	 * The list rows are built from. The default filter may replace it with its matches list, while
	 * the superclass keeps its own reference.
	 */
	private List<T> items;
	private int defaultLayoutResourceId;
	private UIAdapterProvider<T> provider;
	private boolean useNewRowUi;

	public List<T> getData()
	{
		return items;
	}

	public void setData( List<T> items )
	{
		this.items = items;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so the view shows no rows.
		return items == null ? 0 : items.size();
	}

	/**
	 * The copy shares items and the provider but not the filter, and useNewRowUi starts false.
	 */
	public UIArrayAdapter<T> clone()
	{
		UIArrayAdapter<T> copy = new UIArrayAdapter<T>( context, defaultLayoutResourceId, items );
		copy.setProvider( this.provider );
		return copy;
	}

	public boolean isUseNewRowUi()
	{
		return useNewRowUi;
	}

	public void setUseNewRowUi( boolean useNewRowUi )
	{
		this.useNewRowUi = useNewRowUi;
	}

	@Override
	public T getItem( int location )
	{
		// An index outside items throws, and after filtering the index refers to the matches list.
		return items.get( location );
	}

	@Override
	public void add( T new_item )
	{
		// Appends to items only, without notifying. With the list constructor, the superclass
		// shares this same list.
		items.add( new_item );
	}

	public void add( T new_item, boolean autoNotify )
	{

		add( new_item );
		if ( autoNotify ) notifyDataSetChanged();
	}

	@Override
	public void clear()
	{
		// Empties items, then super.clear empties the superclass's list and, by default, notifies.
		if ( items != null ) items.clear();
		super.clear();
	}

	public void setProvider( UIAdapterProvider<T> p )
	{
		this.provider = p;
	}

	public UIAdapterProvider<T> getUiProvider()
	{
		return provider;
	}

	/**
	 * data must not be null. items is copied from it, separate from the superclass's own copy,
	 * which is a growable list so clear works on it.
	 */
	public UIArrayAdapter( Activity context, int defaultLayoutResourceId, T[] data )
	{

		super( context, defaultLayoutResourceId, new ArrayList<T>( Arrays.asList( data ) ) );
		this.defaultLayoutResourceId = defaultLayoutResourceId;

		this.context = context;

		items = new ArrayList<T>();

		for ( int i = 0; i < data.length; i++ ) {
			items.add( data[ i ] );
		}

	}

	public UIArrayAdapter( Activity context, int defaultLayoutResourceId, List<T> items )
	{
		// items and the superclass share this list, so a change through either is seen by both
		// until a filter replaces items.
		super( context, defaultLayoutResourceId, items );
		this.defaultLayoutResourceId = defaultLayoutResourceId;

		this.context = context;
		this.items = items;
	}

	@Override
	public View getDropDownView( int position, View convertView, ViewGroup parent )
	{
		// Drop-down rows are built exactly like normal rows.
		return getView( position, convertView, parent );
	}

	/**
	 * Builds a row with no holder and no labels, using the same inflation fallback as getView.
	 */
	public View createView( T item, int position )
	{

		LayoutInflater layoutInflater = context.getLayoutInflater();
		View row = provider.doInflate( layoutInflater, position, item, defaultLayoutResourceId );

		if ( row == null ) {
			row = layoutInflater.inflate( defaultLayoutResourceId, null, true );
		}

		return row;
	}

	public Filter getFilter()
	{

		// Returns a filter given to setFilter or one already built; otherwise the default is built
		// once and kept.
		if ( filter != null ) {
			return filter;
		}

		// The superclass's filter narrows its own list, which getCount, getItem and getView never
		// read, so the default filter narrows items, matching as the superclass does: the text or
		// one of its words starts with the prefix, case aside; an empty prefix gives all back.
		return filter = new Filter()
		{
			private List<T> all;

			@Override
			protected FilterResults performFiltering( CharSequence prefix )
			{
				// all is copied from items on the first run and reused, so every later filter
				// searches that copy rather than the current items.
				if ( all == null ) all = new ArrayList<T>( items );
				String p = prefix == null ? "" : prefix.toString().toLowerCase();
				List<T> found = new ArrayList<T>();

				for ( T item : all ) {
					String text = String.valueOf( item ).toLowerCase();
					// For the prefix ap, Apple pie matches by its start and Big apple by " ap",
					// while Grape does not match.
					if ( text.startsWith( p ) || text.contains( " " + p ) ) found.add( item );
				}

				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			protected void publishResults( CharSequence prefix, FilterResults results )
			{
				// From here on, add, clear and getView all act on the matches list.
				items = (List<T>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	public void setFilter( Filter filter )
	{
		this.filter = filter;
	}

	@Override
	public View getView( int position, View convertView, final ViewGroup parent )
	{

		UIViewHolder holder = null;
		// The item is read first because doInflate and getViewHolder both take it.
		T item = items.get( position );

		if ( isUseNewRowUi() == false ) {

			// A recycled row already carries the holder an earlier call put in its tag.
			if ( convertView == null ) {

				LayoutInflater layoutInflater = context.getLayoutInflater();
					View row = provider.doInflate( layoutInflater, position, item, defaultLayoutResourceId );

				if ( row == null ) {
					row = layoutInflater.inflate( defaultLayoutResourceId, null, true );
				}

				convertView = row;

				// The holder is built once per inflated row, and a recycled row keeps using it for
				// later positions.
				holder = provider.getViewHolder( position, item, convertView );
				convertView.setTag( holder );

			} else {
				holder = (UIViewHolder) convertView.getTag();
			}
		} else {
			// always use new item view holder
			LayoutInflater layoutInflater = context.getLayoutInflater();
				View row = provider.doInflate( layoutInflater, position, item, defaultLayoutResourceId );

			if ( row == null ) {
				row = layoutInflater.inflate( defaultLayoutResourceId, null, true );
			}

			convertView = row;

			holder = provider.getViewHolder( position, item, convertView );
			convertView.setTag( holder );

		}

		// doLabel runs for every row, new or recycled, and receives the whole items list.
		provider.doLabel( position, holder, convertView, parent, item, items );

		return convertView;
	}

	@Override
	public int getItemViewType( int position )
	{
		// With a single view type, the list view may hand any recycled row to any position.
		return 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

}
