/*
 * Holds a trophy's image resource id, title and description as mutable fields. One constructor
 * takes the texts directly. The other looks up string resource ids through an activity that
 * MyApplication holds: the login activity if one is set, otherwise the account activity.
 */
package com.welsalia.fahrradwettbewerb.library;

import android.app.Activity;
import android.app.Application;

public class Trophy {

	private Integer drawableResId;
	private String title;
	private String description;
	
	public Trophy(Integer drawableResId, String title, String description) {
		super();
		this.drawableResId = drawableResId;
		this.title = title;
		this.description = description;
	}

	public Trophy(Application application, Integer drawableResId, Integer titleResId, Integer descriptionResId) {
		super();
		this.drawableResId = drawableResId;
		
		// The application must be a MyApplication, or the casts below throw ClassCastException.
		Activity resourceActivity = null;
		resourceActivity = ((MyApplication)application).getAbstractLoginActivity();
		if (resourceActivity == null) {
			resourceActivity = ((MyApplication)application).getMyAccountActivity();
		}
		
		// Both strings are resolved once, here, so a later change of locale does not update a
		// trophy that already exists.
		this.title = resourceActivity.getResources().getString(titleResId);
		this.description = resourceActivity.getResources().getString(descriptionResId);
	}

	public Integer getDrawableResId() {
		return drawableResId;
	}

	public void setDrawableResId(Integer drawableResId) {
		this.drawableResId = drawableResId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
