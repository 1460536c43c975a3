/*
 * Robolectric tests that drive the lock screen wallpaper flow end to end. Images reach MainService
 * in several ways: shared or opened through SetLockScreenWallpaperActivity, a direct
 * MainService.setLockScreenWallpaper call, an alarm, a screen-off broadcast seen by
 * ScreenOffService, or a boot or update broadcast. Each test starts the service with the intent
 * that was asked for, then waits in waitUntilStopped until the service has stopped itself and the
 * AsyncTask pool is idle. It then idles the main looper so toasts land before the checks. Results
 * are read from the bytes or pixels of KEYGUARD_WALLPAPER, the latest toast, the preferences, and
 * the started services and alarms.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.briravex.cyanogenlockscreenwallpaperchanger.ApplicationPreferences.LockScreenWallpaper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

public class WallpaperTest extends Host {
	/**
	 * The media store: one image, whose file is IMAGE.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so a test can set it before Robolectric creates the provider; query reads it on
		 * every call.
		 */
		static String IMAGE;
		@Override public boolean onCreate() { return (true); }
		/**
		 * Ignores the uri, projection and selection: every query answers one row whose DATA column
		 * is IMAGE, so any uri under this authority resolves to that path.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			cursor.addRow(new Object[] { IMAGE });
			return (cursor);
		}
		@Override public String getType(Uri uri) { return ("image/png"); }
		@Override public Uri insert(Uri uri, ContentValues values) { return (null); }
		@Override public int delete(Uri uri, String selection, String[] arguments) { return (0); }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return (0); }
	}

	/**
	 * Set only by enableAutoReplacement; null in tests that never call it.
	 */
	private File iFolder;

	/**
	 * Zero active threads in the AsyncTask pool means the background work of a run has ended; the
	 * cast relies on that executor being a ThreadPoolExecutor.
	 */
	private static boolean tasksDone() {
		return (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	/**
	 * Starts MainService as the system does, and waits until it has stopped itself and its root
	 * connection is over.
	 */
	private static ServiceController<MainService> run(Intent intent) throws Exception {
		// startCommand(0, 1) gives flags 0 and start id 1.
		return (waitUntilStopped(Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1)));
	}

	private static ServiceController<MainService> waitUntilStopped(ServiceController<MainService> service) throws Exception {
		// Being stopped alone is not enough, since pool work can still be running after stopSelf;
		// both conditions must hold.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf() && tasksDone());
		// Runs what the finished tasks posted to the main thread, such as toasts, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return (service);
	}

	/**
	 * Opens the app with the intent, as a shared or opened image, and returns the start it asks
	 * of MainService.
	 */
	private Intent open(Intent intent) throws Exception {
		final android.app.Activity activity = Robolectric.buildActivity(SetLockScreenWallpaperActivity.class, intent).setup().get();
		// Waiting for the activity to finish ensures it has already decided whether to start
		// MainService. getNextStartedService then gives null when nothing was started.
		waitFor(activity::isFinishing);
		return (shadowOf(app).getNextStartedService());
	}

	private void enableAutoReplacement() throws Exception {
		// Alphabetical mode makes the order of a.png then b.png predictable.
		iFolder = new File(app.getFilesDir(), "wallpapers");
		ApplicationPreferences.putBoolean(ApplicationPreferences.LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_KEY, true);
		ApplicationPreferences.putString(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY, iFolder.getPath());
		LockScreenWallpaper.setReplacementMode(ApplicationPreferences.LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_ALPHABETICAL);
	}

	@Test
	public void sharedImageIsScaledToTheScreenIntoTheKeyguardFile() throws Exception {
		File image = image(new File(app.getFilesDir(), "shared.png"), 1000, 800, Color.RED);
		Intent start = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
		run(start);
		assertEquals("Lock screen wallpaper updated", ShadowToast.getTextOfLatestToast());
		Bitmap wallpaper = BitmapFactory.decodeFile(KEYGUARD_WALLPAPER.getPath());
		// The 1000×800 image is fit to a 320-pixel-wide screen keeping its ratio: 800 × 320 / 1000
		// = 256.
		assertEquals(320, wallpaper.getWidth());
		assertEquals(256, wallpaper.getHeight());
		assertEquals(Color.RED, wallpaper.getPixel(100, 100));
	}

	@Test
	public void openedMediaImageIsSetWhileAnUnknownUriIsRefused() throws Exception {
		MediaProvider.IMAGE = image(new File(app.getFilesDir(), "media.png"), 10, 10, Color.GREEN).getPath();
		// Registered under the authority "media", which the content uri below names.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Intent start = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media/7")));
		assertEquals(MainService.class.getName(), start.getComponent().getClassName());
		run(start);
		// Equal bytes show the small opened image is copied unchanged, not re-encoded.
		assertArrayEquals(Files.readAllBytes(new File(MediaProvider.IMAGE).toPath()), Files.readAllBytes(KEYGUARD_WALLPAPER.toPath()));
		// An https uri has no file behind it, so the activity starts no service and shows a toast
		// instead.
		assertNull(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/image.png"))));
		assertEquals("The image's file can't be obtained", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondStartWhileUpdatingIsBypassed() throws Exception {
		File image = image(new File(app.getFilesDir(), "shared.png"), 10, 10, Color.RED);
		MainService.setLockScreenWallpaper(app, image.getPath());
		Intent start = shadowOf(app).getNextStartedService();
		// A second start with start id 2 arrives before the first run ends; one toast in all shows
		// the second did no second update.
		waitUntilStopped(Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).startCommand(0, 2));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void dueReplacementTakesTheNextImageAndSetsTheNextAlarm() throws Exception {
		enableAutoReplacement();
		File a = image(new File(iFolder, "a.png"), 10, 10, Color.RED);
		File b = image(new File(iFolder, "b.png"), 10, 10, Color.BLUE);
		// With a.png marked as the last one used, the next alphabetical image is b.png.
		ApplicationPreferences.putString(ApplicationPreferences.LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_PATHNAME_KEY, a.getPath());
		ServiceController<MainService> service = run(new Intent(app, MainService.class));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(KEYGUARD_WALLPAPER.toPath()));
		assertEquals(b.getPath(), LockScreenWallpaper.getLastReplacementPathname());
		// The replacement time was recorded within the last minute.
		assertTrue(System.currentTimeMillis() - LockScreenWallpaper.getLastReplacementTime() < 60000);
		// An automatic replacement shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		service.destroy();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 3500000 ms is just under an hour, so the next alarm is set about an hour ahead of now.
		assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime() + 3500000);
		// Firing the alarm's PendingIntent must start MainService with an action ending in
		// ON_ALARM.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent fired = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), fired.getComponent().getClassName());
		assertTrue(fired.getAction().endsWith(".ON_ALARM"));
	}

	/**
	 * Disabled, not due yet and without a folder, MainService stops at once, asking no root.
	 */
	@Test
	public void serviceStopsWithoutWorkWhenDisabledNotDueOrWithoutFolder() throws Exception {
		// The preferences carry over between passes: pass 0 has the defaults, pass 1 enables
		// replacement with a folder and an image, and pass 2 removes the time and the folder.
		for (int state = 0 ; state < 3 ; state++) {
			if (state == 1) {
				enableAutoReplacement();
				image(new File(iFolder, "a.png"), 10, 10, Color.RED);
				LockScreenWallpaper.setLastReplacement(null);
			} else if (state == 2) {
				ApplicationPreferences.removeKey(ApplicationPreferences.LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_TIME_KEY);
				ApplicationPreferences.removeKey(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY);
			}
			// Checked right after startCommand with no waiting, so each stop here must happen
			// before startCommand returns.
			MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
		// No task ran and the keyguard file was never written.
		assertTrue(tasksDone());
		assertTrue(! KEYGUARD_WALLPAPER.exists());
	}

	@Test
	public void shellErrorOutputCountsAsFailure() throws Exception {
		// A plain file in place of the keyguard file's parent folder makes the write fail.
		File users = KEYGUARD_WALLPAPER.getParentFile();
		users.delete();
		users.createNewFile();
		try {
			MainService.setLockScreenWallpaper(app, image(new File(app.getFilesDir(), "shared.png"), 10, 10, Color.RED).getPath());
			run(shadowOf(app).getNextStartedService());
			assertEquals("The lock screen wallpaper can't be updated", ShadowToast.getTextOfLatestToast());
		} finally {
			// Removes the plain file even when an assertion fails.
			users.delete();
		}
	}

	@Test
	public void eachScreenOffPutsTheNextImageInTheKeyguardFile() throws Exception {
		enableAutoReplacement();
		// With this on, each ACTION_SCREEN_OFF makes ScreenOffService start MainService.
		LockScreenWallpaper.setReplacingEachTimeScreenTurnsOff(true);
		ServiceController<ScreenOffService> service = Robolectric.buildService(ScreenOffService.class).create();
		// The images are made one per pass: the first screen-off finds only a.png, the second
		// moves on to b.png.
		for (File image : new File[] { image(new File(iFolder, "a.png"), 10, 10, Color.RED), image(new File(iFolder, "b.png"), 10, 10, Color.BLUE) }) {
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			shadowOf(Looper.getMainLooper()).idle();
			run(shadowOf(app).getNextStartedService());
			assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(KEYGUARD_WALLPAPER.toPath()));
		}
		// Once ScreenOffService is destroyed, a screen-off starts nothing.
		service.destroy();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void bootAndUpdateStartTheServicesThePreferencesAskFor() throws Exception {
		enableAutoReplacement();
		LockScreenWallpaper.setReplacingEachTimeScreenTurnsOff(true);
		// Boot and package replacement each start ScreenOffService first, then MainService, in
		// that order.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED }) {
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ScreenOffService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		}
		// With both options off, a boot starts no service.
		ApplicationPreferences.putBoolean(ApplicationPreferences.LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_KEY, false);
		LockScreenWallpaper.setReplacingEachTimeScreenTurnsOff(false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
