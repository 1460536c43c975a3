/*
 * Shows a web page inside an alert dialog. The private constructor picks a theme by platform
 * level; init then inflates a layout holding a WebView, loads the given URL and sets that layout
 * as the dialog view. Back presses move through the WebView's history before they close the
 * dialog.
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
import android.webkit.WebView;

import com.briravex.cyanogenlockscreenwallpaperchanger.R;

public class HtmlViewerDialog extends AlertDialog {
	private WebView iWebView;

	private HtmlViewerDialog(Context context) {
		// Below Lollipop the Holo light dialog theme is used with a transparent window background.
		// From Lollipop on, the app's own dialog theme applies.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public HtmlViewerDialog(Context context, String url) {
		this(context);
		init(url);
	}
	
	@SuppressLint("InflateParams")
	public void init(String url) {
        View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer, null, false);
		
		iWebView = (WebView)layout.findViewById(R.id.web_view);
		iWebView.loadUrl(url);
		
		setView(layout);
	}
	
	public void onBackPressed() {
		// Back closes the dialog only when the page has no earlier history entry to return to.
		if (iWebView.canGoBack()) iWebView.goBack();
		else super.onBackPressed();
	}
}
