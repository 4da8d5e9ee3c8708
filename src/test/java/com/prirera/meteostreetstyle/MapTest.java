/*
 * Tests MapCity against the test server. The camera starts at the position saved in preferences,
 * and each camera change asks /get_city_markers/ for the visible bounds, a zoom tier and the ids
 * already placed. A marker tap or a search choice resolves a city and opens OtherCity. settle()
 * pairs the request count with the progress bar, so assertions run after that request's markers
 * are placed. tap() notes the toast count before the call, so it only returns a toast that the tap
 * produced.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 18: the map of cities, its markers by zoom tier, a marker tap and the city search. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MapTest extends Backend {

	@Before
	public void setUp() {
		// The position the main screen keeps after a fix in Moscow
		options.edit().putFloat("lat", 55.7558f).putFloat("lng", 37.6173f).commit();
	}

	/** The map as the main screen's map button opens it. */
	static MapCity open() {
		return Robolectric.buildActivity(MapCity.class, new Intent(RuntimeEnvironment.getApplication(), MapCity.class)).setup().get();
	}

	/** Waits for the markers asked after the camera change: the progress bar stops once they are placed. */
	void settle(MapCity activity, int asked) {
		// Both conditions are needed. The hit count alone can pass before the answer is placed,
		// and the bar alone may still be stopped from the previous request.
		Wait.until(() -> server.hits("/get_city_markers/") > asked && !activity.pgLoad.isIndeterminate());
	}

	static List<String> titles(MapCity activity) {
		List<String> titles = new ArrayList<String>();
		// Titles are collected in the order getMarkers gives them, and the tests compare that list
		// as a string.
		for (Marker marker : activity.map.getMarkers()) titles.add(marker.getTitle());
		return titles;
	}

	@Test
	public void theMapShowsTheCityMarkersAndATapOpensTheCity() {
		MapCity activity = open();
		settle(activity, 0);
		assertEquals(55.7558, activity.map.getCameraPosition().target.latitude, 0.0001);
		assertEquals("[Moscow]", titles(activity).toString());

		View view = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP at the centre of the map view lands on the marker at the camera
		// target, Moscow. The name and id it opens come from /get_name_to_id_city/, which is asked
		// about city "1".
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent city = shadowOf(activity).getNextStartedActivity();
		assertEquals(OtherCity.class.getName(), city.getComponent().getClassName());
		assertEquals(1, city.getIntExtra("city_id", 0));
		assertEquals("Moscow", city.getStringExtra("city_name"));
		assertEquals(55.7558f, city.getFloatExtra("lat", 0), 0.0001f);
		assertEquals("1", server.lastParams("/get_name_to_id_city/").get("city_id"));
	}

	@Test
	public void aMarkerTapThatFailsClosesTheWaitAndSaysSo() {
		MapCity activity = open();
		settle(activity, 0);
		Marker marker = activity.map.getMarkers().get(0);
		String error = activity.getString(R.string.errors_common_error);
		marker.setSnippet("999"); // a city the server does not know: status ERROR
		assertEquals(error, tap(activity, marker));
		assertFalse(activity.dialog.isShowing());
		server.stop(); // no answer to read
		// With the server stopped there is no answer to read, a different failure from the ERROR
		// status above. Both failures must close the dialog and show the same toast.
		assertEquals(error, tap(activity, marker));
		assertFalse(activity.dialog.isShowing());
	}

	/** Taps the marker and returns the text of the next toast shown. */
	static String tap(MapCity activity, Marker marker) {
		int shown = ShadowToast.shownToastCount();
		activity.onMarkerClick(marker);
		Wait.until(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void markersComeByZoomTierWithoutRepeats() {
		MapCity activity = open();
		settle(activity, 0);
		Map<String, String> asked = server.lastParams("/get_city_markers/");
		// At the starting zoom only capitals are asked for, and nothing has been placed yet, so
		// cities_loading is empty. lat1 and lng1 lie north and east of the centre, which makes
		// them the north-east corner of the bounds.
		assertEquals("1", asked.get("is_capital"));
		assertEquals("0", asked.get("is_global"));
		assertEquals("", asked.get("cities_loading"));
		assertEquals(55.7558, Double.parseDouble(asked.get("center_lat")), 0.0001);
		assertTrue(Double.parseDouble(asked.get("lat1")) > 56 && Double.parseDouble(asked.get("lng1")) > 38); // the north-east corner

		activity.map.moveCamera(CameraUpdateFactory.zoomTo(6));
		settle(activity, 1);
		// Within the same tier the request lists the ids already placed, each followed by a comma,
		// as "1,". Moscow is therefore not added a second time.
		assertEquals("1,", server.lastParams("/get_city_markers/").get("cities_loading"));
		assertEquals("[Moscow]", titles(activity).toString());

		activity.map.moveCamera(CameraUpdateFactory.zoomTo(8));
		settle(activity, 2);
		asked = server.lastParams("/get_city_markers/");
		// Zoom 8 switches to the global tier, which starts a fresh list of placed ids, so
		// cities_loading is empty again while Moscow still appears once.
		assertEquals("0", asked.get("is_capital"));
		assertEquals("1", asked.get("is_global"));
		assertEquals("", asked.get("cities_loading"));
		assertEquals("[Moscow]", titles(activity).toString());

		// At zoom 9.5 over a point just south of Moscow both flags are 0, and the answer adds
		// Podolsk beside Moscow.
		activity.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(55.6, 37.6), 9.5f)));
		settle(activity, 3);
		asked = server.lastParams("/get_city_markers/");
		assertEquals("0", asked.get("is_capital"));
		assertEquals("0", asked.get("is_global"));
		assertEquals("[Moscow, Podolsk]", titles(activity).toString());
	}

	@Test
	public void theSearchOffersCitiesAndAChoiceOpensTheCity() {
		MapCity activity = open();
		AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.aetCity);
		search.requestFocus();
		search.setText("Lon");
		Wait.until(() -> search.getAdapter().getCount() > 0);
		// Typing sends the text as city to /get_city_google, and suggestions come back as "London,
		// United Kingdom".
		assertEquals("Lon", server.lastParams("/get_city_google").get("city"));
		assertEquals("London, United Kingdom", search.getAdapter().getItem(0));

		search.showDropDown(); // the view shows it itself once its window has the focus, which the host never gives
		ShadowLooper.idleMainLooper();
		search.setListSelection(0);
		// Completing the first suggestion resolves it to city 8 and opens OtherCity with the name
		// before the comma.
		search.performCompletion();
		Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent city = shadowOf(activity).getNextStartedActivity();
		assertEquals(OtherCity.class.getName(), city.getComponent().getClassName());
		assertEquals(8, city.getIntExtra("city_id", 0));
		assertEquals("London", city.getStringExtra("city_name"));

		activity.findViewById(R.id.imgDelete).performClick();
		assertEquals("", search.getText().toString());
	}

	@Test
	public void markersThatCannotBeFetchedSayWhy() {
		server.stop();
		open();
		Wait.until(() -> ShadowToast.shownToastCount() > 0);
		// With the server down, the connection error's own text reaches the toast.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
	}
}
