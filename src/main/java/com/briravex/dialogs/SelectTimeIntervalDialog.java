/*
 * Lets the user choose an amount with a number picker and a unit with a spinner, plus an optional
 * checkbox that disables both controls when it is shown and checked. init inflates the layout,
 * sets the picker's range and start value, fills the spinner with the given type names and wires
 * up the checkbox. Callers read getValue, getType and isChecked afterwards.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.cyanogenlockscreenwallpaperchanger.R;

public class SelectTimeIntervalDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {
	private NumberPicker iNumberPicker;
	private Spinner iSpinner;
	private CheckBox iCheckBox;
	private boolean iCheckBoxVisible;
	
	public SelectTimeIntervalDialog(Activity activity, String subtitle, int current_value, int min_value, int max_value, String[] available_types, int default_type) {
		super(activity);
		// This form hides the checkbox.
		init(subtitle, current_value, min_value, max_value, available_types, default_type, false, null, false);
	}

	public SelectTimeIntervalDialog(Activity owner, String subtitle, int current_value, int min_value, int max_value, String[] available_types, int default_type, boolean option_visible, String option_text, boolean option_default) {
		super(owner);
		init(subtitle, current_value, min_value, max_value, available_types, default_type, option_visible, option_text, option_default);
	}

	@SuppressLint("InflateParams")
	private void init(String subtitle, int current_value, int min_value, int max_value, String[] available_types, int default_type, boolean option_visible, String option_text, boolean option_default) {
        View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_time_interval_dialog, null);
		
		((TextView)layout.findViewById(R.id.subtitle)).setText(subtitle);
		iNumberPicker = (NumberPicker)layout.findViewById(R.id.value);
		iNumberPicker.setMinValue(min_value);
		iNumberPicker.setMaxValue(max_value);
		// A start value below the minimum is raised to it; for example, min 1 and current 0 start
		// at 1.
		iNumberPicker.setValue(Math.max(min_value, current_value));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, available_types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		iSpinner = (Spinner)layout.findViewById(R.id.type);
		iSpinner.setAdapter(adapter);
		// default_type is a position in available_types.
		iSpinner.setSelection(default_type);

		iCheckBoxVisible = option_visible;
		iCheckBox = (CheckBox)layout.findViewById(R.id.checkbox);
		iCheckBox.setText(option_text);
		iCheckBox.setChecked(option_default);
		iCheckBox.setVisibility(option_visible?View.VISIBLE:View.GONE);
		iCheckBox.setOnCheckedChangeListener(this);
		
		setView(layout);
		
		// setChecked ran before the listener was attached, so this direct call brings the
		// controls' enabled state in line with the checkbox's starting value.
		onCheckedChanged(iCheckBox, iCheckBox.isChecked());
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean is_checked) {
		// A hidden checkbox never disables the controls, even when option_default was true.
		boolean checked = (is_checked && iCheckBoxVisible);
		iNumberPicker.setEnabled(! checked);
		iSpinner.setEnabled(! checked);
	}
	
	public boolean isChecked() {
		return (iCheckBoxVisible && iCheckBox.isChecked());
	}
	
	public int getValue() {
		// Clearing focus first lets a value still being typed into the picker's field be taken in
		// before it is read.
		iNumberPicker.clearFocus();
		return iNumberPicker.getValue();
	}
	
	public int getType() {
		// Returns a position in available_types, not the type's text.
		return iSpinner.getSelectedItemPosition();
	}
}
