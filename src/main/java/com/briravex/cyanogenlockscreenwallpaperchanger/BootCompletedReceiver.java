/*
 * Broadcast receiver that logs every action it receives and, for boot completion only, calls
 * onBootCompleted on ScreenOffService and then on MainService with the receiving context.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			ScreenOffService.onBootCompleted(context);
			MainService.onBootCompleted(context);
		}
	}
}
