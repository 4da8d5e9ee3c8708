/*
 * Loads one user's profile from /profile_get/, authenticating with the login and password read
 * from default preferences when the object is built. getProfile starts the background request.
 * When it finishes, the result object is stored in task_data and postGet runs on the UI thread,
 * which is where getProperty and getPhotoProfile give meaningful values. Before a successful load,
 * task_data is null and every property falls back to its default.
 */
package com.prirera.meteostreetstyle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskGetProfile {

	Context parent_context;
	HelperRequest helperRequest;
	Helper helper;
	SharedPreferences options;
	String user_login, user_password;
	int task_user_id;
	JSONObject task_data = null;
	
	public TaskGetProfile(Context context) {
		parent_context = context;
		helperRequest = new HelperRequest(parent_context);
		helper = new Helper(parent_context);
		options = PreferenceManager.getDefaultSharedPreferences(parent_context);
		user_login = options.getString("user_login", "");
		user_password = options.getString("user_password", "");
		
	}
	
	/**
	 * A missing key, a null task_data, a JSON null (read as "null") or an empty string all return
	 * default_value.
	 */
	public String getProperty(String key, String default_value) {
		String property = null;
		try {
			property = task_data.getString(key);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if (property == null || property.equals("null") || property.isEmpty()) property = default_value;
		return property;
	}
	
	/**
	 * Returns null when "data_profile" is absent or empty. Otherwise the Base64 text is decoded at
	 * full size and passed through helper.getProfilePhoto.
	 */
	public Bitmap getPhotoProfile() {
		String photo = getProperty("data_profile", "");
		Bitmap bm_profile = null;
		if (!photo.equals("")) {
			BitmapFactory.Options options_bm = new BitmapFactory.Options();
			options_bm.inSampleSize = 1;
			byte[] decodedByte_profile = Base64.decode(photo, Base64.DEFAULT);
			bm_profile = helper.getProfilePhoto(BitmapFactory.decodeByteArray(decodedByte_profile, 0, decodedByte_profile.length, options_bm));
		}
		return bm_profile;
	}
	
	public boolean getProfile(int user_id) {
		boolean have_task = true;
		// The id is stored even when offline, and no request is made in that case.
		task_user_id = user_id;
		if (helperRequest.isNetworkAvailable()) {
			new TaskProfile().execute();
		} else {
			Toast.makeText(parent_context, R.string.no_internet, Toast.LENGTH_LONG).show();
			have_task = false;
		}
		
		return have_task;
	}
	
	public void preGet() {}
	public void postGet() {}
	
	public class TaskProfile extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			// Login and password go through HelperRequest.encode; get_photo=1 requests the photo
			// data that getPhotoProfile reads.
			String url = "/profile_get/?user_login=" + HelperRequest.encode(user_login) + "&user_password=" + HelperRequest.encode(user_password) + "&user_id="+task_user_id+"&get_photo=1";
			String content = helperRequest.infoGet(url);
			try {
				JSONObject data = new JSONObject(content);
				String status = data.getString("status");
				// Any status other than "OK", or a parse error, leaves result null.
				if (status.equals("OK")) {
					result = data.getJSONObject("result");
				}
			} catch (JSONException e) {
				Log.d("TWD", e.getMessage());
			}
			return result;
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
		protected void onPostExecute(JSONObject result) {
			// Replaced on every completion, so a failed request wipes a previously loaded profile.
			task_data = result;
			((Activity)parent_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					postGet();
				}
			});
		}

	}
}
