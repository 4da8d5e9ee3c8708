/*
 * Checks the profile screen against the test server. The avatar stored on the server is downloaded
 * to files/profile/profile.jpg and shown. The photo menu turns or deletes it or opens the crop,
 * saving posts the name and avatar, and the password form checks its fields before it calls the
 * server. open() waits until the profile data has arrived, and menu() follows the click path a
 * user takes; CropPhotoTest reuses both helpers.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: edit one's profile (UserProfile), as the slide menu's "edit profile" opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EditProfileTest extends Backend {
	int anna;
	byte[] avatar;

	@Before
	public void setUp() {
		anna = server.addUser("anna", "anna@example.com", "secret1", true);
		avatar = jpeg(60, 40);
		// A 60x40 JPEG lets later checks tell a turned picture from the original by its width
		// alone.
		server.setAvatar(anna, avatar);
		signIn(anna, "anna", "secret1");
	}

	static UserProfile open() {
		UserProfile a = Robolectric.buildActivity(UserProfile.class, new Intent(RuntimeEnvironment.getApplication(), UserProfile.class)).setup().get();
		// The login text is filled in only once the profile answer has been handled, so waiting
		// for it also waits for bm, tvEmail and the stored file.
		Wait.until(() -> a.tvLogin.getText().toString().equals("anna"));
		return a;
	}

	/** Picks an entry of the photo's context menu: 0 take, 1 gallery, 2 delete, 3 turn left, 4 turn right. */
	static void menu(UserProfile a, int item) {
		a.tvEditPhoto.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Takes the dialog shown last, which is the one the click above opened.
		shadowOf(menu).clickOnItem(item);
	}

	static BufferedImage image(byte[] jpeg) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(jpeg));
	}

	@Test
	public void showsAndSavesTheProfile() throws Exception {
		UserProfile a = open();
		assertEquals("anna@example.com", a.tvEmail.getText().toString());
		assertEquals("", a.etName.getText().toString());
		// The stored file must be byte for byte the server's avatar, not a re-encoded picture.
		assertArrayEquals(avatar, Files.readAllBytes(new File(a.getFilesDir(), "profile/profile.jpg").toPath()));
		assertEquals(60, a.bm.getWidth());

		a.etName.setText("Anna Karenina");
		assertEquals(SignInTest.text(R.string.data_access), Wait.toast(a.btOk, () -> server.hits("/profile_edit/") == 1));
		assertEquals("Anna Karenina", server.name(anna));
		// The avatar sent with the save is unchanged, since no turn or crop happened before it.
		assertArrayEquals(avatar, server.avatar(anna));
	}

	@Test
	public void photoMenuTurnsDeletesAndOpensTheCrop() throws Exception {
		UserProfile a = open();
		menu(a, 3);
		// Turning left swaps the sides, so the 60x40 avatar becomes 40 wide.
		assertEquals(40, a.bm.getWidth());
		assertEquals(SignInTest.text(R.string.data_access), Wait.toast(a.btOk));
		assertEquals(400, image(server.avatar(anna)).getWidth());

		menu(a, 2);
		assertNull(a.bm);
		assertEquals(SignInTest.text(R.string.data_access), Wait.toast(a.btOk));
		assertNull(server.avatar(anna));
		assertFalse(new File(a.getFilesDir(), "profile/profile.jpg").exists());

		menu(a, 0);
		Intent take = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(UserPhotoCrop.class.getName(), take.getComponent().getClassName());
		assertEquals("photo", take.getStringExtra("resource"));
		menu(a, 1);
		assertEquals("galery", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("resource"));
	}

	@Test
	public void anUnreadableAnswerLetsGoOfTheScreen() {
		// Nothing listens on port 1 of the loopback, so the profile request fails. The screen must
		// still close its progress dialog and show the common error.
		HelperRequest.SERVER = "http://127.0.0.1:1"; // nothing answers there
		UserProfile a = Robolectric.buildActivity(UserProfile.class, new Intent(app, UserProfile.class)).setup().get();
		Wait.until(() -> !a.dialog.isShowing());
		assertEquals(SignInTest.text(R.string.errors_common_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changesThePasswordOnlyWhenTheFormIsRight() {
		UserProfile a = open();
		a.etPasswordOld.setText("secret1");
		a.etPassword1.setText(SignInTest.TYPED);
		// etPassword2 is still empty here, so the form stops before contacting the server. The
		// mismatch case below also stops there, as the zero hit count confirms.
		assertEquals(SignInTest.text(R.string.password_empty), Wait.toast(a.btChangePassword));
		a.etPassword2.setText("secret8");
		assertEquals(SignInTest.text(R.string.password_not_match), Wait.toast(a.btChangePassword));
		assertEquals(0, server.hits("/change_password/"));

		a.etPassword2.setText(SignInTest.TYPED);
		a.etPasswordOld.setText("secret0");
		// A wrong old password is the first case that reaches the server, and the server refuses
		// it.
		assertEquals(SignInTest.text(R.string.password_old_error), Wait.toast(a.btChangePassword, () -> server.hits("/change_password/") == 1));
		a.etPasswordOld.setText("secret1");
		assertEquals(SignInTest.text(R.string.password_access), Wait.toast(a.btChangePassword));
		assertEquals(SignInTest.TYPED, server.password(anna));
		SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(a);
		// A successful change is also kept in the default preferences under user_password, and the
		// old password field is cleared.
		assertEquals(SignInTest.TYPED, options.getString("user_password", ""));
		assertEquals("", a.etPasswordOld.getText().toString());
	}
}
