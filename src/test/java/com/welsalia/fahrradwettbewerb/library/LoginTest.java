package com.welsalia.fahrradwettbewerb.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTestSupport {

	@Test
	public void loginByPasswordOpensTheOverviewWithTheUsersFigures() {
		Activity overview = loginAs("anna", "anna2026");
		String km = ((TextView) visibleView(overview, R.id.myAccountKmThisCompetition)).getText().toString();
		assertTrue(km, km.contains("165,9"));
	}
}
