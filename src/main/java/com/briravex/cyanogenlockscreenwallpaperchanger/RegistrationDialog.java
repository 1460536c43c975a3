/*
 * Shows a dialog for entering a registration key, with a spinner of accounts supplied by Main and
 * a text field for the key. After showing, the positive button is rewired so a press runs the
 * caller's listener without the automatic dismissal, which lets the caller keep the dialog open on
 * a bad key. The positive button is enabled only while the key text is non-empty; this is
 * rechecked on each edit and each spinner selection. The soft keyboard is forced up on show and
 * hidden on dismiss.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;

public class RegistrationDialog extends AlertDialog implements TextWatcher, AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Holds the account names in spinner order, so the selected position indexes directly into
	 * this array.
	 */
	private String[] iAccounts;
	private EditText iEditText;
	private Spinner iSpinner;
	/**
	 * Copy of the positive button's listener, kept because show() replaces the button's own click
	 * handling.
	 */
	private android.content.DialogInterface.OnClickListener iButtonPositiveListener = null;

	public RegistrationDialog(Context context) {
		// Before Lollipop, the platform Holo light dialog theme is used with a transparent window
		// background; later versions use the app's dialog theme.
		super(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		init();
		LogUtilities.show(this, "Class created");
	}

	@SuppressLint("InflateParams")
	public void init() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.registration_dialog, null, false);
		iAccounts = Main.getInstance().getRegistrationAvailableAccounts();
		iSpinner = (Spinner) layout.findViewById(R.id.spinner);
		iSpinner.setAdapter(new EnhancedSpinnerAdapter(getContext(), iAccounts));
		iSpinner.setOnItemSelectedListener(this);
		iEditText = (EditText) layout.findViewById(R.id.text);
		iEditText.addTextChangedListener(this);
		setView(layout);
	}

	public String getAccount() {
		// Returns null when no account is available; otherwise returns the account at the
		// spinner's selected position.
		return(iAccounts.length > 0 ? iAccounts[iSpinner.getSelectedItemPosition()] : null);
	}

	public String getKey() {
		return(iEditText.getText().toString());
	}

	@Override
	public void show() {
		super.show();
		// The button exists only after super.show(). Replacing its click listener stops
		// AlertDialog from dismissing the dialog on each press.
		getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
		// Sets the initial enabled state, which disables the button while the field is still
		// empty.
		onIntroducedDataChanged();
		iEditText.requestFocus();
		((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	public void dismiss() {
		// The finally block makes sure the dialog is dismissed even if hiding the keyboard throws.
		try {
			((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} finally {
			super.dismiss();
		}
	}

	public void setButton(int button, String text, android.content.DialogInterface.OnClickListener listener) {
		// The positive listener is remembered for onClick; other buttons keep the default
		// AlertDialog behaviour, including automatic dismissal.
		if (button == AlertDialog.BUTTON_POSITIVE) iButtonPositiveListener = listener;
		super.setButton(button, text, listener);
	}

	@Override
	public void onClick(View view) {
		// Without a positive listener, a press just closes the dialog.
		if (iButtonPositiveListener != null) iButtonPositiveListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
		else dismiss();
	}

	private void onIntroducedDataChanged() {
		boolean enable = true;
		// Only the key text decides: an empty field disables the positive button whatever account
		// is selected.
		if (iEditText.getText().toString().length() == 0) enable = false;
		getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onIntroducedDataChanged();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		onIntroducedDataChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
	}
}
