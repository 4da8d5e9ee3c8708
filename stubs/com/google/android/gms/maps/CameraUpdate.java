/*
 * Stand-in for the maps library's camera move: a whole new position, or a new zoom that keeps
 * the target.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	private final CameraPosition position;
	private final float zoom;

	CameraUpdate(CameraPosition position, float zoom) {
		this.position = position;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return position != null ? position : new CameraPosition(current.target, zoom);
	}
}
