/*
 * Base for a background thread that tries a POI search about once a second while GPS data is
 * collected. The constructor starts GPS collection; run calls the subclass's initialize, then
 * loops while active, posting a search attempt plus a feedback refresh to the UI thread and
 * sleeping one second. When active turns false, through setActive or a failed GPS start, the loop
 * ends, GPS collection stops and one last feedback update is posted with the finished flag set.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.welsalia.fahrradwettbewerb.library.util.Logger;

import java.util.Timer;

public abstract class POISearchThread extends Thread {

	private static final Logger logger = Logger.getLogger(POISearchThread.class);
	protected LocationUpdateReceiver locUpdReceiver;
	private POISearchFeedbackReceiverActivity feedbackReceiverActivity;
	protected Dialog originatingDialog;
	protected Activity activity;
	protected Controller controller;
	protected Timer timer;
	/**
	 * Volatile because setActive is called from other threads while run polls this flag.
	 */
	protected volatile boolean active = true;
	protected GeoJsonLayer poiLayer;
	protected BitmapDescriptor poiFoundIcon;
	/**
	 * Written by subclass searches and read by the posted runnables, both on the UI thread.
	 */
	protected boolean newPOIWasFound;

	protected POISearchThread(Activity activity, Controller controller, POISearchFeedbackReceiverActivity feedbackReceiverActivity, LocationUpdateReceiver locUpdRec, Dialog origDialog, GeoJsonLayer poiLayer, BitmapDescriptor poiFoundIcon, Timer timer) {
		this.activity = activity;
		this.controller = controller;
		this.feedbackReceiverActivity = feedbackReceiverActivity;
		this.locUpdReceiver = locUpdRec;
		this.originatingDialog = origDialog;
		this.poiLayer = poiLayer;
		this.poiFoundIcon = poiFoundIcon;
		this.timer = timer;
		
		// GPS collection starts here in the constructor, before run(). If it fails, the search is
		// inactive from the start and run() only sends the final update.
		try {
			locUpdRec.startCollectingGpsData();
		} catch (LocationUpdateReceiverException e) {
			logger.e("GPS ouchy!",e);
			active = false;
		}
	}
	
	@Override
	public void run() {
		
		logger.i("++++++++++++++++++++ " + this.getClass().getName() + " was started");
		
		// Runs once, on this background thread, before the first search attempt.
		initialize();
		
		while (active) {
			
	        // runOnUiThread from this thread only queues the work, so a slow attemptSearch can let
	        // posts pile up behind it.
	        activity.runOnUiThread(new Runnable() {
	            public void run() {
	            	attemptSearch();
	            	feedbackReceiverActivity.rebuildPOISearchFeedbackUi(locUpdReceiver.isGpsFix(), locUpdReceiver.getGPSReception(), false, newPOIWasFound);	
	        		
	        	}
	        });

			
			try {
				// An interrupt only ends the sleep early; the loop stops solely when active
				// becomes false.
				Thread.sleep(1000);
			} catch (InterruptedException e){}
		}

		// Called whether or not collecting was ever started successfully.
		locUpdReceiver.stopCollectingGpsData();

		activity.runOnUiThread(new Runnable() {
            public void run() {
        		feedbackReceiverActivity.rebuildPOISearchFeedbackUi(locUpdReceiver.isGpsFix(), locUpdReceiver.getGPSReception(), true, newPOIWasFound);	
        	}
        });
		
		logger.i("-------------- " + this.getClass().getName() + " has stopped");
	}
	
	/**
	 * Subclass setup, called once at the start of run off the UI thread.
	 */
	protected abstract void initialize(); 
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	/*
	 * 
	 * this method is finally called by the UI thread!
	 * 
	 */
	protected abstract void attemptSearch();
	
}
