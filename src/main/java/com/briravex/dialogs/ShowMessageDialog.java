/*
 * Shows a text message in an alert dialog with an optional checkbox whose state callers can read
 * afterwards. The private constructor picks the theme by platform level. init then inflates the
 * normal or large layout, sets the message text and sets the checkbox's visibility and starting
 * state.
 */
package com.briravex.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briravex.cyanogenlockscreenwallpaperchanger.R;

public class ShowMessageDialog extends AlertDialog {
	/**
	 * A number set by callers; it starts at 0 and is not read anywhere shown here.
	 */
	public int tag = 0;
	private CheckBox iCheckBox;

	private ShowMessageDialog(Context context) {
		// Below Lollipop the dialog uses the Holo light theme with a transparent window
		// background; from Lollipop on, it uses the app's dialog theme.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public ShowMessageDialog(Context context, String description) {
		this(context);
		init(description, false, false, false);
	}
	
	public ShowMessageDialog(Context context, String description, boolean set_default_option) {
		this(context);
		// This form always shows the checkbox.
		init(description, true, set_default_option, false);
	}
	
	public ShowMessageDialog(Context context, String description, boolean option_visible, boolean set_default_option, boolean large_layout) {
		this(context);
		init(description, option_visible, set_default_option, large_layout);
	}

	@SuppressLint("InflateParams")
	public void init(String description, boolean option_visible, boolean set_default_option, boolean large_layout) {
		View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(large_layout?R.layout.show_message_dialog_large:R.layout.show_message_dialog, null, false);
		
		((TextView)layout.findViewById(R.id.description)).setText(description);
		
		iCheckBox = (CheckBox)layout.findViewById(R.id.checkbox);
		iCheckBox.setVisibility(option_visible?View.VISIBLE:View.GONE);
		iCheckBox.setChecked(set_default_option);
		
		setView(layout);
	}
	
	public boolean isCheckChecked() {
		// A hidden checkbox reads as unchecked even when it was created checked.
		return ((iCheckBox.getVisibility() == View.VISIBLE) && (iCheckBox.isChecked()));
	}
	
	public boolean isNotShowAnymoreChecked() {
		// Gives the same result as isCheckChecked.
		return isCheckChecked();
	}
	
	public void setCheckText(String description) {
		iCheckBox.setText(description);		
	}
	
	/**
	 * Takes a string resource id for the checkbox caption.
	 */
	public void setCheckText(int text) {
		iCheckBox.setText(text);		
	}
}
