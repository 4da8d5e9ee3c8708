/*
 * Stand-in for the ad service's listener (play-services-ads). The stand-in AdView serves no ad, so
 * onAdLoaded is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
