/*
 * Static holder for one Toast: setLastToast replaces the stored reference, and cancelLastToast
 * cancels it when one is set but leaves it stored.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.widget.Toast;

public class LastToastHolder {

	private static final Logger logger = Logger.getLogger(LastToastHolder.class);
	
	private static Toast toast;
	
	public static void cancelLastToast() {
		
		if (toast != null) {
			logger.i("cancelling last toast");
			toast.cancel();
		}
	}
	
	public static void setLastToast(Toast t) {
		toast = t;
	}
}
