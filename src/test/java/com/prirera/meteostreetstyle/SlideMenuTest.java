/*
 * Checks the sliding side menu of the main activity. start launches the app through
 * StartTest.launch and stores the activity and the menu fragment's view in fields, and the helpers
 * view, open, key and visibility read those fields, so start must run first in each test. A
 * signed-out run covers opening and closing the menu by button and by key, the screen and extras
 * each entry starts, the shared flag written only on a returned result, the main entry putting in
 * a new Main, and the exit dialog on back. Other runs reopen the menu over other content, and show
 * the profile of a stored account and what logging out clears.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SlideMenuTest extends Backend {
	/**
	 * The app's default preferences: tests write account values and flags here before start and
	 * read back what the menu writes.
	 */
	SharedPreferences options;
	/**
	 * Null until start runs, so any helper called earlier throws a NullPointerException.
	 */
	MainActivity activity;
	View menuView;

	@Before
	public void setUp() {
		options = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Marks the help as read before launch; StartTest's launch, which does not set it, sees
		// the Help screen started first.
		options.edit().putBoolean("help_read", true).commit();
	}

	void start() {
		activity = StartTest.launch().get();
		// The fragment held in R.id.menu_frame; its view is searched before the activity's own
		// views.
		menuView = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
	}

	/** The view in the menu, or else in the title bar. */
	View view(int id) {
		View v = menuView.findViewById(id);
		// Title-bar buttons such as imgMenu and imgMenuClose are not inside the menu's view, so
		// for them the lookup falls back to the whole activity.
		return v != null ? v : activity.findViewById(id);
	}

	/** Clicks the menu entry and returns the screen it started. */
	Intent open(int id) {
		view(id).performClick();
		// Takes the oldest started intent off the shadow's queue, so each call consumes one; it is
		// null if the click started nothing, and callers then fail on the null.
		return shadowOf(activity).getNextStartedActivity();
	}

	void key(int keyCode) {
		// Only an ACTION_UP event is sent, with no matching down event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	int visibility(int id) {
		return view(id).getVisibility();
	}

	static void assertScreen(Class<? extends Activity> screen, Intent intent) {
		// Compares class names of the explicit component; an intent without a component fails here
		// with a NullPointerException.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void signedOutMenuOpensAndClosesAndEveryEntryOpensItsScreen() {
		start();
		SlidingMenu menu = activity.getSlidingMenu();
		// Opening swaps the title-bar icons: the close icon shows and the menu icon is gone, as
		// asserted next.
		activity.findViewById(R.id.imgMenu).performClick();
		assertTrue(menu.isMenuShowing());
		assertEquals(View.VISIBLE, visibility(R.id.imgMenuClose));
		assertEquals(View.GONE, visibility(R.id.imgMenu));
		activity.findViewById(R.id.imgMenuClose).performClick();
		assertFalse(menu.isMenuShowing());
		assertEquals(View.VISIBLE, visibility(R.id.imgMenu));
		// The menu key toggles the menu; back with the menu closed opens it rather than leaving.
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isMenuShowing());
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isMenuShowing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(menu.isMenuShowing());

		// With no stored login, the sign-in block and its placeholder image show and the profile
		// and logout rows are gone.
		assertEquals(View.VISIBLE, visibility(R.id.lnAuth));
		assertEquals(View.VISIBLE, visibility(R.id.imgNoAuth));
		assertEquals(View.GONE, visibility(R.id.rlProfile));
		assertEquals(View.GONE, visibility(R.id.lnLogout));
		assertScreen(UserAuthorization.class, open(R.id.btAuth));
		assertScreen(UserAuthorization.class, open(R.id.imgNoAuth));

		Intent intent = open(R.id.lnTopPhotos);
		assertScreen(OtherCity.class, intent);
		// The default of 0 makes a missing extra fail, since the entry must pass -1 and the abyss
		// entry -2.
		assertEquals(-1, intent.getIntExtra("city_id", 0));
		assertEquals(activity.getString(R.string.menu_top_photos), intent.getStringExtra("city_name"));
		intent = open(R.id.lnAbyss);
		assertEquals(-2, intent.getIntExtra("city_id", 0));
		assertEquals(activity.getString(R.string.menu_abyss), intent.getStringExtra("city_name"));
		intent = open(R.id.lnCityList);
		assertScreen(Requests.class, intent);
		assertEquals("city_list", intent.getStringExtra("location"));
		// The request id travels as the string "-1", not as an int extra.
		assertEquals("-1", intent.getStringExtra("request_id"));
		intent = open(R.id.lnComments);
		assertEquals("comment", intent.getStringExtra("location"));
		assertEquals("-1", intent.getStringExtra("request_id"));
		intent = open(R.id.lnShop);
		assertScreen(Shop.class, intent);
		// Only the remove-ads entry names a product; the plain shop entry carries no shop_name
		// extra at all.
		assertFalse(intent.hasExtra("shop_name"));
		intent = open(R.id.lnRemoveAds);
		assertScreen(Shop.class, intent);
		assertEquals("disable_ads", intent.getStringExtra("shop_name"));
		assertScreen(Options.class, open(R.id.lnOptions));
		assertScreen(Help.class, open(R.id.lnHelp));
		assertEquals("market://details?id=com.prirera.meteostreetstyle", open(R.id.lnRating).getDataString());
		assertEquals("market://details?id=com.prirera.meteostreetstylePRO", open(R.id.lnGetPro).getDataString());
		// The feedback entry starts a chooser; the mail intent itself sits inside its EXTRA_INTENT
		// extra.
		Intent mail = open(R.id.lnFeedBack).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@mail.example", mail.getDataString());

		menuView.findViewById(R.id.lnShare).performClick();
		// Sharing is started for a result, so it sits in the for-result queue and not in
		// getNextStartedActivity.
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertFalse(options.getBoolean("shared", false));
		// The flag stays false until a RESULT_OK result is delivered, so starting the share alone
		// records nothing.
		shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
		assertTrue(options.getBoolean("shared", false));

		// Kept so the check below can prove the main entry puts in a new Main and does not keep
		// the old one.
		Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		menuView.findViewById(R.id.tvMain).performClick();
		// The replace is only queued by the click; without this the frame would still hold the old
		// fragment.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Main);
		assertNotSame(main, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertFalse(menu.isMenuShowing());

		// Back with the menu open asks whether to quit; yes finishes
		key(KeyEvent.KEYCODE_BACK);
		// The first back reopened the closed menu; this second one, with it showing, brings the
		// dialog, and the activity keeps running until it is answered.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		// Finds the showing dialog by its exit message and presses yes, idling the looper so the
		// listener runs.
		StartTest.click(StartTest.dialog(activity.getString(R.string.dialog_exit)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theMenuKeyAndButtonOpenTheMenuOverAnotherContent() {
		start();
		SlidingMenu menu = activity.getSlidingMenu();
		// A bare Fragment replaces Main, so the menu key and buttons are checked over content that
		// is not the main screen.
		activity.switchContent(new Fragment());
		activity.getSupportFragmentManager().executePendingTransactions();
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(menu.isMenuShowing());
		// Closing first puts the menu icon back, so the click that follows opens the menu again.
		activity.findViewById(R.id.imgMenuClose).performClick();
		activity.findViewById(R.id.imgMenu).performClick();
		assertTrue(menu.isMenuShowing());
	}

	@Test
	public void signedInMenuShowsTheProfileAndLogOutClearsTheAccount() throws Exception {
		// The server's user id is what the profile and answers entries must pass on.
		int userId = server.addUser("anna", "anna@mail.example", "secret", true);
		// Stored credentials make start launch signed in; project_start is set to 1 so the reset
		// to 0 on logout can be seen.
		options.edit().putString("user_login", "anna").putString("user_password", "secret")
				.putString("user_email", "anna@mail.example").putInt("user_id", userId).putInt("project_start", 1).commit();
		Context app = RuntimeEnvironment.getApplication();
		// Written before start so the menu loads it; its 40-pixel width is what the image check
		// below expects.
		File photo = new File(app.getFilesDir(), "profile/profile.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		start();

		assertEquals("anna", ((TextView) menuView.findViewById(R.id.tvUserLogin)).getText().toString());
		assertEquals(40, ((BitmapDrawable) ((ImageView) menuView.findViewById(R.id.imgProfile)).getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, visibility(R.id.rlProfile));
		assertEquals(View.GONE, visibility(R.id.lnAuth));
		assertEquals(View.GONE, visibility(R.id.imgNoAuth));

		Intent intent = open(R.id.lnMyProfile);
		assertScreen(ProfileInfo.class, intent);
		assertEquals(userId, intent.getIntExtra("user_id", 0));
		intent = open(R.id.lnMyAnswer);
		assertScreen(Requests.class, intent);
		assertEquals("my_like_comment", intent.getStringExtra("location"));
		// The id travels as a string, built here by string concatenation, e.g. 7 becomes "7".
		assertEquals("" + userId, intent.getStringExtra("request_id"));
		menuView.findViewById(R.id.lnProfileEdit).performClick();
		// The edit screen is started for a result, so it is read from the for-result queue.
		assertScreen(UserProfile.class, shadowOf(activity).getNextStartedActivityForResult().intent);
		Intent mail = open(R.id.lnFeedBack).getParcelableExtra(Intent.EXTRA_INTENT);
		// The feedback body carries the stored login after ": " and ending a line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(": anna\n"));

		menuView.findViewById(R.id.lnLogout).performClick();
		// Logout leaves login, password and email as empty strings but removes user_id outright,
		// zeroes project_start and deletes the profile photo.
		assertEquals("", options.getString("user_login", null));
		assertEquals("", options.getString("user_password", null));
		assertEquals("", options.getString("user_email", null));
		assertFalse(options.contains("user_id"));
		assertEquals(0, options.getInt("project_start", -1));
		assertFalse(photo.exists());
		assertEquals(View.GONE, visibility(R.id.rlProfile));
		assertEquals(View.GONE, visibility(R.id.lnMyProfile));
		assertEquals(View.VISIBLE, visibility(R.id.lnAuth));
		assertEquals(View.VISIBLE, visibility(R.id.imgNoAuth));
	}
}
