/*
 * Checks registration opened from the sign-in form. open() builds the registration activity from
 * the intent the sign-in screen starts for a result, and register() fills the form and waits for
 * the next activity it starts. The tests cover the hand-off to the code confirmation, the order of
 * local checks before any request, and the server's refusals, up to the limit on accounts from one
 * device.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Job 7: register (UserRegistration), opened from the sign-in form. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RegisterTest extends Backend {

	/**
	 * Clicks register on the given sign-in screen and builds the activity from the intent it
	 * started, so that intent is consumed here.
	 */
	static UserRegistration open(UserAuthorization auth) {
		auth.btRegistration.performClick();
		Intent intent = shadowOf(auth).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(UserRegistration.class, intent).setup().get();
	}

	/**
	 * Both password fields get the same text, so only the email and login decide the outcome; it
	 * waits until the form starts its next activity and returns that.
	 */
	static IntentForResult register(UserRegistration a, String email, String login, String password) {
		a.etEmail.setText(email);
		a.etLogin.setText(login);
		a.etPassword1.setText(password);
		a.etPassword2.setText(password);
		a.btGoReg.performClick();
		Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void registersAndGoesOnToTheCode() {
		UserAuthorization auth = SignInTest.open();
		// An email typed on the sign-in form is carried over into registration.
		auth.etLogin.setText("cleo@example.com");
		auth.btRegistration.performClick();
		Intent toRegister = shadowOf(auth).getNextStartedActivityForResult().intent;
		UserRegistration a = Robolectric.buildActivity(UserRegistration.class, toRegister).setup().get();
		assertEquals("cleo@example.com", a.etEmail.getText().toString());
		IntentForResult confirm = register(a, "cleo@example.com", "cleo", SignInTest.TYPED);
		assertEquals(UserConfirm.class.getName(), confirm.intent.getComponent().getClassName());
		assertEquals("cleo@example.com", confirm.intent.getStringExtra("user_email"));
		assertEquals("cleo", confirm.intent.getStringExtra("user_login"));
		assertEquals(SignInTest.TYPED, confirm.intent.getStringExtra("user_password"));
		// The account is stored with the password exactly as typed, is not yet confirmed, and a
		// code has been mailed.
		assertEquals(SignInTest.TYPED, server.password(server.userId("cleo")));
		assertFalse(server.confirmed(server.userId("cleo")));
		assertNotNull(server.lastCode("cleo@example.com"));

		// once confirmed, registration and then the sign-in form close
		shadowOf(a).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(auth).receiveResult(toRegister, Activity.RESULT_OK, new Intent());
		assertTrue(auth.isFinishing());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(auth).getInt("project_start", 0));
	}

	@Test
	public void checksTheFormBeforeAnyRequest() {
		UserRegistration a = open(SignInTest.open());
		// "cleo@example" has no dot after the '@' and is refused as an email.
		a.etEmail.setText("cleo@example");
		assertEquals(SignInTest.text(R.string.email_error), Wait.toast(a.btGoReg));
		a.etEmail.setText("cleo@example.com");
		// The checks run in order (email, password, login, then matching passwords), each field
		// being fixed before the next refusal is checked.
		assertEquals(SignInTest.text(R.string.password_empty), Wait.toast(a.btGoReg));
		a.etPassword1.setText("secret3");
		a.etPassword2.setText("secret4");
		assertEquals(SignInTest.text(R.string.login_necessarily), Wait.toast(a.btGoReg));
		a.etLogin.setText("cleo");
		assertEquals(SignInTest.text(R.string.password_not_match), Wait.toast(a.btGoReg));
		// None of these refusals sends a request.
		assertEquals(0, server.hits("/registration/"));
	}

	@Test
	public void tellsEachServerError() {
		server.addUser("anna", "anna@example.com", "secret1", true);
		UserRegistration a = open(SignInTest.open());
		a.etLogin.setText("cleo");
		a.etPassword1.setText("secret3");
		a.etPassword2.setText("secret3");
		a.etEmail.setText("anna@example.com");
		// The first refusal waits for one request, so the server has answered before the login
		// case is tried.
		assertEquals(SignInTest.text(R.string.email_there), Wait.toast(a.btGoReg, () -> server.hits("/registration/") == 1));
		a.etEmail.setText("cleo@example.com");
		a.etLogin.setText("anna");
		assertEquals(SignInTest.text(R.string.login_there), Wait.toast(a.btGoReg));
		// a fourth account from one device
		for (int i = 1; i <= 3; i++) register(a, "u" + i + "@example.com", "u" + i, "secret3");
		a.etEmail.setText("u4@example.com");
		a.etLogin.setText("u4");
		assertEquals(SignInTest.text(R.string.registration_only_3), Wait.toast(a.btGoReg));
	}
}
