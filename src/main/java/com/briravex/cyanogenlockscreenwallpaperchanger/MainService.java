/*
 * Runs as a started service that copies one image onto the lock-screen wallpaper file through a
 * root shell. A start either carries an explicit pathname, or is an automatic run that is checked
 * against the auto-replace setting and the next due time. An accepted start asks for root, and the
 * root callback picks the image, fits it to the screen, installs it with shell commands, records
 * the replacement and stops the service. On destroy, when auto replacement is on, the next run is
 * armed through ScreenOffService or through an alarm, which onCreate cancels again.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.IBinder;
import android.widget.Toast;

import com.briravex.cyanogenlockscreenwallpaperchanger.ApplicationPreferences.LockScreenWallpaper;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.ShellProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainService extends Service implements ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	/**
	 * Fixed system path of the lock-screen wallpaper file that the shell commands replace.
	 */
	private static final String LOCKSCREEN_WALLPAPER_PATHNAME = "/data/system/users/0/keyguard_wallpaper";

	private static final String EXTRA_PATHNAME = "pathname";
	
	/**
	 * Action names are prefixed with the class name to keep them distinct from other intents.
	 */
	private static final String ACTION_SET_LOCKSCREEN_WALLPAPER = MainService.class.getName() + ".SET_LOCKSCREEN_WALLPAPER";
	private static final String ACTION_ON_ALARM = MainService.class.getName() + ".ON_ALARM";

	private ShellProcess iShellProcess;
	/**
	 * Becomes true once an update begins and stays true for this instance, so later start commands
	 * are ignored until the service is stopped and recreated.
	 */
	private boolean iStarted = false;
	/**
	 * Set only by an explicit request; null means an automatic run that picks the next image from
	 * the folder.
	 */
	private String iLockScreenWallpaperPathname = null;

	@Override
	public void onCreate() {
		super.onCreate();
		iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
		// Cancels any pending alarm, so the only one left is the alarm scheduled again in
		// onDestroy.
		EnhancedAlarmsReceiver.cancel(this, ACTION_ON_ALARM);
		LogUtilities.show(this, "Service created");
	}

	@Override
	public void onDestroy() {
		iShellProcess.disconnect();
		if (LockScreenWallpaper.isAutoReplaceEnabled()) {
			// In interval mode the delay is max(next due time − now, 60000 ms). For example, a run
			// due in 10 minutes waits 600000 ms, while one already overdue waits 60000 ms, so the
			// alarm never fires sooner than a minute.
			if (LockScreenWallpaper.isReplacingEachTimeScreenTurnsOff()) ScreenOffService.startService(this);
			else EnhancedAlarmsReceiver.schedule(this, ACTION_ON_ALARM, null, Math.max(LockScreenWallpaper.getNextReplacementTime() - System.currentTimeMillis(), 60000L));
		}
		super.onDestroy();
		LogUtilities.show(this, "Service destroyed");
	}

	/**
	 * Synchronized so concurrent start commands see a consistent iStarted. The checks run in
	 * order: busy, explicit request, auto replacement disabled, not yet due, otherwise run. A null
	 * intent has no action and is treated as an automatic run.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int start_id) {
		String action = intent == null ? null : intent.getAction();
		LogUtilities.show(this, String.format("Received event '%s'", action));
		boolean needs_to_be_run = false;
		if (iStarted) LogUtilities.show(this, "Bypassing lockscreen wallpaper update due to another update operation is started");
		else if (ACTION_SET_LOCKSCREEN_WALLPAPER.equals(action)) {
			LogUtilities.show(this, "Received lockscreen replacement event");
			// An explicit request skips the auto-replace and due-time checks.
			iLockScreenWallpaperPathname = intent.getStringExtra(EXTRA_PATHNAME);
			needs_to_be_run = true;
		} else if (! LockScreenWallpaper.isAutoReplaceEnabled()) {
			LogUtilities.show(this, "Bypassing lockscreen wallpaper update due to auto replacements are disabled");
			stopSelf();
		} else if ((! LockScreenWallpaper.isReplacingEachTimeScreenTurnsOff()) && (LockScreenWallpaper.getNextReplacementTime() > System.currentTimeMillis())) {
			LogUtilities.show(this, "Bypassing lockscreen wallpaper update due to has been updated shortly");
			stopSelf();
		} else {
			LogUtilities.show(this, "Received auto lockscreen replacement event");
			needs_to_be_run = true;
		}
		if (needs_to_be_run) {
			iStarted = true;
			LogUtilities.show(this, "Starting lockscreen wallpaper update");
			doProcess();	
		}
		// Not restarted by the system after being killed; the next automatic run is scheduled in
		// onDestroy instead.
		return(Service.START_NOT_STICKY);
	}	

	@Override
	public IBinder onBind(Intent intent) {
		return(null);
	}

	/**
	 * Always logs, but shows a toast only for explicit requests, so automatic runs stay silent.
	 */
	private void showToast(int message_id) {
		String message = getString(message_id);
		LogUtilities.show(this, message);
		if (iLockScreenWallpaperPathname != null) Main.showToast(message, Toast.LENGTH_LONG);
	}
	
	/**
	 * Works on a copy so the source image is never altered. It returns the copy, scaled down when
	 * larger than the screen, or null if copying fails. When scaling fails the copy is deleted and
	 * null is returned.
	 */
	private File resizeBitmap(String pathname) {
		File temp_file = FileUtilities.copy(pathname);
		if (temp_file != null) {
			BitmapUtilities.Size bitmap_size = BitmapUtilities.getBitmapSize(this, temp_file.getPath());
			Point screen_size = ScreenUtilities.getScreenSize(this);
			if (bitmap_size.isGreater(screen_size.x, screen_size.y)) {
				LogUtilities.show(this, String.format("Resizing image from (%d, %d) to (%d, %d)", bitmap_size.getWidth(), bitmap_size.getHeight(), screen_size.x, screen_size.y));
				// bitmap_size is updated in place, and its new width and height are used for the
				// scaled copy written over the temp file.
				bitmap_size.resize(screen_size.x, screen_size.y); 
				if (BitmapUtilities.createScaledBitmapCopy(this, temp_file.getPath(), temp_file.getPath(), bitmap_size.getWidth(), bitmap_size.getHeight(), Bitmap.CompressFormat.PNG)) return(temp_file);
				else temp_file.delete();
			} else {
				LogUtilities.show(this, "Image don't needs to be resized");
				return(temp_file);
			}
		}
		return (null);
	}
	
	@Override
	public void onRootPermissionsGranted(ShellProcess shell_process) {
		// Starts as failed, and is cleared only when every step succeeds.
		boolean error_ocurred = true;
		LogUtilities.show(this, "Root privileges acquired");
    	// The explicit pathname wins; otherwise the next image from the replacement folder is
    	// used.
    	String real_image_pathname = (iLockScreenWallpaperPathname == null ? LockScreenWallpaper.getNextReplacementPathname() : iLockScreenWallpaperPathname);
    	if (real_image_pathname != null) {
    		File scaled_image = resizeBitmap(real_image_pathname);
    		// The temp copy is deleted in the finally block whether the shell steps succeed, fail
    		// or throw.
    		if (scaled_image != null) {
	    		try {
	    			ShellProcess.ShellProcessExecutor shell_process_executor = shell_process.getShellProcessExecutor();
	            	if (shell_process_executor != null) {
	            		List<String> commands = new ArrayList<String>();
		                // The image is copied to a side file, given system ownership, then moved
		                // onto the target, so the target is replaced only after ownership is set.
		                commands.add(String.format("cp %s %s.jpg", scaled_image.getPath(), LOCKSCREEN_WALLPAPER_PATHNAME));
		                commands.add(String.format("chown system.system %s.jpg", LOCKSCREEN_WALLPAPER_PATHNAME));
		                commands.add(String.format("mv %s.jpg %s", LOCKSCREEN_WALLPAPER_PATHNAME, LOCKSCREEN_WALLPAPER_PATHNAME));
		            	if (shell_process_executor.execute(commands)) {
		        			// Success needs both a true result and no error output.
		        			if (shell_process_executor.getErrorOutput() == null) {
	            				// Passes the image path for automatic runs and null for an
	            				// explicit pathname.
	            				LockScreenWallpaper.setLastReplacement((iLockScreenWallpaperPathname == null) ? real_image_pathname : null);
	            				error_ocurred = false;
	            			}
	            		}
	            	}
	            } catch (Exception e) { LogUtilities.show(this, e); }
        		finally { scaled_image.delete(); }
    		}
        }
        showToast(error_ocurred ? R.string.cant_update_lockscreen_wallpaper : R.string.lockscreen_wallpaper_updated);
        // Stopping the service leads to onDestroy, which schedules the next automatic run.
        stopSelf();
    }

	@Override
	public void onRootPermissionsDenied() {
		showToast(R.string.cant_adquire_root_privileges);
		stopSelf();
	}
	
	/**
	 * An automatic run with no folder configured stops without asking for root, since there is no
	 * image to pick.
	 */
	private void doProcess() {
		if ((iLockScreenWallpaperPathname == null) && (LockScreenWallpaper.getReplacementsFolder() == null)) {
			LogUtilities.show(this, "Bypassing the get root privileges process due to wallpapers folder isn't set");
			stopSelf();
		} else {
			LogUtilities.show(this, "Trying to got root privileges");
			// The root request is asynchronous; the outcome arrives in onRootPermissionsGranted or
			// onRootPermissionsDenied.
			ShellProcess.RootShellProcessConnectorTask.start(iShellProcess, this);
		}
	}
	
	/**
	 * Depends only on the auto-replace setting; the context is not used.
	 */
	public static boolean needsToBeRun(Context context) {
		return (LockScreenWallpaper.isAutoReplaceEnabled());
	}
	
    /**
     * Starts the service only when auto replacement is on and the service is not already running.
     */
    public synchronized static void startService(Context context) {
        if (needsToBeRun(context) && (ServiceUtilities.isRunning(context, MainService.class) == false))
        	context.startService(new Intent(context, MainService.class));
    }
    
    /**
     * Always sends the request. If a running instance has already begun an update, it ignores this
     * request.
     */
    public synchronized static void setLockScreenWallpaper(Context context, String pathname) {
    	context.startService(new Intent(context, MainService.class).setAction(ACTION_SET_LOCKSCREEN_WALLPAPER).putExtra(EXTRA_PATHNAME, pathname));
    }
    
    public static void stopService(Context context) {
        context.stopService(new Intent(context, MainService.class));
    }
    
	/**
	 * Runs the same check as startService, so nothing starts when auto replacement is off.
	 */
	public static void onPackageUpdated(Context context) {
    	startService(context);
    }   
    
    public static void onBootCompleted(Context context) {
    	startService(context);
    }
    
}
