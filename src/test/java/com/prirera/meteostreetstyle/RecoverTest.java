/*
 * Walks password recovery from the sign-in form: the sign-in screen starts recovery for a result,
 * and the test builds the recovery activity from that captured intent. An empty field is refused
 * with no request. A known email then gives one request, a mail that holds the password, a
 * finished activity, and the email handed back into the sign-in login field.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: recover the password (UserRecovery), opened from the sign-in form. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecoverTest extends Backend {

	@Test
	public void mailsThePasswordAndReturnsTheEmailToSignIn() {
		server.addUser("anna", "anna@example.com", "secret1", true);
		UserAuthorization auth = SignInTest.open();
		auth.lnRecovery.performClick();
		Intent toRecover = shadowOf(auth).getNextStartedActivityForResult().intent;
		UserRecovery a = Robolectric.buildActivity(UserRecovery.class, toRecover).setup().get();
		// With no email typed the form refuses before any request, so the server count stays 0.
		assertEquals(SignInTest.text(R.string.only_all_input), Wait.toast(a.btRecovery));
		assertEquals(0, server.hits("/password_recovery/"));

		a.etLogin.setText("anna@example.com");
		// Waits for both the toast and the single server hit.
		assertEquals(SignInTest.text(R.string.recovery_send_success), Wait.toast(a.btRecovery, () -> server.hits("/password_recovery/") == 1));
		assertTrue(server.lastMail("anna@example.com").contains("secret1"));
		assertTrue(a.isFinishing());
		// Robolectric does not pass results between separately built activities, so the result
		// code and intent are forwarded by hand.
		shadowOf(auth).receiveResult(toRecover, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("anna@example.com", auth.etLogin.getText().toString());
	}
}
