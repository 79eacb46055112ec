/*
 * Stores files fetched from URLs in the application's private files directory, each named by the
 * SHA-1 of the URL plus an extension. getFileFromUrlOrStorage returns the stored file when it
 * exists with non-zero length; otherwise it downloads the file through HttpClient to that path,
 * and it downloads every time when ignoreCachedFiles is set. deleteOldCacheFiles removes png, jpg,
 * jpeg, json and mp4 files in that directory that have not been modified for 365 days. baseDir is
 * read once in the constructor, and subclasses reuse it through the protected helpers.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.app.Application;

import com.welsalia.fahrradwettbewerb.library.backend.BackendCallFailedException;
import com.welsalia.fahrradwettbewerb.library.backend.HttpClient;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class FileCache {

	private static final Logger logger = Logger.getLogger(FileCache.class);
	
	protected Application application;
	protected File baseDir;
	private boolean ignoreCachedFiles;
	
	public FileCache(Application application, boolean ignoreCachedFiles) {
		this.application = application;
		this.baseDir = application.getFilesDir();
		
		this.ignoreCachedFiles = ignoreCachedFiles;
	}

	public void init() {
	}
	
	public void deleteOldCacheFiles() {
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Example: a file last modified 366 days ago falls before the threshold and is
			// deleted, while one modified 364 days ago stays.
			cal.add(Calendar.DATE, -365); // all files older than x days should be removed
			Date thresholdDate = cal.getTime();
			
			logger.i("[CACHE CLEANUP] threshold date for cache file deletion: " + thresholdDate);
			// If listFiles returns null, this loop throws, and the catch below only logs it, so
			// the cleanup simply stops.
			for (File file : this.baseDir.listFiles()) {
				
				// The extension test is case-insensitive, so PHOTO.JPG matches; files with any
				// other extension are never deleted.
				if (file.getName().toLowerCase().endsWith(".png") || 
					file.getName().toLowerCase().endsWith(".jpg") ||
					file.getName().toLowerCase().endsWith(".jpeg") ||
					file.getName().toLowerCase().endsWith(".json") ||
					file.getName().toLowerCase().endsWith(".mp4")) {
					
					Date lastModifiedDate = new Date(file.lastModified());
					if (lastModifiedDate.before(thresholdDate)) {
						
						if (file.exists()) {
							logger.i("[CACHE CLEANUP] deleting cache file: " + file.getAbsolutePath() + " (last modified: " + lastModifiedDate + ")");
							// The result of delete is ignored, so a file that cannot be removed
							// stays and is checked again on a later call.
							file.delete();
						}
					}
				}
			}
			
		} catch (Throwable t) {
			// Cleanup failures end here in the log; nothing is thrown to the caller.
			logger.e("[CACHE CLEANUP] failed to gather or delete old cache files! ", t);
		}
	}
	
	public File getFileFromUrlOrStorage(URL url, String fileExtension) {

		// Giving "png" or ".png" produces the same name: sha1 of the URL followed by ".png".
		if (!fileExtension.startsWith(".")) fileExtension = "." + fileExtension;
		String fileName = String.format("%s%s", SimpleSHA1.sha1(url.toString()), fileExtension);

		logger.i("name of file in cache: " + fileName);
		
		try {

			File file = new File(this.baseDir, fileName);
			
			// A zero-length file counts as absent, so an empty file is downloaded again instead of
			// being returned.
			if (!this.ignoreCachedFiles && hasStoragePrivateFile(fileName)) {
				
				logger.i("file was found in cache");
				return file;
			} else {

				logger.i("file was NOT found in cache");
				if (loadDataFromUrlAndSaveToFile(url, file)) {
					
					return file;
				} else {
					
					// This exception is caught just below and wrapped again, so callers see "file
					// loading failed" with it as the cause.
					throw new RuntimeException("unable to load data from url and save it to local file: " + (url == null ? "null" : url.toString()));
				}
			}
			
		} catch (Throwable t) {
			
			logger.e("file loading failed: ", t);
			// Callers get either a file or an unchecked RuntimeException, never null.
			throw new RuntimeException("file loading failed: " + (url == null ? "null" : url.toString()), t);
		}
	}
	
	/**
	 * Returns false only for BackendCallFailedException; any other exception from HttpClient
	 * propagates to the caller.
	 */
	protected boolean loadDataFromUrlAndSaveToFile(URL url, File targetFile) {
		
		logger.i("loading data from url and saving it to file");

		try {

			HttpClient client = new HttpClient();
			client.sendGetRequestAndSaveResponseToFile(url, targetFile, true);
			
		} catch (BackendCallFailedException e) {
			logger.e("failed to load data from url and save it to local file! ", e);
			return false;
		}
		
		return true;
	}
	
	protected boolean hasStoragePrivateFile(String fileName) {
		File file = new File(this.baseDir, fileName);
		return file.exists() && file.length() > 0;
	}
}
