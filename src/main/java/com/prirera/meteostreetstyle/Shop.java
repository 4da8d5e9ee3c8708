/*
 * Builds the shop items, moves the one named in the shop_name extra to the front, and draws each
 * as a row with its price, or with the accept mark when the preference shop_<name> is true.
 * Billing setup runs in the background and sets billing_ready. A tap on an unowned row buys its
 * SKU, and a finished purchase stores shop_<sku> and redraws the rows.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirera.meteostreetstyle.util.IabHelper;
import com.prirera.meteostreetstyle.util.IabResult;
import com.prirera.meteostreetstyle.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop: "disable_ads" and the themes for sale (the items MainActivity.createShopItems builds),
 * each with its price or, once bought, the accept mark. The item named by the "shop_name" extra
 * comes first. Buying goes through the store's billing with MainActivity.RC_REQUEST.
 */
public class Shop extends AdFragmentActivity implements View.OnClickListener {

	Helper helper;
	IabHelper mHelper;
	/**
	 * Stays false until billing setup succeeds; taps on rows before then, or after a failed setup,
	 * do nothing.
	 */
	boolean billing_ready = false;
	LinearLayout lnShopTheme;
	JSONArray shop_items = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		helper = new Helper(this);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.title_bar);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ImageView imgArrow = (ImageView) findViewById(R.id.imgArrow);
		imgArrow.setOnClickListener(this);
		ImageView imgHome = (ImageView) findViewById(R.id.imgHome);
		imgHome.setVisibility(View.INVISIBLE);

		lnShopTheme = (LinearLayout) findViewById(R.id.lnShopTheme);

		// The item asked for goes first, the others keep their order
		MainActivity.createShopItems(shop_items);
		String shop_name = getIntent().getStringExtra("shop_name");
		if (shop_name != null) {
			try {
				// Starts at 1 because an item already at index 0 needs no move; when no name
				// matches, the order is unchanged.
				for (int i = 1; i < shop_items.length(); i++) {
					if (shop_items.getJSONObject(i).getString("shop_name").equals(shop_name)) {
						JSONObject item = shop_items.getJSONObject(i);
						// JSONArray.put with an index overwrites, so the items before i shift one
						// place right, from the end down. For [a, b, c] with c asked: [a, b, b],
						// then [a, a, b], then c at 0 gives [c, a, b].
						for (int j = i; j > 0; j--) shop_items.put(j, shop_items.get(j - 1));
						shop_items.put(0, item);
						break;
					}
				}
			} catch (JSONException e) {
				Log.d("TWD", e.getMessage());
			}
		}
		getItems();

		mHelper = new IabHelper(this, MainActivity.BASE64_PUBLIC_KEY);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				billing_ready = result.isSuccess();
			}
		});
	}

	// Fills the list: name, and the price to buy it or the accept mark when it is owned
	private void getItems() {
		// Cleared first so the redraw after a purchase replaces the rows instead of adding to
		// them.
		lnShopTheme.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		try {
			for (int i = 0; i < shop_items.length(); i++) {
				JSONObject item = shop_items.getJSONObject(i);
				String shop_name = item.getString("shop_name");
				View item_view = inflater.inflate(R.layout.shop_theme_item, lnShopTheme, false);
				LinearLayout lnTheme = (LinearLayout) item_view.findViewById(R.id.lnTheme);
				TextView tvNameTheme = (TextView) item_view.findViewById(R.id.tvNameTheme);
				TextView tvPrice = (TextView) item_view.findViewById(R.id.tvPrice);
				ImageView imgAccept = (ImageView) item_view.findViewById(R.id.imgAccept);

				tvNameTheme.setText(shop_name.equals("disable_ads") ? getString(R.string.shop_remove_ads)
						: getString(R.string.shop_skin_pack) + " " + item.getString("name"));
				if (options.getBoolean("shop_" + shop_name, false)) {
					tvPrice.setVisibility(View.GONE);
					imgAccept.setVisibility(View.VISIBLE);
				} else {
					// A price stored under price_<name> wins; otherwise the item's own price
					// follows a dollar sign, so 0.99 gives $0.99.
					tvPrice.setText(getString(R.string.shop_get_buy) + " " + options.getString("price_" + shop_name, "$" + item.getDouble("price")));
					tvPrice.setVisibility(View.VISIBLE);
					imgAccept.setVisibility(View.GONE);
					// Only unowned rows get the tag and the listener. The tag is the name onClick
					// passes as the SKU, so it must match the shop_<name> key read above.
					lnTheme.setTag(shop_name);
					lnTheme.setOnClickListener(this);
				}
				helper.setFonts(item_view, "Roboto-Light");
				lnShopTheme.addView(item_view);
			}
		} catch (JSONException e) {
			Log.d("TWD", e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgArrow:
				finish();
				break;
			case R.id.lnTheme:
				if (billing_ready)
					mHelper.launchPurchaseFlow(this, v.getTag().toString(), MainActivity.RC_REQUEST, mPurchaseFinishedListener, "");
				break;
		}
	}

	// A completed purchase unlocks its item
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure() || purchase == null) return;
			// Writes the same shop_<name> key that getItems checks, so the redraw shows the accept
			// mark and leaves this row without a click handler.
			options.edit().putBoolean("shop_" + purchase.getSku(), true).commit();
			helper.showToast(R.string.shop_success);
			getItems();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper sees the result first; a result it does not claim, or any result
		// after disposal, goes to the usual handling.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) mHelper.dispose();
		// Nulled after disposal so a late onActivityResult skips the helper.
		mHelper = null;
	}
}
