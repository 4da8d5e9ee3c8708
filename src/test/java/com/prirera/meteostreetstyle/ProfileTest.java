/*
 * Checks the profile screen against the server object from Backend. setUp registers two confirmed
 * users and looks up the Paris city id. Each test seeds photos, likes or an avatar, signs in where
 * needed, then opens a profile with open() and reads its views and the intents it starts. open()
 * waits until the photo count is shown, the grid holds the expected number and the loading overlay
 * is hidden, so every check starts from a loaded first page.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 16: a user's profile and photos (ProfileInfo). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProfileTest extends Backend {
	int anna, boris, paris;
	/**
	 * A 40 by 40 image, which is why the avatar's bitmap width is checked against 40.
	 */
	byte[] jpeg = jpeg(40, 40);

	@Before
	public void setUp() {
		anna = server.addUser("anna", "anna@example.com", "secret1", true);
		boris = server.addUser("boris", "boris@example.com", SignInTest.TYPED, true);
		paris = server.cityId("Paris");
	}

	/** Opens the profile as PhotoInfo's menu does, and waits for the profile and the first page of photos. */
	static ProfileInfo open(int userId, int photos) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileInfo.class);
		intent.putExtra("user_id", userId);
		ProfileInfo a = Robolectric.buildActivity(ProfileInfo.class, intent).setup().get();
		// 0 is View.VISIBLE, so this waits for the loading overlay to be hidden; photos is the
		// expected size of the first page, not the total.
		Wait.until(() -> a.tvCountPhotos.getText().length() > 0 && a.gdPhotos.getCount() == photos && a.rlLoad.getVisibility() != 0);
		return a;
	}

	@Test
	public void showsTheUserAndTheirPhotosInOneOrTwoColumnsAndTheCityOpensOtherCity() {
		server.setAvatar(anna, jpeg);
		String p1 = server.addPhoto(anna, paris, jpeg);
		String p2 = server.addPhoto(anna, paris, jpeg);
		server.addPhoto(boris, paris, jpeg);
		server.like(boris, p1);
		// Signed in as the other user, so the likes counter opens nothing on this profile (see the
		// null check after clicking it).
		signIn(boris, "boris", SignInTest.TYPED);
		ProfileInfo a = open(anna, 2);

		assertEquals("anna", a.tvLogin.getText().toString());
		assertEquals("---", a.tvName.getText().toString());
		assertEquals("lvl 1", a.tvLevel.getText().toString());
		assertEquals("2 " + a.getString(R.string.photo), a.tvCountPhotos.getText().toString());
		// One like, the one given to the first photo.
		assertEquals("1", a.tvCountLikes.getText().toString());
		assertEquals("Paris", a.tvCity.getText().toString());
		assertEquals("France", a.tvCountry.getText().toString());
		assertEquals(40, ((BitmapDrawable) a.imgProfile.getDrawable()).getBitmap().getWidth());
		assertEquals("user", server.lastParams("/get_photos/").get("location"));
		assertEquals("" + anna, server.lastParams("/get_photos/").get("request_id"));
		// The newest photo comes first: the second added is at position 0 and the first at 1.
		assertEquals(p2, PhotoFeedTest.id(a.gdPhotos, 0));

		a.gdPhotos.performItemClick(a.gdPhotos.getChildAt(1), 1, 0);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(p1, info.getStringExtra("photo_id"));
		assertEquals("user", info.getStringExtra("location"));
		// The photo screen gets the same location and request id that loaded the grid.
		assertEquals(anna, info.getIntExtra("request_id", 0));

		assertTrue(a.lnTwoPhoto.isActivated());
		a.lnOnePhoto.performClick();
		// The column change is applied through the main looper, so it is drained before the count
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, a.gdPhotos.getNumColumns());
		assertTrue(a.lnOnePhoto.isActivated() && !a.lnTwoPhoto.isActivated());
		a.lnTwoPhoto.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, a.gdPhotos.getNumColumns());

		a.lnLikes.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		a.tvCity.performClick();
		Intent city = shadowOf(a).getNextStartedActivity();
		assertEquals(OtherCity.class.getName(), city.getComponent().getClassName());
		assertEquals(paris, city.getIntExtra("city_id", 0));
		assertEquals("Paris", city.getStringExtra("city_name"));
	}

	@Test
	public void onYourOwnProfileTheLikesOpenRequestsAndAnUnknownUserShowsTheDefaults() {
		signIn(anna, "anna", "secret1");
		ProfileInfo own = open(anna, 0);
		// On the signed-in user's own profile the likes counter opens Requests with location
		// "mylike".
		own.lnLikes.performClick();
		Intent likes = shadowOf(own).getNextStartedActivity();
		assertEquals(Requests.class.getName(), likes.getComponent().getClassName());
		assertEquals("mylike", likes.getStringExtra("location"));
		assertEquals("" + anna, likes.getStringExtra("request_id"));

		// An unknown id 99 leaves the defaults: empty login, level 0, no likes, and a city that
		// opens nothing.
		ProfileInfo unknown = open(99, 0);
		assertEquals("", unknown.tvLogin.getText().toString());
		assertEquals("---", unknown.tvName.getText().toString());
		assertEquals("lvl 0", unknown.tvLevel.getText().toString());
		assertEquals("0", unknown.tvCountLikes.getText().toString());
		unknown.tvCity.performClick();
		assertNull(shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void thePhotosPageAtTheEndOfTheGridAndPullToRefreshReloads() throws Exception {
		for (int i = 0; i < 20; i++) server.addPhoto(anna, paris, jpeg);
		// 20 photos exist but only 15 load on opening.
		ProfileInfo a = open(anna, 15);
		GridView grid = a.gdPhotos;
		Wait.until(() -> {
			// Each poll scrolls to the last item again, which loads the next page, until all 20
			// are in the grid.
			grid.setSelection(grid.getCount() - 1);
			return grid.getCount() == 20;
		});
		ShadowLooper.idleMainLooper(); // the grid's pending layout, before the refresh empties the list on its thread

		// Added after the list loaded, so it can only appear through the refresh, at position 0.
		String newest = server.addPhoto(anna, paris, jpeg);
		PhotoFeedTest.pull(a.swPhotos);
		Wait.tasks();
		assertEquals(newest, PhotoFeedTest.id(grid, 0));
	}
}
