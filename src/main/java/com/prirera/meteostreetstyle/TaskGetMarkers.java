/*
 * Fetches city markers for a map area: getMarkers posts the area to /get_city_markers/ in a
 * background task, which turns each returned city into a map entry holding its id, name, position
 * and icon bitmap. markers_id collects the ids of every city loaded so far. It is sent to the
 * server as cities_loading and also checked on the client, so repeated calls add only new cities
 * until reset() clears it. Each finished task replaces data_markers with just that request's new
 * markers, then runs the empty preGet/postGet hooks on the UI thread. The context must be an
 * Activity, or the casts in those callbacks throw.
 */
package com.prirera.meteostreetstyle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetMarkers {

	Context parent_context;
	HelperRequest helperRequest;
	Helper helper;
	
	public TaskGetMarkers(Context context) {
		parent_context = context;
		helperRequest = new HelperRequest(parent_context);
		helper = new Helper(parent_context);
		
	}
	
	public ArrayList<Map<String, Object>> data_markers = new ArrayList<Map<String, Object>>();
	List<String> markers_id = new ArrayList<String>();
	protected int is_global = 0;
	/**
	 * Starts at 0 until isCapital is called; both flags are sent as 1 or 0.
	 */
	protected int is_capital;
	
	/**
	 * Returns false and shows a toast when there is no network, without starting a task. Otherwise
	 * it returns true at once, before any result exists.
	 */
	public boolean getMarkers(LatLng point1, LatLng point2) {
		boolean have_task = true;
		if (helperRequest.isNetworkAvailable()) {
			new TaskMarkers().execute(point1, point2);
		} else {
			Toast.makeText(parent_context, R.string.no_internet, Toast.LENGTH_LONG).show();
			have_task = false;
		}
		
		return have_task;
	}
	
	public void preGet() {}
	public void postGet() {}
	
	public void isGlobal(boolean is) {
		is_global = (is ? 1 : 0);
	}
	
	public void isCapital(boolean is) {
		is_capital = (is ? 1 : 0);
	}
	public void reset() {
		data_markers.clear();
		markers_id.clear();
	}
	
	public class TaskMarkers extends AsyncTask<LatLng, LatLng, LatLng> {
		protected ArrayList<Map<String, Object>> data_markers_task = new ArrayList<Map<String, Object>>();
		protected Map<String, Object> m;
		@Override
		protected LatLng doInBackground(LatLng... params) {
			LatLng point1 = params[0];
			LatLng point2 = params[1];
			LatLng loc = null;
			try {
				String url = "/get_city_markers/";
				String cities_loading = "";
				// With markers_id ["4","17"], this builds "4,17," with a trailing comma. With no
				// ids it is an empty string.
				for (String id : markers_id) {
					cities_loading += id + ",";
				}
				String[] names = {"is_global", "is_capital", "lat1", "lng1", "center_lat", "center_lng", "cities_loading"};
				// Names and values pair by index, so point2 is sent as lat1/lng1 and point1 as
				// center_lat/center_lng.
				String[] values = {"" + is_global, "" + is_capital, "" + point2.latitude, "" + point2.longitude, "" + point1.latitude, "" + point1.longitude, cities_loading};
				String content = helperRequest.infoPost(url, names, values);
				
				JSONObject data = new JSONObject(content);
				String status = data.getString("status");
				if (status.equals("OK")) {
					JSONObject result = data.getJSONObject("result");
					JSONArray cities = result.getJSONArray("cities");

					Bitmap bm = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					JSONObject city;
					options.inSampleSize = 1;
					String photo;
					byte[] decodedByte;
					int id_city;
					for (int i = 0; i < cities.length(); i++) {
						// A city that fails to read is skipped; the others still get their markers.
						try {
							city = (JSONObject)cities.get(i);
							id_city = city.getInt("id");
							// Cities already shown are skipped, even if the server returns them
							// again.
							if (markers_id.contains(""+id_city)) {
								continue;
							}
							m = new HashMap<String, Object>();
							m.put("id_city", id_city);
							m.put("city_name", city.getString("city_name"));
							m.put("position", new LatLng(city.getDouble("lat"), city.getDouble("lng")));
							photo = city.getString("photo");
							if (!photo.equals("")) {
								decodedByte = Base64.decode(photo, Base64.DEFAULT);
								bm = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length, options);
								// Scaled to 60% of the decoded size before
								// helper.convertDpToPixel. A 100×80 photo becomes 60×48, which is
								// then converted.
								bm = Bitmap.createScaledBitmap(bm, Math.round(helper.convertDpToPixel((float)(bm.getWidth()*0.60))), Math.round(helper.convertDpToPixel((float)(bm.getHeight()*0.60))), false);
							} else {
								// A city with an empty photo string gets the bundled map pin
								// instead.
								bm = BitmapFactory.decodeResource(parent_context.getResources(), R.drawable.icon_map_point);
							}
						
							m.put("icon", bm);
							data_markers_task.add(m);
							// The id is recorded only after the marker is fully built, so a city
							// that failed here is requested again on the next call.
							markers_id.add(""+id_city);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (status.equals("ERROR")) {
					data.getInt("error_num");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return loc;
		}

		@Override
		protected void onPreExecute() {
			((Activity)parent_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					preGet();
				}
			});
		}
		
		@Override
		protected void onPostExecute(LatLng point) {
			// data_markers holds only this request's new cities, not the running total. After a
			// non-OK status or an exception it is an empty list.
			data_markers = data_markers_task;
			((Activity)parent_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					postGet();
				}
			});
		}

	}
}
