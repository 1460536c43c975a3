/*
 * Tells whether one of this app's services is running, by scanning the system's list of running
 * services.
 */
package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtilities {
	/**
	 * Whether the given service of this app is running.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isRunning(Context context, Class<?> service_class) {
		ActivityManager activity_manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : activity_manager.getRunningServices(Integer.MAX_VALUE)) {
			// Both the package and the class name must match, so a class with the same name in
			// another app doesn't count.
			if (context.getPackageName().equals(service.service.getPackageName()) && service_class.getName().equals(service.service.getClassName())) return (true);
		}
		return (false);
	}
}
