/*
 * Checks the lock screen wallpaper preferences: how the replacement interval is stored, edited and
 * described, and how the next image is picked from the chosen folder by name and by extension. It
 * runs inside the app through Host.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briravex.cyanogenlockscreenwallpaperchanger.ApplicationPreferences.LockScreenWallpaper;

import org.junit.Test;

import java.io.File;
import java.util.Collections;

public class ApplicationPreferencesTest extends Host {
	@Test
	public void intervalIsEditedAndDescribedInWholeHoursElseMinutes() {
		// The second argument picks the unit, 0 for hours and 1 for minutes, as the edition array
		// and the descriptions below show.
		LockScreenWallpaper.setReplacementInterval(2, 0);
		assertArrayEquals(new int[] { 2, 0 }, LockScreenWallpaper.getReplacementIntervalForEdition());
		assertEquals("2 hours", LockScreenWallpaper.getReplacementIntervalDescription());
		LockScreenWallpaper.setReplacementInterval(90, 1);
		// 90 minutes are 90 × 60000 = 5400000 ms, and the edit form keeps them as 90 minutes
		// rather than 1.5 hours.
		assertEquals(5400000L, LockScreenWallpaper.getReplacementInterval());
		assertArrayEquals(new int[] { 90, 1 }, LockScreenWallpaper.getReplacementIntervalForEdition());
		assertEquals("90 minutes", LockScreenWallpaper.getReplacementIntervalDescription());
	}

	@Test
	public void nextImageFollowsTheLastAlphabeticallyAndWraps() throws Exception {
		File folder = new File(app.getFilesDir(), "wallpapers");
		// Every file holds PNG data whatever its name. "d.gif" is left out by extension, and
		// "e.png" becomes a folder holding f.png, so neither is ever picked.
		for (String name : new String[] { "a.jpg", "B.png", "c.png", "d.gif", "e.png/f.png" }) image(new File(folder, name), 4, 4, 0);
		ApplicationPreferences.putString(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY, folder.getPath());
		LockScreenWallpaper.setReplacementMode(ApplicationPreferences.LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_ALPHABETICAL);
		// Each pair is the last replacement, then the expected next image. Case is ignored in the
		// order (B comes after a), c wraps to a, a last file no longer in the folder restarts at
		// a, and null means none is set yet.
		String[][] last_and_next = { { null, "a.jpg" }, { "a.jpg", "B.png" }, { "B.png", "c.png" }, { "c.png", "a.jpg" }, { "gone.png", "a.jpg" } };
		for (String[] expected : last_and_next) {
			if (expected[0] != null) LockScreenWallpaper.setLastReplacement(new File(folder, expected[0]).getPath());
			assertEquals(new File(folder, expected[1]).getPath(), LockScreenWallpaper.getNextReplacementPathname());
		}
	}

	@Test
	public void nextImageTakesOnlyTheChosenExtensionsAndNeedsAFolder() throws Exception {
		// No folder is set yet, so there is no next image.
		assertNull(LockScreenWallpaper.getNextReplacementPathname());
		File folder = new File(app.getFilesDir(), "wallpapers");
		for (String name : new String[] { "a.png", "b.jpg", "c.png" }) image(new File(folder, name), 4, 4, 0);
		ApplicationPreferences.putString(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY, folder.getPath());
		// With only .jpg allowed, b.jpg is the sole candidate, so five calls in a row each return
		// it again.
		LockScreenWallpaper.setReplacementSupportedFileExtensions(Collections.singleton(".jpg"));
		for (int i = 0 ; i < 5 ; i++) assertEquals(new File(folder, "b.jpg").getPath(), LockScreenWallpaper.getNextReplacementPathname());
	}
}
