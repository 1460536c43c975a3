/*
 * Looks up a colour resource as an int through the context's resources.
 */
package com.briravex.utilities;

import android.content.Context;

public class ColorUtilities {
	@SuppressWarnings("deprecation")
	public static int getColorFromResource(Context context, int color_id) {
		return (context.getResources().getColor(color_id));
	}
}
