/*
 * Stand-in for the ad service's banner view (play-services-ads, which no registry here serves).
 * It can be added to a layout, paused, resumed and destroyed; loadAd serves no ad, so the
 * listener's onAdLoaded is never called and the view stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
	}

	/** No ad is served here: the request ends with nothing to show. */
	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
