/*
 * Wraps a set of id-to-text pairs as an Android SpinnerAdapter, so a position in the spinner is an
 * index into a SparseArray and the id is that index's key. The constructors copy the caller's
 * entries into the adapter's own SparseArray. SparseArray input keeps its keys, while a list or an
 * array uses each element's index as its id. addItem changes the data and then calls
 * notifyDataSetChanged, which tells each registered observer so the spinner can refresh. Rows are
 * built by inflating a layout on each call, and the text is passed to StringUtilities.reduce with
 * a shorter limit for the closed spinner than for drop-down rows.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.cyanogenlockscreenwallpaperchanger.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	
	/**
	 * Returned by both getItemIndex overloads when nothing matches.
	 */
	public static final int NO_ITEM = -1;
	
	/**
	 * Limits passed to StringUtilities.reduce: 25 for the closed spinner's text and 40 for
	 * drop-down rows.
	 */
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	private Context iContext;
	
	/**
	 * SparseArray keeps its keys sorted, so positions follow ascending id and not the order of
	 * insertion. With ids {7, 3}, id 3 is at position 0.
	 */
	private SparseArray<String> iItems;
	/**
	 * Every access happens inside synchronized blocks on this list itself.
	 */
	private List<DataSetObserver> iObservers;

	/**
	 * Copies the entries instead of keeping the given array, so later edits to the caller's
	 * SparseArray don't reach the adapter. A null argument gives an empty adapter.
	 */
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> elements) {
		super();
		iContext = context;
		iItems = new SparseArray<String>();
		if (elements != null) {
			for (int i=0;i<elements.size();i++) {
				iItems.put(elements.keyAt(i),elements.valueAt(i));
			}
		}
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	/**
	 * Ids are list indexes, so ["a", "b"] gives ids 0 and 1, which equal the positions.
	 */
	public EnhancedSpinnerAdapter(Context context, List<String> elements) {
		this(context);
		if (elements != null) {
			for (int i=0;i<elements.size();i++) {
				iItems.put(i,elements.get(i));
			}
		}
	}
	
	public EnhancedSpinnerAdapter(Context context, String[] elements) {
		this(context);
		if (elements != null) {
			for (int i=0;i<elements.length;i++) {
				iItems.put(i,elements[i]);
			}
		}
	}
	
	/**
	 * The cast to SparseArray picks the first constructor, so both collections are created empty
	 * before the other constructors fill them.
	 */
	EnhancedSpinnerAdapter(Context context) {
		this(context, (SparseArray<String>) null);
	}
	
	/**
	 * SparseArray.put replaces the text when the id already exists, so the count can stay the
	 * same. Observers are notified in either case. The return value is always getCount() - 1.
	 */
	public int addItem(int id, String value) {
		iItems.put(id, value);
		notifyDataSetChanged();
		return(iItems.size()-1);
	}
	
	public void addItem(String value) {
		// Uses the current count as the id, or the next free one above it. With keys {0, 5} the new
		// id is 2, so the item lands at position 1, not at the end.
		int id = iItems.size();
		while (iItems.indexOfKey(id) >= 0) id++;
		addItem(id, value);
	}

	@Override
	public int getCount() {
		return(iItems.size());
	}

	@Override
	public Object getItem(int index) {
		return(iItems.valueAt(index));
	}

	/**
	 * The key is the id, so with ids {3, 7} position 1 reports id 7.
	 */
	@Override
	public long getItemId(int index) {
		return(iItems.keyAt(index));
	}
	
	/**
	 * Linear search for the first match; returns NO_ITEM when the id is absent.
	 */
	public int getItemIndex(long id) {
		int index = NO_ITEM;
		for (int i=0;(index == NO_ITEM) && (i<iItems.size());i++) {
			if (iItems.keyAt(i) == id) index = i;
		}
		return(index);
	}
	
	/**
	 * Compares with equals against each stored text and returns the first match, so a later
	 * duplicate text is never found.
	 */
	public int getItemIndex(String value) {
		int index = NO_ITEM;
		for (int i=0;(index == NO_ITEM) && (i<iItems.size());i++) {
			if (iItems.valueAt(i).equals(value)) index = i;
		}
		return(index);
	}

	@Override
	public int getItemViewType(int position) {
		return(android.R.layout.simple_spinner_item);
	}
	
	/**
	 * Inflates a new row on every call and does not reuse convertView, hence the lint suppression.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(StringUtilities.reduce((String) getItem(position),MAX_SHORT_TITLE_LENGTH));
		return(view);
	}

	@Override
	public int getViewTypeCount() {
		return(1);
	}

	@Override
	public boolean hasStableIds() {
		return(false);
	}

	@Override
	public boolean isEmpty() {
		return(getCount() == 0);
	}

	/**
	 * Skips null and already registered observers, so each observer gets one onChanged per change.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
			if ((observer != null) && (!iObservers.contains(observer))) iObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized(iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}
	
	/**
	 * Runs the observers while holding the list's lock, so register and unregister calls from
	 * other threads wait until every onChanged has returned.
	 */
	public void notifyDataSetChanged() {
		synchronized(iObservers) {
			for (DataSetObserver observer : iObservers) {
				observer.onChanged();
			}
		}
	}

	/**
	 * Inflates the app's own layout, which must contain a TextView with the id android.R.id.text1,
	 * or the setText call fails.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(StringUtilities.reduce((String) getItem(position),MAX_DROP_DOWN_TITLE_LENGTH));
		return(view);
	}
	
	/**
	 * Returns a new list in position order, so changing it leaves the adapter alone.
	 */
	public List<Integer> getIdentifiers() {
    	List<Integer> identifiers = new ArrayList<Integer>();
    	for (int i=0;i<iItems.size();i++) {
    		identifiers.add(iItems.keyAt(i));
    	}
    	return(identifiers);
    }
    
    /**
     * Same order as getIdentifiers, so index i of both lists describes the same item.
     */
    public List<String> getValues() {
    	List<String> values = new ArrayList<String>();
    	for (int i=0;i<iItems.size();i++) {
    		values.add(iItems.valueAt(i));
    	}
    	return(values);
    }	
}
