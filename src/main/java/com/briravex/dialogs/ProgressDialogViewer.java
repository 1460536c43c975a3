/*
 * Keeps at most one indeterminate progress dialog for the whole app in static fields, together
 * with the activity that last showed it. Each show overload reaches the string form, which creates
 * and shows a new dialog or changes the message of the one already showing. hide dismisses the
 * dialog only for its owner activity or when no owner is recorded. The methods are synchronized on
 * the class, so the shared fields change one call at a time.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.cyanogenlockscreenwallpaperchanger.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
	private static ProgressDialog iDialog = null;
	private static Activity iOwner = null;
	
	public static synchronized void show(Activity activity, String text, boolean cancelable) {
		try {
			// A null or finishing activity is ignored, and nothing is shown or recorded.
			if ((activity != null) && (! activity.isFinishing())) {
				try {
					// When a shown dialog exists, only its message changes. Cancelable keeps its
					// first value, and ownership passes to the new activity. A dialog that was
					// cancelled or never got shown is replaced.
					if ((iDialog == null) || (! iDialog.isShowing())) {
						iDialog = new ProgressDialog(activity);
						iDialog.setIndeterminate(true);
						iDialog.setMessage(text);
						iDialog.setCancelable(cancelable);
						iDialog.show();
					} else iDialog.setMessage(text);
				} catch (Exception e) {
					LogUtilities.show(ProgressDialogViewer.class, e);
				} finally {
					// The owner is recorded even when creating or showing the dialog failed.
					iOwner = activity;
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
	
	public static synchronized void show(Activity activity, String text) {
		show (activity, text, false);
	}

	public static synchronized void show(Activity activity, int text, boolean cancelable) {
		show(activity, activity.getString(text), cancelable);
	}

	public static synchronized void show(Activity activity, int text) {
		show(activity, text, false);
	}

	public static synchronized void show(Activity activity, boolean cancelable) {
		show(activity, R.string.loading, cancelable);
	}
	
	public static synchronized void show(Activity activity) {
		show(activity, false);
	}

	public static synchronized void hide(Activity activity) {
		try {
			// Another activity cannot close the dialog. For example, if activity A shows it and
			// activity B calls hide, it stays open until A calls hide.
			if ((iDialog != null) && (iDialog.isShowing()) && ((iOwner == activity) || (iOwner == null))) {
				try {
					iDialog.dismiss();
				} catch (Exception e) {
					LogUtilities.show(ProgressDialogViewer.class, e);
				} finally {
					// Both fields are cleared even when dismiss fails, so the next show builds a
					// fresh dialog.
					iDialog = null;
					iOwner = null;
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
}
