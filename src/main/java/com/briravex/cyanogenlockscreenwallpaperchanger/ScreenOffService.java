/*
 * Background service that listens for the screen-off broadcast while the preference to replace the
 * wallpaper each time the screen turns off is set, and starts the main service on each broadcast.
 * Static helpers start or stop it from activities and on boot or package update, and each start is
 * gated by that preference.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceUtilities;

public class ScreenOffService extends Service {
	private ScreenOffServiceBroadcastReceiver iReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver lives only as long as the service: it is enabled here and disabled in
		// onDestroy.
		iReceiver = new ScreenOffServiceBroadcastReceiver(this);
		iReceiver.enable();
		LogUtilities.show(this, "Service created");
	}

	@Override
	public void onDestroy() {
		iReceiver.disable();
		super.onDestroy();
		LogUtilities.show(this, "Service destroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return(null);
	}

	public static boolean needsToBeRun(Context context) {
		// Depends only on the stored preference; the context is not used.
		return(ApplicationPreferences.LockScreenWallpaper.isReplacingEachTimeScreenTurnsOff());
	}

	synchronized public static void startService(Context context) {
		// Skips the start when the preference is off or the service is already running.
		if (needsToBeRun(context) && !ServiceUtilities.isRunning(context, ScreenOffService.class))
			context.startService(new Intent(context, ScreenOffService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, ScreenOffService.class));
	}

	/**
	 * Brings the service in line with the current preference, for example after the user toggles
	 * it in settings.
	 */
	public static void setServiceRunState(Context context) {
		if (needsToBeRun(context)) {
			LogUtilities.show(ScreenOffService.class, "Trying to start service");
			startService(context);
		} else {
			LogUtilities.show(ScreenOffService.class, "Trying to stop service");
			stopService(context);
		}
	}

	public static void onPackageUpdated(Context context) {
		startService(context);
	}

	public static void onBootCompleted(Context context) {
		startService(context);
	}

	private class ScreenOffServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
		public ScreenOffServiceBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// Other actions are only logged.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) MainService.startService(context);
		}

		public void enable() {
			enable(new String[] { Intent.ACTION_SCREEN_OFF });
		}
	}
}
