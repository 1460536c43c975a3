/*
 * Lets the user pick one or several values from a list inside an alert dialog. Each constructor
 * turns its captions, values and preselected values into items held by an inner ArrayAdapter. The
 * adapter draws each row with a checkbox or a radio button and updates item state on row clicks
 * and button changes. Each state change calls onSelectionChange, which, unless an empty selection
 * is allowed, enables the positive button only while some item is checked. Callers read the result
 * through getSelection or getSelected.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briravex.cyanogenlockscreenwallpaperchanger.R;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectionDialog extends AlertDialog {
	private ListViewAdapter iAdapter;
	private boolean iAcceptEmptySelection;

	public ListSelectionDialog(Context context, String title, String[] captions, String[] values, String[] default_values, boolean accept_empty) {
		// Array forms are wrapped with Arrays.asList and passed to the list form, where captions
		// and values are matched by index.
		this(context, title, Arrays.asList(captions), Arrays.asList(values), Arrays.asList(default_values), accept_empty);
	}
	
	public ListSelectionDialog(Context context, String title, List<String> captions, List<String> values, List<String> default_values, boolean accept_empty) {
		super(context);
		// This form always builds a multi-select list.
		init(title, captions, values, true, default_values, accept_empty);
		LogUtilities.show(this, "Class created");
	}
	
	/**
	 * Single-select form: the one default value becomes a one-element selection, and an empty
	 * selection is not accepted, so the positive button is disabled while no row is checked.
	 */
	public ListSelectionDialog(Context context, String title, List<String> captions, List<String> values, String default_value) {
		super(context);
		List<String> selection = new ArrayList<String>();
		selection.add(default_value);
		init(title, captions, values, false, selection, false);
		LogUtilities.show(this, "Class created");
	}
	
	public ListSelectionDialog(Context context, String title, String[] captions, String[] values, String default_value) {
		this(context, title, Arrays.asList(captions), Arrays.asList(values), default_value);
	}

	@SuppressLint("InflateParams")
	private void init(String title, List<String> captions, List<String> values, boolean multi_select, List<String> selection, boolean accept_empty) {
        View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog, null);
        
        iAcceptEmptySelection = accept_empty;
		setTitle(title);
        iAdapter = new ListViewAdapter(getContext(), multi_select);
        // The loop runs over values, so captions must have at least as many entries. An item
        // starts checked when its value appears in the selection list, so repeated values all
        // start checked.
        for (int i = 0 ; i < values.size() ; i++)
        	iAdapter.add(new ListViewItem(captions.get(i), values.get(i), selection.contains(values.get(i))));
        ((ListView)layout.findViewById(R.id.list)).setAdapter(iAdapter);
		setView(layout);
	}

	/**
	 * One row's caption, the value it returns, and its mutable checked state.
	 */
	private class ListViewItem {
		private final String iDescription;
		private final String iValue;
		private boolean iChecked;
		
		ListViewItem(String description, String value, boolean checked) {
			iDescription = description;
			iValue = value;
			iChecked = checked;
		}

		public String getDescription() {
			return iDescription;
		}
		
		public String getValue() {
			return iValue;
		}
		
		public boolean isChecked() {
			return iChecked;
		}
		
		public void setChecked(boolean checked) {
			iChecked = checked;
		}
		
		public void swapChecked() {
			iChecked = (! iChecked);
		}
	}
	
	/**
	 * Holds the items, builds each row view and acts as the listener for row clicks and button
	 * changes; iMultiSelect decides between checkbox rows and radio rows.
	 */
	private class ListViewAdapter extends ArrayAdapter<ListViewItem> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private final boolean iMultiSelect;
		
	    ListViewAdapter(Context context, boolean accept_multi_select) {
	        super(context, 0, new ArrayList<ListViewItem>());
	        iMultiSelect = accept_multi_select;
	    }

		@SuppressLint("InflateParams")
		private View getMultiSelectView(int position, View convert_view, ViewGroup parent) {
	        ListViewItem item = getItem(position);
	        if (convert_view == null) convert_view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);

	        ((TextView) convert_view.findViewById(R.id.description)).setText(item.getDescription());
			convert_view.findViewById(R.id.radio).setVisibility(View.GONE);
			CheckBox check = (CheckBox) convert_view.findViewById(R.id.check);
			check.setVisibility(View.VISIBLE);
			// The listener is removed before setChecked, so restoring a recycled row's state does
			// not fire onCheckedChanged and rewrite the model.
			check.setOnCheckedChangeListener(null);
			check.setChecked(item.isChecked());
			check.setOnCheckedChangeListener(this);
			// The position is stored as a tag on both the button and the row, because either can
			// be the view passed to the listeners.
			check.setTag(Integer.valueOf(position));
	        convert_view.setTag(Integer.valueOf(position));
	        convert_view.setOnClickListener(this);
	        return convert_view;
		}

		@SuppressLint("InflateParams")
		private View getSingleSelectView(int position, View convert_view, ViewGroup parent) {
	        ListViewItem item = getItem(position);
	        if (convert_view == null) convert_view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_selection_dialog_item, null);

	        ((TextView) convert_view.findViewById(R.id.description)).setText(item.getDescription());
			convert_view.findViewById(R.id.check).setVisibility(View.GONE);
			RadioButton radio = (RadioButton) convert_view.findViewById(R.id.radio);
			radio.setVisibility(View.VISIBLE);
			radio.setOnCheckedChangeListener(null);
			radio.setChecked(item.isChecked());
			radio.setOnCheckedChangeListener(this);
			radio.setTag(Integer.valueOf(position));
	        convert_view.setTag(Integer.valueOf(position));
	        convert_view.setOnClickListener(this);
	        return convert_view;
		}

		@Override
	    public View getView(int position, View convert_view, ViewGroup parent) {
	        return (iMultiSelect)?getMultiSelectView(position, convert_view, parent):getSingleSelectView(position, convert_view, parent);
	    }

		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			// In single-select mode, a radio turning on is routed to onClick so the previously
			// checked item gets cleared. A radio turning off, or any change in multi-select mode,
			// just copies the new state into the item.
			if ((iMultiSelect) || (! checked)) {
				getItem(((Integer)view.getTag()).intValue()).setChecked(checked);
				onSelectionChange();
			} else onClick(view);
		}

		@Override
		public void onClick(View view) {
			int index = ((Integer)view.getTag()).intValue();
			ListViewItem item = getItem(index);
			if (iMultiSelect) {
				item.swapChecked();
				onSelectionChange();
				// Redrawing the rows makes the buttons match the model after the toggle.
				notifyDataSetChanged();
			} else if (! item.isChecked()) {
				// Unchecks the first checked item found, then checks the clicked one. For example,
				// with item 2 checked, a click on item 0 unchecks 2 and checks 0.
				for (int i = 0 ; i < getCount() ; i++) {
					ListViewItem other_item = getItem(i);
					if (other_item.isChecked()) {
						other_item.swapChecked();
						break;
					}
				}
				item.swapChecked();
				onSelectionChange();
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns the values of the checked items in list order.
		 */
		public List<String> getSelection() {
			List<String> selection = new ArrayList<String>();
			for (int i = 0 ; i < getCount() ; i++) {
				ListViewItem item = getItem(i);
				if (item.isChecked()) selection.add(item.getValue());
			}
			return selection;
		}
		
		public boolean checkExists() {
	    	for (int i = 0 ; i < getCount() ; i++)
	    		if (getItem(i).isChecked()) return true;
	    	return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The buttons exist once shown, so the positive one starts out matching the selection.
		onSelectionChange();
	}

	private void onSelectionChange() {
		// When an empty selection is accepted, the button is left as it is.
		if (! iAcceptEmptySelection) getButton(BUTTON_POSITIVE).setEnabled(iAdapter.checkExists());
	}

	public List<String> getSelection() {
		return iAdapter.getSelection();
	}

	public String getSelected() {
		List<String> selection = getSelection();
		// With nothing checked, the first item's value is returned instead. For example, values
		// {"a","b"} with none checked give "a".
		return ((selection.isEmpty())?iAdapter.getItem(0).getValue():selection.get(0));
	}
}
