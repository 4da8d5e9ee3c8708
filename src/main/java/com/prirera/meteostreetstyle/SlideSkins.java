/*
 * Shows the skin packs defined in the embedded ThemeContent JSON as a list of rows, marking each
 * pack as open or locked from values in the default shared preferences. onCreateView inflates and
 * binds the views, and onResume rebuilds the list through getTheme every time the fragment returns
 * to the front, so lock states follow preferences changed elsewhere. Tapping a row stores it as
 * "last_theme", resets "last_skin" and hands the pack's JSON to PhotoActivity.getSkins. The ads
 * strip and the cart on a shop-locked row both open the Shop activity.
 */
package com.prirera.meteostreetstyle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideSkins extends Fragment implements View.OnClickListener {
	
	LinearLayout lnADS;
	TextView tvGetMore;
	Helper helper;
	/**
	 * Default shared preferences: the source of the lock flags ("shared", "likes", "shop_…",
	 * "price_…") and the store for the chosen "last_theme".
	 */
	SharedPreferences options; 
	String user_login;
	String user_password;
	String title = "";
	// access_type: 0 - открыт, 1 - открывается после публикации, 2 - по числу лайков, -1 - покупка в магазине
	public static String ThemeContent = "{'1':{"+
			"\t'access_type': 0,"+
			"\t'count':0," +
			"\t\t'name':'Welcome pack'," +
			"\t\t'price':0," +
			"\t\t'shop_name':''," +
			
			"\t\t\t\t\t\t"+
			//ID обычных скинов данного пака по порядку (видимые)
			"\t'is_blocked':0," +
			"\t'is_new':0," +
			"\t'skins':[36,18,11,31]" +
			"}," +
			
			//Пак с особым доступом (открывается после публикации)
			"'2':{"+
			"\t'access_type': 1," +
			"\t'count':0," +
			"\t\t'name':'Floral'," +
			"\t\t\t'price':0," +
			"\t\t'shop_name':''," +
			
			"\t\t\t\t\t\t"+
			//ID обычных скинов данного пака по порядку (видимые)
			"\t'is_blocked':1," +
			"\t'is_new':0," +
			"\t'skins':[12]" +
			"}," +
			
			
			//Пак с особым доступом (открывается по количеству лайков)
			"'3':{"+
			"\t'access_type': 2," +
			"\t'count':50," +
			"\t\t'name':'PostCard'," +
			"\t\t\t'price':0," +
			"\t\t'shop_name':''," +
			
			"\t\t\t\t\t\t"+
			//ID обычных скинов данного пака по порядку (видимые)
			"\t'is_blocked':1," +
			"\t'is_new':0," +
			"\t'skins':[26]" +
			"}," +
			
			"'4':{"+
			"\t'access_type': 2," +
			"\t'count':150," +
			"\t'name':'Mirage'," +
			"\t\t\t'price':0," +
			"\t\t'shop_name':''," +
			
			"\t\t\t\t\t\t"+
			//ID обычных скинов данного пака по порядку (видимые)
			"\t'is_blocked':1," +
			"\t'is_new':0," +
			"\t'skins':[20,21,22,23]" +
			"}," +
			
			"'5':{"+
			"\t'access_type': 2," +
			"\t'count':300," +
			"\t'name':'Trendy'," +
			"\t\t\t'price':0," +
			"\t\t'shop_name':''," +
			
			"\t\t\t\t\t\t"+
			//ID обычных скинов данного пака по порядку (видимые)
			"\t'is_blocked':1," +
			"\t'is_new':0," +
			"\t'skins':[27,28,29,30]" +
			"}," +
			
			"'6':{"+
			"\t'access_type': 0," +
			"\t'count':0," +
			"\t\t'name':'ColorDelViento'," +
			"\t'price':0.99," +
			"\t'shop_name':'skin_theme_colordelviento'," +
			
			//ID обычных скинов по порядку, которые относятся к этому паку
			"'is_blocked':1," +
			"\t'is_new':0," +
			"\t'skins':[17,13,14,34,35,15,2,40,46,50]" +
			"}," +
			
			"'7':{"+
			"\t'access_type': 0," +
			"\t'count':0," +
			"\t\t'name':'GranTurismo'," +
			"\t\t'price':0.99," +
			"\t'shop_name':'skin_theme_granturismo'," +
			//ID обычных скинов по порядку, которые относятся к этому паку
			"\t'is_blocked':1," +
			"\t'is_new':0," +
			"\t'skins':[3,8,9,19,38,48,5,52]" +
			
			"}," +
			
			"'8':{"+
			"\t'access_type': -1," +
			"\t'count':0," +
			"\t\t'name':'Modernist'," +
			"\t\t\t'price':0.99," +
			"\t'shop_name':'skin_theme_modernist'," +
			//ID обычных скинов по порядку, которые относятся к этому паку
			"\t\t'is_blocked':1," +
			"\t'is_new':0," +
			"\t'skins':[1,24,16,6,7,25,37,39,4,43]" +
			"}," +
			
			"'9':{"+
			"\t'access_type': -1," +
			"\t'count':0," +
			"\t\t'name':'UrbanJazz'," +
			"\t\t\t'price':0.99," +
			"\t'shop_name':'skin_theme_urbanjazz',"+
			//ID обычных скинов по порядку, которые относятся к этому паку
			"\t\t'is_blocked':1," +
			"\t'is_new':1," +
			"\t'skins':[42,44,45,47,51,53,41]"+
			"}}";
	LinearLayout lnSkinsTheme;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment depends on PhotoActivity. Rows call getSkins and getSlidingMenu on it
		// through a cast.
		View v = inflater.inflate(R.layout.slide_skins, null);
		helper = new Helper(getActivity());
		options = PreferenceManager.getDefaultSharedPreferences(getActivity());
		lnSkinsTheme = (LinearLayout)v.findViewById(R.id.lnSkinsTheme);
		lnADS = (LinearLayout)v.findViewById(R.id.lnADS);
		tvGetMore = (TextView)v.findViewById(R.id.tvGetMore);
		
		lnADS.setOnClickListener(this);
		
		// From here to the end of this method, this local name hides the preferences field, which
		// was already assigned above.
		BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size above 1 makes the decoder build a downsampled bitmap of the menu
        // background instead of a full-size one.
        options.inSampleSize = 3;
        ImageView imgBg = (ImageView)v.findViewById(R.id.imgBg);
        imgBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("bg_menu", "drawable", getActivity().getPackageName()), options));
        
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on each resume means the rows reflect purchases or likes recorded while
		// another screen was open, for example after returning from Shop.
		getTheme();		
		// Once "shop_disable_ads" is true, the short label is shown instead of the long one.
		tvGetMore.setText((options.getBoolean("shop_disable_ads", false) ? R.string.get_more_skins_short_big : R.string.get_more_skins_big));
	}
	
	public void getTheme() {
    	// Clears the old rows first, because getTheme runs on every resume and would otherwise
    	// append a duplicate set.
    	lnSkinsTheme.removeAllViews();
    	
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		try {
			JSONObject themes = new JSONObject(ThemeContent);
			LinearLayout lnTheme;
			TextView nameTheme;
			ImageView imgLike, imgBlock, imgNewTheme;
			XmlResourceParser xrp;
			TextView tvLike, tvPrice;
			RelativeLayout lnLike;
			LinearLayout lnCart;
			// The like count is read once and compared against each access_type 2 pack's "count".
			int likes = options.getInt("likes", 0);
			// Pack keys must run "1", "2", … with no gap. A missing number throws JSONException,
			// which stops the loop, and only the rows already added stay.
			for (int i = 1; i <= themes.length(); i++) {
				final JSONObject theme = themes.getJSONObject(""+(i));
				View theme_view = inflater.inflate(R.layout.skins_theme_item, null);
				
				nameTheme = (TextView)theme_view.findViewById(R.id.tvNameTheme);
				lnTheme = (LinearLayout)theme_view.findViewById(R.id.lnTheme);
				imgNewTheme = (ImageView)theme_view.findViewById(R.id.imgNewTheme);
				imgBlock = (ImageView)theme_view.findViewById(R.id.imgBlockTheme);
				lnCart = (LinearLayout)theme_view.findViewById(R.id.lnCart);
				lnLike = (RelativeLayout)theme_view.findViewById(R.id.lnLike);
				imgLike = (ImageView)theme_view.findViewById(R.id.imgLike);
				tvPrice = (TextView)theme_view.findViewById(R.id.tvPrice);
				tvLike = (TextView)theme_view.findViewById(R.id.tvLike);
				// An access_type 1 pack stays locked until the "shared" flag is set. The share
				// icon replaces the like counter.
				if (theme.getInt("access_type") == 1 && !options.getBoolean("shared", false)) {
					imgLike.setImageResource(R.drawable.menu_icon_share_active);
					lnLike.setVisibility(View.VISIBLE);
					lnCart.setVisibility(View.GONE);
					tvLike.setVisibility(View.GONE);
					theme.put("is_blocked", 1);
				} else if (theme.getInt("access_type") == 2 && likes < theme.getInt("count")) {
					// Worked case: pack '4' has count 150, so with 120 stored likes it is locked
					// (120 < 150) and the row shows "150".
					tvLike.setText(""+theme.getInt("count"));
					lnLike.setVisibility(View.VISIBLE);
					lnCart.setVisibility(View.GONE);
					theme.put("is_blocked", 1);
				} else if (theme.getInt("access_type") == -1 && !options.getBoolean("shop_"+theme.getString("shop_name"), false)) {
					// The price shown is the stored "price_<shop_name>" value if present,
					// otherwise "$" plus the JSON price. For Modernist that is
					// "price_skin_theme_modernist", falling back to "$0.99", and the pack is
					// locked while "shop_skin_theme_modernist" is false.
					tvPrice.setText(options.getString("price_"+theme.getString("shop_name"), "$" + theme.getDouble("price")));
					lnLike.setVisibility(View.GONE);
					lnCart.setVisibility(View.VISIBLE);
					// The cart listener reads this tag to tell Shop which item to open.
					lnCart.setTag(theme.getString("shop_name"));
					theme.put("is_blocked", 1);
				} else {
					// Every access_type 0 pack ends up here whatever its price or shop_name, as
					// does any pack whose condition is already met. Each branch rewrites
					// is_blocked, so the value in ThemeContent is replaced before it is read below
					// or passed to getSkins.
					theme.put("is_blocked", 0);
					lnLike.setVisibility(View.GONE);
					lnCart.setVisibility(View.GONE);
				}
				
				helper.setFonts(nameTheme, "Roboto-Medium");
				nameTheme.setText(theme.getString("name"));

					// The title colour list and the lock icon both follow the is_blocked value
					// just computed. If the colour XML fails to parse, the exception is swallowed
					// and the default colour stays.
					xrp = getResources().getXml((theme.getInt("is_blocked") == 0 ? R.drawable.text_color_blue_light_to_white : R.drawable.text_color_blue_light2_to_white));
					try {
						ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
						nameTheme.setTextColor(csl);
					} catch (Exception e) {}
					imgBlock.setImageResource((theme.getInt("is_blocked") == 0 ? R.drawable.skins_theme_opened : R.drawable.skins_theme_closed));
					
					// A final copy of the loop index, so the click listener below can capture it.
					final int number_theme = i;
					theme.getJSONArray("skins").length(); 
				// The remembered pack, or pack 1 when none is stored, is highlighted and loaded
				// into PhotoActivity straight away, whether or not it is locked.
				if (i == options.getInt("last_theme", 1)) {
					lnTheme.setActivated(true);
					
					
					((PhotoActivity)getActivity()).getSkins(theme, i);
				}
				
				// Each child of lnSkinsTheme is one inflated skins_theme_item, so the loop clears
				// the highlight on every row before activating the tapped one.
				lnTheme.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						for (int j = 0; j < lnSkinsTheme.getChildCount(); j++) {
							LinearLayout lnTheme = (LinearLayout)lnSkinsTheme.getChildAt(j).findViewById(R.id.lnTheme);
							lnTheme.setActivated(false);
						}
						v.setActivated(true);
						// The selection is saved and the skin index is reset to 0, so the first
						// skin of the new pack is picked.
						options.edit().putInt("last_theme", number_theme).commit();
						options.edit().putInt("last_skin", 0).commit();
						
						// The skin load and the menu toggle run 100 ms after the click instead of
						// inside it.
						v.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								((PhotoActivity)getActivity()).getSkins(theme, number_theme);
								((PhotoActivity)getActivity()).getSlidingMenu().toggle();
							}
						}, 100);
					}
				});
				
				// This only fires while lnCart is visible, and only the shop-locked branch makes
				// it visible and sets its tag.
				lnCart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = v.getTag().toString();
						Intent sendIntent = new Intent(getActivity(), Shop.class);
						sendIntent.putExtra("shop_name", tag);
						startActivity(sendIntent);
					}
				});
				
				lnSkinsTheme.addView(theme_view);
				
			}
		} catch (JSONException e) {
			// Any JSON error ends the loop. It is logged, and the rows added before the failing
			// pack remain.
			Log.d("TWD", e.getMessage());
		}
	}
	@Override
	public void onClick(View v) {
		// Only the ads strip is routed here. It opens Shop without a "shop_name" extra.
		switch (v.getId()) {
		case R.id.lnADS:
			Intent goIntent = new Intent(getActivity(), Shop.class);
			startActivity(goIntent);
			break;
		}
		
	}
}
