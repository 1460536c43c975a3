/*
 * Drives a headless launch of the app and prints what the first screen shows. It asserts nothing,
 * so it is for looking at rather than checking.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): launches the manifest's launcher activity, with Main as the application,
 * prints the texts its screen shows and writes a screenshot to target/app-start.png. Its name
 * keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the test follows whichever activity is
		// declared as the launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idling the main looper runs work posted during setup, such as toasts sent through
		// Main.showToast, before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		print(screen);
		// The bitmap takes the decor view's laid-out size, and with GraphicsMode NATIVE the draw
		// renders real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream output = new FileOutputStream("target/app-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("Screenshot: target/app-start.png");
	}

	private static void print(View view) {
		// Only shown, non-empty text views are printed, depth first in child order, so the output
		// follows the view tree.
		if ((view instanceof TextView) && view.isShown() && (((TextView) view).getText().length() > 0)) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0 ; i < ((ViewGroup) view).getChildCount() ; i++) print(((ViewGroup) view).getChildAt(i));
	}
}
