/*
 * Stand-in for the maps library's marker image. The stand-in map draws no markers, so it holds
 * nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
