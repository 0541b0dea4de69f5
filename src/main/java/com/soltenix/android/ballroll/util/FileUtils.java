/*
 * Wipes the app's data directory once, keeping files whose paths match preference or ads-related
 * names, and counts CPU cores. clearOldCache checks for a preference key from
 * Levels.cleanupPrefKey, runs cleanAppDataDir, which walks the tree through deleteRecursive and
 * deleteUnlessProtected, and then stores the key with the current time so later calls do nothing.
 */
package com.soltenix.android.ballroll.util;

import android.content.SharedPreferences;
import android.os.Build;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.engine.App;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class FileUtils {

	/**
	 * Errors inside cleanAppDataDir are caught there, so the key is written even when the wipe
	 * stopped partway; only a failure here leaves the key unset for a later try.
	 */
	public static void clearOldCache() {
		String fileTag = Levels.cleanupPrefKey();
		if (!App.prefs.contains(fileTag)) {
			try {
				cleanAppDataDir();
				markCleaned(fileTag); 
			} catch (Throwable th) {
				Logger.errorWithThrowable("", "", th);
			}
		}
	}

	
	private static void markCleaned(String fileTag) {
		SharedPreferences.Editor edit = App.prefs.edit();
		edit.putLong(fileTag, System.currentTimeMillis());
		edit.commit();
	}

	
	public static void cleanAppDataDir() {
		try {
			// The parent of the files directory is the app's own data directory, which also holds
			// its shared preference files.
			File dataDirectory = App.getContext().getFilesDir().getParentFile();
			if (dataDirectory != null && dataDirectory.isDirectory()) {
				deleteRecursive(dataDirectory);
			}
		} catch(Throwable th) {
			Logger.errorWithThrowable("", "", th);
		}
	}

	
	/**
	 * Works depth-first: children go before their directory, and the first child whose call
	 * returns false stops the walk and returns false up the chain.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if ( (fileOrDirectory != null) && (fileOrDirectory.isDirectory()) ) {
			String[] list = fileOrDirectory.list();
	        for (int i = 0; i < list.length; i++)
	        {
	            if (!deleteRecursive(new File(fileOrDirectory, list[i])))
	            {
	            	return false;
	            }
	        }
		}
		
		return deleteUnlessProtected(fileOrDirectory);
	}

	
	// Deletes the file unless it is a directory or a protected preference/ads file; returns true when kept
	private static boolean deleteUnlessProtected(File file) {
		String filePath = file.getAbsolutePath();
		// The ternary binds loosest, so deletion is attempted for a non-directory path free of
		// every listed substring, or for any path containing STICKEEZ_assets whatever else it
		// matches; every other path is left in place.
		return !file.isDirectory() && (
				!filePath.contains("MyPrefs") && 
				!filePath.contains("MazePrefs") && 
				!filePath.contains("billard_preferences.xml") && 
				!filePath.contains("ApplicationCache") && 
				!filePath.contains("google_analytics") && 
				!filePath.contains("gaClientId") && 
				!filePath.contains("gms.analytics") && 
				!filePath.contains("admob") &&
				!filePath.contains("com.google.android.gms.ads") &&				
				!filePath.contains("googleads") &&				
				!filePath.contains("_has_set_default_values") 
				)
			|| filePath.contains("STICKEEZ_assets")
				? file.delete() : true;
	}
	

	
	/**
	 * API 17 and later use the runtime's processor count; older versions count cpu entries under
	 * sysfs. Either way, 1 is returned on failure.
	 */
	public static int getCpuCount() {
		int count 	= 1;
		try {
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				count = Runtime.getRuntime().availableProcessors();
			} else {
				count =countCpuCores();
			}
		} catch (Throwable th) {
			Logger.errorWithThrowable("FileUts", "", th);
		}
		return count;
	}

    
	private static int countCpuCores() {
	    int cores	= 1;
		try {
			// Private Class to display only CPU devices in the directory listing
			class CpuFilter implements FileFilter 
			{
				@Override
				public boolean accept(File pathname) 
				{
					// Check if filename is "cpu", followed by one or more digits
					if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}      
			}
			// Get directory containing CPU info
			File dir 	= new File("/sys/devices/system/cpu/");
			
			// Filter to only list the devices we care about
			File[] files= dir.listFiles(new CpuFilter());
			cores		= files.length;
		} catch (Exception e) {
			Logger.errorWithThrowable("FileUts", "", e);
		}
		
		return cores;
	}

	
}
