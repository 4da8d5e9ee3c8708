/*
 * Stand-in for the maps library's bounds of an area: the app reads only the north-east corner.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng northeast;

	public LatLngBounds(LatLng northeast) {
		this.northeast = northeast;
	}
}
