package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver registered at run time, for broadcasts such as ACTION_SCREEN_OFF that reach no
 * receiver declared in the manifest.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;

	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
	}

	public void enable(String[] actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		iContext.registerReceiver(this, filter);
	}

	public void disable() {
		iContext.unregisterReceiver(this);
	}
}
