/*
 * Checks the settings screen under Robolectric by seeding preferences and a cache file, opening
 * Options, clicking its switches and rows, and reading back the stored preferences, the picture
 * each switch shows and the cache size text. open() sets the activity field that shown() and
 * text() read, so each test must call open() before either helper. The preferences, the
 * application context and the server are inherited from Backend.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import com.nostra13.universalimageloader.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 20: the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OptionsTest extends Backend {
	Options activity;

	/** Opens the screen with the intent the slide menu builds. */
	void open() {
		// setup() runs the activity through create, start and resume, so its views and their
		// listeners exist before any click.
		activity = Robolectric.buildActivity(Options.class, new Intent(app, Options.class)).setup().get();
	}

	/** The picture the switch shows now (for a state selector, its current state's). */
	int shown(int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		// getCurrent() resolves a state selector to the drawable of its present state, and a plain
		// drawable returns itself, so the resource id compared is the picture actually on screen.
		return shadowOf(view.getDrawable().getCurrent()).getCreatedFromResId();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void eachSwitchFlipsItsPreferenceAndPictureAndTheCacheIsEmptied() throws Exception {
		// A stored login keeps the email notification row visible, unlike the second test, which
		// stores no login.
		options.edit().putString("user_login", "anna").commit();
		File imageCache = StorageUtils.getCacheDirectory(app);
		try (RandomAccessFile cached = new RandomAccessFile(new File(imageCache, "1.jpg"), "rw")) {
			// 1024 * 1024 * 3 / 2 is 1572864 bytes, which the screen reports as "(1.5 Mb)".
			cached.setLength(1024 * 1024 * 3 / 2);
		}
		open();

		// With no country stored, Celsius is the default and the left switch picture matches it.
		assertEquals("C", options.getString("temperature_measure", ""));
		assertEquals(R.drawable.switch_left, shown(R.id.imgTemperature));
		activity.findViewById(R.id.imgTemperature).performClick();
		assertEquals("F", options.getString("temperature_measure", ""));
		assertEquals(R.drawable.switch_right, shown(R.id.imgTemperature));
		activity.findViewById(R.id.imgTemperature).performClick();
		assertEquals("C", options.getString("temperature_measure", ""));
		assertEquals(R.drawable.switch_left, shown(R.id.imgTemperature));

		assertEquals("kmh", options.getString("wind_speed_measure", ""));
		assertEquals(R.drawable.switch_left, shown(R.id.imgWindSpeed));
		activity.findViewById(R.id.imgWindSpeed).performClick();
		assertEquals("mph", options.getString("wind_speed_measure", ""));
		assertEquals(R.drawable.switch_right, shown(R.id.imgWindSpeed));
		activity.findViewById(R.id.imgWindSpeed).performClick();
		assertEquals("kmh", options.getString("wind_speed_measure", ""));

		// ids and keys are parallel arrays: entry i of ids is the switch whose preference key is
		// entry i of keys.
		int[] ids = { R.id.imgNotification1, R.id.imgNotification2, R.id.imgNotification3, R.id.imgNotification4, R.id.imgEmailNotification1 };
		String[] keys = { "notification1", "notification2", "notification3", "notification4", "email_notification1" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(R.drawable.switch_on, shown(ids[i]));
			activity.findViewById(ids[i]).performClick();
			// The default of true means only a stored false passes; the check after the second
			// click uses the opposite default for the same reason.
			assertFalse(keys[i], options.getBoolean(keys[i], true));
			assertEquals(R.drawable.switch_off, shown(ids[i]));
			activity.findViewById(ids[i]).performClick();
			assertTrue(keys[i], options.getBoolean(keys[i], false));
			assertEquals(R.drawable.switch_on, shown(ids[i]));
		}
		// Toggling the email switch also sets this flag.
		assertTrue(options.getBoolean("update_email_notification1", false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lnEmailNotification1).getVisibility());

		assertEquals("(1.5 Mb)", text(R.id.tvCahceSize));
		activity.findViewById(R.id.lnCache).performClick();
		Wait.until(() -> !text(R.id.tvCahceSize).equals("(1.5 Mb)")); // the erase runs on a worker thread
		assertEquals(0, imageCache.list().length);
		assertEquals("empty", text(R.id.tvCahceSize));
		// After the erase, the delete label turns gray.
		assertEquals(activity.getResources().getColor(R.color.gray_weather), ((TextView) activity.findViewById(R.id.tvCacheDelete)).getCurrentTextColor());

		activity.findViewById(R.id.imgArrow).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void usUnitsAreTheDefaultInTheUsAndSignedOutHidesTheEmailSwitch() {
		// With the country set to US, the defaults become Fahrenheit and miles per hour before the
		// screen reads them.
		options.edit().putString("country_shortname", "US").commit();
		open();

		assertEquals("F", options.getString("temperature_measure", ""));
		assertEquals("mph", options.getString("wind_speed_measure", ""));
		assertEquals(R.drawable.switch_right, shown(R.id.imgTemperature));
		assertEquals(R.drawable.switch_right, shown(R.id.imgWindSpeed));
		// No login is stored here, so both the email text and its row are gone.
		assertEquals(View.GONE, activity.findViewById(R.id.tvEmailNotificationText).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.lnEmailNotification1).getVisibility());
		// No file is placed in the cache, so the size reads "empty".
		assertEquals("empty", text(R.id.tvCahceSize));
	}
}
