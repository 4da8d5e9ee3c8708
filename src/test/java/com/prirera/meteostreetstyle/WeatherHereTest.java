/*
 * Checks the weather the main screen shows for the device's location. fix sends a simulated
 * location through the shadow LocationManager, each timestamped a little over a minute after the
 * previous one by a static counter shared by all tests, and the tests then wait on values the app
 * writes to preferences or on the server's hit counts. They cover the city lookup, current
 * weather, forecast and its panels, reuse of a stored nearby city in Fahrenheit, the info panel
 * with no provider, what a pause during the lookup removes, the set-photo countdown across pause
 * and resume, and the failure text. animate moves the main looper's clock so animations and
 * delayed posts run.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the weather of the place the device is at, on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WeatherHereTest extends Backend {
	/**
	 * The tests read and change providers and location listeners through this manager's shadow.
	 */
	LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Static, so timestamps keep rising across the tests run in one process and each location is
	 * newer than the last.
	 */
	static long fixTime = System.currentTimeMillis();

	@Before
	public void setUp() {
		// Marks the help as read so no Help screen is started at launch.
		options.edit().putBoolean("help_read", true).commit();
	}

	/** A fix at lat,lng a minute after the previous one, from the network if it is on, else from GPS (on by default). */
	static void fix(double lat, double lng) {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is used when enabled; otherwise GPS, which is on by default.
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Location location = new Location(network ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Each call adds 61000 ms: a start of T gives T+61000, then T+122000.
		location.setTime(fixTime += 61000);
		// Milliseconds times 1000000 gives the nanoseconds the elapsed-time field takes.
		location.setElapsedRealtimeNanos(fixTime * 1000000);
		shadowOf(locationManager).simulateLocation(location);
	}

	static int shownResource(ImageView view) {
		// 0 when nothing is shown; otherwise the resource id the drawable was created from.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static void animate() {
		// Two seconds of looper time is what the panel animations here are given.
		animate(2);
	}

	static void animate(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The image view shows the drawable of that name, which exists. */
	void assertShows(String name, ImageView view) {
		// getIdentifier gives 0 for a name with no drawable, so the next check fails on a missing
		// resource before the comparison.
		int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
		assertNotEquals(name, 0, id);
		assertEquals(name, id, shownResource(view));
	}

	@Test
	public void aFixShowsTheCityAndItsWeatherAndTheForecastWhosePanelOpensAndCloses() {
		MainActivity activity = StartTest.launch().get();
		fix(55.7558, 37.6173);
		// The lookup answers on another thread; city_id becomes non-zero once its answer is
		// stored.
		Wait.until(() -> options.getInt("city_id", 0) != 0);
		assertEquals("Moscow", options.getString("city_name", ""));
		assertEquals("RU", options.getString("country_shortname", ""));
		// The stored coordinate is a float, compared with a tolerance of 0.0001.
		assertEquals(55.7558f, options.getFloat("lat_old", 0), 0.0001f);
		String weather = options.getString("weather", "");

		assertEquals("Moscow", ((TextView) activity.findViewById(R.id.tvCityCurr)).getText().toString());
		assertEquals(options.getInt("temperature", 99) + "", ((TextView) activity.findViewById(R.id.tvTemperatureMain)).getText().toString());
		assertEquals("C", ((TextView) activity.findViewById(R.id.tv_c)).getText().toString());
		// Both image names are built from the stored weather string.
		assertShows("pogoda_icon_" + weather, (ImageView) activity.findViewById(R.id.img_icon_pogoda));
		assertShows("bg_main_" + weather, (ImageView) activity.findViewById(R.id.bg_main_pogoda2));
		assertEquals(View.GONE, activity.findViewById(R.id.rlInfo).getVisibility());

		// The first fix fetches the forecast: three days in the strip, seven in the big panel
		LinearLayout strip = (LinearLayout) activity.findViewById(R.id.lnHomeWeatherItems);
		LinearLayout days = (LinearLayout) activity.findViewById(R.id.lnHomeBigWeatherItems);
		// The forecast comes from a separate request, so the seven big-panel days are waited for.
		Wait.until(() -> days.getChildCount() == 7);
		assertEquals(3, strip.getChildCount());
		for (int i = 0; i < 7; i++) {
			View day = days.getChildAt(i);
			assertTrue(shownResource((ImageView) day.findViewById(R.id.imgIconHomeWeather)) != 0);
			assertTrue(((TextView) day.findViewById(R.id.tvHumidity)).getText().toString().endsWith("%"));
			assertEquals("km/h", ((TextView) day.findViewById(R.id.tvWindMeasure)).getText().toString());
		}
		assertTrue(shownResource((ImageView) strip.getChildAt(0).findViewById(R.id.imgIconHomeWeather)) != 0);
		// After the animation the strip's top margin must be 0.
		animate();
		View strip_frame = activity.findViewById(R.id.lnHomeWeather);
		assertEquals(0, ((RelativeLayout.LayoutParams) strip_frame.getLayoutParams()).topMargin);

		View panel = activity.findViewById(R.id.lnHomeBigWeather);
		activity.findViewById(R.id.imgArrowDown).performClick();
		animate();
		// Opened, the big panel's top margin is 0.
		assertEquals(0, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);
		ViewGroup screen = (ViewGroup) panel.getParent(); // drawn over the empty-feed text
		// A later child is drawn over an earlier one, so the panel must come after the no-info
		// view.
		assertTrue(screen.indexOfChild(panel) > screen.indexOfChild(activity.findViewById(R.id.lnNoInfo)));
		activity.findViewById(R.id.lnArrowUp).performClick();
		animate();
		assertEquals(-panel.getLayoutParams().height, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);
		// The height check keeps the closed-margin check from passing with both at 0.
		assertTrue(panel.getLayoutParams().height > 0);
	}

	@Test
	public void aFixWithin500mReusesTheStoredCityInFahrenheitAndEveryFifthFixFetchesTheForecast() {
		// Seeds a stored city, Fahrenheit, -5 degrees and snow_night, plus old and current
		// coordinates matching the first location.
		options.edit().putString("temperature_measure", "F").putInt("city_id", 1).putString("city_name", "Moscow")
				.putInt("temperature", -5).putString("weather", "snow_night")
				.putFloat("lat_old", 55.7558f).putFloat("lng_old", 37.6173f).putFloat("lat", 55.7558f).putFloat("lng", 37.6173f).commit();
		MainActivity activity = StartTest.launch().get();
		for (int i = 1; i <= 5; i++) {
			// Each location is about 0.0002 degrees off the stored one; waiting for the count
			// makes the app handle one at a time.
			fix(55.7560, 37.6175);
			int fixes = i;
			Wait.until(() -> options.getInt("get_position_count", 0) == fixes);
		}
		// After five locations one forecast request has been made; the sixth brings the second.
		Wait.until(() -> server.hits("/get_weather_forecast/") == 1);
		fix(55.7560, 37.6175);
		Wait.until(() -> server.hits("/get_weather_forecast/") == 2);
		// No city lookup happened: the stored city was reused.
		assertEquals(0, server.hits("/get_name_to_ll_google/"));
		// The stored -5 is shown converted: -5 × 9 / 5 + 32 = 23.
		assertEquals("23", ((TextView) activity.findViewById(R.id.tvTemperatureMain)).getText().toString());
		assertEquals("F", ((TextView) activity.findViewById(R.id.tv_c)).getText().toString());
		assertShows("pogoda_icon_snow_night", (ImageView) activity.findViewById(R.id.img_icon_pogoda));
		assertShows("bg_main_snow_night", (ImageView) activity.findViewById(R.id.bg_main_pogoda2));
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.lnHomeWeatherItems);
		Wait.until(() -> strip.getChildCount() == 3);
		assertEquals("F", ((TextView) strip.getChildAt(0).findViewById(R.id.tvTemperatureMeasureDay)).getText().toString());
		assertEquals(2, server.hits("/get_weather_forecast/"));
	}

	@Test
	public void withoutALocationTheInfoPanelOffersTheGpsAndSettingsScreens() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off no location can come, so the info panel shows at launch.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity activity = StartTest.launch().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlInfo).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnMessageButton).getVisibility());
		String message = ((TextView) activity.findViewById(R.id.tvSubInfoMessage)).getText().toString();
		assertTrue(message.contains(app.getString(R.string.detected_message_get_gps)));

		activity.findViewById(R.id.tvGPSSetting).performClick();
		// The GPS button opens the location-source settings and the mobile one the general
		// settings.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.tvMobileSetting).performClick();
		assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		// No forecast has loaded: a tap on its strip leaves the big panel where it is
		View panel = activity.findViewById(R.id.lnHomeBigWeather);
		// The margin before the tap; it must not change.
		int top = ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin;
		activity.findViewById(R.id.lnHomeWeatherItems).performClick();
		assertEquals(top, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);
	}

	@Test
	public void leavingDuringTheCityLookupLeavesNoLocationUpdatesAndNoSetPhotoPanel() {
		ActivityController<MainActivity> controller = StartTest.launch();
		fix(55.7558, 37.6173);
		ShadowLooper.idleMainLooper();
		// Wait.sent does not run the main looper, so the lookup's answer is asked for but not
		// handled yet.
		Wait.sent(() -> server.hits("/get_name_to_ll_google/") > 0); // asked, not yet handled
		// Listeners are still registered before the pause.
		assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		controller.pause(); // before the answer is handled
		// Running the main looper now lets the answer store the city even though the screen is
		// paused.
		Wait.until(() -> options.getInt("city_id", 0) != 0);
		// The pause removed every location listener.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		controller.stop().destroy();
		// Twelve seconds is past the set-photo panel's 5 s delay and its countdown, so a panel
		// would have been counted.
		animate(12); // no set-photo panel comes and counts down on the gone screen
		assertEquals(0, options.getInt("main_action_window_count_show", 0));
	}

	@Test
	public void theSetPhotoCountdownStopsWhenTheScreenPausesAndStartsAgainOnResume() {
		ActivityController<MainActivity> controller = StartTest.launch();
		MainActivity activity = controller.get();
		fix(55.7558, 37.6173);
		Wait.until(() -> options.getInt("city_id", 0) != 0);
		TextView ok = (TextView) activity.findViewById(R.id.tvSetPhotoOk);
		// Seven seconds: the panel shows after 5 s, 2 s into its countdown, so the button text is
		// not yet OK.
		animate(7); // the panel comes after 5 s, its countdown is 2 s in
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlInfoSetPhoto).getVisibility());
		assertNotEquals(activity.getString(R.string.dialog_ok), ok.getText().toString());
		controller.pause().resume();
		// The countdown starts again on resume and ends within these 12 s, showing OK and counting
		// one showing.
		animate(12);
		assertEquals(activity.getString(R.string.dialog_ok), ok.getText().toString());
		assertEquals(1, options.getInt("main_action_window_count_show", 0));

		// Leaving during the countdown: the menu's main entry puts a new main screen in
		options.edit().putInt("main_action_window_count_show", 0).commit();
		controller.pause().resume();
		animate(7);
		assertNotEquals(activity.getString(R.string.dialog_ok), ok.getText().toString());
		// A new Main replaces the screen whose countdown is running; only the new screen's panel
		// may count.
		activity.switchContent(new Main());
		animate(12);
		assertEquals(1, options.getInt("main_action_window_count_show", 0)); // the new screen's panel only
	}

	@Test
	public void aLookupThatFailsRetriesThenShowsTheFailureText() {
		// Network enabled makes fix send a network location.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MainActivity activity = StartTest.launch().get();
		// With the server stopped, every lookup fails.
		server.stop();
		fix(55.7558, 37.6173);
		String failed = app.getString(R.string.fail_position_message);
		TextView message = (TextView) activity.findViewById(R.id.tvSubInfoMessage);
		// The retry toast comes first; the failure text shows once the retries are over.
		Wait.until(() -> message.getText().toString().equals(failed));
		assertEquals(app.getString(R.string.no_internet_retry), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlInfo).getVisibility());
		// No city is stored after a failed lookup.
		assertEquals(0, options.getInt("city_id", 0));
	}
}
