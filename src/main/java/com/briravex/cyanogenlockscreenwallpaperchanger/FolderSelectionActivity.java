/*
 * Lets the user browse folders below one or more root folders, create subfolders and return the
 * chosen folder as the activity result. showFolderContents pushes each path onto the
 * iVisitedFolders stack and starts a ShowFolderContentsTask. That task's constructor sets the
 * shared iCurrentFolder at once, its background step builds the rows, and its onPostExecute copies
 * them into the list behind the ListView adapter. An empty iCurrentFolder stands for the list of
 * root folders, where saving and creating are hidden. Each new task cancels the one before it, so
 * only the newest result is shown.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class FolderSelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Intent extras read in onCreate: a string list of allowed roots, the first folder to show, a
	 * regular expression that new folder names must fully match, and the toast text shown when a
	 * name fails it.
	 */
	public static final String ROOT_FOLDERS = "root-folders";
	public static final String START_PATH = "start-folder";
	public static final String FOLDER_NAME_REGEXP = "folder-name-regexp";
	public static final String FOLDER_NAME_ERROR_MESSAGE = "folder-name-error-message";

	/**
	 * Extra key of the result Intent; saveFolder always stores the path here with a leading slash.
	 */
	public static final String SELECTED_PATH = "selected-folder";

	/**
	 * Keys of each row map; ITEM_KEY and ITEM_IMAGE feed the row's name and icon views, and
	 * ITEM_PATHNAME holds the path that a click opens.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ITEM_PATHNAME = "pathname";

	private List<String> iRootFolders;
	private View iFolderInfoLayout;
	private TextView iFolderNameText;
	/**
	 * Backing list of the SimpleAdapter; it is refilled in place and never reassigned, so the
	 * adapter keeps seeing the same object.
	 */
	private List<HashMap<String, Object>> iCurrentFolderEntries = new ArrayList<HashMap<String, Object>>();
	private String iCurrentFolder;
	private String iInitialFolder;
	/**
	 * Stack of shown paths, newest last; its top is normally the current folder, and back
	 * navigation pops it.
	 */
	private List<String> iVisitedFolders = new ArrayList<String>();
	private ShowFolderContentsTask iShowFolderContentsTask = null;
	private boolean iIsFirstLoad = true;
	private Pattern iPattern = null;

	private static class InternalCommands {
		/**
		 * Cuts at the last slash: "/sdcard/DCIM" gives "/sdcard", while "/sdcard" (slash at index
		 * 0) or a name with no slash gives "", the root list.
		 */
		public static String getParentFolder(String pathname) {
			int index = pathname.lastIndexOf("/");
			return (index<=0?"":pathname.substring(0, index));
		}
		
		/**
		 * Returns null when the path is not a directory or cannot be listed. Otherwise it returns
		 * the names of visible entries: directories when include_folders is true, else
		 * non-directories.
		 */
		private static List<String> getChilds(String pathname, boolean include_folders, boolean include_files) {
	    	List<String> result = null;
	    	
	    	LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", pathname + "/"));
    		File folder = new File(pathname);
    		if (folder.isDirectory()) {
    			File files[] = folder.listFiles();
    			if (files != null) {
    				result = new ArrayList<String>();
    				for (File file : files)
	    				if (include_folders?
	    						(file.isDirectory() && !file.isHidden()) : (!file.isDirectory() && !file.isHidden()))
	    					result.add(file.getName());
    			}
    		}
    		
	    	return result;
	    }
		
	    public static List<String> getChildFolders(String pathname) { return getChilds(pathname, true, false); }

	    public static List<String> getChildFiles(String pathname) { return getChilds(pathname, false, true); }
		
	    /**
	     * mkdirs also creates missing parents, and returns false if the folder already exists or
	     * cannot be made.
	     */
	    public static boolean createFolder(String pathname) { return (new File(pathname)).mkdirs(); }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.files_list);
		
		iFolderInfoLayout = findViewById(R.id.folder_info_layout);
		iFolderNameText =  (TextView) findViewById(R.id.folder_name);
		((ListView) findViewById(R.id.list)).setAdapter(new SimpleAdapter(this, iCurrentFolderEntries, R.layout.file_row, new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.name, R.id.icon }));
		((ListView) findViewById(R.id.list)).setOnItemClickListener(this);

		// Without a root list, the external storage directory is the only root.
		iRootFolders = getIntent().getStringArrayListExtra(ROOT_FOLDERS);
		if (iRootFolders == null) {
			iRootFolders = new ArrayList<String>();
			iRootFolders.add(Environment.getExternalStorageDirectory().getPath());
		}
        
		iCurrentFolder = getIntent().hasExtra(START_PATH)?getIntent().getStringExtra(START_PATH):"";
		if (iCurrentFolder == null) iCurrentFolder = "";
        boolean is_valid_current_folder = false;
		// The start path is kept only if it begins with one of the roots; e.g. root
		// "/storage/emulated/0" accepts "/storage/emulated/0/Pictures" but turns "/data" into "",
		// the root list.
		for (String root_folder : iRootFolders) {
			if (iCurrentFolder.startsWith(root_folder)) {
				is_valid_current_folder = true;
				break;
			}
		}
		
		if (!is_valid_current_folder) iCurrentFolder = "";
        // onBackPressed compares against this to finish when the user backs out of the folder they
        // started in.
        iInitialFolder = iCurrentFolder;
        
        if (getIntent().hasExtra(FOLDER_NAME_REGEXP)) iPattern = Pattern.compile(getIntent().getStringExtra(FOLDER_NAME_REGEXP));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Leaving by any route other than saveFolder reports a cancel.
		setResult(RESULT_CANCELED);
		
		LogUtilities.show(this, "Class created");
		
		showFolderContents(iCurrentFolder);
		
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling keeps onPostExecute from touching views after destruction; the progress
		// dialog is hidden in case the first load was still running.
		if (iShowFolderContentsTask != null) iShowFolderContentsTask.cancel(true);
		ProgressDialogViewer.hide(this);
		super.onDestroy();
		AdsUtilities.destroyAds(this);
		LogUtilities.show(this, "Class destroyed");
	}
	
	public Activity getActivity() { return this; }

	@Override
	public void onBackPressed() {
		// The top of the stack is the current folder, so it is popped first. An emptied stack ends
		// the activity (one root, or back at the start folder) or shows the root list. Otherwise
		// the new top is shown again, and showFolderContents does not push it twice.
		if (!iVisitedFolders.isEmpty()) {
			iVisitedFolders.remove(iVisitedFolders.size()-1);
			if (iVisitedFolders.isEmpty())
				if (iRootFolders.size() == 1 || iCurrentFolder.equals(iInitialFolder)) finish();
				else showFolderContents("");
			else showFolderContents(iVisitedFolders.get(iVisitedFolders.size()-1));
		} else finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.folder_selection_menu, menu);
		// The root list has no folder to save or create in; invalidateOptionsMenu after each load
		// re-runs this check.
		boolean visible = !iCurrentFolder.equals("");
		menu.findItem(R.id.mkdir).setVisible(visible);
		menu.findItem(R.id.save).setVisible(visible);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.save:
				saveFolder();
				break;
			case R.id.mkdir:
				createFolder();
				break;
		}
		return true;
	}

	private void saveFolder() {
		// Adds a leading slash when one is missing, so "sdcard/x" is returned as "/sdcard/x".
		setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH, String.format("%s%s", (iCurrentFolder.startsWith("/")?"":"/"), iCurrentFolder)));
		finish();
	}
	
	private void createFolder() {
		MultiEditTextDialog dialog = new MultiEditTextDialog(this, "", false);
		dialog.setTitle(R.string.create_folder);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String folder_name = ((MultiEditTextDialog)dialog).getText();
				if (testFolderNameRegExp(folder_name)) {
					String new_folder_pathname = String.format("%s/%s", iCurrentFolder, folder_name);
					boolean folder_created = InternalCommands.createFolder(new_folder_pathname);
					Toast.makeText(getBaseContext(), (folder_created?R.string.folder_creation_ok:R.string.folder_creation_error), Toast.LENGTH_LONG).show();
					// On success the new folder is opened at once, which pushes it onto the stack.
					if (folder_created) showFolderContents(new_folder_pathname);
				} else Toast.makeText(getBaseContext(), getIntent().getStringExtra(FOLDER_NAME_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
		dialog.show();
	}
	
	private boolean testFolderNameRegExp(String name) {
		// Empty names and names containing a slash are refused before the pattern is tried. The
		// pattern must match the whole name, and with no pattern any other name passes.
		if (name.isEmpty() || name.indexOf("/") >= 0) return false;
		return (iPattern == null ? true : iPattern.matcher(name).matches());
	}
	
	private void showFolderContents(String pathname) {
		if (iShowFolderContentsTask != null) {
			iShowFolderContentsTask.cancel(true);
			iShowFolderContentsTask = null;
		}
		
		// Pushing only when the path differs from the top keeps re-shown folders, as in back
		// navigation, from stacking duplicates.
		if (iVisitedFolders.isEmpty() || !(iVisitedFolders.get(iVisitedFolders.size()-1).equals(pathname)))
			iVisitedFolders.add(pathname);
    	
		// The progress dialog appears only for the first load; onPostExecute or onCancelled hides
		// it.
		if (iIsFirstLoad) {
    		iIsFirstLoad = false;
    		ProgressDialogViewer.show(this);
    	}

   		// Constructing the task already changes iCurrentFolder, before any background work starts.
   		iShowFolderContentsTask = new ShowFolderContentsTask(pathname);
    	AsyncTaskUtilities.execute(iShowFolderContentsTask);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		LogUtilities.show(this, String.format("List item clicked at position %d", position));
		
		String new_pathname = (String) iCurrentFolderEntries.get(position).get(ITEM_PATHNAME);
		// Paths lacking a leading slash get one, so a folder-up target of "" becomes "/".
		if (!new_pathname.startsWith("/")) new_pathname = "/" + new_pathname;
		if (((Integer) iCurrentFolderEntries.get(position).get(ITEM_IMAGE)).intValue() == R.drawable.file_type_is_folder_up) {
			// Going up to the folder shown just before pops the current one, so the stack mirrors
			// a back step instead of growing.
			if (iVisitedFolders.size()>=2 && iVisitedFolders.get(iVisitedFolders.size()-2).equals(new_pathname))
				iVisitedFolders.remove(iVisitedFolders.size()-1);
			// A folder-up target outside every root leads to the root list, or closes the activity
			// when there is a single root. E.g. with roots "/mnt/a" and "/mnt/b" and current
			// "/mnt/a", the target "/mnt" fails the prefix test and becomes "".
			boolean is_valid_new_pathname = false;
			for (String root_folder : iRootFolders)
				if (new_pathname.startsWith(root_folder)) {
					is_valid_new_pathname = true;
					break;
				}
			if (!is_valid_new_pathname) {
				new_pathname = "";
				if (iRootFolders.size() == 1) {
					finish();
					return;
				}
			}
		}
		
		showFolderContents(new_pathname);
	}
	
	private class ShowFolderContentsTask extends AsyncTask<Void, Void, Void> {
		private List<HashMap<String, Object>> iEntries = null;
		private boolean iHideFolderUpEntry = false;
		private int iError = 0;
		/**
		 * Field initializers run before the constructor body, so this captures the folder shown
		 * before this task replaced it; onPostExecute restores it on error.
		 */
		private final String iPreviousFolder = iCurrentFolder;
    	
    	ShowFolderContentsTask(String pathname) {
			// With a single root, the root list is skipped and that root is shown without a
			// folder-up row.
			if (pathname.equals("") && iRootFolders.size() == 1) {
				pathname = iRootFolders.get(0);
				iHideFolderUpEntry = true;
			}
			iCurrentFolder = pathname;
    	}
    	
    	private HashMap<String, Object> createListViewItem(String name, String pathname, int icon) {
    		HashMap<String, Object> item = new HashMap<String, Object>();
    		item.put(ITEM_KEY, name);
    		item.put(ITEM_PATHNAME, pathname);
    		item.put(ITEM_IMAGE, icon);
    		return item;
    	}
    	
		protected Void doInBackground(Void... params) {
			// At the root list each root becomes a row labelled by its last path part, e.g.
			// "/storage/emulated/0" shows as "0".
			if (iCurrentFolder.equals("")) {
    			iEntries = new ArrayList<HashMap<String, Object>>();
    			for (String root_folder : iRootFolders) {
    				iEntries.add(createListViewItem((new File(root_folder)).getName(), root_folder, R.drawable.file_type_is_sdcard));
    			}
    		} else {
    			File folder = new File(iCurrentFolder);
    			// On error iEntries stays null and the shown list is left as it was, as is the
    			// current folder; only a toast appears.
    			if (!folder.exists()) iError = R.string.folder_dont_exists;
    			else if (!folder.canRead()) iError = R.string.folder_cant_be_readed;
    			else {
    				List<String> childs = InternalCommands.getChildFolders(iCurrentFolder);	
    				iEntries = new ArrayList<HashMap<String, Object>>();
    				// The sole root has no parent to go to, so its up row is hidden even when it
    				// is reached by clicking.
    				if (iRootFolders.size() == 1 && iCurrentFolder.equals(iRootFolders.get(0))) iHideFolderUpEntry = true;
    				if (!iHideFolderUpEntry)
    					iEntries.add(createListViewItem(getString(R.string.folder_up), InternalCommands.getParentFolder(iCurrentFolder), R.drawable.file_type_is_folder_up));
    				if (childs != null) {
        				// Case-insensitive order puts "alpha" before "Beta"; each row's path is
        				// the current folder, a slash and the child name.
        				Collections.sort(childs, new FileNamesComparator());
        				for (String child : childs)
        					iEntries.add(createListViewItem(child, String.format("%s/%s", iCurrentFolder, child), R.drawable.file_type_is_folder));
    				}
    			}
    		}
			return null;
		}
		
    	protected void onPostExecute(Void param) {
    		// A cancelled task's result is dropped, so it cannot overwrite the folder of a newer
    		// task.
    		if (!isCancelled()) {
    			ProgressDialogViewer.hide(getActivity());
    			if (iError == 0) {
    				// Rows are copied into the adapter's own list, then notifyDataSetChanged
    				// redraws it.
    				iCurrentFolderEntries.clear();
    				for (HashMap<String, Object> entry : iEntries) iCurrentFolderEntries.add(entry);
	    			iFolderInfoLayout.setVisibility(iCurrentFolder.equals("")?View.GONE:View.VISIBLE);
	    	    	iFolderNameText.setText(iCurrentFolder);
	    			((SimpleAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
    			} else {
    				iCurrentFolder = iPreviousFolder;
    				Toast.makeText(getBaseContext(), iError, Toast.LENGTH_LONG).show();
    			}
    			// Runs after both success and error, so the save and create items match whichever
    			// folder is now current.
    			invalidateOptionsMenu();
	        }
    	}
    	
    	/**
    	 * onPostExecute does not run after a cancel, so the progress dialog is hidden here
    	 * instead.
    	 */
    	protected void onCancelled() {
    		ProgressDialogViewer.hide(getActivity());
    		super.onCancelled();
    	}
    	
    	private class FileNamesComparator implements Comparator<String> {
    		public int compare(String left, String right) { return left.compareToIgnoreCase(right); }
    	}
	}
}
