/*
 * Checks the shop screen, which reads prices and owned themes from the default preferences.
 * openShop() builds Shop with a shop_name extra, drains the main looper so the rows are built, and
 * returns the theme list. The test seeds one price and one owned flag, then checks the row order,
 * the prices and the owned mark, and that a click neither records a purchase nor shows a toast.
 */
package com.prirera.meteostreetstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShopTest {
	SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	// Opened as a theme's cart opens it (SlideSkins, PhotoForm): that theme comes first
	private LinearLayout openShop(String shop_name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Shop.class).putExtra("shop_name", shop_name);
		Shop shop = Robolectric.buildActivity(Shop.class, intent).setup().get();
		// The rows are filled through the main looper, so it is drained before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (LinearLayout) shop.findViewById(R.id.lnShopTheme);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsAdsAndThemesForSaleAndTheStandInStoreSellsNothing() {
		// A price_ entry sets the price shown for that theme; a true shop_ entry marks a theme as
		// owned.
		options.edit().putString("price_skin_theme_urbanjazz", "1,99 €").putBoolean("shop_skin_theme_modernist", true).commit();
		LinearLayout list = openShop("skin_theme_urbanjazz");
		String buy = RuntimeEnvironment.getApplication().getString(R.string.shop_get_buy);

		// Three rows: the theme named in the intent, then ads removal, then the owned theme.
		assertEquals(3, list.getChildCount());
		View urbanjazz = list.getChildAt(0), ads = list.getChildAt(1), modernist = list.getChildAt(2);
		assertTrue(text(urbanjazz, R.id.tvNameTheme).endsWith("UrbanJazz"));
		assertEquals(buy + " 1,99 €", text(urbanjazz, R.id.tvPrice));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shop_remove_ads), text(ads, R.id.tvNameTheme));
		// With no stored price, ad removal shows $0.99.
		assertEquals(buy + " $0.99", text(ads, R.id.tvPrice));
		// owned: the accept mark instead of a price
		assertTrue(text(modernist, R.id.tvNameTheme).endsWith("Modernist"));
		assertEquals(View.GONE, modernist.findViewById(R.id.tvPrice).getVisibility());
		assertEquals(View.VISIBLE, modernist.findViewById(R.id.imgAccept).getVisibility());

		urbanjazz.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the click the theme is still not marked as bought.
		assertFalse(options.getBoolean("shop_skin_theme_urbanjazz", false));
		assertNull(ShadowToast.getLatestToast());
	}
}
