/*
 * Builds the settings screen from a preferences resource and routes clicks on its entries to
 * dialogs, an activity or a view intent. Chosen values are written through the lock-screen
 * wallpaper preferences, and the matching entry's summary is refreshed right after. The host
 * activity owns the root shell connection. The fragment registers itself as that activity's
 * root-permission listener on create, asks it to connect while preferences are initialized, and
 * clears the listener on destroy. Root results switch the root entry on and off: it is disabled at
 * start, while a connection is requested and after a grant, and is enabled again only after a
 * denial so the user can retry.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.briravex.cyanogenlockscreenwallpaperchanger.ApplicationPreferences.LockScreenWallpaper;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StorageUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	/**
	 * Keys of entries handled only by this fragment; the wallpaper setting keys come from
	 * ApplicationPreferences.
	 */
	private static final String GOT_ROOT_PRIVILEGES_KEY = "got-root-privileges";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String APP_VERSION_KEY = "app-version";
	
	/**
	 * Request code passed to startActivityForResult for the folder picker and matched again in
	 * onActivityResult.
	 */
	private static final int LOCKSCREEN_WALLPAPER_FOLDER_SELECTION_ACTIVITY = 1001;

	/**
	 * Bounds handed to the interval dialog; the value picked there stays between 1 and 60 for
	 * whichever interval type is chosen.
	 */
	private static final int LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_MIN = 1;
	private static final int LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_MAX = 60;
	
	/**
	 * Counts clicks on the version entry. Every 7th click (7, 14, 21...) opens the promo prompt
	 * for users who have not paid. The count lives in this instance, so it restarts from zero when
	 * the fragment is recreated.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
	private int iAppVersionKeyClicks = 0;
	
	@Override
	public void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		// The resource must be loaded first, since findPreference returns null for keys not yet
		// added and every call in initializePreferences dereferences its result. The listener is
		// registered on the activity after initializePreferences has already asked it to connect.
		addPreferencesFromResource(R.xml.main_preferences);
		initializePreferences();
		((PreferencesActivity) getActivity()).setListener(this);
	}

	/**
	 * Clears the listener so the activity no longer holds a reference to this fragment once it is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		((PreferencesActivity) getActivity()).setListener(null);
		super.onDestroy();
	}
	
	private void initializePreferences() {
		findPreference(GOT_ROOT_PRIVILEGES_KEY).setOnPreferenceClickListener(this);
		// Disabled until a denial arrives; the connection itself is requested at the end of this
		// method.
		findPreference(GOT_ROOT_PRIVILEGES_KEY).setEnabled(false);
		// Only the auto-replacement switch uses a change listener; the other entries open dialogs
		// on click and save their values themselves.
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_KEY).setOnPreferenceChangeListener(this);
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY).setOnPreferenceClickListener(this);
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_KEY).setOnPreferenceClickListener(this);
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_KEY).setOnPreferenceClickListener(this);
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_KEY).setOnPreferenceClickListener(this);
		findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
		findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
		findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
		// For pro users, the word is appended to whatever summary the resource already defines.
		if (Main.getInstance().canUseProFeatures()) findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
		findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
		// Summaries are computed from the stored values, so they reflect the saved settings when
		// the screen opens.
		setLockscreenWallpaperFolderSummary();
		setLockscreenWallpaperReplacementSupportedFileExtensionsSummary();
		setLockscreenWallpaperReplacementIntervalSummary();
		setLockscreenWallpaperNextImageSelectionModeSummary();
		((PreferencesActivity) getActivity()).connect();
	}

	/**
	 * With no folder stored yet, the entry shows the generic hint text instead of a path.
	 */
	private void setLockscreenWallpaperFolderSummary() {
		String folder = LockScreenWallpaper.getReplacementsFolder();
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY).setSummary(folder == null ? getString(R.string.lockscreen_wallpapers_folder_summary) : folder);
	}
	
	/**
	 * The stored extensions, or the defaults when none are stored, are joined using the middle and
	 * last separator resources and inserted into the summary template.
	 */
	private void setLockscreenWallpaperReplacementSupportedFileExtensionsSummary() {
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_KEY).setSummary(
				getString(
						R.string.lockscreen_wallpaper_replacement_supported_file_extensions_summary,
						StringUtilities.join(
								ApplicationPreferences.getStrings(
										ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_KEY,
										ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_DEFAULT),
										getString(R.string.strings_middle_separator),
										getString(R.string.strings_last_separator))));
	}

	/**
	 * The each-time-screen-turns-off mode takes precedence, so the interval description only
	 * appears when that mode is off.
	 */
	private void setLockscreenWallpaperReplacementIntervalSummary() {
		if (LockScreenWallpaper.isReplacingEachTimeScreenTurnsOff()) findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_KEY).setSummary(getString(R.string.lockscreen_wallpaper_replacement_each_time_screen_turns_off));
		else findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_KEY).setSummary(getString(R.string.lockscreen_wallpaper_replacement_interval_summary, LockScreenWallpaper.getReplacementIntervalDescription()));
	}

	private void setLockscreenWallpaperNextImageSelectionModeSummary() {
		findPreference(ApplicationPreferences.LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_KEY).setSummary(LockScreenWallpaper.getReplacementModeDescription());
	}

	/**
	 * Dispatches on the clicked entry's key. It returns false, so the framework's default click
	 * handling still runs after these actions.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (GOT_ROOT_PRIVILEGES_KEY.equals(preference.getKey())) {
			// Guard against starting a second connection while one is already pending or open.
			if (((PreferencesActivity) getActivity()).isConnectedOrConnecting() == false) {
				preference.setEnabled(false);
				((PreferencesActivity) getActivity()).connect();
			}
		} else if (ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY.equals(preference.getKey())) {
			try {
				Intent intent = new Intent(getActivity(), FolderSelectionActivity.class);
				// The picker opens at the stored folder, or gets a null start path when none is
				// stored.
				intent.putExtra(FolderSelectionActivity.START_PATH, ApplicationPreferences.getString(preference.getKey(), null));
				// Browsing is limited to the available mount points. New folder names must consist
				// only of ASCII letters, digits, underscores and hyphens.
				intent.putStringArrayListExtra(FolderSelectionActivity.ROOT_FOLDERS, StorageUtilities.getAvailableMountPoints(true));
				intent.putExtra(FolderSelectionActivity.FOLDER_NAME_REGEXP, "^[a-zA-Z0-9_\\-]+$");
				intent.putExtra(FolderSelectionActivity.FOLDER_NAME_ERROR_MESSAGE, getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name));
				// Started through the activity, so the result is delivered to the activity with
				// this request code.
				getActivity().startActivityForResult(intent, LOCKSCREEN_WALLPAPER_FOLDER_SELECTION_ACTIVITY);
			} catch (Exception e) { LogUtilities.show(this, e); }
		} else if (ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_KEY.equals(preference.getKey())) {
			final Set<String> supported_file_extensions = LockScreenWallpaper.getReplacementSupportedFileExtensions();
			Set<String> all_file_extensions = LockScreenWallpaper.getAllSupportedFileExtensions();
			// Every known extension serves as both label and value, and the currently enabled ones
			// are preselected.
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), new ArrayList<String>(all_file_extensions), new ArrayList<String>(all_file_extensions), new ArrayList<String>(supported_file_extensions), false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A fresh set is built from the selection; a null selection saves an empty
					// set.
					Set<String> supported_file_extensions = new HashSet<String>();
					List<String> selection = ((ListSelectionDialog) dialog).getSelection();
					if (selection != null) for (String selected_value : selection) supported_file_extensions.add(selected_value);
					LockScreenWallpaper.setReplacementSupportedFileExtensions(supported_file_extensions);
					setLockscreenWallpaperReplacementSupportedFileExtensionsSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (ApplicationPreferences.LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_KEY.equals(preference.getKey())) {
			// The two array entries seed the dialog: the first sits before the min/max bounds and
			// the second after the interval type list.
			int[] values = LockScreenWallpaper.getReplacementIntervalForEdition();
			SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.lockscreen_wallpaper_replacement_interval_description), values[0], LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_MIN, LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_MAX, LockScreenWallpaper.getReplacementIntervalTypes(), values[1], true, getString(R.string.lockscreen_wallpaper_replacement_each_time_screen_turns_off), LockScreenWallpaper.isReplacingEachTimeScreenTurnsOff());
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The checkbox state and the interval are both saved, so the interval value is
					// kept even when the each-time-off mode is checked.
					LockScreenWallpaper.setReplacingEachTimeScreenTurnsOff(((SelectTimeIntervalDialog) dialog).isChecked());
					LockScreenWallpaper.setReplacementInterval(((SelectTimeIntervalDialog) dialog).getValue(), ((SelectTimeIntervalDialog) dialog).getType());
					setLockscreenWallpaperReplacementIntervalSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (ApplicationPreferences.LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_KEY.equals(preference.getKey())) {
			// Single-choice list: mode descriptions as labels, mode values as values, and the
			// current mode preselected.
			ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(), LockScreenWallpaper.getReplacementModesDescriptions(), LockScreenWallpaper.getReplacementModes(), LockScreenWallpaper.getReplacementMode());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LockScreenWallpaper.setReplacementMode(((ListSelectionDialog) dialog).getSelected());
					setLockscreenWallpaperNextImageSelectionModeSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
			// NEW_TASK lets the viewer open as its own task, separate from this settings screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(intent);
		} else if (CHANGELOG_KEY.equals(preference.getKey())) {
			// The asset name is resolved per locale before it is turned into an asset URL.
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (FREE_SOFTWARE_LICENSES_KEY.equals(preference.getKey())) {
			HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(preference.getTitle());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (APP_VERSION_KEY.equals(preference.getKey())) {
			// The check uses a modulo rather than a reset, so each further block of 7 clicks
			// prompts again.
			iAppVersionKeyClicks++;
			if (((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0) && (Main.getInstance().hasPayedFor() == false))
				PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
		}
		return(false);
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object new_value) {
		// The new value is written explicitly. Returning true also lets the switch update its own
		// state.
		if (ApplicationPreferences.LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_KEY.equals(preference.getKey())) ApplicationPreferences.putBoolean(preference.getKey(), (Boolean) new_value);
		return(true);
    }

	@Override
	public void onActivityResult(int request_code, int result_code, Intent intent) {
		// Only successful picker results are applied; a cancelled picker leaves the stored folder
		// and summary untouched.
		if (result_code == Activity.RESULT_OK) {
			if (request_code == LOCKSCREEN_WALLPAPER_FOLDER_SELECTION_ACTIVITY) {
				ApplicationPreferences.putString(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY, intent.getStringExtra(FolderSelectionActivity.SELECTED_PATH));
				setLockscreenWallpaperFolderSummary();
			}
		}
	}

	@Override
	public void onRootPermissionsGranted(ShellProcess shell_process) {
		// After a grant the entry is disabled, because there is nothing left to retry.
		Toast.makeText(getActivity(), R.string.root_privileges_adquired, Toast.LENGTH_SHORT).show();
		findPreference(GOT_ROOT_PRIVILEGES_KEY).setEnabled(false);
	}

	@Override
	public void onRootPermissionsDenied() {
		// Re-enabling the entry lets a click in onPreferenceClick request the connection again.
		Toast.makeText(getActivity(), R.string.cant_adquire_root_privileges, Toast.LENGTH_SHORT).show();
		findPreference(GOT_ROOT_PRIVILEGES_KEY).setEnabled(true);
	}

}
