/*
 * Base activity that adds a banner ad and analytics reporting to the activities that extend it.
 * When a subclass sets its layout, a smart banner is created inside that layout's lnAdView
 * container, unless the "shop_disable_ads" preference is true. The banner stays hidden until an ad
 * loads; then it is shown and the onAdShow hook runs. Pause and resume are passed on to the
 * banner. The banner is torn down in onDestroy, or on resume if ads have been disabled meanwhile.
 * Activity start and stop are reported to analytics.
 */
package com.prirera.meteostreetstyle;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

public class AdFragmentActivity extends FragmentActivity {
		
    AdView adView = null;
	String AdMobID = "ca-app-pub-0000000000000000/0000000000";
	LinearLayout lnAdView;
	SharedPreferences options;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = PreferenceManager.getDefaultSharedPreferences(this);
		((MSS)this.getApplication()).getTracker(MSS.TrackerName.APP_TRACKER);
	}
		
	@Override
	public void setContentView(int layoutResID)
	{		
	    super.setContentView(layoutResID);		
		// options is assigned in onCreate, so a subclass must call setContentView only after
		// super.onCreate, and its layout must contain lnAdView.
		if(!options.getBoolean("shop_disable_ads", false))
		{
			lnAdView = (LinearLayout) findViewById(R.id.lnAdView);
			setupAdView();
		}
	}
	
	/**
	 * Empty hook that runs each time a banner finishes loading; subclasses override it to react
	 * once the banner takes space.
	 */
	public void onAdShow()
	{
		
	}
		
	public void setupAdView(){		
		adView = new AdView(this);
		adView.setAdUnitId(AdMobID);
		adView.setAdSize(AdSize.SMART_BANNER);		
		// Add the AdView to the view hierarchy. The view will have no size until the ad is loaded.			
		lnAdView.addView(adView); 
		
		AdListener listener = new AdListener() {
		    @Override
		    public void onAdLoaded() {
		    	adView.setVisibility(View.VISIBLE);
		    	onAdShow();
		        super.onAdLoaded();
		    }
		};
		adView.setAdListener(listener);
		// Kept hidden until onAdLoaded makes it visible, so no blank strip shows if no ad arrives.
		adView.setVisibility(View.GONE);		
		// Create an ad request. Check logcat output for the hashed device ID to
		// get test ads on a physical device.
		AdRequest adRequest = new AdRequest.Builder().build();
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		
		
	}
	
	public void destroyAdView()
	{
		if(adView != null){
        	lnAdView.removeView(adView);
        	adView.destroy();
        	adView = null;
	 	}
	}
	
   	@Override
    public void onDestroy() 
   	{	
    	if(adView != null) destroyAdView();
    	super.onDestroy();
    }
	
	@Override
    public void onResume() {	
        if(adView != null) adView.resume();
        super.onResume();
        // Drops the banner if ads were disabled while this activity was in the background;
        // destroyAdView does nothing when there is no banner.
        if(options.getBoolean("shop_disable_ads", false)) destroyAdView();
    }

    @Override
    public void onPause() {
        if(adView != null) adView.pause();
        super.onPause();
    }    
   
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
