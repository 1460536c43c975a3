/*
 * Exercises the folder picker opened from the settings screen: going into and out of folders,
 * saving or cancelling, a folder that vanished, and creating a new one. Before each test,
 * openFromSettings builds a small storage tree, launches settings, taps the folder entry and
 * builds the picker from the intent settings started. It then waits until the root is shown.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.dialogs.MultiEditTextDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class FolderSelectionTest extends Host {
	/**
	 * The settings key of the folder entry, also used to read the stored folder back.
	 */
	private static final String FOLDER = "lockscreen-wallpapers-folder";

	private String iRoot;
	private PreferencesActivity iSettings;
	private ShadowActivity.IntentForResult iRequest;
	private FolderSelectionActivity iActivity;

	/**
	 * Opens the folder selection from the settings, on a storage root holding a/b and c.
	 */
	@Before
	public void openFromSettings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path is canonical, so it matches the full path the picker shows character for
		// character.
		File root = Environment.getExternalStorageDirectory().getCanonicalFile();
		new File(root, "a/b").mkdirs();
		new File(root, "c").mkdirs();
		iRoot = root.getPath();
		iSettings = launchSettings().get();
		click(iSettings, FOLDER);
		// Results below are delivered against this request, so settings takes them as answers to
		// its own request.
		iRequest = shadowOf(iSettings).getNextStartedActivityForResult();
		iActivity = Robolectric.buildActivity(FolderSelectionActivity.class, iRequest.intent).setup().get();
		// waitFor keeps idling the main looper, so the picker can finish showing the root before
		// any test taps a row.
		waitForFolder(iRoot);
	}

	private void waitForFolder(final String folder) throws Exception {
		waitFor(() -> folder.equals(((TextView) iActivity.findViewById(R.id.folder_name)).getText().toString()));
	}

	private void tap(String name) {
		ListView list = (ListView) iActivity.findViewById(R.id.list);
		// Rows are maps whose "key" entry is the name shown, and a row whose key matches is
		// clicked by its position.
		for (int i = 0 ; i < list.getAdapter().getCount() ; i++)
			if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("key"))) list.performItemClick(null, i, i);
	}

	private void menu(int item_id) {
		// The activity fills a RoboMenu itself, so item ids resolve as they do in its real options
		// menu.
		Menu menu = new RoboMenu(iActivity);
		iActivity.onCreateOptionsMenu(menu);
		iActivity.onOptionsItemSelected(menu.findItem(item_id));
	}

	@Test
	public void savedFolderIsStoredAndSummarizedWhileCancelKeepsIt() throws Exception {
		tap("a");
		waitForFolder(iRoot + "/a");
		menu(R.id.save);
		assertTrue(iActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(iActivity).getResultCode());
		// The picker's result is handed to settings through its shadow, as the system would
		// deliver it when the picker finishes.
		shadowOf(iSettings).receiveResult(iRequest.intent, Activity.RESULT_OK, shadowOf(iActivity).getResultIntent());
		assertEquals(iRoot + "/a", ApplicationPreferences.getString(FOLDER, null));
		assertEquals(iRoot + "/a", fragment(iSettings).findPreference(FOLDER).getSummary());
		// A cancelled answer carries no intent, and the stored folder stays as it was.
		shadowOf(iSettings).receiveResult(iRequest.intent, Activity.RESULT_CANCELED, null);
		assertEquals(iRoot + "/a", ApplicationPreferences.getString(FOLDER, null));
	}

	@Test
	public void upThenBackLeavesTheFolderAbove() throws Exception {
		tap("a");
		waitForFolder(iRoot + "/a");
		tap("b");
		waitForFolder(iRoot + "/a/b");
		// Tapping ".." goes up one level. Back then goes up again, and back on the root finishes
		// the picker.
		tap("..");
		waitForFolder(iRoot + "/a");
		iActivity.onBackPressed();
		waitForFolder(iRoot);
		iActivity.onBackPressed();
		assertTrue(iActivity.isFinishing());
	}

	@Test
	public void removedFolderIsNeitherShownNorSaved() throws Exception {
		// The folder is deleted after the root was listed, so its row is still there to tap, and
		// the picker must notice that it is gone.
		new File(iRoot, "c").delete();
		tap("c");
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.folder_dont_exists)));
		waitForFolder(iRoot);
		// After the toast the picker stays on the root, so saving returns the root path.
		menu(R.id.save);
		assertEquals(iRoot, shadowOf(iActivity).getResultIntent().getStringExtra(FolderSelectionActivity.SELECTED_PATH));
	}

	@Test
	public void createdFolderNameIsCheckedAgainstTheRegexp() throws Exception {
		// The first name holds a space and is refused. The second, with an underscore, is accepted
		// and opened.
		for (String name : new String[] { "new folder", "new_folder" }) {
			menu(R.id.mkdir);
			MultiEditTextDialog dialog = (MultiEditTextDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.name_1)).setText(name);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling lets the dialog's click handler and its toast run before the next round.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(new File(iRoot, "new folder").exists());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.only_letters_and_numbers_are_supported_for_the_folder_name)));
		assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
		waitForFolder(iRoot + "/new_folder");
		assertTrue(new File(iRoot, "new_folder").isDirectory());
	}
}
