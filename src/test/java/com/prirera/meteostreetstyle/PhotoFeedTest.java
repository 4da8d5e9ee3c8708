/*
 * Drives the main screen's photo grid against the test server. Photos are added to cities,
 * MainActivity is launched, and the test waits for the grid to fill before clicking the World and
 * City tabs, a cell, the bottom buttons and the date row, and before pulling to refresh. Each
 * check reads both the grid and the last parameters the server saw for /get_photos/, so a wrong
 * tab shows up as a wrong location parameter. setUp creates the one user that owns every photo.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 4: the photo feed of the main screen, World and City, and its buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhotoFeedTest extends Backend {
	/**
	 * Server id of the user from setUp; every photo added by these tests belongs to it.
	 */
	int user;

	@Before
	public void setUp() {
		user = server.addUser("anna", "anna@example.com", "secret", true);
		options.edit().putBoolean("help_read", true).commit();
	}

	String photo(int city) {
		// The returned string is the server's photo id, the same value the grid's items carry
		// under "id".
		return server.addPhoto(user, city, jpeg(8, 8));
	}

	static String id(GridView grid, int position) {
		// Each adapter item is a map, and its "id" entry is compared with the ids the server
		// returned.
		return (String) ((Map<?, ?>) grid.getAdapter().getItem(position)).get("id");
	}

	static String started(MainActivity activity, int view) {
		activity.findViewById(view).performClick();
		// getNextStartedActivity consumes the recorded intent, so successive calls each see the
		// next screen started.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Pulls the list to refresh: its listener, as the gesture calls it. */
	static void pull(SwipeRefreshLayout layout) throws Exception {
		// A test cannot make the gesture itself, so the private listener field is read by
		// reflection; if the support library renamed that field, this would throw
		// NoSuchFieldException.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	@Test
	public void worldAndCityLoadTheirPhotosAPhotoOpensPhotoInfoAndTheButtonsOpenTheirScreens() {
		// One photo in city 8 and one in city 1: the world feed shows both, and the city feed
		// shows only the city 1 photo.
		photo(8);
		String moscow = photo(1);
		MainActivity activity = StartTest.launch().get();
		GridView grid = (GridView) activity.findViewById(R.id.gdPhotos);
		Wait.until(() -> grid.getCount() == 2);
		assertEquals("last", server.lastParams("/get_photos/").get("location"));

		// After this location fix, the test waits until a city id is stored, because the city feed
		// needs it.
		WeatherHereTest.fix(55.7558, 37.6173);
		Wait.until(() -> options.getInt("city_id", 0) != 0);
		activity.findViewById(R.id.tvCityCurr).performClick();
		Wait.tasks();
		assertEquals(1, grid.getCount());
		assertEquals(moscow, id(grid, 0));
		assertEquals("Moscow", server.lastParams("/get_photos/").get("location"));
		// The city feed sends request_id "1", and the photo screen below receives it as the int 1.
		assertEquals("1", server.lastParams("/get_photos/").get("request_id"));

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(moscow, info.getStringExtra("photo_id"));
		assertEquals("Moscow", info.getStringExtra("location"));
		// Here request_id travels as an int extra, but it goes to Requests as a string extra
		// further down.
		assertEquals(1, info.getIntExtra("request_id", 0));

		activity.findViewById(R.id.tvWorld).performClick();
		Wait.tasks();
		assertEquals(2, grid.getCount());
		assertEquals("last", server.lastParams("/get_photos/").get("location"));

		assertEquals(MapCity.class.getName(), started(activity, R.id.lnGoMap));
		assertEquals(PhotoActivity.class.getName(), started(activity, R.id.tvPhoto));
		activity.findViewById(R.id.lnRequest).performClick();
		Intent requests = shadowOf(activity).getNextStartedActivity();
		assertEquals(Requests.class.getName(), requests.getComponent().getClassName());
		assertEquals("request", requests.getStringExtra("location"));
		assertEquals("1", requests.getStringExtra("request_id"));
	}

	@Test
	public void theGridPagesAtTheEndOfTheScrollAndPullToRefreshReloads() throws Exception {
		// Forty photos split twenty and twenty between city 1 and city 8, and all of them show in
		// the world feed.
		for (int i = 0; i < 40; i++)
			photo(i % 2 == 0 ? 1 : 8);
		MainActivity activity = StartTest.launch().get();
		GridView grid = (GridView) activity.findViewById(R.id.gdPhotos);
		Wait.until(() -> {
			// Selecting the last cell scrolls to the end of the grid, which asks for the next
			// page; repeating this on each poll keeps paging until all forty are loaded.
			if (grid.getCount() > 0) grid.setSelection(grid.getCount() - 1);
			return grid.getCount() == 40;
		});
		// More than one request proves that the forty came in pages.
		assertTrue(server.hits("/get_photos/") > 1);

		String newest = photo(1);
		pull((SwipeRefreshLayout) activity.findViewById(R.id.swPhotos));
		Wait.tasks();
		// The photo added after loading comes first once the refresh reloads the feed.
		assertEquals(newest, id(grid, 0));
		assertEquals("last", server.lastParams("/get_photos/").get("location"));
	}

	void pickDate(MainActivity activity, int year, int month, int day) {
		activity.findViewById(R.id.tvDate).performClick();
		// Idling the main looper lets the dialog fragment's transaction run, so its dialog exists.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ((HelperDialog) activity.getFragmentManager().findFragmentByTag("delDlg")).getDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A second idle lets the positive button's handler start the reload.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theDatePickerReloadsTheFeedForThatDay() {
		String old = photo(8);
		server.setPhotoTime(old, new GregorianCalendar(2015, 0, 5, 12, 0).getTimeInMillis() / 1000); // noon on the device
		// The second photo keeps its upload time, so it does not fall on the picked day.
		photo(8);
		MainActivity activity = StartTest.launch().get();
		GridView grid = (GridView) activity.findViewById(R.id.gdPhotos);
		Wait.until(() -> grid.getCount() == 2);

		pickDate(activity, 2015, 0, 5);
		Wait.tasks();
		// Only the back-dated photo falls on the picked day.
		assertEquals(1, grid.getCount());
		assertEquals(old, id(grid, 0));
		assertEquals("2015-01-05", server.lastParams("/get_photos/").get("date"));
		assertEquals("last", server.lastParams("/get_photos/").get("location"));
		// Index 0 of this array is the month name the date row shows for month 0.
		String january = app.getResources().getStringArray(R.array.mounth_rp)[0];
		assertEquals("5 " + january + " 2015", ((TextView) activity.findViewById(R.id.tvDate)).getText().toString());

		pickDate(activity, 2015, 0, 6);
		Wait.tasks();
		// The following day has no photos, so the grid is empty and the no-info row shows.
		assertEquals(0, grid.getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnNoInfo).getVisibility());
	}
}
