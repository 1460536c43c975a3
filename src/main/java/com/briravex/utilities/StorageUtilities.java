/*
 * Collects canonical paths of likely external storage roots. The platform's default external
 * storage comes first, but only while its state is MEDIA_MOUNTED. Then come subfolders of the
 * fixed root folders whose lowercased names start with one of the listed prefixes. Canonical paths
 * let a link and its target count once, and a path already in the list is skipped. The
 * force_writeable flag filters only the scanned folders by canWrite, not the default storage.
 * Errors from getCanonicalFile or getCanonicalPath are not caught and reach the caller.
 */
package com.briravex.utilities;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUtilities {
	/**
	 * Only the direct children of these folders are examined, not deeper levels.
	 */
	private static final String[] MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS = { "/mnt", "/storage" };
	private static final String[] VALID_SDCARD_PREFIXES = { "sdcard", "extsdcard", "external_sd" };
	
	public static ArrayList<String> getAvailableMountPoints(boolean force_writeable) throws Exception {
		ArrayList<String> available_mount_points = new ArrayList<String>();
		
		File default_mount_point = Environment.getExternalStorageDirectory();
		if ((default_mount_point != null) && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
			String default_external_storage_path = default_mount_point.getCanonicalFile().getCanonicalPath();
			LogUtilities.show(StorageUtilities.class, String.format("Default external storage is pointing to: %s", default_external_storage_path));
			available_mount_points.add(default_external_storage_path);
		}
		
		for (String mountpoint_possible_root_location : MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS) {
			File mountpoint_possible_root_location_file = new File(mountpoint_possible_root_location);
			if (mountpoint_possible_root_location_file.exists()) {
				File[] mountpoint_folders = mountpoint_possible_root_location_file.listFiles();
				// listFiles returns null when the folder can't be listed, and that root is then
				// skipped.
				if (mountpoint_folders == null) continue;
				for (File mountpoint_folder : mountpoint_folders) {
					if (mountpoint_folder.isDirectory()) {
						if ((! force_writeable) || (mountpoint_folder.canWrite())) {
							String mountpoint_folder_name = mountpoint_folder.getName().toLowerCase();
							// A folder name matching more than one prefix is still added only
							// once, because of the indexOf check below.
							for (String valid_sdcard_prefix : VALID_SDCARD_PREFIXES) {
								if (mountpoint_folder_name.startsWith(valid_sdcard_prefix)) {
									String mountpoint_folder_canonical_file_pathname = mountpoint_folder.getCanonicalFile().getCanonicalPath();
									if (available_mount_points.indexOf(mountpoint_folder_canonical_file_pathname) == -1) {
										LogUtilities.show(StorageUtilities.class, String.format("Adding external storage pointing to: %s", mountpoint_folder_canonical_file_pathname));
										available_mount_points.add(mountpoint_folder_canonical_file_pathname);
									}
								}
							}
						}
					}
				}
			}
		}
		LogUtilities.show(StorageUtilities.class, String.format("Returning %d external storage mountpoints", available_mount_points.size()));
		return(available_mount_points);
	}
}
