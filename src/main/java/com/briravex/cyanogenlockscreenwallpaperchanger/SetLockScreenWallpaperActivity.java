/*
 * Transparent activity that receives an image shared to it or opened with it and makes that image
 * the lock screen wallpaper. A background task resolves the intent's URI to a file path and hands
 * the path to the main service's wallpaper setter. Then, on the main thread, it shows an error
 * toast if needed and finishes.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;

public class SetLockScreenWallpaperActivity extends Activity {
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.transparent);
		LogUtilities.show(this, "Class created");
		AsyncTaskUtilities.execute(new SetLockScreenWallpaperTask());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	private class SetLockScreenWallpaperTask extends AsyncTask<Void, Void, Integer> {

		private String getPathnameFromUri(Uri uri) {
			String pathname = null;
			String uri_string = uri.toString();
			if (uri_string.startsWith("file://")) pathname = Uri.decode(uri.getEncodedPath());
			else {
				if (uri_string.startsWith("content://media/")) {
					try {
						Cursor cursor = getContentResolver().query(uri, null, null, null, null);
						if (cursor != null) {
							try {
								if (cursor.getCount() > 0) {
									cursor.moveToFirst();
									pathname = Uri.decode(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
								}
							} catch (Exception e) {
								LogUtilities.show(this, e);
							} finally {
								cursor.close();
							}
						}
					} catch (Exception e) {
						LogUtilities.show(this, e);
					}
				}
			}
			return (pathname);
		}

		private File getSelectedLockscreenWallpaper() {
			String action = getIntent().getAction();
			LogUtilities.show(this, "Received event " + action);
			// Shared images come in the stream extra, while opened ones come as the intent data;
			// any other action yields null.
			if (Intent.ACTION_SEND.equals(action)) {
				Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					String file_pathname = getPathnameFromUri(uri);
					if (file_pathname != null) return (new File(file_pathname));
				}
			} else if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = getIntent().getData();
				if (uri != null) {
					String file_pathname = getPathnameFromUri(uri);
					if (file_pathname != null) return (new File(file_pathname));
				}
			}
			return (null);
		}

		/**
		 * Returns 0 on success or a string resource id describing the failure, which onPostExecute
		 * shows as a toast.
		 */
		private int doInBackground() {
			int result;
			File source = getSelectedLockscreenWallpaper();
			if (source == null) result = R.string.can_obtain_image_pathname;
			else {
				MainService.setLockScreenWallpaper(getBaseContext(), source.getPath());
				result = 0;
			}
			return (result);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			long t_start = System.currentTimeMillis();
			int result = doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - t_start));
			return (result);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// finish runs in either case, so the invisible activity never stays open.
			if (result != 0) Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
