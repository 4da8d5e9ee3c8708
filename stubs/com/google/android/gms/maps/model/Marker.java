/*
 * Stand-in for the maps library's marker: a point on the map with its image, title and snippet.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;
	private String title;
	private String snippet;

	/** Made by the map's addMarker. */
	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}
}
