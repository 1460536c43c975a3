/*
 * Shows one to three text fields, each with an optional label, in an alert dialog. The positive
 * button stays disabled while any field that must not be empty is empty. The constructors pack
 * their arguments into parallel arrays for init, which fills the fields, hides unused slots and
 * registers the dialog as a text watcher on the required fields. show sets the button state and
 * raises the soft keyboard on the first field; dismiss hides the keyboard before closing.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.cyanogenlockscreenwallpaperchanger.R;
import com.briravex.utilities.LogUtilities;

public class MultiEditTextDialog extends AlertDialog implements TextWatcher {
	private Boolean[] iAcceptEmptyValues;
	private EditText[] iTextEditViews;
	
	public MultiEditTextDialog(Context context, String value_1, boolean accept_empty_1, int label_1) {
		// A label resource id of 0 means no label; init hides a null label.
		this(context, value_1, accept_empty_1, ((label_1 == 0)?null:context.getString(label_1)));
	}
	
	public MultiEditTextDialog(Context context, String value_1, boolean accept_empty_1, String label_1) {
		super(context);
		init(new String[]{ value_1 }, new Boolean[]{ accept_empty_1 }, new String[]{ label_1 });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String value_1, boolean accept_empty_1) {
		this(context, value_1, accept_empty_1, null);
	}

	public MultiEditTextDialog(Context context, String value_1, String value_2, boolean accept_empty_1, boolean accept_empty_2, int label_1, int label_2) {
		this(context, value_1, value_2, accept_empty_1, accept_empty_2, ((label_1 == 0)?null:context.getString(label_1)), ((label_2 == 0)?null:context.getString(label_2)));
	}
	
	public MultiEditTextDialog(Context context, String value_1, String value_2, boolean accept_empty_1, boolean accept_empty_2, String label_1, String label_2) {
		super(context);
		init(new String[]{ value_1, value_2 }, new Boolean[]{ accept_empty_1, accept_empty_2 }, new String[]{ label_1, label_2 });
		LogUtilities.show(this, "Class created");
	}
	
	public MultiEditTextDialog(Context context, String value_1, String value_2, String value_3, boolean accept_empty_1, boolean accept_empty_2, boolean accept_empty_3, int label_1, int label_2, int label_3) {
		this(context, value_1, value_2, value_3, accept_empty_1, accept_empty_2, accept_empty_3, ((label_1 == 0)?null:context.getString(label_1)), ((label_2 == 0)?null:context.getString(label_2)), ((label_3 == 0)?null:context.getString(label_3)));
	}
	
	public MultiEditTextDialog(Context context, String value_1, String value_2, String value_3, boolean accept_empty_1, boolean accept_empty_2, boolean accept_empty_3, String label_1, String label_2, String label_3) {
		super(context);
		init(new String[]{ value_1, value_2, value_3 }, new Boolean[]{ accept_empty_1, accept_empty_2, accept_empty_3 }, new String[]{ label_1, label_2, label_3 });
		LogUtilities.show(this, "Class created");
	}
	
	@SuppressLint("InflateParams")
	public void init(String[] values, Boolean[] accept_empty_values, String[] labels) {
		// The layout has three fixed slots, so at most three values can be passed. Index i of
		// values, flags and labels maps to slot i.
		int edits_ids[] = { R.id.name_1, R.id.name_2, R.id.name_3 };
		int labels_ids[] = { R.id.label_1, R.id.label_2, R.id.label_3 };
        View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multi_edit_text_dialog, null);
		
		iTextEditViews = new EditText[values.length];
		iAcceptEmptyValues = new Boolean[values.length];
		for (int i = 0 ; i < values.length ; i++) {
			((TextView) layout.findViewById(labels_ids[i])).setText(labels[i]);
			// A label is hidden when it is null or empty.
			layout.findViewById(labels_ids[i]).setVisibility(((labels[i] == null)||(labels[i].length() == 0))?View.GONE:View.VISIBLE);
			iTextEditViews[i] = (EditText)layout.findViewById(edits_ids[i]);
			iTextEditViews[i].setText(values[i]);
			// Only fields that must not be empty get the watcher, so typing in the other fields
			// never updates the button.
			if (! accept_empty_values[i]) iTextEditViews[i].addTextChangedListener(this);
			iAcceptEmptyValues[i] = accept_empty_values[i];
		}
		// Slots past the number of values are hidden. For example, two values hide name_3 and
		// label_3.
		for (int i = values.length ; i < edits_ids.length ; i++) {
			layout.findViewById(edits_ids[i]).setVisibility(View.GONE);
			layout.findViewById(labels_ids[i]).setVisibility(View.GONE);			
		}

		setView(layout);
	}
	
	public String getText(int index) {
		// An index past the field count returns null instead of reading an array slot that does
		// not exist.
		return (index < iTextEditViews.length)?iTextEditViews[index].getText().toString():null;
	}
	
	/**
	 * The index must be below the number of fields passed at construction.
	 */
	public void setInputType(int index, int input_type) {
		iTextEditViews[index].setInputType(input_type);
	}

	public void setInputType(int input_type) {
		setInputType(0, input_type);
	}

	public String getText() {
		return getText(0);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * The first required field found empty disables the button; otherwise it is enabled. For
	 * example, with fields "abc" and "" and the second required, the button is disabled.
	 */
	private void setAcceptButtonState() {
		for (int i = 0 ; i < iTextEditViews.length ; i++) {
			if ((! iAcceptEmptyValues[i]) && (iTextEditViews[i].length() == 0)) {
				getButton(BUTTON_POSITIVE).setEnabled(false);
				return;
			}
		}
		getButton(BUTTON_POSITIVE).setEnabled(true);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setAcceptButtonState();
	}

	public void show() {
		// AlertDialog creates its buttons during show, so the first button update has to come
		// after super.show.
		super.show();
		setAcceptButtonState();
		// The first field takes focus before the keyboard is forced open, so typing goes there.
		iTextEditViews[0].requestFocus();
		((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * The keyboard is hidden using the focused view's window token while the window still exists.
	 */
	public void dismiss() {
		((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		super.dismiss();
	}
}
