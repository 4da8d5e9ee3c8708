/*
 * Stand-in for the ad service's banner sizes (play-services-ads): only the one the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
	/** A banner as wide as the screen. */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
