/*
 * Four-page help screen locked to portrait. The first page shows the greeting, the next two show
 * help texts, and the last shows the terms with tappable links. Prev and Next buttons and the back
 * key move the ViewPager. Each page change goes through onPageSelected to setCurrentPage, which
 * redraws the page indicators and buttons. Pressing Next on the last page stores "help_read" as
 * true and closes the screen.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Help extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	
	HelperRequest request;
	ActionBar actionBar;
	LinearLayout lnPrev, lnNext, lnPages; 
	/**
	 * One indicator per page, indexed like the pager positions; setCurrentPage loops over the
	 * adapter's count, so this array needs one entry for each page.
	 */
	LinearLayout[] current_page;
	ImageView imgArrowLeft, imgArrowRight;
	TextView tvPrev, tvNext;
	RelativeLayout rlHelp;  
	SharedPreferences options;
	Helper helper;
	
	ViewPager viewPager;
	MyPagerAdapter pagerAdapter;

	ImageView image1, image2;
	int screenWidth, screenHeight, image_height;
	
	String current_locale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.help);
		
		actionBar = getActionBar();
		actionBar.setCustomView(R.layout.title_bar_logo);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);   
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		helper = new Helper(this);
		options = PreferenceManager.getDefaultSharedPreferences(this);
		Locale locale = getResources().getConfiguration().locale;
		
		rlHelp = (RelativeLayout) findViewById(R.id.rlHelp);
		lnNext = (LinearLayout) findViewById(R.id.lnNext);
		lnPrev = (LinearLayout) findViewById(R.id.lnPrev);		
		tvNext = (TextView) findViewById(R.id.tvNext);
		tvPrev = (TextView) findViewById(R.id.tvPrev);
		
		lnNext.setOnClickListener(this);		
		lnPrev.setOnClickListener(this);
		
		imgArrowLeft = (ImageView) findViewById(R.id.imgArrowLeft);
		imgArrowRight = (ImageView) findViewById(R.id.imgArrowRight);
		
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(this);

		List<View> pages = new ArrayList<View>();
		
		LayoutInflater inflater = LayoutInflater.from(this); 
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		
		lnPages = (LinearLayout) findViewById(R.id.lnPages);
		
		current_page = new LinearLayout[4];
		current_page[0] = (LinearLayout) findViewById(R.id.lnPage1);
		current_page[1] = (LinearLayout) findViewById(R.id.lnPage2);
		current_page[2] = (LinearLayout) findViewById(R.id.lnPage3);
		current_page[3] = (LinearLayout) findViewById(R.id.lnPage4);
		
		// Only this first page keeps the tvHello greeting; the three pages after it hide it.
		View page = inflater.inflate(R.layout.help_page_text, null);		
		TextView view = (TextView) page.findViewById(R.id.tvHello);
		TextView tvText = (TextView) page.findViewById(R.id.tvText);
		tvText.setText(R.string.help_text_1);
		pages.add(page);
		
		page = inflater.inflate(R.layout.help_page_text, null);		
		((TextView) page.findViewById(R.id.tvHello)).setVisibility(View.GONE);
		((TextView) page.findViewById(R.id.tvText)).setText(R.string.help_text_2);
		pages.add(page); 
		
		page = inflater.inflate(R.layout.help_page_text, null);		
		((TextView) page.findViewById(R.id.tvHello)).setVisibility(View.GONE);
		((TextView) page.findViewById(R.id.tvText)).setText(R.string.help_text_3);
		pages.add(page); 
		
		page = inflater.inflate(R.layout.help_page_text, null);		
		((TextView) page.findViewById(R.id.tvHello)).setVisibility(View.GONE);
		TextView tvTextContent = (TextView) page.findViewById(R.id.tvText);
		tvTextContent.setText(R.string.service_terms_policy_text_auth);
		// Makes the links in the terms text respond to taps.
		tvTextContent.setMovementMethod(LinkMovementMethod.getInstance());
		pages.add(page); 
		
		pagerAdapter = new MyPagerAdapter(pages);
		viewPager.setAdapter(pagerAdapter);

		// Applies the font to every text view inside the help layout.
		helper.setFonts(rlHelp, "Skin-RobotoCondensedRegular");
	}	
	
	/**
	 * Highlights the indicator at index in blue and dims the rest, e.g. index 2 makes the third
	 * indicator blue. Prev turns INVISIBLE on the first page, so the layout keeps its space.
	 */
	private void setCurrentPage(int index){
		for(int i = 0; i < pagerAdapter.getCount(); i++){
			if(i != index) current_page[i].setBackgroundResource(R.color.blue_very_light);
			else current_page[i].setBackgroundResource(R.color.blue);  
		}
		actionBar.show();
		tvNext.setText(R.string.help_next);
		// Index 3 is the last of the four pages; this and the checks in onClick must move together
		// if pages are added.
		if(index == 3) tvNext.setText("OK");
		tvNext.setTextColor(getResources().getColor(R.color.blue2));
		lnPages.setVisibility(View.VISIBLE);
		tvNext.setVisibility(View.VISIBLE);
		tvPrev.setVisibility(View.VISIBLE);
		if(index == 0) lnPrev.setVisibility(View.INVISIBLE);
		else lnPrev.setVisibility(View.VISIBLE);		
		imgArrowLeft.setImageResource(R.drawable.help_arrow_left);
		imgArrowRight.setImageResource(R.drawable.help_arrow_right);
	}		
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
   		boolean rv = false;
   		// Back is consumed here and never reaches super: it goes back one page, and on the first
   		// page it does nothing.
   		if (keyCode == KeyEvent.KEYCODE_BACK) {
   			if(viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
   		}else{
   			rv = super.onKeyUp(keyCode, event);
   		}
		return rv;
	}
	
	
	@Override
	public void onClick(View v)  
	{		
		switch (v.getId()) {	
			case R.id.lnPrev:
				if(viewPager.getCurrentItem() != 0) viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			break;
			case R.id.lnNext:
				if(viewPager.getCurrentItem() == 3)
				{
					// commit writes the flag synchronously before finish closes the activity.
					options.edit().putBoolean("help_read", true).commit();
					finish();
				}
				else
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {				
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {		
	}

	@Override
	public void onPageSelected(int index) {
		// Every page change, by swipe or by button, refreshes the indicators and the Prev and Next
		// labels.
		setCurrentPage(index);
	}
}
