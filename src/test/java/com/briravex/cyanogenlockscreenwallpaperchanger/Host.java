package com.briravex.cyanogenlockscreenwallpaperchanger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Robolectric as the host: the app runs with Main as the application, on its own manifest,
 * resources and assets; root comes from the device stand-in (stubs/device) first on PATH.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {
	protected static final File DEVICE_DATA = new File(System.getenv("DEVICE_DATA"));
	protected static final File KEYGUARD_WALLPAPER = new File(DEVICE_DATA, "system/users/0/keyguard_wallpaper");

	protected Main app;

	@Before
	public void resetDevice() {
		app = (Main) RuntimeEnvironment.getApplication();
		new File(DEVICE_DATA, "su-denied").delete();
		KEYGUARD_WALLPAPER.delete();
	}

	/**
	 * Runs the main looper until the condition holds, while background tasks go on.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000 ; System.currentTimeMillis() < end ; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
		}
		fail("Timed out");
	}

	/**
	 * Launches the settings screen, with cookies consent given.
	 */
	protected ActivityController<PreferencesActivity> launchSettings() throws Exception {
		AdsUtilities.setCookiesConsentObtained(app);
		return (launch());
	}

	/**
	 * Launches the settings screen, once its root connection is over.
	 */
	protected static ActivityController<PreferencesActivity> launch() throws Exception {
		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		waitForRoot(controller.get());
		return (controller);
	}

	protected static void waitForRoot(PreferencesActivity activity) throws Exception {
		waitFor(() -> ! activity.getShellProcess().isConnecting());
	}

	protected static PreferenceFragment fragment(PreferencesActivity activity) {
		return ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag(activity.getCurrentFragmentName()));
	}

	/**
	 * Taps the settings entry with that key, as a user does in the list.
	 */
	protected static void click(PreferencesActivity activity, String key) {
		ListView list = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0 ; i < adapter.getCount() ; i++) {
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("No entry " + key);
	}

	protected static File image(File file, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream output = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		return (file);
	}
}
