/*
 * Drives the settings screen end to end. Each entry's dialog stores its choice in
 * ApplicationPreferences and updates the entry's summary. The cookies consent page gates the
 * screen, and leaving the screen starts or stops the services. The root, registration and purchase
 * answers change what is offered. Helpers tap an entry, pick a row in its list dialog and press
 * Accept, idling the main looper so each result lands before it is asserted.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.briravex.cyanogenlockscreenwallpaperchanger.ApplicationPreferences.LockScreenWallpaper;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class SettingsTest extends Host {
	/**
	 * Preference keys of the entries under test, matching the keys the settings screen stores them
	 * under.
	 */
	private static final String EXTENSIONS = "lockscreen-wallpaper-replacement-supported-file-extensions";
	private static final String INTERVAL = "lockscreen-wallpaper-replacement-interval";
	private static final String MODE = "lockscreen-wallpaper-next-image-selection-mode";

	private static CharSequence summary(PreferencesActivity activity, String key) {
		return (fragment(activity).findPreference(key).getSummary());
	}

	/**
	 * Each call builds a fresh menu from the activity, so item visibility reflects the current
	 * paid state.
	 */
	private static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return (menu);
	}

	/**
	 * Taps the entry, then the row of its list dialog that shows the caption, then Accept.
	 */
	private static void choose(PreferencesActivity activity, String key, String caption) {
		click(activity, key);
		ListSelectionDialog dialog = (ListSelectionDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0 ; i < adapter.getCount() ; i++) {
			// Rows are built straight from the adapter, so every row is checked whether or not it
			// is laid out; clicking a matching row selects or toggles it.
			View row = adapter.getView(i, null, list);
			if (caption.equals(((TextView) row.findViewById(R.id.description)).getText().toString())) row.performClick();
		}
		accept(dialog);
	}

	private static void accept(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after Accept runs the dialog's posted callbacks, so the stored value and the
		// summary are updated before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openShowsSettingsWithSummariesAndMenu() throws Exception {
		PreferencesActivity activity = launchSettings().get();
		// The defaults are no folder, .jpg and .png in either order, a one-hour interval and
		// random mode. An unpaid user is offered both info and buy.
		assertEquals("Choose the folder that holds the images", summary(activity, "lockscreen-wallpapers-folder"));
		assertTrue(summary(activity, EXTENSIONS).toString().matches("Images ending in (\\.jpg and \\.png|\\.png and \\.jpg)"));
		assertEquals("Every 1 hour", summary(activity, INTERVAL));
		assertEquals("Random", summary(activity, MODE));
		Menu menu = menu(activity);
		assertTrue(menu.findItem(R.id.info).isVisible());
		assertTrue(menu.findItem(R.id.buy_it).isVisible());
	}

	@Test
	public void recreatedSettingsCloseWithOneBack() throws Exception {
		// recreate rebuilds the activity, which connects to root again, so the test waits for that
		// before a single back press must finish it.
		ActivityController<PreferencesActivity> settings = launchSettings().recreate();
		waitForRoot(settings.get());
		settings.get().onBackPressed();
		assertTrue(settings.get().isFinishing());
	}

	@Test
	public void consentPageOpensWithoutConsentAndAcceptStoresIt() throws Exception {
		// launch gives no consent, so the screen starts HtmlActivity on the cookies policy asset.
		PreferencesActivity activity = launch().get();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("file:///android_asset/cookies_policy.html", page.getStringExtra(HtmlActivity.EXTRA_URL));
		assertNotNull(app.getAssets().open("cookies_policy.html"));
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
		assertEquals("Accept", ((TextView) html.findViewById(R.id.accept_button)).getText().toString());
		// Accepting stores the consent and closes the page.
		html.findViewById(R.id.accept_button).performClick();
		assertTrue(AdsUtilities.isCookiesConsentObtained(app));
		assertTrue(html.isFinishing());
	}

	@Test
	public void exitOnConsentPageClosesSettingsAndNextLaunchAsksAgain() throws Exception {
		ActivityController<PreferencesActivity> settings = launch();
		Intent page = shadowOf(settings.get()).getNextStartedActivity();
		// Settings is paused and stopped while the page is in front of it.
		settings.pause().stop();
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
		// Back leaves the page without consent. On resume settings finishes through
		// Main.checkRunnable's terminated branch, which also clears the flag, so the fresh launch
		// below is shown the consent page again.
		html.onBackPressed();
		assertTrue(html.isFinishing());
		assertFalse(AdsUtilities.isCookiesConsentObtained(app));
		settings.restart().resume();
		assertTrue(settings.get().isFinishing());
		Intent page_again = shadowOf(launch().get()).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), page_again.getComponent().getClassName());
	}

	@Test
	public void autoReplacementSwitchIsStoredAndLeavingStartsOrStopsServices() throws Exception {
		ActivityController<PreferencesActivity> settings = launchSettings();
		// With replacement on each screen-off, turning auto replacement on makes leaving settings
		// start ScreenOffService and then MainService, in that order.
		LockScreenWallpaper.setReplacingEachTimeScreenTurnsOff(true);
		click(settings.get(), "lockscreen-wallpaper-auto-replacement");
		assertTrue(LockScreenWallpaper.isAutoReplaceEnabled());
		settings.pause();
		assertEquals(ScreenOffService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		settings.resume();
		// Turning it off with screen-off mode off stops ScreenOffService and starts no service.
		LockScreenWallpaper.setReplacingEachTimeScreenTurnsOff(false);
		click(settings.get(), "lockscreen-wallpaper-auto-replacement");
		assertFalse(LockScreenWallpaper.isAutoReplaceEnabled());
		settings.pause();
		assertEquals(ScreenOffService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void checkedExtensionsAreStoredAndSummarized() throws Exception {
		PreferencesActivity activity = launchSettings().get();
		// Both extensions start checked, so tapping .jpg unchecks it and leaves only .png.
		choose(activity, EXTENSIONS, ".jpg");
		assertEquals(Collections.singleton(".png"), LockScreenWallpaper.getReplacementSupportedFileExtensions());
		assertEquals("Images ending in .png", summary(activity, EXTENSIONS));
	}

	@Test
	public void extensionsDialogRefusesAnEmptySelection() throws Exception {
		// With an empty set stored, no row is checked and Accept starts disabled. Checking the
		// first row enables Accept and unchecking it disables it again, so an empty set can't be
		// accepted.
		LockScreenWallpaper.setReplacementSupportedFileExtensions(new HashSet<String>());
		PreferencesActivity activity = launchSettings().get();
		click(activity, EXTENSIONS);
		ListSelectionDialog dialog = (ListSelectionDialog) ShadowAlertDialog.getLatestAlertDialog();
		Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(accept.isEnabled());
		ListView list = (ListView) dialog.findViewById(R.id.list);
		CheckBox check = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check);
		check.performClick();
		assertTrue(accept.isEnabled());
		check.performClick();
		assertFalse(accept.isEnabled());
	}

	@Test
	public void extensionsSummaryJoinsWithMiddleAndLastSeparators() throws Exception {
		// With three extensions, ", " goes between the first two and " and " before the last; the
		// pattern accepts them in any order.
		LockScreenWallpaper.setReplacementSupportedFileExtensions(new HashSet<String>(Arrays.asList(".jpg", ".png", ".gif")));
		assertTrue(summary(launchSettings().get(), EXTENSIONS).toString().matches("Images ending in \\.\\w+, \\.\\w+ and \\.\\w+"));
	}

	@Test
	public void intervalIsStoredInMinutesOrAsEachTimeTheScreenTurnsOff() throws Exception {
		PreferencesActivity activity = launchSettings().get();
		click(activity, INTERVAL);
		SelectTimeIntervalDialog dialog = (SelectTimeIntervalDialog) ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) dialog.findViewById(R.id.value)).setValue(45);
		((Spinner) dialog.findViewById(R.id.type)).setSelection(1);
		accept(dialog);
		// 45 on the picker with type 1, minutes, is stored as 45 × 60000 = 2700000 ms.
		assertEquals(45 * 60000L, LockScreenWallpaper.getReplacementInterval());
		assertEquals("Every 45 minutes", summary(activity, INTERVAL));
		click(activity, INTERVAL);
		dialog = (SelectTimeIntervalDialog) ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
		// The checkbox overrides the number: the interval becomes each screen-off, and the summary
		// says so instead of giving a duration.
		accept(dialog);
		assertTrue(LockScreenWallpaper.isReplacingEachTimeScreenTurnsOff());
		assertEquals("Each time the screen turns off", summary(activity, INTERVAL));
	}

	@Test
	public void nextImageModeIsStoredAndSummarized() throws Exception {
		PreferencesActivity activity = launchSettings().get();
		// The caption shown is "Alphabetical", while the stored value is "alphabetical".
		choose(activity, MODE, "Alphabetical");
		assertEquals("alphabetical", LockScreenWallpaper.getReplacementMode());
		assertEquals("Alphabetical", summary(activity, MODE));
	}

	@Test
	public void rootEntryToastsGrantOrDenialAndIsEnabledOnlyAfterDenial() throws Exception {
		// While su-denied exists in the device data folder, su refuses, so the connection at
		// launch fails and its denial is toasted.
		DEVICE_DATA.mkdirs();
		File denied = new File(DEVICE_DATA, "su-denied");
		denied.createNewFile();
		PreferencesActivity activity = launchSettings().get();
		assertEquals("Root privileges can't be acquired", ShadowToast.getTextOfLatestToast());
		assertTrue(fragment(activity).findPreference("got-root-privileges").isEnabled());
		denied.delete();
		// With the file gone, tapping the still-enabled entry retries. Once connected, the entry
		// is disabled, since root is held.
		click(activity, "got-root-privileges");
		waitForRoot(activity);
		assertEquals("Root privileges acquired", ShadowToast.getTextOfLatestToast());
		assertFalse(fragment(activity).findPreference("got-root-privileges").isEnabled());
	}

	@Test
	public void moreByTheDeveloperOpensTheStoreLink() throws Exception {
		PreferencesActivity activity = launchSettings().get();
		// The entry opens the developer's store page with ACTION_VIEW.
		click(activity, "more-by-ryo-software");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"), intent.getData());
	}

	@Test
	public void changelogAndLicensesShowTheirAssetPages() throws Exception {
		PreferencesActivity activity = launchSettings().get();
		// Each pair is an entry key and its asset path. Each entry shows its page in an
		// HtmlViewerDialog loaded from the asset URL, and the asset must exist.
		for (String[] entry : new String[][] { { "changelog", "changelog.html" }, { "free-software-licenses", "licenses/licenses.html" } }) {
			click(activity, entry[0]);
			HtmlViewerDialog dialog = (HtmlViewerDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("file:///android_asset/" + entry[1], shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl());
			assertNotNull(app.getAssets().open(entry[1]));
		}
	}

	@Test
	public void registrationOpensOnSeventhTapAndRefusesAWrongKey() throws Exception {
		// One Google account exists, so the registration dialog has an account to offer.
		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		PreferencesActivity activity = launchSettings().get();
		// Six taps on the version entry show no dialog, and the seventh opens the registration
		// dialog.
		for (int i = 0 ; i < 6 ; i++) click(activity, "app-version");
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		click(activity, "app-version");
		RegistrationDialog dialog = (RegistrationDialog) ShadowAlertDialog.getLatestAlertDialog();
		Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Accept stays disabled until a key is typed.
		assertFalse(accept.isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("0123456789abcdef");
		assertTrue(accept.isEnabled());
		// Account and key are stored even when wrong, and the dialog stays open. hasPayedFor stays
		// false because billing reports that the key wasn't issued for the account.
		accept.performClick();
		assertEquals("The registration key isn't valid", ShadowToast.getTextOfLatestToast());
		assertEquals("user@example.com", ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, null));
		assertEquals("0123456789abcdef", ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_KEY, null));
		assertTrue(dialog.isShowing());
		assertFalse(app.hasPayedFor());
	}

	@Test
	public void infoShowsIntroductionAndBuyGoesThroughBillingToMain() throws Exception {
		PreferencesActivity activity = launchSettings().get();
		Menu menu = menu(activity);
		activity.onOptionsItemSelected(menu.findItem(R.id.info));
		ShowMessageDialog introduction = (ShowMessageDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.introduction), ((TextView) introduction.findViewById(R.id.description)).getText().toString());
		activity.onOptionsItemSelected(menu.findItem(R.id.buy_it));
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		// The purchase activity finishes at once with its answer, which is handed back to
		// settings. That answer isn't a purchase, so buy stays offered.
		Activity store = Robolectric.buildActivity(InAppBilling.PurchaseActivity.class, purchase.intent).setup().get();
		assertTrue(store.isFinishing());
		shadowOf(activity).receiveResult(purchase.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		assertFalse(app.hasPayedFor());
		assertTrue(menu(activity).findItem(R.id.buy_it).isVisible());
		// A bought answer, which only this test makes, is recorded by Main.
		Intent bought = new Intent(shadowOf(store).getResultIntent()).putExtra(InAppBilling.EXTRA_PURCHASED, true);
		// Main.onActivityResult matches the purchase request code and has billing record the
		// purchase. hasPayedFor then turns true and the buy item hides.
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, bought);
		assertTrue(app.hasPayedFor());
		assertFalse(menu(activity).findItem(R.id.buy_it).isVisible());
	}

	@Test
	public void bannerShowsForUnpaidUsersWithConsentOnly() throws Exception {
		// The banner shows for an unpaid user who gave consent. Clearing consent and launching
		// again hides it.
		assertEquals(View.VISIBLE, launchSettings().get().findViewById(R.id.ads).getVisibility());
		ApplicationPreferences.putBoolean("cookies-consent-obtained", false);
		assertEquals(View.GONE, launch().get().findViewById(R.id.ads).getVisibility());
	}
}
