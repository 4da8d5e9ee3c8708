/*
 * Stand-in for the maps library's map fragment (play-services-maps draws nothing here without the
 * store's services). It can be declared in a layout's <fragment>; its view is a plain View, and
 * once that view exists getMapAsync hands each callback, on the main thread, a GoogleMap that
 * draws no tiles.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		map = new GoogleMap(view);
		for (OnMapReadyCallback callback : waiting) deliver(callback);
		waiting.clear();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map = null;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) waiting.add(callback);
		else deliver(callback);
	}

	private void deliver(final OnMapReadyCallback callback) {
		final GoogleMap ready = map;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(ready);
			}
		});
	}
}
