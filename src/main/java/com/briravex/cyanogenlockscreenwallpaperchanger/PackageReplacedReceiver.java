/*
 * Forwards the package-replaced broadcast to ScreenOffService and then to MainService, which
 * starts itself only when auto replacement is on and it is not already running; any other action
 * is only logged.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtilities.show(this, String.format("Received event %s", action));
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
        	ScreenOffService.onPackageUpdated(context);
        	MainService.onPackageUpdated(context);
        }
	}
}
