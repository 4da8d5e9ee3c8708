/*
 * Stand-in for the maps library's settings of the map's controls. The stand-in map draws no
 * controls, so there is nothing to turn on or off.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
