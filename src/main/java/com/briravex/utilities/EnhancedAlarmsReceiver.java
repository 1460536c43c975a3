package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Receives the alarms set by schedule. An alarm's action is the class name of the service to
 * start followed by a dot and a name, as in "com.example.MainService.ON_ALARM": when it fires, that
 * service is started with the action and the extras given.
 */
public class EnhancedAlarmsReceiver extends BroadcastReceiver {

	private static PendingIntent getPendingIntent(Context context, String action, Bundle extras) {
		Intent intent = new Intent(context, EnhancedAlarmsReceiver.class).setAction(action);
		if (extras != null) intent.putExtras(extras);
		return (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Replaces any alarm already set for the action.
	 */
	public static void schedule(Context context, String action, Bundle extras, long delay) {
		LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Scheduling '%s' in %d ms", action, delay));
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, getPendingIntent(context, action, extras));
	}

	public static void cancel(Context context, String action) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context, action, null));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received alarm '%s'", action));
		Intent service_intent = new Intent(intent).setClassName(context, action.substring(0, action.lastIndexOf(".")));
		context.startService(service_intent);
	}
}
