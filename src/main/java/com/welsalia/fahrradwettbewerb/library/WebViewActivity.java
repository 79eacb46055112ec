/*
 * Shows the page named by the intent extra "url" in a WebView with JavaScript and DOM storage
 * switched on. Page scripts can reach a WebAppInterface bound under the name "Android". Closing
 * runs through doPreCloseStepsAndFinish. In the "executeSynchronousOverviewCallAfterwardsAndClose"
 * mode it first starts an overview request through the Controller; otherwise it calls closeWebview
 * at once. closeWebview uses the dialog and finish flag stored by doPreCloseStepsAndFinish, so
 * that method has to run first for them to be set.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.welsalia.fahrradwettbewerb.library.util.LastToastHolder;
import com.welsalia.fahrradwettbewerb.library.util.Logger;
import com.welsalia.fahrradwettbewerb.library.util.StateHolder;
import com.welsalia.fahrradwettbewerb.library.util.WebAppInterface;

public class WebViewActivity extends BaseActivity {
  private WebView webView;
  private static final Logger logger = Logger.getLogger(WebViewActivity.class);
  private boolean finishActivityOnClose;
  private Controller controller;
  
  private Dialog dialog;

  @SuppressLint("SetJavaScriptEnabled")
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    controller = new Controller(getApplication());

	    // Window features have to be requested before setContentView, or Android throws.
	    getWindow().requestFeature(Window.FEATURE_PROGRESS);
	    setContentView(R.layout.webview);
	    final Activity activity = this;
	    webView = (WebView) findViewById(R.id.webView);
	    // The app-specific suffix plus the package name lets the server recognise requests that
	    // come from this app's WebView.
	    webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + Constants.CUSTOM_WEB_VIEW_USER_AGENT_ADDON + getPackageName());
	    
	    logger.i("webview user agent: " + webView.getSettings().getUserAgentString());
	    
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setBuiltInZoomControls(true);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setDomStorageEnabled(true);
	    webView.addJavascriptInterface(new WebAppInterface(this, true, null), "Android");
	    
	    webView.setWebChromeClient(new WebChromeClient() {
	      public void onProgressChanged(WebView view, int progress) {
	        // WebView reports 0 to 100, and window progress runs from 0 to 10000, so 50 percent
	        // becomes 5000.
	        activity.setProgress(progress * 100);
	      }
	    });
	    webView.setWebViewClient(new WebViewClient() {
	      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        Toast.makeText(activity, "ERROR: " + description, Toast.LENGTH_LONG).show();
	      }
	    });
	    
	    Button backToAppButton = (Button) findViewById(R.id.backToAppButton);
        backToAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button has no dialog to dismiss and always finishes the activity.
				doPreCloseStepsAndFinish(null, true);
			}
		});
	    
	    String url = getIntent().getStringExtra("url");
	    logger.i("loading URL: " + url);
	    webView.loadUrl(url);
  }
  
  
  public void doPreCloseStepsAndFinish(Dialog dialog, boolean finishActivityOnClose) {
	  this.dialog = dialog;
	  this.finishActivityOnClose = finishActivityOnClose;

      // Only in this mode is an overview request started before closing. The state flag tells the
      // record activity to finish when it resumes.
      if ("executeSynchronousOverviewCallAfterwardsAndClose"
    		  .equals(getIntent().getStringExtra("mode"))) {
    	StateHolder.getState().actionToPerformWhenResumingRecordActivity = "finish";
    	// Posted to the UI thread so this method can also be called from threads that are not the
    	// UI thread.
    	runOnUiThread(new Runnable() {
  			public void run() {
  		        View progressIcon = findViewById(R.id.webViewUpdateProgressIcon);
  		        if (progressIcon != null) {
  		        	progressIcon.setVisibility(View.VISIBLE);
  		        }
  			}
  		});
    	LastToastHolder.cancelLastToast();
		Toast toast = Toast.makeText(WebViewActivity.this, getResources().getString(R.string.reloadingSettings), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
		toast.show();
		LastToastHolder.setLastToast(toast);
    	controller.getOverviewAsynchronously(this);
      } else {
    	  closeWebview(null);
      }
  }
  
  
  public void closeWebview(String message) {
		// Hiding the spinner is posted to the UI thread as well, because closeWebview may also be
		// called from another thread.
		runOnUiThread(new Runnable() {
			public void run() {
		        findViewById(R.id.webViewUpdateProgressIcon).setVisibility(View.INVISIBLE);
			}
		});
		if (message != null) {
			LastToastHolder.cancelLastToast();
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, Constants.TOAST_Y_OFFSET);
			toast.show();
			LastToastHolder.setLastToast(toast);
		}
		
		// The activity is finished before the dialog is dismissed; each step depends only on the
		// value stored by doPreCloseStepsAndFinish.
		if (finishActivityOnClose) {
			logger.i("########### finishing activity: " + this.getClass().getName());
			finish();
		}

		if (dialog != null) {
			logger.i("########### dismissing dialog");
			dialog.dismiss();
		}
  }
}
