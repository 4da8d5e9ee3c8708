/*
 * Runs the OtherCity screen against the backend, with user anna created before each test. Photos
 * are added with a chosen age and the page is opened as the city list would open it. The tests
 * wait on the grid, toasts or visibility, then read the screen and the parameters the server last
 * saw for /get_photos/. They cover the weather and the filters, the links, the request button, the
 * distance fallback and ids -1 and -2.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 17: a city's page, its weather, filters, people, request button and map menu; Top and the abyss. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CityTest extends Backend {
	int user;

	@Before
	public void setUp() {
		user = server.addUser("anna", "anna@example.com", "secret", true);
	}

	/**
	 * Ages the photo by daysAgo days plus one minute. 0 gives one minute ago, inside 24 hours; 3
	 * gives 259260 seconds ago, inside a week but not a day; 10 falls outside the week.
	 */
	String photo(int city, long daysAgo) {
		String id = server.addPhoto(user, city, jpeg(8, 8));
		server.setPhotoTime(id, System.currentTimeMillis() / 1000 - daysAgo * 86400 - 60);
		return id;
	}

	/** The city's page as a row of the city list opens it. */
	static OtherCity open(int cityId, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherCity.class);
		intent.putExtra("city_name", name);
		intent.putExtra("city_id", cityId);
		return Robolectric.buildActivity(OtherCity.class, intent).setup().get();
	}

	static String text(OtherCity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theCityShowsItsWeatherAndFilteredPhotosItsPeopleAndOpensTheMap() throws Exception {
		// Fahrenheit is chosen so the temperature checks below exercise the conversion.
		options.edit().putString("temperature_measure", "F").commit();
		photo(1, 0);
		photo(1, 3);
		photo(1, 10);
		OtherCity activity = open(1, "Moscow (Russia)");
		GridView grid = (GridView) activity.findViewById(R.id.gdPhotos);
		// Waits for all three photos and the more button before anything is read.
		Wait.until(() -> grid.getCount() == 3 && activity.findViewById(R.id.imgMore).getVisibility() == View.VISIBLE);
		assertEquals("city_all", server.lastParams("/get_photos/").get("location"));
		assertEquals("1", server.lastParams("/get_photos/").get("request_id"));

		JSONObject weather;
		// The same weather is read straight from the server, so the expected values follow
		// whatever it returns.
		try (InputStream in = new URL(server.url() + "/get_weather_to_id_city/?city_id=1").openStream()) {
			weather = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("result");
		}
		// Integer arithmetic as written: 20 gives 20*9/5+32 = 68, and -7 gives -63/5+32 = -12+32 =
		// 20, since Java division truncates toward zero.
		assertEquals((weather.getInt("temperature") * 9 / 5 + 32) + "\u00B0F", text(activity, R.id.tvTemperature));
		assertEquals((weather.getInt("temp_night") * 9 / 5 + 32) + "\u00B0F", text(activity, R.id.tvTempNight));
		assertEquals(weather.getInt("humidity") + "%", text(activity, R.id.tvHumidity));
		assertEquals(weather.getString("wind_text") + ", " + weather.getInt("wind_speed") + " " + app.getString(R.string.wind_speed), text(activity, R.id.tvWindSpeed));
		// The icon must be a drawable named after the weather code; getIdentifier returns 0 when
		// none exists.
		int icon = app.getResources().getIdentifier("other_city_icon_weather_" + weather.getString("weather"), "drawable", app.getPackageName());
		assertTrue(icon != 0);
		assertEquals(icon, shadowOf(((ImageView) activity.findViewById(R.id.imgIconPogoda)).getDrawable()).getCreatedFromResId());

		// Each filter reloads the grid; the ages set above give 1 photo for 24 hours, 2 for the
		// week and 3 for all.
		activity.findViewById(R.id.lnPhoto24).performClick();
		Wait.tasks();
		assertEquals(1, grid.getCount());
		assertEquals("city_24", server.lastParams("/get_photos/").get("location"));
		activity.findViewById(R.id.lnPhotoWeek).performClick();
		Wait.tasks();
		assertEquals(2, grid.getCount());
		assertEquals("city_week", server.lastParams("/get_photos/").get("location"));
		activity.findViewById(R.id.lnPhotoAll).performClick();
		Wait.tasks();
		assertEquals(3, grid.getCount());

		activity.findViewById(R.id.lnPeopleCity).performClick();
		Intent people = shadowOf(activity).getNextStartedActivity();
		assertEquals(Requests.class.getName(), people.getComponent().getClassName());
		assertEquals("city", people.getStringExtra("location"));
		assertEquals("1", people.getStringExtra("request_id"));

		// The map opens through the popup's menuMap item, whose listener is called directly
		// through the shadow.
		activity.findViewById(R.id.imgMore).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuMap));
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapCity.class.getName(), map.getComponent().getClassName());
		assertEquals(55.7558f, map.getFloatExtra("lat", 0), 0.0001f);
		assertEquals(37.6173f, map.getFloatExtra("lng", 0), 0.0001f);
	}

	@Test
	public void theRequestButtonAsksToSignInAndRefusesARepeatWithinHalfAnHour() {
		OtherCity activity = open(8, "London (United Kingdom)");
		View button = activity.findViewById(R.id.lnSetRequest);
		// Signed out, the button shows only the sign-in message. After signIn the first request
		// succeeds and an immediate second one is refused, and the server counts one request for
		// city 8.
		assertEquals(app.getString(R.string.request_no_auth), Wait.toast(button));
		signIn(user, "anna", "secret");
		assertEquals(app.getString(R.string.request_success), Wait.toast(button));
		assertEquals(app.getString(R.string.request_30_min), Wait.toast(button));
		assertEquals(1, server.requests(8));
	}

	@Test
	public void theRequestButtonSignsInWithAPasswordThatHasAnAmpersand() {
		// The password holds an ampersand, which must arrive intact for the success message to
		// appear.
		int clara = server.addUser("clara", "clara@example.com", "rock&roll", true);
		signIn(clara, "clara", "rock&roll");
		OtherCity activity = open(8, "London (United Kingdom)");
		assertEquals(app.getString(R.string.request_success), Wait.toast(activity.findViewById(R.id.lnSetRequest)));
	}

	@Test
	public void aCityWithoutPhotosOffersThePhotosAround() {
		// The only photo is in city 1, so city 3 opens empty with the distance link. Tapping it
		// asks for location distance with radius 50, shows that photo and hides the empty message.
		String moscow = photo(1, 0);
		OtherCity activity = open(3, "Podolsk (Russia)");
		GridView grid = (GridView) activity.findViewById(R.id.gdPhotos);
		Wait.until(() -> activity.findViewById(R.id.tvDistance).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnNoInfo).getVisibility());
		assertEquals(app.getString(R.string.empty_other_photos), text(activity, R.id.tvNoInfo));

		activity.findViewById(R.id.tvDistance).performClick();
		Wait.tasks();
		assertEquals(1, grid.getCount());
		assertEquals("distance", server.lastParams("/get_photos/").get("location"));
		assertEquals("50", server.lastParams("/get_photos/").get("radius"));
		assertEquals(moscow, PhotoFeedTest.id(grid, 0));
		assertEquals(View.GONE, activity.findViewById(R.id.lnNoInfo).getVisibility());
	}

	@Test
	public void topPhotosAndTheAbyssHaveTheirEmptyMessagesAndNoRequestButton() {
		for (int city : new int[] {-1, -2}) {
			// The weather hit count is taken before opening, so the wait also requires a new
			// weather request for this id.
			int asked = server.hits("/get_weather_to_id_city/");
			OtherCity activity = open(city, "");
			Wait.until(() -> activity.findViewById(R.id.lnNoInfo).getVisibility() == View.VISIBLE && server.hits("/get_weather_to_id_city/") > asked);
			// -1 gets the Top message and -2 the abyss message.
			assertEquals(app.getString(city == -1 ? R.string.empty_top_photos : R.string.empty_abyss), text(activity, R.id.tvNoInfo));
			assertEquals(View.GONE, activity.findViewById(R.id.lnSetRequest).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.tvDistance).getVisibility());
			assertEquals(String.valueOf(city), server.lastParams("/get_photos/").get("request_id"));
		}
	}
}
