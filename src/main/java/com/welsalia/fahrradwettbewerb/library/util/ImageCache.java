/*
 * Loads an image from the file cache or its URL on a timer thread, then decodes it on the
 * activity's UI thread and shows it either in an ImageView or as the left compound drawable of a
 * TextView. The three public methods all delegate to getImageFromUrlOrStorageAndUpdateTarget, each
 * passing one target view and an optional size. doit subsamples and scales to an exact size when
 * both dimensions are given, keeps the aspect ratio when exactly one is 0, and shows the bitmap as
 * decoded when both are 0. Failures are only logged and leave the view cleared or unchanged;
 * nothing reaches the caller.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class ImageCache extends FileCache {

	private static final Logger logger = Logger.getLogger(ImageCache.class);
	
	/**
	 * Used to post work to the UI thread and to get the Resources for building drawables.
	 */
	protected Activity callingActivity;
	
	public ImageCache(Activity callingActivity) {
		// The loader below calls hasStoragePrivateFile directly, so the flag passed here has no
		// effect on it.
		super(callingActivity.getApplication(), false);
		this.callingActivity = callingActivity;
	}

	/**
	 * Width and height of 0 mean the bitmap is shown at its decoded size.
	 */
	public void getImageFromUrlOrStorageAndUpdateImageView(final URL url, String fileExtension, final ImageView view) {
		getImageFromUrlOrStorageAndUpdateTarget(url, fileExtension, view, null, 0, 0);
	}
	
	public void getImageFromUrlOrStorageAndUpdateImageView(final URL url, String fileExtension, final ImageView view, final int width, final int height) {
		getImageFromUrlOrStorageAndUpdateTarget(url, fileExtension, view, null, width, height);
	}
	
	public void getImageFromUrlOrStorageAndUpdateTextViewLeftDrawable(final URL url, String fileExtension, final TextView view, final int width, final int height) {
		getImageFromUrlOrStorageAndUpdateTarget(url, fileExtension, null, view, width, height);
	}
	
	/**
	 * Uses the same naming rule as FileCache.getFileFromUrlOrStorage, so both classes share one
	 * cached file for a given URL and extension.
	 */
	private void getImageFromUrlOrStorageAndUpdateTarget(final URL url, String fileExtension, final ImageView view, final TextView textView, final int width, final int height) {
		
		if (!fileExtension.startsWith(".")) fileExtension = "." + fileExtension;
		final String nameOfFileInCache = String.format("%s%s", SimpleSHA1.sha1(url.toString()), fileExtension);
		
		logger.i("name of file in cache: " + nameOfFileInCache);
		
		// load the image in the background and update the target view on the UI thread
		Timer timer = new Timer();
		// Delay 0 starts the task at once, and each request creates its own Timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				
				try {
					
					final File file = new File(ImageCache.this.baseDir, nameOfFileInCache);
					
					// This branch only checks for a non-empty file; it never forces a fresh
					// download.
					if (hasStoragePrivateFile(nameOfFileInCache)) {
						
						logger.i("file was found in cache");
						
						// Views may be changed only on the UI thread, so both branches hand doit
						// to runOnUiThread.
						callingActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								logger.i("--------------------- image cache doit() - processing cached image for URL: " + url);
								doit(file, width, height, view, textView);
							}
						});
					} else {
						logger.i("file was NOT found in cache");
						
						// When the download fails, nothing is posted and the view keeps what it
						// showed before; only the log records the failure.
						if (loadDataFromUrlAndSaveToFile(url, file)) {
							
							callingActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									logger.i("--------------------- image cache doit() - processing image loaded from URL: " + url);
									doit(file, width, height, view, textView);
								}
							});
						}
					}

				} catch (Throwable t) {
					// The caller has already returned, so errors here can only be logged.
					logger.e("image loading failed! ", t);
				} finally {
					// the timer's thread ends once its only task has run
					timer.cancel();
				}
			}
		}, 0);
	}

	/**
	 * Runs on the UI thread. It clears the ImageView background and the TextView's drawables
	 * first, so an old image disappears even if decoding then fails.
	 */
	private void doit(File file, int width, int height, ImageView view, TextView textView) {
		try {
			
			if (view != null) {
				view.setAdjustViewBounds(true);
				view.setBackgroundResource(0);
			}
			
			if (textView != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,null);
			}

			Bitmap bitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With both sizes set, a first pass reads only the dimensions,
			// Utilities.calculateInSampleSize picks the sample size from them, and a second pass
			// decodes the reduced bitmap.
			if (width != 0 && height != 0) {
				
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				
				options.inSampleSize = Utilities.calculateInSampleSize(options, width, height);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			} else {
				
				// A one-sided or empty size request decodes at full resolution, because the
				// sample-size step needs both bounds.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);			
			}
			
			// decodeFile returns null for data it cannot decode, and the views then stay cleared.
			if (bitmap == null) return;
			
			if (width == 0 && height == 0) {
				
				// we have no requirements for the image size - just do our best to show it as is
				if (view != null) view.setImageBitmap(bitmap);
				if (textView != null) textView.setCompoundDrawablesWithIntrinsicBounds(Utilities.bitmapToDrawable(callingActivity.getResources(), bitmap), null, null, null);
			} else if (width != 0 && height != 0) {
				
				if (view != null) view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
				// Exact scaling ignores the aspect ratio: a 400x300 bitmap requested at 100x100
				// comes out square.
				if (textView != null) textView.setCompoundDrawablesWithIntrinsicBounds(Utilities.bitmapToDrawable(callingActivity.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true)), null, null, null);
			} else {
			
				logger.i("bitmap size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

				int finalHeight = height;
				int finalWidth = width;
				// Here exactly one of width and height is 0.
				if (width == 0) {
					// derive the width proportionally from the given height
					finalWidth = Math.round(((float)height) * bitmap.getWidth() / bitmap.getHeight());
				} else {
					// derive the height proportionally from the given width
					finalHeight = Math.round(((float)width) * bitmap.getHeight() / bitmap.getWidth());
				}
				
				logger.i("final image size: " + finalWidth + "x" + finalHeight);

				if (view != null) view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true));
				if (textView != null) textView.setCompoundDrawablesWithIntrinsicBounds(Utilities.bitmapToDrawable(callingActivity.getResources(), Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true)), null, null, null);
			}
		} catch (Throwable t) {
			
			logger.e("failed to decode or draw image!", t);
		}
	}
}
