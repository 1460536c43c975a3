/*
 * Returns the default display's real size in pixels. The size is read once on the first call and
 * kept in a static field, so later calls ignore their context and return the same Point object.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtilities
{
    private static Point iSize = null;
    
    public static Point getScreenSize(Context context)
    {
        if (iSize == null)
        {
            WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = window_manager.getDefaultDisplay();
            iSize = new Point();
            display.getRealSize(iSize);
        }
        return(iSize);
    }
}
