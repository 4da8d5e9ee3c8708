/*
 * Exercises Requests, a single screen whose location extra makes it list requests, a city's
 * people, cities, likes, comments or one's own answers. Each test fills the test server, then
 * opens the list through open(), which loads the first page before layout so that rows exist as
 * list children. Tests then check the count header, row texts and the intents that rows start.
 * lastParams reads what the list sent, which shows how filters and paging reach the server.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 19: the people lists (Requests): requests, city people, cities, likes, comments and my answers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ListsTest extends Backend {
	int anna, boris, paris;
	byte[] jpeg = jpeg(8, 8);

	@Before
	public void setUp() {
		anna = server.addUser("anna", "anna@example.com", "secret1", true);
		boris = server.addUser("boris", "boris@example.com", "secret2", true);
		paris = server.cityId("Paris");
	}

	/** Opens the list as its callers do (location and request_id as string extras), its first page loaded before it is laid out. */
	static Requests open(String location, String requestId, int rows) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Requests.class);
		intent.putExtra("location", location);
		intent.putExtra("request_id", requestId);
		ActivityController<Requests> controller = Robolectric.buildActivity(Requests.class, intent).create();
		// Pending background tasks run between create and start, so the adapter already holds the
		// first page when the list is laid out and getChildAt finds rows.
		Wait.tasks();
		Requests a = controller.start().postCreate(null).resume().visible().get();
		// The row count is asserted inside open(), so each caller states how many rows its data
		// must produce.
		assertEquals(rows, a.gdProfile.getCount());
		return a;
	}

	static Intent click(Requests a, int position) {
		ListView list = a.gdProfile;
		// Passes the row view, position and id that a real tap would, then takes the activity that
		// the tap started.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void thePeopleOfACityOpenTheirProfilesAndTheRequestButtonSaysWhatTheServerAnswered() {
		server.addPhoto(anna, paris, jpeg);
		server.addPhoto(boris, paris, jpeg);
		server.addPhoto(boris, paris, jpeg);
		// anna has one photo in Paris and boris has two. The two people give two rows, and boris's
		// row comes first with a photo count of 2.
		Requests a = open("city", "" + paris, 2); // OtherCity's "people"
		assertEquals(a.getString(R.string.count_people), a.tvTextCount.getText().toString());
		assertEquals("2", a.tvCount.getText().toString());
		View row = a.gdProfile.getChildAt(0);
		assertEquals("boris", text(row, R.id.tvUserLogin));
		assertEquals("Paris (France)", text(row, R.id.tvCity));
		assertEquals("2", text(row, R.id.tvCountPhoto));
		Intent profile = click(a, 0);
		assertEquals(ProfileInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals(boris, profile.getIntExtra("user_id", 0));

		assertEquals(View.VISIBLE, a.lnSetRequest.getVisibility());
		// Before sign-in the button answers request_no_auth. After sign-in a press stores one
		// request for Paris, and a second press answers request_30_min.
		assertEquals(a.getString(R.string.request_no_auth), Wait.toast(a.lnSetRequest));
		signIn(anna, "anna", "secret1");
		assertEquals(a.getString(R.string.request_success), Wait.toast(a.lnSetRequest));
		assertEquals(1, server.requests(paris));
		assertEquals(a.getString(R.string.request_30_min), Wait.toast(a.lnSetRequest));
		assertEquals("" + paris, server.lastParams("/set_request/").get("city_id"));

		// City id -1 gives an empty list with the request button hidden.
		assertEquals(View.GONE, open("city", "-1", 0).lnSetRequest.getVisibility());
	}

	@Test
	public void theRequestButtonSignsInWithAPasswordThatHasAnAmpersand() {
		// The ampersand must survive the encoding of the request's sign-in, or the request is not
		// accepted.
		int clara = server.addUser("clara", "clara@example.com", "rock&roll", true);
		signIn(clara, "clara", "rock&roll");
		Requests a = open("city", "" + paris, 0);
		assertEquals(a.getString(R.string.request_success), Wait.toast(a.lnSetRequest));
	}

	@Test
	public void eachListShowsItsCountAndEmptyTextAndItsRowsOpenTheirScreens() {
		String photo = server.addPhoto(anna, paris, jpeg);
		server.addRequest(boris, paris);
		// boris's request for Paris makes the single row. rlHelp is shown on this list and opens
		// PhotoActivity.
		Requests requests = open("request", "" + paris, 1); // Main's requests button
		assertEquals(requests.getString(R.string.count_request), requests.tvTextCount.getText().toString());
		assertEquals(View.VISIBLE, requests.rlHelp.getVisibility());
		requests.rlHelp.performClick();
		assertEquals(PhotoActivity.class.getName(), shadowOf(requests).getNextStartedActivity().getComponent().getClassName());

		// Moscow has no requests, so the empty block shows request_no_info and the count reads 0.
		Requests empty = open("request", "" + server.cityId("Moscow"), 0);
		assertEquals(View.VISIBLE, empty.lnNoInfo.getVisibility());
		assertEquals(empty.getString(R.string.request_no_info), empty.tvTextInfo.getText().toString());
		assertEquals("0", empty.tvCount.getText().toString());

		Requests cities = open("city_list", "-1", 1); // the menu's city list
		Intent city = click(cities, 0);
		assertEquals(OtherCity.class.getName(), city.getComponent().getClassName());
		// A city row passes city_id as an int extra and city_name in the same "Paris (France)"
		// form the rows show.
		assertEquals(paris, city.getIntExtra("city_id", 0));
		assertEquals("Paris (France)", city.getStringExtra("city_name"));

		server.like(boris, photo);
		// The like list takes a photo id as request_id, while mylike takes a user id. Both use the
		// likes header, and rlHelp is hidden on mylike.
		Requests likes = open("like", photo, 1); // the like counter of one's own photo
		assertEquals(likes.getString(R.string.count_likes), likes.tvTextCount.getText().toString());
		Requests mine = open("mylike", "" + anna, 1); // the likes of one's own profile
		assertEquals(mine.getString(R.string.count_likes), mine.tvTextCount.getText().toString());
		assertEquals(View.GONE, mine.rlHelp.getVisibility());

		server.addComment(boris, photo, "Nice coat");
		Requests comments = open("comment", "-1", 1); // the menu's comments
		// The comment list hides the count. Its row shows the comment text, a tap on the row opens
		// PhotoInfo in one_photo mode, and a tap on the avatar opens boris's profile.
		assertEquals(View.GONE, comments.tvCount.getVisibility());
		View row = comments.gdProfile.getChildAt(0);
		assertEquals("Nice coat", text(row, R.id.tvTextAction));
		Intent info = click(comments, 0);
		assertEquals(PhotoInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(photo, info.getStringExtra("photo_id"));
		assertEquals("one_photo", info.getStringExtra("location"));
		row.findViewById(R.id.imgProfile).performClick();
		assertEquals(boris, shadowOf(comments).getNextStartedActivity().getIntExtra("user_id", 0));
	}

	@Test
	public void myAnswersFilterLikesAndComments() {
		String photo = server.addPhoto(anna, paris, jpeg);
		server.like(boris, photo);
		server.addComment(boris, photo, "Nice");
		// Both answers to anna's photo are listed, the comment first, and imgSetting is shown to
		// open the type filter.
		Requests a = open("my_like_comment", "" + anna, 2); // the menu's "my answers"
		assertEquals(View.VISIBLE, a.imgSetting.getVisibility());
		assertEquals(a.getString(R.string.likes_comments_commented), text(a.gdProfile.getChildAt(0), R.id.tvTextAction));
		assertEquals(a.getString(R.string.likes_comments_liked), text(a.gdProfile.getChildAt(1), R.id.tvTextAction));

		a.imgSetting.performClick();
		// Each type choice reloads the list with location my_like or my_comment. The all choice
		// brings back both rows.
		a.rTypeLike.performClick();
		Wait.tasks();
		assertEquals(1, a.gdProfile.getCount());
		assertEquals("my_like", server.lastParams("/get_profiles/").get("location"));
		a.rTypeComment.performClick();
		Wait.tasks();
		assertEquals(1, a.gdProfile.getCount());
		assertEquals("my_comment", server.lastParams("/get_profiles/").get("location"));
		a.rTypeAll.performClick();
		Wait.tasks();
		assertEquals(2, a.gdProfile.getCount());
	}

	@Test
	public void theListPagesAtItsEnd() {
		for (int i = 0; i < 25; i++) server.addRequest(server.addUser("u" + i, "u" + i + "@example.com", "p", true), paris);
		// Only the first 20 of the 25 requests come in the first page.
		Requests a = open("request", "" + paris, 20);
		// Selecting row 19, the last one loaded, and then idling the main looper lays the list out
		// at its end. That makes it ask for page "1", whose 5 rows bring the total to 25.
		a.gdProfile.setSelection(19);
		ShadowLooper.idleMainLooper(); // laid out at its end, the list asks for the next page
		Wait.tasks();
		assertEquals(25, a.gdProfile.getCount());
		assertEquals("25", a.tvCount.getText().toString());
		assertEquals("1", server.lastParams("/get_profiles/").get("page"));
	}
}
