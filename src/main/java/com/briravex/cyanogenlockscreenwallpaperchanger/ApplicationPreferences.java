/*
 * Static facade over the app's default SharedPreferences, plus defaults read from string resources
 * and a nested group of lock-screen wallpaper settings. initialize must run first: it stores the
 * context every later call uses, initializes CachedSharedPreferences, loads the defaults and
 * compares a stored version number with 1.0, writing 1.0 back after calling upgrade or downgrade.
 * Each put, remove and one-time get writes synchronously with commit. LockScreenWallpaper builds
 * on these accessors to list candidate images in the chosen folder, pick the next one randomly or
 * in case-insensitive alphabetical order, record the last replacement, and convert the replacement
 * interval between milliseconds and an hours-or-minutes pair.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briravex.utilities.CachedSharedPreferences;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ApplicationPreferences {
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Studio";

	/**
	 * Preference keys; renaming one of these strings leaves values saved under the old name
	 * unread.
	 */
	public static final String LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_KEY = "lockscreen-wallpaper-auto-replacement";
	public static final String LOCKSCREEN_WALLPAPER_FOLDER_KEY = "lockscreen-wallpapers-folder";
	public static final String LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_KEY = "lockscreen-wallpaper-replacement-supported-file-extensions";
	public static final String LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_TIME_KEY = "lockscreen-wallpaper-last-auto-replacement-time";
	public static final String LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_PATHNAME_KEY = "lockscreen-wallpaper-last-auto-replacement-pathname";
	public static final String LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_KEY = "lockscreen-wallpaper-replacement-interval";
	public static final String LOCKSCREEN_WALLPAPER_REPLACEMENT_EACH_TIME_SCREEN_TURNS_OFF_KEY = "lockscreen-wallpaper-replacement-each-time-screen-turns-off";
	public static final String LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_KEY = "lockscreen-wallpaper-next-image-selection-mode";
	public static final String LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_RANDOM = "random";
	public static final String LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_ALPHABETICAL = "alphabetical";

	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	
	/**
	 * Mutable defaults filled by initializeConstants from resources; until initialize runs they
	 * hold false, null or 0, so getters that fall back on them need initialize first.
	 */
	public static boolean LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_DEFAULT = false;
	public static Set<String> LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_DEFAULT = null;
	public static Set<String> LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_ALL = null;
	public static long LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_DEFAULT = 0;
	public static boolean LOCKSCREEN_WALLPAPER_REPLACEMENT_EACH_TIME_SCREEN_TURNS_OFF_DEFAULT = false;
	public static String LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_DEFAULT = null;
	
	private static final String VERSION_KEY = "version";
	private static final float VERSION_VALUE = 1.0f;
	/**
	 * Three hours in milliseconds: 3 × 3,600,000 = 10,800,000.
	 */
	public static final long LICENSE_GRACE_TIME = 3 * 3600000;
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";

	/**
	 * Context saved by initialize and used by every preference access and resource lookup; it is
	 * null until then.
	 */
	private static Context iContext = null;
	
	/**
	 * Compares whole pathnames ignoring case, so "/w/b.jpg" sorts before "/w/C.jpg"; used by
	 * alphabetical selection.
	 */
	private static class FilenamesComparator implements Comparator<String> {
	    public int compare (String file1, String file2) { return (file1.compareToIgnoreCase(file2)); }
	}

	private static Context getContext () {
		return (iContext);
	}
	
	private static void upgrade (float fromVersion) {
	}

	private static void downgrade (float fromVersion) {
	}

	private static void initializeConstants () {
		Context context = getContext();
    	LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_DEFAULT = Boolean.parseBoolean(context.getString(R.string.lockscreen_wallpaper_auto_replacement_default));
    	// The resource is split on commas without trimming, so each entry must be written exactly
    	// as the suffix to match, such as ".jpg".
    	String[] defaultSupportedFiles = context.getString(R.string.lockscreen_wallpaper_replacement_supported_file_extensions_default).split(",");
    	LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_DEFAULT = new HashSet<String>();
    	for (String extension : defaultSupportedFiles) LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_DEFAULT.add(extension);
    	LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_ALL = new HashSet<String>();
    	// Fixed list of choosable extensions; entries are lowercase with the dot because
    	// getReplacementFiles matches them with endsWith against lowercased file names.
    	String[] allFiles = new String[] { ".jpg", ".png" };
    	for (String extension : allFiles) LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_ALL.add(extension);
    	LOCKSCREEN_WALLPAPER_REPLACEMENT_EACH_TIME_SCREEN_TURNS_OFF_DEFAULT = Boolean.parseBoolean(context.getString(R.string.lockscreen_wallpaper_replacement_each_time_screen_turns_off_default));
    	// Long.parseLong throws NumberFormatException unless the resource is a plain integer,
    	// which would abort initialize.
    	LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_DEFAULT = Long.parseLong(context.getString(R.string.lockscreen_wallpaper_replacement_interval_default));
    	LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_DEFAULT = context.getString(R.string.lockscreen_wallpaper_next_image_selection_mode_default);
	}

	private static float getPreferencesVersion (Context context) {
		float result = 0;
		// Any failure while reading the version counts as 0, which is below 1.0 and leads to
		// upgrade and a rewrite of the version.
		try { result = CachedSharedPreferences.getFloat(context, VERSION_KEY, 0); } catch (Exception e) {}
		return (result);
	}

	public static void initialize (Context context) {
		// The context must be stored before initializeConstants, which reads it through
		// getContext.
		iContext = context;
		CachedSharedPreferences.initialize(context);
		initializeConstants();
		float currentVersion = getPreferencesVersion(context);
		// Example: a fresh install reads 0, runs upgrade(0) and stores 1.0; later starts read 1.0
		// and skip this block.
		if (currentVersion != VERSION_VALUE) {
			if (currentVersion < VERSION_VALUE) upgrade(currentVersion);
			else downgrade(currentVersion);
			CachedSharedPreferences.putFloat(context, VERSION_KEY, VERSION_VALUE);
		}
	}

	/**
	 * Looked up again on every call from the saved context rather than held in a field.
	 */
	public static SharedPreferences getPreferences () {
		return (PreferenceManager.getDefaultSharedPreferences(getContext()));
	}

	public static void registerOnSharedPreferenceChangeListener (final SharedPreferences.OnSharedPreferenceChangeListener observer) {
		getPreferences().registerOnSharedPreferenceChangeListener(observer);
	}

	public static void unregisterOnSharedPreferenceChangeListener (final SharedPreferences.OnSharedPreferenceChangeListener observer) {
		getPreferences().unregisterOnSharedPreferenceChangeListener(observer);
	}

	public static boolean getBoolean (String key, boolean defValue) {
		return (getPreferences().getBoolean(key, defValue));
	}

	/**
	 * Reads the value, then deletes the key, so a second call returns defValue; the other
	 * getOneTime methods below follow the same pattern.
	 */
	public static boolean getOneTimeBoolean (String key, boolean defValue) {
		boolean result = getBoolean(key, defValue);
		getPreferences().edit().remove(key).commit();
		return (result);
	}

	public static void putBoolean (String key, boolean value) {
		// commit writes synchronously and blocks the caller until the store is written; its
		// boolean result is ignored here and in the other writers.
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static int getInteger (String key, int defValue) {
		return (getPreferences().getInt(key, defValue));
	}

	public static int getOneTimeInteger (String key, int defValue) {
		int result = getInteger(key, defValue);
		getPreferences().edit().remove(key).commit();
		return (result);
	}

	public static void putInteger (String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public static long getLong (String key, long defValue) {
		return (getPreferences().getLong(key, defValue));
	}

	public static long getOneTimeLong (String key, long defValue) {
		long result = getLong(key, defValue);
		getPreferences().edit().remove(key).commit();
		return (result);
	}

	public static void putLong (String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public static String getString (String key, String defValue) {
		return (getPreferences().getString(key, defValue));
	}

	public static String getOneTimeString (String key, String defValue) {
		String result = getString(key, defValue);
		getPreferences().edit().remove(key).commit();
		return (result);
	}

	public static void putString (String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public static Set<String> getStrings (String key, Set<String> defValues) {
		return (getPreferences().getStringSet(key, defValues));
	}

	public static Set<String> getOneTimeStrings (String key, Set<String> defValue) {
		Set<String> result = getStrings(key, defValue);
		getPreferences().edit().remove(key).commit();
		return (result);
	}

	public static void putStrings (String key, Set<String> values) {
		getPreferences().edit().putStringSet(key, values).commit();
	}

	public static float getFloat (String key, float defValue) {
		return (getPreferences().getFloat(key, defValue));
	}

	public static float getOneTimeFloat (String key, float defValue) {
		float result = getFloat(key, defValue);
		getPreferences().edit().remove(key).commit();
		return (result);
	}

	public static void putFloat (String key, float value) {
		getPreferences().edit().putFloat(key, value).commit();
	}
	
	public static boolean hasKey (String key) {
		return (getPreferences().contains(key));
	}

	public static void removeKey (String key) {
		getPreferences().edit().remove(key).commit();
	}

	/**
	 * Wallpaper-rotation settings built on the outer accessors; every method is static and relies
	 * on the outer class's context and defaults, so initialize must have run.
	 */
	public static class LockScreenWallpaper {
		/**
		 * Single generator for random mode, created once when the class loads.
		 */
		private static Random iRandom = new Random();
		
		public static boolean isAutoReplaceEnabled () {
			return (ApplicationPreferences.getBoolean(LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_KEY, LOCKSCREEN_WALLPAPER_AUTO_REPLACEMENT_DEFAULT));
		}
		
		public static String getReplacementsFolder () {
			return (ApplicationPreferences.getString(ApplicationPreferences.LOCKSCREEN_WALLPAPER_FOLDER_KEY, null));
		}
		
		public static Set<String> getReplacementSupportedFileExtensions () {
			return (ApplicationPreferences.getStrings(LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_KEY, LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_DEFAULT));
		}
		
		public static Set<String> getAllSupportedFileExtensions () {
			return (LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_ALL);
		}

		public static void setReplacementSupportedFileExtensions (Set<String> extensions) {
			ApplicationPreferences.putStrings(LOCKSCREEN_WALLPAPER_REPLACEMENT_SUPPORTED_FILE_EXTENSIONS_KEY, extensions);
		}

		public static long getLastReplacementTime () {
			return (ApplicationPreferences.getLong(LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_TIME_KEY, 0));
		}

		/**
		 * Last time plus interval; before any replacement the last time is 0, so the result equals
		 * the interval itself, far earlier than the current time.
		 */
		public static long getNextReplacementTime () {
			return (getLastReplacementTime() + getReplacementInterval());
		}

		public static String getLastReplacementPathname () {
			return (ApplicationPreferences.getString(ApplicationPreferences.LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_PATHNAME_KEY, null));
		}
		
		/**
		 * Returns the paths of readable regular files directly inside the folder whose lowercased
		 * name ends with any selected extension, in listFiles order; subfolders are not searched,
		 * and an unset, non-directory or unlistable folder gives an empty list, never null.
		 */
		public static List<String> getReplacementFiles () {
			List<String> result = new ArrayList<String>();
			String folder = getReplacementsFolder();
			if (folder != null) {
				File dir = new File(folder);
				if (dir.isDirectory()) {
					File[] files = dir.listFiles();
					if (files != null) {
						Set<String> supportedFileExtensions = getReplacementSupportedFileExtensions();
						for (File file : files) {
							if ((file.isFile()) && (file.canRead())) {
								boolean add = false;
								for (String extension : supportedFileExtensions) {
									if (file.getName().toLowerCase().endsWith(extension)) {
										add = true;
										break;
									}
								}
								if (add) result.add(file.getPath());
							}
						}
					}
				}
			}
			return (result);
		}
		
		public static String getNextReplacementPathname () {
			String result = null;
			List<String> images = getReplacementFiles();
			LogUtilities.show(ApplicationPreferences.class, String.format("Files list contains %d files", images.size()));
			if (! images.isEmpty()) {
				// Random mode: a single file is taken directly, otherwise nextInt(size) picks any
				// index, so the same image can come up twice in a row.
				if (LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_RANDOM.equals(getReplacementMode())) result = images.get(images.size() == 1 ? 0 : iRandom.nextInt(images.size()));
				else {
					// Any mode other than "random", including null, lands here.
					String lastPathname = getLastReplacementPathname();
					// Sorting then taking the entry after the last one used gives a stable cycle;
					// indexOf returns -1 when the last path is unset or gone, so selection
					// restarts at index 0. Example with 3 files, last at index 2: (2 + 1) % 3 = 0
					// wraps to the first.
					Collections.sort(images, new FilenamesComparator());
					result = images.get((images.indexOf(lastPathname) + 1) % images.size());
				}
			}
			return (result);
		}

		public static void setLastReplacement (String lastReplacementPathname) {
			// A null pathname keeps the stored one, but the time is still updated, so the next
			// scheduled time moves forward either way.
			if (lastReplacementPathname != null) ApplicationPreferences.putString(LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_PATHNAME_KEY, lastReplacementPathname);
			ApplicationPreferences.putLong(LOCKSCREEN_WALLPAPER_LAST_AUTO_REPLACEMENT_TIME_KEY, System.currentTimeMillis());
		}
		
		/**
		 * Order is hours then minutes, matching timeType 0 and 1 in setReplacementInterval and the
		 * type returned by getReplacementIntervalForEdition.
		 */
		public static String[] getReplacementIntervalTypes () {
			Context context = ApplicationPreferences.getContext();
			return (new String[] { context.getString(R.string.hours), context.getString(R.string.minutes) });
		}
		
		public static long getReplacementInterval () {
			return (ApplicationPreferences.getLong(LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_KEY, LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_DEFAULT));
		}

		public static boolean isReplacingEachTimeScreenTurnsOff () {
			return (ApplicationPreferences.getBoolean(LOCKSCREEN_WALLPAPER_REPLACEMENT_EACH_TIME_SCREEN_TURNS_OFF_KEY, LOCKSCREEN_WALLPAPER_REPLACEMENT_EACH_TIME_SCREEN_TURNS_OFF_DEFAULT));
		}
		
		public static void setReplacingEachTimeScreenTurnsOff (boolean isReplacedEachTime) {
			ApplicationPreferences.putBoolean(LOCKSCREEN_WALLPAPER_REPLACEMENT_EACH_TIME_SCREEN_TURNS_OFF_KEY, isReplacedEachTime);
		}
		
		/**
		 * Returns {value, type}: whole hours give type 0 and anything else gives minutes with type
		 * 1. Example: 7,200,000 ms gives {2, 0}; 5,400,000 ms gives {90, 1}; leftover seconds are
		 * dropped by integer division.
		 */
		public static int[] getReplacementIntervalForEdition () {
			int[] result = null;
			long intervalMilliseconds = getReplacementInterval();
			if (intervalMilliseconds % 3600000 == 0) result = new int[] { (int) (intervalMilliseconds / 3600000), 0 };
			else result = new int[] { (int) (intervalMilliseconds / 60000), 1 };
			return (result);
		}

		/**
		 * Uses the same hours-or-minutes split as getReplacementIntervalForEdition, with the count
		 * choosing the plural form; 0 ms divides evenly by 3,600,000 and so reads as 0 hours.
		 */
		public static String getReplacementIntervalDescription () {
			String result = null;
			long interval = getReplacementInterval();
			if (interval % 3600000 == 0) {
				result = getContext().getResources().getQuantityString(R.plurals.hours_value, (int) (interval / 3600000), (int) (interval / 3600000));
            } else {
            	result = getContext().getResources().getQuantityString(R.plurals.minutes_value, (int) (interval / 60000), (int) (interval / 60000));
            }
			return (result);
		}
		
		/**
		 * timeType indexes {hour ms, minute ms}, so only 0 and 1 are valid and anything else
		 * throws ArrayIndexOutOfBoundsException. The int is widened to long before multiplying, so
		 * 3 hours stores 10,800,000.
		 */
		public static void setReplacementInterval (int timeValue, int timeType) {
			long value = (new long[] { 3600000, 60000 })[timeType];
			ApplicationPreferences.putLong(LOCKSCREEN_WALLPAPER_REPLACEMENT_INTERVAL_KEY, timeValue * value);
		}
		
		/**
		 * Stored mode values, in the same order as getReplacementModesDescriptions, so matching
		 * indices give the value and its label.
		 */
		public static String[] getReplacementModes () {
			return (new String[] { LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_RANDOM, LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_ALPHABETICAL });
		}
		
		public static String[] getReplacementModesDescriptions () {
			Context context = ApplicationPreferences.getContext();
			return (new String[] { context.getString(R.string.lockscreen_wallpaper_next_image_selection_mode_random), context.getString(R.string.lockscreen_wallpaper_next_image_selection_mode_alphabetical) });
		}
		
		public static String getReplacementMode () {
			return (ApplicationPreferences.getString(LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_KEY, LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_DEFAULT));
		}

		public static String getReplacementModeDescription () {
			String value = getReplacementMode();
			// Anything but "random", including null, is described as alphabetical, which matches
			// how getNextReplacementPathname treats it.
			return (LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_RANDOM.equals(value) ? getContext().getString(R.string.lockscreen_wallpaper_next_image_selection_mode_random) : getContext().getString(R.string.lockscreen_wallpaper_next_image_selection_mode_alphabetical));
		}
		
		public static void setReplacementMode (String replacementMode) {
			ApplicationPreferences.putString(LOCKSCREEN_WALLPAPER_NEXT_IMAGE_SELECTION_MODE_KEY, replacementMode);
		}
	}
}
