// Stand-in for Google Play services' Task: a completed result or failure; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final TResult result;
	private final Exception exception;

	Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		return addOnSuccessListener(null, listener);
	}

	/** A listener bound to an activity is dropped once the activity is destroyed. */
	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
		if (exception == null) {
			post(activity, () -> listener.onSuccess(result));
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(Activity activity, final OnFailureListener listener) {
		if (exception != null) {
			post(activity, () -> listener.onFailure(exception));
		}
		return this;
	}

	private static void post(final Activity activity, final Runnable call) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (activity == null || !activity.isDestroyed()) {
				call.run();
			}
		});
	}
}
