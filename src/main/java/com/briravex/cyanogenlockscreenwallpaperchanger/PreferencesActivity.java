/*
 * Hosts the app's preference screens as fragments stacked on the fragment back stack inside the
 * list container, and sets up the action bar, status bar colour and ads on creation. Each fragment
 * is added with its class name as both its tag and its back stack entry name, so the top entry's
 * name finds the visible fragment. Menu items and activity results this activity does not handle
 * go to that fragment. Leaving the screen re-evaluates which background services run, and a static
 * helper shows the registration dialog from any activity.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends RootActivity {
	public static final String EXTRA_SETTINGS_TYPE = "type";
	public static final String EXTRA_SETTINGS_TYPE_CALENDAR_NOTIFICATION_PREFERENCES = "calendar-notification-preferences";
	
	@Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.preferences);
        PreferenceFragment fragment = new MainPreferencesFragment();
        // The root fragment goes on the back stack too, so onBackPressed sees a count of 1 on the
        // main screen. A recreated activity gets its back stack back from the saved state.
        if (saved_instance_state == null) getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
    	AdsUtilities.destroyAds(this);
		super.onDestroy();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		initialize();
    }

    @Override
	protected void onPause() {
		// Runs on every pause, so preference changes made on these screens start or stop the
		// screen-off service and start the main service before the user leaves.
		ScreenOffService.setServiceRunState(this);
		MainService.startService(this);
		super.onPause();
	}

    private void initialize() {
    	Main.getInstance().checkRunnable(this);
    }
    
	/**
	 * Returns the top back stack entry's name, which equals the tag its fragment was added with.
	 * It needs at least one entry, which the root fragment provides.
	 */
	public String getCurrentFragmentName() {
		return(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName());
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_preferences, menu);
        // The buy item is shown only when a pro version can be bought and has not already been
        // paid for.
        menu.findItem(R.id.buy_it).setVisible(Main.getInstance().canBuyProVersion() && !Main.getInstance().hasPayedFor());
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The up arrow behaves exactly like back: it pops one nested screen, or leaves the
	        	// activity from the main one.
	        	getActivity().onBackPressed();
	        	break;
	        case R.id.info:
				Main.getInstance().showIntroduction(this);
				break;
			case R.id.buy_it:
				Main.getInstance().buyProVersion(this);
				break;
	        default:
				// Items this activity does not know belong to the visible fragment's own menu,
				// which is found by using its back stack name as the tag.
				getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
				break;
	    }
        return true;
    }

	public PreferencesActivity getActivity() {
		return(this);
	}
    
	@Override
	public void onBackPressed() {
		// With only the root fragment left, popping it would leave an empty container, so the
		// activity handles back itself instead.
		if (getFragmentManager().getBackStackEntryCount() == 1) super.onBackPressed();
		else getFragmentManager().popBackStack();
	}
	
	public void buyProVersion() {
		Main.getInstance().buyProVersion(this);
	}
	
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {
		// Main gets the result first; only when it reports that it did not handle the result is it
		// passed to the visible fragment.
		if (!Main.getInstance().onActivityResult(request_code, result_code, intent))
			getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(request_code, result_code, intent);
	}
	
	/**
	 * Usable from any activity. When terminate_on_dismiss is true, the dialog cannot be cancelled
	 * with back or outside taps, and Cancel finishes the calling activity, so the user must either
	 * register or leave.
	 */
	public static void onPromoCodeEnterRequired(final Activity activity, final boolean terminate_on_dismiss) {
		RegistrationDialog dialog = new RegistrationDialog(activity);
		dialog.setTitle(R.string.registration);
		if (terminate_on_dismiss) dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The account and key are stored in preferences first; the validity check that
				// follows takes no arguments.
				ApplicationPreferences.putString("pro-account", ((RegistrationDialog)dialog).getAccount());
		        ApplicationPreferences.putString("pro-key", ((RegistrationDialog)dialog).getKey());
		        boolean is_registration_key_valid = Main.getInstance().isRegistrationKeyValid();
		        Toast.makeText(activity, is_registration_key_valid ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
		        // An invalid key keeps the dialog open so the user can correct it, because this
		        // dialog's positive button does not dismiss on its own.
		        if (is_registration_key_valid) {
		        	dialog.dismiss();
		        	// After a valid key, a preferences activity is recreated so that its screens
		        	// and menu are built again.
		        	if (activity instanceof PreferencesActivity) activity.recreate();
		        }
			}
        });
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (terminate_on_dismiss) activity.finish();
			}
        });
        dialog.show();
	}
}
