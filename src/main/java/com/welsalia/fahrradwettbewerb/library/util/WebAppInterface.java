/*
 * Bridge object whose @JavascriptInterface methods let page script in a WebView close that web
 * view, optionally finishing the host activity and dismissing a dialog.
 * closeWebViewAfterRegistration also stores the new login in the shared State, persists it, and
 * re-initializes a login activity. Each method returns true once its steps are done.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JavascriptInterface;

import com.welsalia.fahrradwettbewerb.library.AbstractLoginActivity;
import com.welsalia.fahrradwettbewerb.library.State;
import com.welsalia.fahrradwettbewerb.library.WebViewActivity;

public class WebAppInterface {

	private static final Logger logger = Logger.getLogger(WebAppInterface.class);

	public static final String JS_APP_INTERFACE_NAME = "Android";

	/** Instantiate the interface and set the context */
	public WebAppInterface(Activity activity, boolean finishActivityOnClose, Dialog dialog) {
		this.activity = activity;
		this.finishActivityOnClose = finishActivityOnClose;
		this.dialog = dialog;
	}

	/**
	 * The activity, the finish flag and the possibly null dialog are fixed at construction and are
	 * used by every bridge call.
	 */
	Activity activity;
	boolean finishActivityOnClose;
	Dialog dialog;

	@JavascriptInterface
	public boolean closeWebView() {
		logger.i("closeWebView() was called ##################");
		if (finishActivityOnClose) {
			activity.finish();
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		return true;
	}

	/**
	 * The same like closeWebView() and additionally reload the data
	 */
	@JavascriptInterface
	public boolean closeWebViewRefresh() {
		logger.i("closeWebViewRefresh() was called ##################");


		// A WebViewActivity does the dismissal, refresh and finishing itself through
		// doPreCloseStepsAndFinish. Any other activity gets the reload-and-close utility, and is
		// finished here only when the flag is set.
		if (activity instanceof WebViewActivity) {

			((WebViewActivity) activity).doPreCloseStepsAndFinish(dialog, finishActivityOnClose);

		} else {
			Utilities.reloadDataAndCloseWebViewDialog(activity, dialog);
			if (finishActivityOnClose) {
				activity.finish();
			}
		}
		return true;
	}

	@JavascriptInterface
	public boolean closeWebViewAfterRegistration(String username, String loginCookieValue) {
		logger.i("closeWebViewAfterRegistration() was called ##################");

		State state = StateHolder.getState();
		state.loginCookieValue = loginCookieValue;
		state.username = username;
		// The updated credentials are persisted at once, before the dialog is dismissed.
		Utilities.explicitlyPersistState(activity);

		if (dialog != null) {
			logger.i("########### dismissing dialog");
			dialog.dismiss();
		}

		if (activity instanceof AbstractLoginActivity) {
			logger.i("########### initializing login activity (activity: " + activity + ")");

			// JavaScript bridge calls arrive on a WebView background thread, so initialize is
			// posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					((AbstractLoginActivity) activity).initialize();
				}
			});
		}

		return true;
	}

}
