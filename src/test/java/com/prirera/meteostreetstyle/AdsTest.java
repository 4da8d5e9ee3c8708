/*
 * Checks the banner slot on the main screen and on the options screen. While shop_disable_ads is
 * unset the slot holds one hidden AdView. Once it is set, the slot is empty after a pause and
 * resume, and also in a newly built screen.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.google.android.gms.ads.AdView;

/** Job 22: the banner, until the shop's "disable_ads" is bought. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdsTest extends Backend {

	@Before
	public void setUp() {
		// Stored before any screen is built, so every test starts with help_read set.
		options.edit().putBoolean("help_read", true).commit();
	}

	/** The banner's slot holds one hidden banner (the stand-in serves no ad). */
	static void assertBanner(Activity activity) {
		LinearLayout slot = (LinearLayout) activity.findViewById(R.id.lnAdView);
		// Exactly one child, so a second banner in the slot fails here.
		assertEquals(1, slot.getChildCount());
		assertTrue(slot.getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, slot.getChildAt(0).getVisibility());
	}

	static int banners(Activity activity) {
		return ((LinearLayout) activity.findViewById(R.id.lnAdView)).getChildCount();
	}

	@Test
	public void theMainScreenShowsABannerUntilAdsAreRemoved() {
		ActivityController<MainActivity> controller = StartTest.launch();
		assertBanner(controller.get());

		options.edit().putBoolean("shop_disable_ads", true).commit();
		// Only the preference changes here, so the pause and resume cycle is what must drop the
		// banner.
		controller.pause().resume();
		assertEquals(0, banners(controller.get()));
	}

	@Test
	public void adScreensShowABannerUntilAdsAreRemovedAndNoneOnceRemoved() {
		ActivityController<Options> controller = Robolectric.buildActivity(Options.class, new Intent(app, Options.class)).setup();
		assertBanner(controller.get());

		options.edit().putBoolean("shop_disable_ads", true).commit();
		controller.pause().resume();
		assertEquals(0, banners(controller.get()));

		// A screen built after the purchase is checked too, not only the one that was resumed.
		Options again = Robolectric.buildActivity(Options.class, new Intent(app, Options.class)).setup().get();
		assertEquals(0, banners(again));
	}
}
