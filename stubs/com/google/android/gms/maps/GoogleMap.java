/*
 * Stand-in for the maps library's map (play-services-maps draws nothing here without the store's
 * services). It draws no tiles, but keeps a camera and markers over its view as the real map does:
 * a camera move takes effect at once and is reported to the camera listener on the main thread;
 * the visible region is worked out from the camera and the view's size on the usual square world
 * of 256dp at zoom 0, doubling with each zoom level; a tap on the view near a marker goes to the
 * marker listener.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final View view;
	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private OnMarkerClickListener markerListener;

	GoogleMap(View view) {
		this.view = view;
		density = view.getResources().getDisplayMetrics().density;
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP && markerListener != null) {
					for (int i = markers.size() - 1; i >= 0; i--) {
						double[] p = onView(markers.get(i).getPosition());
						if (Math.hypot(p[0] - event.getX(), p[1] - event.getY()) <= 24 * density) {
							markerListener.onMarkerClick(markers.get(i));
							break;
						}
					}
				}
				return true;
			}
		});
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		final CameraPosition moved = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null) cameraListener.onCameraChange(moved);
			}
		});
	}

	/** Draws nothing, so there is nothing to animate: the same as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		double[] c = onWorld(camera.target);
		double halfW = width() / 2.0, halfH = height() / 2.0;
		return new Projection(new VisibleRegion(new LatLngBounds(fromWorld(c[0] + halfW, c[1] - halfH))));
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** The markers on the map, oldest first (the real map has no such call: tests read it). */
	public List<Marker> getMarkers() {
		return markers;
	}

	public void clear() {
		markers.clear();
	}

	private int width() {
		return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
	}

	private int height() {
		return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
	}

	/** The world's size in pixels at the camera's zoom. */
	private double worldSize() {
		return 256 * density * Math.pow(2, camera.zoom);
	}

	/** A point's place in pixels on the Mercator world at the camera's zoom. */
	private double[] onWorld(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return new double[] {(point.longitude + 180) / 360 * worldSize(), y * worldSize()};
	}

	/** The point at a place on the world; beyond the world's edges it stops at them. */
	private LatLng fromWorld(double x, double y) {
		double size = worldSize();
		double lng = Math.max(-180, Math.min(180, x / size * 360 - 180));
		double n = Math.PI * (1 - 2 * Math.max(0, Math.min(size, y)) / size);
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), lng);
	}

	/** A point's place in pixels on the view. */
	private double[] onView(LatLng point) {
		double[] p = onWorld(point), c = onWorld(camera.target);
		return new double[] {p[0] - c[0] + width() / 2.0, p[1] - c[1] + height() / 2.0};
	}
}
