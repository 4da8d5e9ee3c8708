/*
 * Opens UserConfirm with the intent registration produced for cleo and checks both outcomes. The
 * mailed code confirms the account, stores it as signed in and finishes with RESULT_OK. A wrong
 * code keeps the screen open, and resending is capped.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 8: confirm the e-mail with the mailed code (UserConfirm), as registration opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConfirmTest extends Backend {

	UserConfirm open() {
		UserRegistration registration = RegisterTest.open(SignInTest.open());
		// The intent comes from RegisterTest.register, so the screen starts just as registration
		// starts it.
		return Robolectric.buildActivity(UserConfirm.class, RegisterTest.register(registration, "cleo@example.com", "cleo", SignInTest.TYPED).intent).setup().get();
	}

	@Test
	public void confirmsWithTheMailedCode() {
		UserConfirm a = open();
		a.etCode.setText(server.lastCode("cleo@example.com"));
		assertEquals(SignInTest.text(R.string.confirm_reg_success), Wait.toast(a.btOk));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		int cleo = server.userId("cleo");
		assertTrue(server.confirmed(cleo));
		SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals(cleo, options.getInt("user_id", 0));
		assertEquals("cleo", options.getString("user_login", ""));
		// The stored password is the one typed at registration, SignInTest.TYPED.
		assertEquals(SignInTest.TYPED, options.getString("user_password", ""));
	}

	@Test
	public void refusesAWrongCodeAndResendsAtMostFiveTimes() {
		UserConfirm a = open();
		a.etCode.setText("1");
		// The extra condition waits until the server has seen the check before the toast is read.
		assertEquals(SignInTest.text(R.string.confirm_reg_error_kod), Wait.toast(a.btOk, () -> server.hits("/check_code/") == 1));
		assertFalse(a.isFinishing());

		int shown = ShadowToast.shownToastCount();
		// Six taps but five sends: the wait is for five new toasts, the last a resend success, and
		// the server counts five resends.
		for (int i = 0; i < 6; i++) a.lnResendCode.performClick();
		Wait.until(() -> ShadowToast.shownToastCount() == shown + 5);
		assertEquals(SignInTest.text(R.string.confirm_reg_resend_success), ShadowToast.getTextOfLatestToast());
		assertEquals(5, server.hits("/resend_code/"));
	}
}
