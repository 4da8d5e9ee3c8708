/*
 * Checks the sign-in screen against the server object from Backend. open() and text() are shared
 * helpers that the other account tests also call. The tests sign in a confirmed account and check
 * everything stored in the preferences and files, then go through the local and server refusals,
 * including the lock after repeated failures, and the hand-off of an unconfirmed account to the
 * code screen. They also check that back only draws attention to skip, and that skip lets the user
 * in.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 6: sign in (UserAuthorization), as the slide menu's sign-in button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SignInTest extends Backend {
	SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/** A password as typed, with a space, '&', '+', '%' and a space at its end; it must reach the server as it is. */
	static final String TYPED = "Tom & Jerry +100% ";

	/**
	 * Builds the sign-in screen as a fresh, fully set-up activity with no extras.
	 */
	static UserAuthorization open() {
		return Robolectric.buildActivity(UserAuthorization.class, new Intent(RuntimeEnvironment.getApplication(), UserAuthorization.class)).setup().get();
	}

	/**
	 * Looks up a string resource, for comparing against toasts.
	 */
	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void signsInAConfirmedAccountWithItsPhoto() throws Exception {
		// The '+' in the email and the characters in TYPED must survive the request without being
		// altered.
		int anna = server.addUser("anna", "anna+mss@example.com", TYPED, true);
		byte[] avatar = jpeg(32, 32);
		server.setAvatar(anna, avatar);
		UserAuthorization a = open();
		a.etLogin.setText("anna+mss@example.com");
		a.etPassword.setText(TYPED);
		assertEquals(text(R.string.auth_success), Wait.toast(a.btEnter));
		assertTrue(a.isFinishing());
		assertEquals(anna, options.getInt("user_id", 0));
		assertEquals("anna", options.getString("user_login", ""));
		assertEquals("anna+mss@example.com", options.getString("user_email", ""));
		// The password is stored exactly as typed, and project_start becomes 1.
		assertEquals(TYPED, options.getString("user_password", ""));
		assertEquals(1, options.getInt("project_start", 0));
		// The avatar is saved under files/profile/profile.jpg, identical byte for byte to what the
		// server holds.
		assertArrayEquals(avatar, Files.readAllBytes(new File(a.getFilesDir(), "profile/profile.jpg").toPath()));
	}

	@Test
	public void refusesEmptyFieldsAndTellsEachError() {
		int boris = server.addUser("boris", "boris@example.com", "secret2", false);
		UserAuthorization a = open();
		a.etLogin.setText("boris");
		// A login with no password is refused locally, with no request.
		assertEquals(text(R.string.only_all_input), Wait.toast(a.btEnter));
		assertEquals(0, server.hits("/authorization/"));

		a.etPassword.setText("wrong");
		// Five wrong passwords each give login_incorrect; the sixth try gives error_try_enter.
		for (int i = 0; i < 5; i++) assertEquals(text(R.string.login_incorrect), Wait.toast(a.btEnter));
		assertEquals(text(R.string.error_try_enter), Wait.toast(a.btEnter));
		// Moves the server's clock on 16 minutes so the next try is accepted again.
		server.shiftClock(16 * 60);

		// an account not yet confirmed goes on to the code
		a.etPassword.setText("secret2");
		a.btEnter.performClick();
		Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UserConfirm.class.getName(), confirm.getComponent().getClassName());
		assertEquals("boris@example.com", confirm.getStringExtra("user_email"));
		assertEquals("boris", confirm.getStringExtra("user_login"));
		assertEquals("secret2", confirm.getStringExtra("user_password"));
		assertEquals(boris, options.getInt("user_id", 0));
		// For an unconfirmed account the user id is stored but the password is left empty, and the
		// form stays open to await the code screen's result.
		assertEquals("", options.getString("user_password", ""));
		assertFalse(a.isFinishing());
	}

	@Test
	public void backShakesSkipAndSkipLetsTheUserIn() {
		UserAuthorization a = open();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back does not close the form; it starts an animation on the skip button.
		assertNotNull(a.btSkip.getAnimation());
		assertFalse(a.isFinishing());

		a.btSkip.performClick();
		// Skip sets project_start to 1 and closes the form without signing in.
		assertEquals(1, options.getInt("project_start", 0));
		assertTrue(a.isFinishing());
	}
}
