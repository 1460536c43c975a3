/*
 * Shows a web page in a WebView with optional accept and cancel buttons, and stores the choice as
 * a boolean preference. The static show overloads pack the URL, preference name, button texts and
 * termination flag into the Intent, and onCreate reads them back. The buttons appear only when a
 * preference name was passed. Back, both buttons, and home once the page history is used up all
 * end in onClick, which writes the preference, may ask Main to terminate, and finishes.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.html_activity);
		
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
		    // Loads every followed link inside this WebView instead of handing it to another app.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        view.loadUrl(url);
		        return false;
		    }
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		findViewById(R.id.accept_button).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		findViewById(R.id.cancel_button).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// show(context, url) passes no preference name, so that form shows the page without
		// buttons.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME)?View.VISIBLE:View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		// The result is OK whatever the user picks; the choice itself lives in the preference.
		setResult(RESULT_OK);
		
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes this screen on return if Main reports that the application was terminated
		// meanwhile.
		if (Main.getInstance().terminated()) finish();
	}
	
	public void onBackPressed() {
		onClick(findViewById(R.id.cancel_button));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case android.R.id.home:
				// Home first steps back through the page history and only then counts as cancel.
				if (((WebView) findViewById(R.id.web_view)).canGoBack()) ((WebView) findViewById(R.id.web_view)).goBack();
				else onClick(findViewById(R.id.cancel_button));
				break;
		}
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// Accept stores true and cancel stores false under the passed preference name.
		ApplicationPreferences.putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), view.getId()==R.id.accept_button);
		// Cancelling ends the whole application only when the caller asked for it.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && view.getId()==R.id.cancel_button)
			Main.getInstance().terminate();
		finish();
	}

	public static void show(Context context, String url, String preference_name, int accept_text, int cancel_text, boolean terminate_if_cancelled) {
		// Resource-id form: resolves both button texts to strings and delegates.
		show(context, url, preference_name, context.getString(accept_text), context.getString(cancel_text), terminate_if_cancelled);
	}
	
	public static void show(Context context, String url, String preference_name, int accept_text, int cancel_text) {
		show(context, url, preference_name, accept_text, cancel_text, false);
	}
	
	public static void show(Context context, String url, String preference_name, String accept_text, String cancel_text, boolean terminate_if_cancelled) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_PREFERENCE_NAME, preference_name);
		intent.putExtra(EXTRA_ACCEPT_TEXT, accept_text);
		intent.putExtra(EXTRA_CANCEL_TEXT, cancel_text);
		intent.putExtra(EXTRA_TERMINATE_IF_CANCELLED, terminate_if_cancelled);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void show(Context context, String url, String preference_name, String accept_text, String cancel_text) {
		show(context, url, preference_name, accept_text, cancel_text, false);
	}
	
	public static void show(Context context, String url) {
		Intent intent = new Intent(context, HtmlActivity.class);
		intent.putExtra(EXTRA_URL, url);
		if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}		

}
