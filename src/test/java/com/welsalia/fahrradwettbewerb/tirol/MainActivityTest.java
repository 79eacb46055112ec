package com.welsalia.fahrradwettbewerb.tirol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.ImageView;

import com.welsalia.fahrradwettbewerb.library.AppTestSupport;
import com.welsalia.fahrradwettbewerb.library.R;

import org.junit.Test;

public class MainActivityTest extends AppTestSupport {

	@Test
	public void showsTheLoginScreen() {
		MainActivity login = openLoginScreen();
		visibleView(login, R.id.usernameField);
		visibleView(login, R.id.passwordField);
		assertEquals("Anmelden", ((Button) visibleView(login, R.id.loginButton)).getText().toString());
		visibleView(login, R.id.signUpButton);
		visibleView(login, R.id.forgotPasswordButton);
		assertNotNull(((ImageView) visibleView(login, R.id.logoImage)).getDrawable());
		assertNotNull(((ImageView) visibleView(login, R.id.loginBgImage)).getDrawable());
	}
}
