/*
 * Pages through photos from /get_photos/ with GET requests, using a cursor held in this object.
 * Callers set the location, date, request id and radius, then call getPhotos. The background task
 * adds each photo's id and comment count to data_photos and advances the cursor from the
 * response's last_photo and last_photo_base. getPhotos starts a request only while those two
 * differ, so paging ends once the server reports them equal. preGet and postGet are empty hooks
 * run on the UI thread around each request, and the context must be an Activity for the casts
 * there.
 */
package com.prirera.meteostreetstyle;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetPhotos {

	Context parent_context;
	HelperRequest helperRequest;
	
	public TaskGetPhotos(Context context) {
		parent_context = context;
		helperRequest = new HelperRequest(parent_context);
		
	}
	
	public ArrayList<Map<String, Object>> data_photos = new ArrayList<Map<String, Object>>();
	private int task_previous_total = 0;
	private int task_last_photo_id = 0;
	/**
	 * -1 differs from the starting last id of 0, so the first getPhotos after construction or
	 * reset(true) always makes a request.
	 */
	private int task_last_photo_base_id = -1;
	private int task_request_id = 0;
	private String task_location = "";
	private String task_date = "";
	private int radius = 0;
	private int countOther = 0;
	
	
	/**
	 * Does nothing when passed false. True rewinds the cursor to the first page, but keeps
	 * location, radius and request id.
	 */
	public void reset(boolean reset) {
		if (reset) {
			task_last_photo_id = 0;
			task_last_photo_base_id = -1;
			task_previous_total = 0;
		}
	}
	
	public int getRadius() {
		return radius;
	}
	
	public int getCountOther() {
		return countOther;
	}
	
	public int getPreviousTotal() {
		return task_previous_total;
	}

	public String getLocation() {
		return task_location;
	}
	
	public int getRequestId() {
		return task_request_id;
	}
	
	public void clearData() {
		data_photos.clear();
	}
	
	public void setRadius(int new_radius) {
		radius = new_radius;
	}
	
	public void setCountOther(int count) {
		countOther = count;
	}
	
	public void setPreviousTotal(int total) {
		task_previous_total = total;
	}

	public void setLastPhoto(int id) {
		task_last_photo_id = id;
	}
	
	public void setLastPhotoBase(int id) {
		task_last_photo_base_id = id;
	}
	public void setRequestId(int request_id) {
		task_request_id = request_id;
	}
	
	public void setLocation(String location) {
		task_location = location;
	}
	
	public void setDate(String date) {
		task_date = date;
	}
	
	public boolean getPhotos() {
		boolean have_task = false;
		if (helperRequest.isNetworkAvailable()) {
			// After a reset, 0 != -1, so a request starts. If the server then returns last_photo
			// 120 and last_photo_base 120, the next call returns false without a request. Being
			// offline also returns false, after a toast.
			if (task_last_photo_id != task_last_photo_base_id) {
				new TaskPhotos().execute();
				have_task = true;
			}
		} else {
			Toast.makeText(parent_context, R.string.no_internet, Toast.LENGTH_LONG).show();
		}
		 
		return have_task;
	}
	
	public void preGet() {}
	public void postGet() {}
	
	public class TaskPhotos extends AsyncTask<String, Integer, ArrayList<Map<String, Object>>> {
		
		protected Map<String, Object> m;
		@Override
		protected ArrayList<Map<String, Object>> doInBackground(String... params) {
			// The request carries the current cursor and filters. The radius is whatever was last
			// set or last received for "city_all".
			String url = "/get_photos/?location=" + task_location + "&request_id=" + task_request_id + "&last_photo_id=" + task_last_photo_id + "&radius=" + radius + "&date=" + task_date;
			String content = helperRequest.infoGet(url);
			try {
				JSONObject data = new JSONObject(content);
				String status = data.getString("status");
				if (status.equals("OK")) {
					JSONObject result = data.getJSONObject("result");
					JSONArray photos = result.getJSONArray("photos");
					JSONObject photo;
					if (photos != null) {
						
						// A last id of 0 means this is the first page, so it replaces the list;
						// later pages append.
						if (task_last_photo_id == 0) {
							data_photos.clear();
						}
						for (int i = 0; i < photos.length(); i++) {
							photo = (JSONObject)photos.get(i);
							m = new HashMap<String, Object>();
							m.put("id", photo.getString("id"));
							m.put("count_comments", photo.getInt("count_comments"));
							data_photos.add(m);
							
						}
					}
					// Only an empty "city_all" page updates radius and count_other from the
					// result. For example, the server can report a wider radius and how many
					// photos it holds.
					if (task_location.equals("city_all") && photos.length() == 0) {
						radius = result.getInt("radius");
						countOther = result.getInt("count_other");
					}
					// If these keys are missing, the JSONException is logged and the cursor stays
					// as it was, though this page's photos have already been added.
					task_last_photo_id = result.getInt("last_photo");
					task_last_photo_base_id = result.getInt("last_photo_base");
				}
			} catch (JSONException e) {
				Log.d("TWD", e.getMessage());
			}
			// Returns the shared list itself; onPostExecute ignores its argument, and callers read
			// data_photos in postGet.
			return data_photos;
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
		protected void onPostExecute(ArrayList<Map<String, Object>> result) {
			System.gc();
			((Activity)parent_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					postGet();
				}
			});
		}

	}
}
