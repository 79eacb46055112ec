/*
 * Keeps a tracking screen current: while active, the thread posts rebuildTrackingUi to the
 * activity's UI thread and then sleeps about one second. Calling setActive(false) from another
 * thread ends the loop after the current sleep, and volatile makes that write visible here.
 */
package com.welsalia.fahrradwettbewerb.library;

import com.welsalia.fahrradwettbewerb.library.util.Logger;

public class TrackingUiUpdateThread extends Thread {
    
    private static final Logger logger = Logger.getLogger(TrackingUiUpdateThread.class);
    
    private RecordActivity activity;
    private volatile boolean active;
    
    public TrackingUiUpdateThread(RecordActivity activity){
        super();
        this.activity = activity;
        this.active = true;
    }
    
    @Override
	public void run() {
    	
	    logger.i("tracking UI update thread was started");
	    
        while(active) {
            
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.rebuildTrackingUi();
                }
            });
            
            try {
                // An interrupt only cuts the sleep short; the loop goes on while active is still
                // true.
                sleep(1000);
            } catch (InterruptedException e) {}
        }
        
        logger.i("tracking UI update thread has stopped");
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
