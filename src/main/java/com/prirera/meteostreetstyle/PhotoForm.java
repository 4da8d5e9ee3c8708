/*
 * Runs the camera screen. It shows a live preview with a swipeable weather "skin" overlay,
 * captures and crops a square photo, and lets the user review and rotate it. The photo is then
 * composited with the overlay and either saved locally with EXIF location or uploaded. onResume
 * opens the camera and setParam picks sizes; surfaceCreated then calls setPreview to size the
 * surface and place the overlay. A shot goes takePicture → onPictureTaken → cropFile on a
 * background task, after which bm_fullphoto holds the 800×800 photo and the UI stays in review
 * mode until it is sent or discarded. Location fixes feed getPosition, which stores weather data
 * in shared preferences and calls getSkins to rebuild the overlay pages, while the rotation sensor
 * keeps screen_orientation current for cropFile; success_shot and success_skin together gate
 * capture.
 */
package com.prirera.meteostreetstyle;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is its own listener for the surface, the JPEG callback, clicks, pager paging, the
 * rotation sensor and the media recorder and player, so all those events share the fields below.
 */
public class PhotoForm extends Fragment implements
		SurfaceHolder.Callback, PictureCallback, OnClickListener, 
		OnPageChangeListener, SensorEventListener,
		MediaRecorder.OnInfoListener, MediaPlayer.OnPreparedListener {

	/**
	 * Opened in onResume or on a camera switch, released and nulled in onPause; the methods that
	 * use it assume the fragment is resumed.
	 */
	private Camera camera = null;
	SurfaceHolder surfaceHolder;
	RelativeLayout flPhoto;
	RelativeLayout rlPhoto;
	ImageView imgShot, imgLike;
	ImageView imgSend, imgPreSend, imgFlash, imgCameraChange, imgZoomPlus, imgZoomMinus;
	LinearLayout lnCurrentSkin, lnSkinsTheme, lnSkin, lnBuy, lnAdView, lnZoom;
	RelativeLayout rlGetMore, rlGetMore2;
	RelativeLayout rlZoom1, rlZoom2, rlZoom3;
	ImageView imgArrow;
	ImageView imgArrowBack;
	ImageView imgRotate;
	TextView tvBuyInfo, tvBuyInfo2, tvTheme, tvPrice;
	TextView tvZoom1, tvZoom2, tvZoom3;
	private SurfaceView preview;
	ImageView[] number_skin;
	SharedPreferences options;
	MyPagerAdapter pagerAdapter;
	ViewPager viewPager;
	ProgressDialog dialog;
	HelperRequest request;
	Helper helper;
	/**
	 * Camera id in use; id 0 shows the flash control and gets an unmirrored crop, while any other
	 * id hides the flash and gets the mirrored crop in cropFile.
	 */
	int currentCameraId;
	/**
	 * Largest zoom index reported by the camera, forced to 0 when zoom is unsupported or below 3;
	 * 0 hides the zoom row.
	 */
	int maxZoomLevel = 0;
	/**
	 * Selected zoom button, 1 to 3; kept across goPreview so returning from review restores the
	 * same zoom.
	 */
	int currentZoomStep = 1;
	/**
	 * Vertical offsets computed by setPreview to line the skin overlay and the preview up with the
	 * visible area.
	 */
	int margin_top = 0, margin_top_photo = 0;
	boolean isFlash = false;
	/**
	 * False while a capture is pending or the skin pager is dragging or settling, so shotCamera
	 * ignores taps then.
	 */
	boolean success_shot = true;
	/**
	 * True only when the current theme is unlocked by getSkins or by a completed share; capture
	 * and sending both require it.
	 */
	boolean success_skin = false;
	int currentTheme = 0;
	int previewSurfaceWidth = 0;
	/**
	 * Preview width divided by height (landscape sensor sizes, so above 1), used for the surface
	 * height in setPreview and the crop offset in cropFile.
	 */
	float aspect = 0;
	float aspect_picture = 0;
	/**
	 * Message shown by shotCamera when a capture is refused; nothing is shown while it is empty.
	 */
	String shot_error = "";
	/**
	 * Cropped captured photo; non-null means the screen is in review mode, and each path that
	 * discards it recycles it first and then sets it to null.
	 */
	Bitmap bm_fullphoto = null;
	/**
	 * Request code for the share intent, matched in onActivityResult.
	 */
	static final int REQUEST_SHARE = 2;
	RelativeLayout rlView;
	/**
	 * Partial wake lock acquired in onResume and released in onPause; the two calls must stay
	 * paired.
	 */
	WakeLock wl;
	PowerManager pm;
	
	
	
	private SensorManager mSensorManager;
	private Sensor mRotationSensor;
	/**
	 * Sampling period in microseconds, the unit registerListener takes.
	 */
	private static final int SENSOR_DELAY = 500000; // 500ms
	/**
	 * Scales radians to approximate degrees with the sign inverted, so pitch and roll in update
	 * come out in degrees.
	 */
	private static final int FROM_RADS_TO_DEGS = -57;
	
	
	TextView tvRecord;
	MediaRecorder mediaRecorder;
	MediaPlayer mediaPlayer;
	CountDownTimer timer;
	String base_path;
	
	
	long startTime, endTime, duration;
	/**
	 * True when no location lookup is in flight; getPosition clears it before the request and both
	 * response handlers set it back, so fixes arriving meanwhile are dropped.
	 */
	boolean accessLocation = true;
	
	/**
	 * Last device orientation in degrees (0, 90 or 270) derived in update; cropFile turns it into
	 * the rotation of the saved photo.
	 */
	private int screen_orientation = 0;

	/**
	 * Inflates the layout, binds views and click handlers, restores a saved photo and prepares the
	 * wake lock and location manager; the camera itself is opened later in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is locked to portrait; setPreview's layout math and the fixed 90° display
		// orientation in setParam rely on that, and device tilt is read from the rotation sensor
		// instead.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View v = inflater.inflate(R.layout.photo_form, null);

		dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setTitle("");
		
		request = new HelperRequest(getActivity());
		helper = new Helper(getActivity());

		options = PreferenceManager.getDefaultSharedPreferences(getActivity());

		rlView = (RelativeLayout) v.findViewById(R.id.rlView);
		rlGetMore = (RelativeLayout) v.findViewById(R.id.rlGetMore);
		rlGetMore2 = (RelativeLayout) v.findViewById(R.id.rlGetMore2);
		lnBuy = (LinearLayout) v.findViewById(R.id.lnBuy);
		rlPhoto = (RelativeLayout) v.findViewById(R.id.rlPhoto);
		preview = (SurfaceView) v.findViewById(R.id.svPhoto);
		lnSkin = (LinearLayout) v.findViewById(R.id.lnSkin);
		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers are required for a camera preview surface on older Android releases; later
		// releases ignore the call.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		imgSend = (ImageView)v.findViewById(R.id.imgSend);
		imgPreSend = (ImageView)v.findViewById(R.id.imgPreSend);
		lnCurrentSkin = (LinearLayout)v.findViewById(R.id.lnCurrentSkin);
		imgCameraChange = (ImageView)v.findViewById(R.id.imgCameraChange);
		imgFlash = (ImageView)v.findViewById(R.id.imgFlash);
		imgShot = (ImageView)v.findViewById(R.id.imgShot);
		imgLike = (ImageView)v.findViewById(R.id.imgLike);
		tvBuyInfo2 = (TextView)v.findViewById(R.id.tvBuyInfo2);
		tvBuyInfo = (TextView)v.findViewById(R.id.tvBuyInfo);
		tvTheme = (TextView)v.findViewById(R.id.tvTheme);
		tvPrice = (TextView)v.findViewById(R.id.tvPrice);
		lnZoom = (LinearLayout)v.findViewById(R.id.lnZoom);
		rlZoom1 = (RelativeLayout)v.findViewById(R.id.rlZoom1);
		rlZoom2 = (RelativeLayout)v.findViewById(R.id.rlZoom2);
		rlZoom3 = (RelativeLayout)v.findViewById(R.id.rlZoom3);
		tvZoom1 = (TextView)v.findViewById(R.id.tvZoom1);
		tvZoom2 = (TextView)v.findViewById(R.id.tvZoom2);
		tvZoom3 = (TextView)v.findViewById(R.id.tvZoom3);
		imgZoomPlus = (ImageView)v.findViewById(R.id.imgZoomPlus);
		imgZoomMinus = (ImageView)v.findViewById(R.id.imgZoomMinus);
		tvRecord = (TextView)v.findViewById(R.id.tvRecord);
		
		imgArrowBack = (ImageView)v.findViewById(R.id.imgArrowBack);
		imgRotate = (ImageView)v.findViewById(R.id.imgRotate);
		
		rlGetMore.setOnClickListener(this);
		rlGetMore2.setOnClickListener(this);
		imgShot.setOnClickListener(this);
		imgSend.setOnClickListener(this);
		imgFlash.setOnClickListener(this);
		imgCameraChange.setOnClickListener(this);
		imgArrowBack.setOnClickListener(this);
		imgRotate.setOnClickListener(this);
		tvPrice.setOnClickListener(this);
		rlZoom1.setOnClickListener(this);
		rlZoom2.setOnClickListener(this);
		rlZoom3.setOnClickListener(this);
		imgZoomPlus.setOnClickListener(this);
		imgZoomMinus.setOnClickListener(this);

		
		// With a single camera there is nothing to switch to, so the switch button is hidden while
		// keeping its space.
		if(Camera.getNumberOfCameras()==1){
			imgCameraChange.setVisibility(View.INVISIBLE);
		}
		
		viewPager = (ViewPager) v.findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(this);
		
		// Bitmap stored by onSaveInstanceState; when present, onResume opens in review mode
		// instead of starting the preview.
		if(savedInstanceState!=null){
			bm_fullphoto = savedInstanceState.getParcelable("bitmap");
		}
		
		pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// Created here but held only between onResume and onPause.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WeatherStreetStyle Camera");
		// Location
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Keeps the display on while this screen is shown; the partial wake lock alone only keeps
		// the CPU running.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		return v;
	}
	
	
	
	/**
	 * Sends the new fix together with the stored reference coordinates and city id to the server,
	 * which resolves the city and current weather. On status "OK" with a non-empty city name every
	 * returned field is stored in preferences, then getSkins rebuilds the overlay so the skins
	 * show the new values. Null locations and fixes arriving while a request is pending are
	 * ignored.
	 */
	private void getPosition(Location location){
		if(location != null && accessLocation){
			accessLocation = false;
			final double lat = location.getLatitude();
			final double lng = location.getLongitude();
			// Coordinates are stored as floats, so they keep about seven significant digits; 0 is
			// used when nothing was stored yet.
			double lat_old = options.getFloat("lat_old", 0);
			double lng_old = options.getFloat("lng_old", 0);
			int city = options.getInt("city_id", 0);
			String url = "/get_name_to_ll_google/?lat=" + lat + "&lng=" + lng + "&lat_old=" + lat_old + "&lng_old=" + lng_old + "&city=" + city;
			HelperHTTP.get(getActivity(), url, null, new JsonHttpResponseHandler() {
	
				@Override
				public void onRetry(int retryNo) {
				}
					
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable e, JSONObject errorResponse) {
					// Re-arms lookups so the next fix retries.
					accessLocation = true;
				};
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						// A missing key throws JSONException, caught below; values already stored
						// before the throw stay stored because each put is committed on its own.
						if(response.getString("status").equals("OK")){
							JSONObject result_data = response.getJSONObject("result");
							int city_id = result_data.getInt("city_id");
							String city_name = result_data.getString("city_name");
							String country_name = result_data.getString("country_name");
							String city_name_en = result_data.getString("city_name_en");
							String country_name_en = result_data.getString("country_name_en");
							String country_shortname = result_data.getString("country_shortname");
							if(!city_name.equals("")){
								int count_requests = result_data.getInt("count_requests");
								int temperature = result_data.getInt("temperature");
								String weather = result_data.getString("weather");
								String weather_text = result_data.getString("weather_viewtext");
										
								// The server decides through update_coord whether this fix becomes
								// the reference point sent as lat_old and lng_old next time.
								if(result_data.getBoolean("update_coord")){
									options.edit().putFloat("lat_old", (float) lat).commit();
									options.edit().putFloat("lng_old", (float) lng).commit();
								}
								options.edit().putFloat("lat", (float) lat).commit();
								options.edit().putFloat("lng", (float) lng).commit();
								options.edit().putString("city_name", city_name).commit();
								options.edit().putString("country_name", country_name).commit();
								options.edit().putString("country_shortname", country_shortname).commit();
								options.edit().putString("city_name_en", city_name_en).commit();
								options.edit().putString("country_name_en", country_name_en).commit();
								options.edit().putInt("city_id", city_id).commit();
								options.edit().putInt("count_requests", count_requests).commit();
								options.edit().putInt("temperature", temperature).commit();
								options.edit().putInt("humidity", result_data.getInt("humidity")).commit();
								options.edit().putInt("pressure", result_data.getInt("pressure")).commit();
								options.edit().putString("sunrise", result_data.getString("sunrise")).commit();
								options.edit().putString("sunset", result_data.getString("sunset")).commit();
								options.edit().putString("weather", weather).commit();
								options.edit().putString("weather_viewtext", weather_text).commit();
								options.edit().putInt("wind_speed", result_data.getInt("wind_speed")).commit();
								options.edit().putString("wind_text", result_data.getString("wind_text")).commit();
								options.edit().putString("season", result_data.getString("season")).commit();
								options.edit().putInt("likes", result_data.getInt("likes")).commit();
								// Rebuilds the current theme's pages so temperature, wind, city
								// and time fields reflect the values just stored.
								getSkins(getTheme(currentTheme),currentTheme);
							}
						}
					} catch (Exception e) {
						
					}
					// Reached after any success response, including a non-OK status or a parse
					// error, so lookups are re-armed in each of those cases.
					accessLocation = true;
				};
					
			});
		}
	}
	
	/**
	 * Saves a copy of the photo under "bitmap" so it survives recreation; a recycled or absent
	 * photo is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(bm_fullphoto!=null&&!bm_fullphoto.isRecycled()){
			outState.putParcelable("bitmap", bm_fullphoto.copy(bm_fullphoto.getConfig(), true));
		}
	}
	
	/**
	 * Leaves review mode: hides the review controls, shows the capture controls, shows flash only
	 * for camera 0, reapplies the current zoom step and restarts the preview. Requires an open
	 * camera.
	 */
	private void goPreview(){
		imgSend.setVisibility(View.GONE);
		imgArrowBack.setVisibility(View.GONE);
		imgRotate.setVisibility(View.GONE);
		imgPreSend.setVisibility(View.GONE);
		imgShot.setVisibility(View.VISIBLE);
		imgCameraChange.setVisibility(View.VISIBLE);
		if(currentCameraId==0){
			imgFlash.setVisibility(View.VISIBLE);
		}
		else{
			imgFlash.setVisibility(View.INVISIBLE);
		}
		checkZoom(currentZoomStep);
		camera.startPreview();
	}
	
	/**
	 * Only REQUEST_SHARE is handled, and its result code is not inspected, so any return from the
	 * share chooser sets "shared", fades out the unlock panel, unlocks the skin and asks the
	 * activity to refresh its themes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode) {
	      case REQUEST_SHARE: {
				options.edit().putBoolean("shared", true).commit();
				helper.showToast(R.string.shared_success);
				lnBuy.animate().alpha(0).setDuration(300);
				success_skin = true;
				((PhotoActivity) getActivity()).getThemeSkins();
				break;
	      }		    
  	  }
	}
	
	/**
	 * Returns all three zoom buttons to the unselected look: inactive, 14sp text and a 30dp
	 * square.
	 */
	private void resetZoom(){
		rlZoom1.setActivated(false);
		rlZoom2.setActivated(false);
		rlZoom3.setActivated(false);
		tvZoom1.setTextSize(14);
		tvZoom2.setTextSize(14);
		tvZoom3.setTextSize(14);
		rlZoom1.getLayoutParams().width = helper.DPToPixel(30);
		rlZoom1.getLayoutParams().height = helper.DPToPixel(30);
		rlZoom2.getLayoutParams().width = helper.DPToPixel(30);
		rlZoom2.getLayoutParams().height = helper.DPToPixel(30);
		rlZoom3.getLayoutParams().width = helper.DPToPixel(30);
		rlZoom3.getLayoutParams().height = helper.DPToPixel(30);
		rlZoom1.requestLayout();
		rlZoom2.requestLayout();
		rlZoom3.requestLayout();
	}
	
	/**
	 * Records the step, restyles the chosen button as selected (20sp, 40dp) and sets the camera
	 * zoom to 0, 30% or 60% of maxZoomLevel. For a maximum of 30 the steps give indexes 0, 9 and
	 * 18; for 10 they give 0, 3 and 6. A step outside 1 to 3 only resets the buttons and leaves
	 * the camera zoom unchanged.
	 */
	private void setZoomLevel(int zoomStep){
		currentZoomStep = zoomStep;
		resetZoom();
		switch(zoomStep){
			case 1:
				tvZoom1.setTextSize(20);
				rlZoom1.setActivated(true);
				rlZoom1.getLayoutParams().width = helper.DPToPixel(40);
				rlZoom1.getLayoutParams().height = helper.DPToPixel(40);
				rlZoom1.requestLayout();
				Camera.Parameters param = camera.getParameters();
				param.setZoom(0);
		        camera.setParameters(param);
				break;
			case 2:
				tvZoom2.setTextSize(20);
				rlZoom2.setActivated(true);
				rlZoom2.getLayoutParams().width = helper.DPToPixel(40);
				rlZoom2.getLayoutParams().height = helper.DPToPixel(40);
				rlZoom2.requestLayout();
				param = camera.getParameters();
				// Math.round returns a long for a double argument, hence the int cast.
				param.setZoom((int) Math.round(maxZoomLevel*0.3));
		        camera.setParameters(param);
				break;
			case 3:
				tvZoom3.setTextSize(20);
				rlZoom3.setActivated(true);
				rlZoom3.getLayoutParams().width = helper.DPToPixel(40);
				rlZoom3.getLayoutParams().height = helper.DPToPixel(40);
				rlZoom3.requestLayout();
				param = camera.getParameters();
				param.setZoom((int) Math.round(maxZoomLevel*0.6));
		        camera.setParameters(param);
				break;
		}
	}
	
	/**
	 * Reads the camera's zoom support and, when usable, shows the zoom row and applies the given
	 * step. A maximum below 3 counts as no zoom: with 2, steps 2 and 3 would both round to index
	 * 1. Any camera exception hides the row instead of propagating.
	 */
	private void checkZoom(int zoomStep){
		try {
	    	Camera.Parameters parameters = camera.getParameters();
	        if (parameters.isZoomSupported()) {
	            maxZoomLevel = parameters.getMaxZoom();
	            if(maxZoomLevel < 3){
	            	maxZoomLevel = 0;
	            }
	        } else {
	            maxZoomLevel = 0;
	        }
			if(maxZoomLevel==0){
				lnZoom.setVisibility(View.GONE);
			}else{
				lnZoom.setVisibility(View.VISIBLE);
				setZoomLevel(zoomStep);
			}
		} catch (Exception e) {
			lnZoom.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Starts a capture only when no capture or pager scroll is under way and the theme is
	 * unlocked. Clearing success_shot first turns repeated taps into no-ops until onPictureTaken's
	 * background crop finishes and sets it again. Only the JPEG callback is passed, so this
	 * fragment receives compressed data.
	 */
	public void shotCamera(){
		if (success_shot && success_skin) {
			success_shot = false;
			dialog.setMessage(getResources().getString(R.string.photo_dialog_shot));
			dialog.show();
			camera.takePicture(null, null, null, this);
		}		
		else if(!shot_error.equals("")){
			// When refused, shows shot_error unless it is empty.
			helper.showToast(shot_error);
		}
	}

	/**
	 * Dispatches every button on the screen by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgCameraChange:
			// Only one camera may be open at a time, so the current one is stopped and released
			// before the other id is opened.
			camera.stopPreview();
			camera.release();
			if(currentCameraId==0){
				imgFlash.setVisibility(View.INVISIBLE);
				currentCameraId = 1;
			}
			else{
				imgFlash.setVisibility(View.VISIBLE);
				currentCameraId = 0;
			}
			
			try {
				camera = Camera.open(currentCameraId);
			}	
			catch(Exception e){
				// If the other camera cannot be opened, the id flips back and the previous camera
				// is reopened; a failure there is not caught and propagates.
				if(currentCameraId!=0){
					imgFlash.setVisibility(View.VISIBLE);
					currentCameraId = 0;
				}
				else{
					imgFlash.setVisibility(View.INVISIBLE);
					currentCameraId = 1;
				}
				camera = Camera.open(currentCameraId);
				Toast.makeText(getActivity(), "Error Camera Change", Toast.LENGTH_LONG).show();
			}
		    
			// Flash is forced off on camera 0 so the parameter matches isFlash and the button
			// state after a switch.
			if(currentCameraId==0){
				Camera.Parameters p = camera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				isFlash = false;
				imgFlash.setActivated(isFlash);
			}
			
			// The new camera needs its own picture and preview sizes and a new surface layout,
			// since supported sizes differ per camera.
			setParam();
			setPreview(surfaceHolder);
			
			break;
		// Discards the reviewed photo and returns to the live preview.
		case R.id.imgArrowBack:
			goPreview();
			if(bm_fullphoto!=null&&!bm_fullphoto.isRecycled()){
				bm_fullphoto.recycle();
				bm_fullphoto = null;
			}
			break;
		case R.id.imgShot:
			shotCamera();
			break;
		case R.id.imgSend:
			// Sending requires an unlocked theme; mode is fixed at 2, so laterSendPhoto runs.
			if(success_skin){
				int mode = 2;
				if(mode==1){
					sendPhoto();
				}
				else{
					laterSendPhoto();
				}
			}
			break;
		// Rotates the reviewed photo 90° counter-clockwise per tap into a new bitmap and recycles
		// the old one. createBitmap can return its source unchanged, so recycling is skipped when
		// both references are the same object. Requires a photo, which holds because the button is
		// visible only in review mode.
		case R.id.imgRotate:
			int rotate = -90;
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			Bitmap decodedBitmap = bm_fullphoto;
			bm_fullphoto = Bitmap.createBitmap(decodedBitmap, 0, 0, bm_fullphoto.getWidth(),
					bm_fullphoto.getHeight(), matrix, true);
			imgPreSend.setImageBitmap(bm_fullphoto);
			
			if(decodedBitmap!=null&&!decodedBitmap.equals(bm_fullphoto)&&!decodedBitmap.isRecycled()){
				decodedBitmap.recycle();
			}
			break;
		// Toggles flash between off and on and restarts the preview; isFlash and the button's
		// activated state mirror the setting.
		case R.id.imgFlash:
			Camera.Parameters p = camera.getParameters();
			if(isFlash){
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
				camera.startPreview();
				isFlash = false;
			}
			else{
				p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				camera.setParameters(p);
				camera.startPreview();
				isFlash = true;
			}
			imgFlash.setActivated(isFlash);
			break;
		// The "get more" buttons are faded rather than hidden, so a click at alpha 0 is ignored.
		case R.id.rlGetMore2:
			if(rlGetMore2.getAlpha()!=0){
				Intent goIntent = new Intent(getActivity(), Shop.class);
				startActivity(goIntent);
			}
			break;
		case R.id.rlGetMore:
			if(rlGetMore.getAlpha()!=0){
				Intent goIntent = new Intent(getActivity(), Shop.class);
				startActivity(goIntent);
			}
			break;
		// getSkins sets this tag: "share" opens a plain-text share that reports back through
		// REQUEST_SHARE; any other value is a shop name passed to the shop screen.
		case R.id.tvPrice:
			String tag = v.getTag().toString();
			if(tag.equals("share")){
				Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
				String shareBody = getResources().getString(R.string.share_message) + " https://play.google.com/store/apps/details?id="+getActivity().getPackageName();
	        	sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			    sendIntent.setType("text/plain");
			    startActivityForResult(sendIntent, REQUEST_SHARE);
			}
			else{
				Intent sendIntent = new Intent(getActivity(), Shop.class);
				sendIntent.putExtra("shop_name", tag);
				startActivity(sendIntent);
			}
			break;
		// Plus and minus step the zoom within 1 to 3, while the numbered buttons jump straight to
		// a step.
		case R.id.imgZoomPlus:
			if(currentZoomStep<3){
				currentZoomStep++;
				setZoomLevel(currentZoomStep);
			}
			break;
		case R.id.rlZoom3:
			setZoomLevel(3);
			break;
		case R.id.rlZoom2:
			setZoomLevel(2);
			break;
		case R.id.rlZoom1:
			setZoomLevel(1);
			break;
		case R.id.imgZoomMinus:
			if(currentZoomStep>1){
				currentZoomStep--;
				setZoomLevel(currentZoomStep);
			}
			break;
		}
	}
	
	/**
	 * Saves the composited photo for later upload, but only when a login and password are stored;
	 * otherwise the authorization screen opens. The JPEG goes to files/photos under a millisecond
	 * timestamp name, and the EXIF data gets "time|city_id" as UserComment and the stored
	 * coordinates as GPS tags. On success the photo is recycled and the preview resumes; any
	 * failure shows an error toast and keeps review mode.
	 */
	private void laterSendPhoto(){
		String user_login = options.getString("user_login", "");
		String user_password = options.getString("user_password", "");
		if (!user_login.equals("") && !user_password.equals("")) {
			Bitmap bm = setSkin();
			try {
				String dir = getActivity().getFilesDir().getAbsolutePath() + "/photos/";
				File photoDir = new File(dir);
				if (!photoDir.exists())
					photoDir.mkdirs();
				// The timestamp is both the file name and the first part of the EXIF comment,
				// which ties the two together.
				String time = System.currentTimeMillis() + "";
				String path_photo = dir + time + ".jpg";
				FileOutputStream output = new FileOutputStream(path_photo, false);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
				output.close();
				float lat = options.getFloat("lat", 0);
				float lng = options.getFloat("lng", 0);
				int city_id = options.getInt("city_id", 0);
				// EXIF is written only after the stream is closed, because ExifInterface rewrites
				// the file at that path.
				ExifInterface exif = new ExifInterface(path_photo);
				exif.setAttribute("UserComment", time + "|" + city_id);
				exif.setAttribute("GPSLatitude", GPSConvertor.convert(lat));
				exif.setAttribute("GPSLatitudeRef", GPSConvertor.latitudeRef(lat));
				exif.setAttribute("GPSLongitude", GPSConvertor.convert(lng));
				exif.setAttribute("GPSLongitudeRef", GPSConvertor.longitudeRef(lng));
				exif.saveAttributes();
				if (bm_fullphoto != null && !bm_fullphoto.isRecycled()) {
					bm_fullphoto.recycle();
					bm_fullphoto = null;
				}
				goPreview();
				Toast.makeText(getActivity(), R.string.photo_latersend_successful, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.e("MAS", e.getMessage());
				Toast.makeText(getActivity(), R.string.photo_latersend_error, Toast.LENGTH_LONG).show();
			}
		}
		else{
			Intent intent = new Intent(getActivity(), UserAuthorization.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Uploads the composited photo in a background task. The worker returns "ok" when the server
	 * answers "ok", "authorization_failed" when credentials are missing or rejected, and "false"
	 * otherwise. The UI step maps these to the authorization screen, the preview with a success
	 * toast, or an error toast.
	 */
	private void sendPhoto(){
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog.setMessage(getResources().getString(R.string.photo_dialog_send));
				dialog.show();
			}
			
			@Override
			protected void onPostExecute(String data) {
				super.onPostExecute(data);
				try {
					if (data.equals("authorization_failed")) {
						Intent intent = new Intent(getActivity(),
								UserAuthorization.class);
						startActivity(intent);
					} else if (data.equals("ok")) {
						goPreview();
						Toast.makeText(getActivity(),
								getResources().getString(
										R.string.photo_send_successful),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), "Error upload",
								Toast.LENGTH_LONG).show();
					}
					// Any exception in this step is swallowed, leaving the dialog as it is.
					dialog.hide();
				} catch (Exception e) {
	
				}
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String status = "false";
				String user_login = options.getString("user_login", "");
				String user_password = options.getString("user_password", "");
				if (!user_login.equals("") && !user_password.equals("")) {
					Bitmap bm = setSkin();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The JPEG at quality 70, Base64-encoded, is sent as the "data" field; names
					// and values pair by position.
					bm.compress(Bitmap.CompressFormat.JPEG, 70, stream);
					String data_photo = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
					float lat = options.getFloat("lat", 0);
					float lng = options.getFloat("lng", 0);
					final String[] names = { "data", "city_id", "user_login",
							"user_password", "lat", "lng", "platform" };
					String[] values = {
							data_photo,
							options.getInt("city_id", 0) + "",
							user_login,
							user_password,
							lat + "",
							lng + "",
							"android"
					};
					String content = request.infoPost("/upload_photo/", names,
							values);
					if (content.equals("ok")) {
						// The photo is dropped only after a confirmed upload, so a failed upload
						// leaves review mode intact.
						if (bm_fullphoto != null && !bm_fullphoto.isRecycled()) {
							bm_fullphoto.recycle();
							bm_fullphoto = null;
						}
						status = "ok";
					}
					else if(content.equals("authorization_failed")){
						status = "authorization_failed";
					}
				} else {
					status = "authorization_failed";
				}
				return status;
			}
		}.execute();
	}
	
	/**
	 * Configures the camera before any preview: continuous focus when supported, and the widest
	 * picture and preview sizes whose width-to-height ratio is below 1.5. The parameters are
	 * applied only when both a picture and a preview size were found; otherwise an error toast is
	 * shown and the camera keeps its current settings.
	 */
	private void setParam(){
		Camera.Parameters parameters = camera.getParameters();
		
		if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		int width_temp = 0;
		boolean access = false;
		String test = "";
		int width_temp_max = 0;
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		for(int i = 0; i < sizes.size(); i++) {
			Camera.Size cs = sizes.get(i);
			// Ratio times 10 below 15 keeps ratios under 1.5: 1600×1200 (1.33) passes, while
			// 1920×1080 (1.78) and 1500×1000 (exactly 1.5) do not. Each wider match overwrites the
			// previous setting, so the last call holds the widest size.
			if((float) cs.width / (float) cs.height * 10 < 15f) {
				if(cs.width>width_temp_max){
					width_temp_max = cs.width;
					parameters.setPictureSize(cs.width, cs.height);
					access = true;
				}
			}
		}
		width_temp = width_temp_max;
		int width_prev_temp = 0;
		
		int width_prev_temp_max = 0;
		List<Camera.Size> sizes_prev = parameters.getSupportedPreviewSizes();
		for(int i = 0; i < sizes_prev.size(); i++) {
			Camera.Size cs_prev = sizes_prev.get(i);
			test += cs_prev.width+"_"+((float) cs_prev.width / (float) cs_prev.height * 10 < 15f && cs_prev.width > width_prev_temp_max) + "; ";
			if((float) cs_prev.width / (float) cs_prev.height * 10 < 15f) {
				if(cs_prev.width>width_prev_temp_max){
					width_prev_temp_max = cs_prev.width;
					parameters.setPreviewSize(cs_prev.width, cs_prev.height);
					access = true;
				}
			}
		}
		
		width_prev_temp = width_prev_temp_max;
		// access is set by either loop, so it is the two width checks that require both a picture
		// and a preview size.
		if(access&&width_temp!=0&&width_prev_temp!=0){
			camera.setParameters(parameters);
	        checkZoom(1);
	        // A 90° display rotation turns the landscape preview upright for the portrait-locked
	        // screen.
	        camera.setDisplayOrientation(90);
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				Toast.makeText(getActivity(), "Camera:" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else{
			Toast.makeText(getActivity(), "Error format photo - no 4x3", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attaches the surface and sizes it so the rotated preview keeps its shape: the surface keeps
	 * its width and gets a height of width × aspect. For a 1080-wide surface and a 1280×960
	 * preview, aspect is 1.333, the height is 1440 and margin_top is -(1440-1080) = -360. Must run
	 * after layout, because a surface width of 0 gives a height of 0.
	 */
	private void setPreview(SurfaceHolder holder) {
		camera.stopPreview();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Toast.makeText(getActivity(), "Camera:" + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		
		DisplayMetrics metricsB = new DisplayMetrics();
		display.getMetrics(metricsB);
		
		View content = getActivity().findViewById(android.R.id.content);
		
		// Height of the display not covered by the content view; used to shift the views when the
		// stretched surface is taller than the content.
		int delta = display.getHeight() - content.getHeight();
		
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		Camera.Size pictureSize = camera.getParameters().getPictureSize();
		aspect = (float) previewSize.width / previewSize.height;
		aspect_picture = (float) pictureSize.width / pictureSize.height;

		previewSurfaceWidth = preview.getWidth();
		ViewGroup.LayoutParams lp = preview.getLayoutParams();
		lp.width = previewSurfaceWidth;
		lp.height = (int) (previewSurfaceWidth * aspect);
		
		margin_top = (lp.height-lp.width)*-1;

		// This is the same object as lp, so the margins set here stay in place when lp is applied
		// again at the end.
		RelativeLayout.LayoutParams lp_photo = (RelativeLayout.LayoutParams) preview
				.getLayoutParams();
		
		// When the surface is taller than the content, a negative bottom margin of delta and a
		// matching rise in margin_top move the overlay with it; a delta of 75 turns -360 into
		// -285.
		if(content.getHeight()<lp.height){
			margin_top_photo = delta*-1;
			lp_photo.setMargins(0, 0, 0, margin_top_photo);
			margin_top += delta;
		}
		else{
			lp_photo.setMargins(0, 0, 0, 0);
		}
		preview.setLayoutParams(lp_photo);

		RelativeLayout.LayoutParams lp_skin = (RelativeLayout.LayoutParams) lnSkin.getLayoutParams();
		// The skin overlay is offset by margin_top, which carries the height difference computed
		// above.
		lp_skin.setMargins(0, margin_top, 0, 0);
		lnSkin.setLayoutParams(lp_skin);

		preview.setLayoutParams(lp);
		camera.startPreview();
	}
	
	/**
	 * When a network is available, sends the camera's supported and chosen picture and preview
	 * sizes plus the device model to the server's camera_info endpoint as a background GET; the
	 * response is not used. Requires an open camera.
	 */
	public void getInfo(String param){
		if(request.isNetworkAvailable()){
			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			Camera.Size pictureSize = camera.getParameters().getPictureSize();
			String support_size = "";
			String support_size_preview = "";
			List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
			for(int i = 0; i < sizes.size(); i++) {
				Camera.Size cs = sizes.get(i);
				// Sizes are listed as "WxH;" entries, for example "1600x1200;1280x960;".
				support_size += cs.width + "x" + cs.height + ";";
			}
			
			List<Camera.Size> sizes_prev = camera.getParameters().getSupportedPreviewSizes();
			for(int i = 0; i < sizes_prev.size(); i++) {
				Camera.Size cs_prev = sizes_prev.get(i);
				support_size_preview += cs_prev.width + "x" + cs_prev.height + ";";
			}
			
			final String url = "/camera_info/?param=" + param + "&sizes_puicture=" + support_size + "&sizes_preview="+ support_size_preview +"&image_width=" + pictureSize.width + "&image_height=" + pictureSize.height + "&width=" + previewSize.width + "&height=" + previewSize.height + "&model=" + Build.MODEL;
			new AsyncTask<String, Void, String>() {
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
		
				@Override
				protected void onPostExecute(String content) {
					super.onPostExecute(content);
				}
		
				@Override
				protected String doInBackground(String... params) {
					return request.infoGet(params[0]);
				}
			}.execute(url);
		}
	}

	/**
	 * Opens the camera (the default one when there is a single camera, otherwise id 0), registers
	 * the rotation sensor, applies sizes, and either shows the saved photo in review mode or
	 * starts the preview. It then acquires the wake lock and requests location updates every 30
	 * seconds with no minimum distance, preferring the network provider over GPS; with both
	 * disabled no updates are requested.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// With ads disabled the first "get more" button is removed; getSkins fades in the second
		// one in that case.
		if(options.getBoolean("shop_disable_ads", false)==true){
			rlGetMore.setVisibility(View.GONE);
		}
		
		if(Camera.getNumberOfCameras()==1){
			camera = Camera.open();
		}
		else{
			// Resets to id 0 on every resume, so a switch to the other camera does not survive a
			// pause.
			currentCameraId = 0;
			camera = Camera.open(currentCameraId);
		}
		
		try{			
			mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
			mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			mSensorManager.registerListener(this, mRotationSensor, SENSOR_DELAY);
		}
		catch(Exception e){
			Toast.makeText(getActivity(), "Hardware compatibility issue", Toast.LENGTH_LONG).show();
		}
		// setParam runs before either branch, so the parameters are in place before the preview
		// starts or the review controls show.
		setParam();
		if(bm_fullphoto!=null){
			imgPreSend.setImageBitmap(bm_fullphoto);
			imgPreSend.setVisibility(View.VISIBLE);
			imgSend.setVisibility(View.VISIBLE);
			imgArrowBack.setVisibility(View.VISIBLE);
			imgRotate.setVisibility(View.VISIBLE);
			imgShot.setVisibility(View.GONE);
			imgCameraChange.setVisibility(View.GONE);
			imgFlash.setVisibility(View.GONE);
			lnZoom.setVisibility(View.GONE);
		}
		else{
			camera.startPreview();
		}

		// Hides a dialog that may still be showing from a capture or skin update that was under
		// way at the last pause.
		dialog.hide();
		wl.acquire();
		
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, locationListener);
		}
		else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, locationListener);
		}
	}

	/**
	 * Releases the camera so other apps can open it, nulls it, and undoes each registration made
	 * in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		wl.release();
		mSensorManager.unregisterListener(this);
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * The surface exists only once created, so the preview is attached and sized here.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Recycles any previous photo, decodes the JPEG and hands it to a background task that crops,
	 * mirrors and rotates it with cropFile. On completion the result becomes bm_fullphoto, the
	 * review controls replace the capture controls and success_shot is set again. The camera
	 * parameter shadows the field and is not used.
	 */
	@Override
	public void onPictureTaken(byte[] jpegData, Camera camera) {
		try {
        	if(bm_fullphoto!=null&&!bm_fullphoto.isRecycled()){
        		bm_fullphoto.recycle();
        		bm_fullphoto = null;
        	}
			bm_fullphoto = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
			new AsyncTask<Bitmap, Void, Bitmap>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Bitmap data) {
					super.onPostExecute(data);
					bm_fullphoto = data;
					imgPreSend.setImageBitmap(bm_fullphoto);
					imgPreSend.setVisibility(View.VISIBLE);
					imgSend.setVisibility(View.VISIBLE);
					imgArrowBack.setVisibility(View.VISIBLE);
					imgRotate.setVisibility(View.VISIBLE);
					imgShot.setVisibility(View.GONE);
					imgCameraChange.setVisibility(View.GONE);
					imgFlash.setVisibility(View.GONE);
					lnZoom.setVisibility(View.GONE);
					dialog.hide();
					success_shot = true;
				}

				@Override
				protected Bitmap doInBackground(Bitmap... params) {
					return cropFile(params[0]);
				}
			}.execute(this.bm_fullphoto);

		} catch (Exception e) {
			// A decode failure only hides the dialog.
			e.printStackTrace();
			Log.d("TWD", e.getMessage());
			dialog.hide();
		}
	}
	
	/**
	 * Lights the indicator dot at index, dims the others and stores the index as "last_skin",
	 * which getSkins uses to reopen the same page. Requires number_skin to be at least as long as
	 * the pager's page count.
	 */
	private void setCurrentSkin(int index){
		for(int i = 0; i < pagerAdapter.getCount(); i++){
			if(i!=index){
				number_skin[i].setActivated(false);
			}
			else{
				number_skin[i].setActivated(true);
			}
		}
		
		options.edit().putInt("last_skin", index).commit();
	}
	
	/**
	 * Parses the theme catalogue text in SlideSkins.ThemeContent, takes the theme keyed by its id
	 * as a string and returns the skin id at the pager position; any parse or lookup error yields
	 * 0.
	 */
	private int getSkinID(int pager_index, int themeID){
		int id_skin = 0;
		try {
			JSONObject themes = new JSONObject(SlideSkins.ThemeContent);
			JSONArray skins = themes.getJSONObject(themeID + "").getJSONArray("skins");
			id_skin = skins.getInt(pager_index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id_skin;
	}
	
	/**
	 * Returns the theme object keyed by the id as a string, or null on a parse error or missing
	 * key; getSkins then fails on the null, and its outer catch only hides the dialog.
	 */
	private JSONObject getTheme(int themeID){
		JSONObject theme = null;
		try {
			JSONObject themes = new JSONObject(SlideSkins.ThemeContent);
			theme = themes.getJSONObject(themeID + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return theme;
	}
	
	/**
	 * Rebuilds the skin pages for a theme. It first decides whether the theme is unlocked and
	 * shows the matching unlock panel, then computes date, time, temperature and wind strings
	 * once, inflates one layout per skin id and fills whichever placeholders that layout contains.
	 * Finally it installs the pages, reopens the last viewed one and sets the sliding menu's touch
	 * mode. Any exception outside the per-skin JSON reads abandons the rebuild and only hides the
	 * dialog.
	 */
	public void getSkins(JSONObject theme, int index){
		dialog.setMessage("Обновляем скины...");
		dialog.show();
		try {
			currentTheme = index;
			JSONArray skins = theme.getJSONArray("skins");
			lnCurrentSkin.removeAllViews();
			int likes = options.getInt("likes", 0);
			// Exactly one of the two "get more" buttons fades in, chosen by the ads flag; onResume
			// removed the first one in that case.
			if(options.getBoolean("shop_disable_ads", false)==true){
				rlGetMore2.animate().alpha(1).setDuration(300);
			}
			else{
				rlGetMore.animate().alpha(1).setDuration(300);
			}
			// The unlock panel is hidden first and shown again only by one of the locked cases
			// below.
			lnBuy.animate().alpha(0).setDuration(300);
			lnBuy.setVisibility(View.GONE);
			helper.setFonts(lnBuy, "Roboto-Medium");
			helper.setFonts(rlGetMore, "Roboto-Medium");
			helper.setFonts(rlGetMore2, "Roboto-Medium");
			// access_type 1 needs a completed share, 2 needs the stored likes to reach the theme's
			// count, and -1 needs a purchase flagged under "shop_" plus the shop name. Any other
			// type, or a met condition, unlocks the theme. Each locked case sets success_skin to
			// false, which blocks capture and sending.
			if(theme.getInt("access_type")==1&&options.getBoolean("shared", false)==false){
				success_skin = false;
				tvBuyInfo.setText(R.string.theme_share);
				tvBuyInfo2.setVisibility(View.GONE);
				imgLike.setVisibility(View.GONE);
				tvTheme.setVisibility(View.GONE);
				tvPrice.setText(R.string.share);
				tvPrice.setTag("share");
				tvPrice.setVisibility(View.VISIBLE);
				lnBuy.setVisibility(View.VISIBLE);
				lnBuy.animate().alpha(1).setDuration(300);
			}
			else if(theme.getInt("access_type")==2&&likes < theme.getInt("count")){
				// With a count of 50 and 12 stored likes the panel shows the like message with 50;
				// at 50 likes the theme falls through to unlocked.
				success_skin = false;
				imgLike.setVisibility(View.VISIBLE);
				tvBuyInfo2.setVisibility(View.VISIBLE);
				tvBuyInfo.setText(getResources().getString(R.string.theme_little_like) + " " + theme.getInt("count") + " ");
				tvBuyInfo2.setText(getResources().getString(R.string.theme_little_like_post));
				tvTheme.setVisibility(View.GONE);
				tvPrice.setVisibility(View.GONE);
				lnBuy.setVisibility(View.VISIBLE);
				lnBuy.animate().alpha(1).setDuration(300);
			}
			else if(theme.getInt("access_type")==-1 && options.getBoolean("shop_" + theme.getString("shop_name"), false)==false){
				success_skin = false;
				tvBuyInfo.setText(R.string.theme_skin_in_theme);
				tvBuyInfo2.setVisibility(View.GONE);
				imgLike.setVisibility(View.GONE);
				tvTheme.setVisibility(View.VISIBLE);
				tvTheme.setText("«"+theme.getString("name")+"»");
				// Shows the stored localized price for the shop item, falling back to "$" plus the
				// theme's price field, e.g. "$0.99".
				tvPrice.setText(getResources().getString(R.string.theme_buy) + " " + options.getString("price_" + theme.getString("shop_name"), "$" + theme.getDouble("price")));
				tvPrice.setTag(theme.getString("shop_name"));
				tvPrice.setVisibility(View.VISIBLE);
				lnBuy.setVisibility(View.VISIBLE);
				lnBuy.animate().alpha(1).setDuration(300);
			}
			else{
				lnBuy.setVisibility(View.GONE);
				success_skin = true;
			}
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			List<View> pages = new ArrayList<View>();
			String mounth_lang;
			String mounth_long;
			String mounth_short;
			String day_week_long;
			String day_week_short;
			
			
			// temperature_c is the stored value as read; Fahrenheit uses integer arithmetic, so 21
			// becomes 189/5 = 37, plus 32 = 69, and -3 becomes -27/5 = -5, plus 32 = 27,
			// truncating toward zero.
			int temperature = options.getInt("temperature", 0), temperature_c = temperature, temperature_f = temperature*9/5+32, humidity = options.getInt("humidity", 0), pressure = options.getInt("pressure", 0), wind_speed = options.getInt("wind_speed", 0);
			// city_name_en and country_name_en fall back to the local names, and the login falls
			// back to "unregistered".
			String wind_text = options.getString("wind_text", ""), season = options.getString("season", ""), sunrise = options.getString("sunrise", ""), sunset = options.getString("sunset", ""), city_name = options.getString("city_name", ""), country_name = options.getString("country_name", ""), country_shortname = options.getString("country_shortname", ""), city_name_en = options.getString("city_name_en", city_name), country_name_en = options.getString("country_name_en", country_name), user_login = options.getString("user_login", "unregistered"), weather = options.getString("weather", ""), weather_text = options.getString("weather_viewtext", "");
			String[] mounth_lang_array = getResources().getStringArray(R.array.mounth_rp);
			String[] mounth_array = getResources().getStringArray(R.array.skin_mounth);
			String[] mounth_short_array = getResources().getStringArray(R.array.skin_mounth_short);
			String[] day_week_array = getResources().getStringArray(R.array.skin_days_week);
			String[] day_week_short_array = getResources().getStringArray(R.array.skin_days_week_short);
			
			// Two-digit day, month, hour and minute strings are padded with a leading zero below
			// 10; 9:07 gives "09" and "07".
			String day, mounth, hour, hour_am_pm, minute, year, year_short, am_pm;
			int day_int, mounth_int, year_full, day_week, hour_int, hour_ap, minute_int;
			Calendar c = Calendar.getInstance();
			day_int = c.get(Calendar.DAY_OF_MONTH);
			if(day_int < 10){
				day = "0" + day_int;
			}
			else{
				day = "" + day_int;
			}
			// Calendar months start at 0, hence the +1.
			mounth_int = c.get(Calendar.MONTH) + 1;
			if(mounth_int < 10){
				mounth = "0" + mounth_int;
			}
			else{
				mounth = "" + mounth_int;
			}
			year_full = c.get(Calendar.YEAR);
			year = year_full + "";
			year_short = new SimpleDateFormat("yy").format(new Date());
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the day arrays are indexed with 0 for
			// Sunday.
			day_week = c.get(Calendar.DAY_OF_WEEK)-1;
			hour_int = c.get(Calendar.HOUR_OF_DAY);
			if(hour_int < 10){
				hour = "0" + hour_int;
			}
			else{
				hour = "" + hour_int;
			}
			// 12-hour clock: hour 0 shows 12, hours 1 to 12 stay as they are and 13 to 23 lose 12,
			// so 15 becomes 3.
			if(hour_int==0){
				hour_ap = 12;
			}
			else if(hour_int<=12){
				hour_ap = hour_int; 
			}
			else{
				hour_ap = hour_int-12;
			}
			if(hour_ap < 10){
				hour_am_pm = "0" + hour_ap;
			}
			else{
				hour_am_pm = "" + hour_ap;
			}
			minute_int = c.get(Calendar.MINUTE);
			if(minute_int < 10){
				minute = "0" + minute_int;
			}
			else{
				minute = "" + minute_int;
			}
			
			// "a" before noon and "p" from noon on; labels append "m" where a full "am" or "pm" is
			// wanted.
			if(hour_int<12){
				am_pm = "a";
			}
			else{
				am_pm = "p";
			}
			
			// The month arrays are indexed from 0, so month 3 reads entry 2.
			mounth_lang = mounth_lang_array[mounth_int - 1];
			mounth_long = mounth_array[mounth_int - 1];
			mounth_short = mounth_short_array[mounth_int - 1];
			day_week_long = day_week_array[day_week];
			day_week_short = day_week_short_array[day_week];
			// Units default by country code: "US" gets Fahrenheit and mph, anything else Celsius
			// and km/h, unless the user stored a choice.
			String temperature_measure = options.getString("temperature_measure", options.getString("country_shortname", "").equals("US")?"F":"C");
			if(temperature_measure.equals("F")){
				temperature = temperature_f;
			}
			
			String wind_speed_measure = options.getString("wind_speed_measure", options.getString("country_shortname","").equals("US")?"mph":"kmh");
			// The factors convert metres per second, so a stored 5 shows as 11 mph (11.18
			// truncated) or 18 km/h.
			if(wind_speed_measure.equals("mph")){
				wind_speed = (int) (wind_speed*2.236936);
			}
			else{
				wind_speed = (int) (wind_speed*3.6);
			}
			// One indicator dot is created per skin alongside each page.
			number_skin = new ImageView[skins.length()];
			for (int i = 0; i <= skins.length(); i++) {
				// A skin id that cannot be read is skipped through the JSONException catch below;
				// other exceptions, such as a missing layout, propagate to the outer catch.
				try {
					int id_skin = skins.getInt(i);
					String weather_skin = weather;
					
					// Skins 37 to 55 drop the "_night" suffix, so they use the day variant of the
					// weather icon.
					if (id_skin >= 37 && id_skin <= 55){
						weather_skin = weather.replace("_night", "");
					}
					
					
					number_skin[i] = new ImageView(getActivity());
					number_skin[i].setBackgroundResource(R.drawable.circle_white_tr_to_white);
					LayoutParams lp = new LayoutParams((int) helper.convertDpToPixel(10), (int) helper.convertDpToPixel(10));
					lp.setMargins((int)helper.convertDpToPixel(3), 0, (int)helper.convertDpToPixel(3), 0);
					number_skin[i].setLayoutParams(lp);
					lnCurrentSkin.addView(number_skin[i]);
					
					// The layout is found by the name "skin_<id>"; an id with no such layout makes
					// inflate throw, which ends the whole rebuild in the outer catch.
					int id = getResources().getIdentifier("skin_" + id_skin, "layout", getActivity().getPackageName());
					View page = inflater.inflate(id, null);
					TextView tvSunrise = (TextView)page.findViewById(R.id.tvSunrise);
					TextView tvSunset = (TextView)page.findViewById(R.id.tvSunset);
					TextView tvTemperature = (TextView)page.findViewById(R.id.tvTemperature);
					TextView tvTemperature2 = (TextView)page.findViewById(R.id.tvTemperature2);
					TextView tvTemperatureMeasure = (TextView)page.findViewById(R.id.tvTemperatureMeasure);
					TextView tvWeatherText = (TextView)page.findViewById(R.id.tvWeatherText);
					TextView tvSeason = (TextView)page.findViewById(R.id.tvSeason);
					ImageView imgIconPogoda = (ImageView)page.findViewById(R.id.imgIconPogoda);
					TextView tvDateTime = (TextView)page.findViewById(R.id.tvDateTime);
					TextView tvDateTime2 = (TextView)page.findViewById(R.id.tvDateTime2);
					TextView tvDateTime3 = (TextView)page.findViewById(R.id.tvDateTime3);
					TextView tvTime = (TextView)page.findViewById(R.id.tvTime);
					TextView tvText1 = (TextView)page.findViewById(R.id.tvText1);
					TextView tvText2 = (TextView)page.findViewById(R.id.tvText2);
					TextView tvText3 = (TextView)page.findViewById(R.id.tvText3);
					TextView tvText4 = (TextView)page.findViewById(R.id.tvText4);
					TextView tvText5 = (TextView)page.findViewById(R.id.tvText5);
					TextView tvHumidity = (TextView)page.findViewById(R.id.tvHumidity);
					TextView tvHumidityMeasure = (TextView)page.findViewById(R.id.tvHumidityMeasure);
					TextView tvPressure = (TextView)page.findViewById(R.id.tvPressure);
					TextView tvWindSpeed = (TextView)page.findViewById(R.id.tvWindSpeed);
					TextView tvWindSpeedMeasure = (TextView)page.findViewById(R.id.tvWindSpeedMeasure);
					TextView tvWindText = (TextView)page.findViewById(R.id.tvWindText);
					TextView tvCity = (TextView)page.findViewById(R.id.tvCity);
					TextView tvCountry = (TextView)page.findViewById(R.id.tvCountry);
					TextView tvLogin = (TextView)page.findViewById(R.id.tvLogin);
					
					// Each field is optional in a skin layout and filled only when present. A
					// field's design-time text acts as a template: "%d" means a bare number so the
					// layout can show its own unit, otherwise the unit is appended. A non-null tag
					// picks the font "Skin-" plus the tag.
					if(tvWindSpeed!=null){
						String text = tvWindSpeed.getText().toString();
						if(text.contains("%d")){
							tvWindSpeed.setText(wind_speed + "");
						}
						else{
							tvWindSpeed.setText(wind_speed + " " + (wind_speed_measure.equals("mph")?"mph":"km/h"));
						}
						if(tvWindSpeed.getTag()!=null) helper.setFonts(tvWindSpeed, "Skin-" + tvWindSpeed.getTag());
					}
					if(tvWindSpeedMeasure!=null){
						tvWindSpeedMeasure.setText((wind_speed_measure.equals("mph")?"mph":"km/h"));
						if(tvWindSpeedMeasure.getTag()!=null) helper.setFonts(tvWindSpeedMeasure, "Skin-" + tvWindSpeedMeasure.getTag());
					}
					if(tvWindText!=null){
						tvWindText.setText(wind_text);
						if(tvWindText.getTag()!=null) helper.setFonts(tvWindText, "Skin-" + tvWindText.getTag());
					}
					if(tvWeatherText!=null){
						tvWeatherText.setText(weather_text);
						if(tvWeatherText.getTag()!=null) helper.setFonts(tvWeatherText, "Skin-" + tvWeatherText.getTag());
					}
					if(tvHumidity!=null){
						String text = tvHumidity.getText().toString();
						if(text.contains("%d")){
							tvHumidity.setText(humidity + "");
						}
						else{
							tvHumidity.setText(humidity + "%");
						}
						if(tvHumidity.getTag()!=null) helper.setFonts(tvHumidity, "Skin-" + tvHumidity.getTag());
					}
					if(tvHumidityMeasure!=null){
						tvHumidityMeasure.setText("%");
						if(tvHumidityMeasure.getTag()!=null) helper.setFonts(tvHumidityMeasure, "Skin-" + tvHumidityMeasure.getTag());
					}
					if(tvPressure!=null){
						// Pressure always gets an "mm" suffix, whatever the layout text.
						tvPressure.setText(pressure + " mm");
						if(tvPressure.getTag()!=null) helper.setFonts(tvPressure, "Skin-" + tvPressure.getTag());
					}
					if (tvSunrise != null) {
						tvSunrise.setText(sunrise);
						if(tvSunrise.getTag()!=null) helper.setFonts(tvSunrise, "Skin-" + tvSunrise.getTag());
					}
					if (tvSunset != null) {
						tvSunset.setText(sunset);
						if(tvSunset.getTag()!=null) helper.setFonts(tvSunset, "Skin-" + tvSunset.getTag());
					}
					if(tvTemperature!=null){
						String text = tvTemperature.getText().toString();
						// "%d" shows the number in the chosen unit, "%C" and "%F" force Celsius or
						// Fahrenheit with the degree sign, and otherwise the chosen unit is
						// appended; 21 in Fahrenheit mode reads "69°F".
						if(text.contains("%d")){
							tvTemperature.setText(temperature + "");
						}
						else if(text.contains("%C")){
							tvTemperature.setText(temperature_c + "\u00B0C");
						}
						else if(text.contains("%F")){
							tvTemperature.setText(temperature_f + "\u00B0F");
						}
						else{
							tvTemperature.setText(temperature + "\u00B0" + (temperature_measure.equals("F")?"F":"C"));
						}
						if(tvTemperature.getTag()!=null) helper.setFonts(tvTemperature, "Skin-" + tvTemperature.getTag());
					}
					if(tvTemperature2!=null){
						String text = tvTemperature2.getText().toString();
						if(text.contains("%d")){
							tvTemperature2.setText(temperature + "");
						}
						else if(text.contains("%C")){
							tvTemperature2.setText(temperature_c + "\u00B0C");
						}
						else if(text.contains("%F")){
							tvTemperature2.setText(temperature_f + "\u00B0F");
						}
						else{
							tvTemperature2.setText(temperature + "\u00B0" + (temperature_measure.equals("F")?"F":"C"));
						}
						if(tvTemperature2.getTag()!=null) helper.setFonts(tvTemperature2, "Skin-" + tvTemperature2.getTag());
					}
					if(tvTemperatureMeasure!=null){
						tvTemperatureMeasure.setText("\u00B0" + (temperature_measure.equals("F")?"F":"C"));
						if(tvTemperatureMeasure.getTag()!=null) helper.setFonts(tvTemperatureMeasure, "Skin-" + tvTemperatureMeasure.getTag());
					}
					if(tvSeason!=null){
						tvSeason.setText(season+" ");
						if(tvSeason.getTag()!=null) helper.setFonts(tvSeason, "Skin-" + tvSeason.getTag());
					}
					// The icon drawable is looked up by name from the tag and the weather code as
					// "skin_pogoda_icon_<tag>_<weather>"; with no weather code or no tag the
					// layout's image stays.
					if(imgIconPogoda!=null&&!weather_skin.equals("")){
						if(imgIconPogoda.getTag()!=null){
							imgIconPogoda.setImageResource(getResources().getIdentifier("skin_pogoda_icon_" + imgIconPogoda.getTag() + "_" + weather_skin, "drawable", getActivity().getPackageName()));
						}
					}
					// Tokens are replaced longest first, so "%Ds", "%Du", "%Ms", "%Mu" and "%Hm"
					// are consumed before "%D" and "%M" could take their first two characters.
					// "%y" is the four-digit year and "%Y" the two-digit one. "%d.%m %h:%i" on day
					// 5 of month 3 at 9:07 gives "05.03 09:07".
					if(tvDateTime!=null){
						String text = tvDateTime.getText().toString();
						text = text.replace("%Ds", day_week_short);
						text = text.replace("%Du", day_week_long.toUpperCase());
						text = text.replace("%Ms", mounth_short);
						text = text.replace("%Mu", mounth_long.toUpperCase());
						text = text.replace("%Hm", hour_ap + "");
						text = text.replace("%D", day_week_long);
						text = text.replace("%M", mounth_long);
						text = text.replace("%l", mounth_lang);
						text = text.replace("%d", day+"");
						text = text.replace("%m", mounth+"");
						text = text.replace("%y", year+"");
						text = text.replace("%Y", year_short+"");
						text = text.replace("%h", hour+"");
						text = text.replace("%H", hour_am_pm+"");
						text = text.replace("%i", minute+"");
						text = text.replace("%A", am_pm+"");
						// %V: one character per line (vertical text)
						if(text.contains("%V")){
							text = text.replace("%V", "");
							// "ABC" becomes "A", "B" and "C" on three lines, with no break after
							// the last character.
							char[] char_text = text.toCharArray();
							String new_text = "";
							for(int j = 0; j<char_text.length; j++){
								new_text += char_text[j];
								if(j!=char_text.length-1)
									new_text += "\n";
							}
							text = new_text;
						}
						tvDateTime.setText(text);
						if(tvDateTime.getTag()!=null) helper.setFonts(tvDateTime, "Skin-" + tvDateTime.getTag());
					}
					
					// Uses the same template tokens and replacement order as the first date field.
					if(tvDateTime2!=null){
						String text = tvDateTime2.getText().toString();
						text = text.replace("%Ds", day_week_short);
						text = text.replace("%Du", day_week_long.toUpperCase());
						text = text.replace("%Ms", mounth_short);
						text = text.replace("%Mu", mounth_long.toUpperCase());
						text = text.replace("%Hm", hour_ap + "");
						text = text.replace("%D", day_week_long);
						text = text.replace("%M", mounth_long);
						text = text.replace("%l", mounth_lang);
						text = text.replace("%d", day+"");
						text = text.replace("%m", mounth+"");
						text = text.replace("%y", year+"");
						text = text.replace("%Y", year_short+"");
						text = text.replace("%h", hour+"");
						text = text.replace("%H", hour_am_pm+"");
						text = text.replace("%i", minute+"");
						text = text.replace("%A", am_pm+"");
						if(text.contains("%V")){
							text = text.replace("%V", "");
							char[] char_text = text.toCharArray();
							String new_text = "";
							for(int j = 0; j<char_text.length; j++){
								new_text += char_text[j];
								if(j!=char_text.length-1)
									new_text += "\n";
							}
							text = new_text;
						}
						tvDateTime2.setText(text);
						if(tvDateTime2.getTag()!=null) helper.setFonts(tvDateTime2, "Skin-" + tvDateTime2.getTag());
					}
					if(tvDateTime3!=null){
						String text = tvDateTime3.getText().toString();
						text = text.replace("%Ds", day_week_short);
						text = text.replace("%Du", day_week_long.toUpperCase());
						text = text.replace("%Ms", mounth_short);
						text = text.replace("%Mu", mounth_long.toUpperCase());
						text = text.replace("%Hm", hour_ap + "");
						text = text.replace("%D", day_week_long);
						text = text.replace("%M", mounth_long);
						text = text.replace("%l", mounth_lang);
						text = text.replace("%d", day+"");
						text = text.replace("%m", mounth+"");
						text = text.replace("%y", year+"");
						text = text.replace("%Y", year_short+"");
						text = text.replace("%h", hour+"");
						text = text.replace("%H", hour_am_pm+"");
						text = text.replace("%i", minute+"");
						text = text.replace("%A", am_pm+"");
						if(text.contains("%V")){
							text = text.replace("%V", "");
							char[] char_text = text.toCharArray();
							String new_text = "";
							for(int j = 0; j<char_text.length; j++){
								new_text += char_text[j];
								if(j!=char_text.length-1)
									new_text += "\n";
							}
							text = new_text;
						}
						tvDateTime3.setText(text);
						if(tvDateTime3.getTag()!=null) helper.setFonts(tvDateTime3, "Skin-" + tvDateTime3.getTag());
					}
					// "%A" gives 12-hour time with the suffix, so 15:04 shows as "03:04 pm"; "%a"
					// gives only "am" or "pm"; anything else gives the 24-hour "15:04".
					if(tvTime!=null){
						String text = tvTime.getText().toString();
						if(text.contains("%A")){
							tvTime.setText(hour_am_pm + ":" + minute + " " + am_pm + "m");
						}
						else{
							if(text.contains("%a")){
								tvTime.setText(am_pm + "m");
							}
							else{
								tvTime.setText(hour + ":" + minute);
							}
						}
						if(tvTime.getTag()!=null) helper.setFonts(tvTime, "Skin-" + tvTime.getTag());
					}
					// "%L" selects the local name, otherwise the English one is used; "%U"
					// additionally uppercases whichever was set.
					if(tvCity!=null){
						String text = tvCity.getText().toString();
						if(text.contains("%L")){
							tvCity.setText(city_name);
						}
						else{
							tvCity.setText(city_name_en);
						}
						if(text.contains("%U")){
							tvCity.setText(tvCity.getText().toString().toUpperCase());
						}
						if(tvCity.getTag()!=null) helper.setFonts(tvCity, "Skin-" + tvCity.getTag());
					}
					// Country adds "%S" for the short code; "%L" wins when both appear.
					if(tvCountry!=null){
						String text = tvCountry.getText().toString();
						if(text.contains("%L")){
							tvCountry.setText(country_name);
						}
						else{
							if(text.contains("%S")){
								tvCountry.setText(country_shortname);
							}
							else{
								tvCountry.setText(country_name_en);
							}
						}
						if(text.contains("%U")){
							tvCountry.setText(tvCountry.getText().toString().toUpperCase());
						}
						if(tvCountry.getTag()!=null) helper.setFonts(tvCountry, "Skin-" + tvCountry.getTag());
					}
					if (tvLogin != null) {
						tvLogin.setText(user_login);
						if(tvLogin.getTag()!=null) helper.setFonts(tvLogin, "Skin-" + tvLogin.getTag());
					}
					// Free text fields keep the layout's own text and only get their font.
					if(tvText1!=null){
						if(tvText1.getTag()!=null) helper.setFonts(tvText1, "Skin-" + tvText1.getTag());
					}
					if(tvText2!=null){
						if(tvText2.getTag()!=null) helper.setFonts(tvText2, "Skin-" + tvText2.getTag());
					}
					if(tvText3!=null){
						if(tvText3.getTag()!=null) helper.setFonts(tvText3, "Skin-" + tvText3.getTag());
					}
					if(tvText4!=null){
						if(tvText4.getTag()!=null) helper.setFonts(tvText4, "Skin-" + tvText4.getTag());
					}
					if(tvText5!=null){
						if(tvText5.getTag()!=null) helper.setFonts(tvText5, "Skin-" + tvText5.getTag());
					}
					pages.add(page);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// Lights the first dot as a default before the pager is moved to the stored page; an
			// empty skin list throws here and the outer catch ends the rebuild.
			number_skin[0].setActivated(true);
			pagerAdapter = new MyPagerAdapter(pages);
			viewPager.setAdapter(pagerAdapter);
			int last_skin = options.getInt("last_skin", 0);
			// ViewPager clamps the index, so a stored index past this theme's last page opens the
			// last page.
			viewPager.setCurrentItem(last_skin);
			// The sliding menu opens from a full-screen swipe only on the last page; on other
			// pages only an edge swipe opens it.
			if (last_skin != pagerAdapter.getCount() - 1) {
				((PhotoActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			} else {
				((PhotoActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.hide();
	}
	
	/**
	 * Composites the overlay: a mutable copy of the photo gets the pager's current drawing cache
	 * drawn over it, stretched to the photo's bounds. A 1080×1080 pager drawn onto the 800×800
	 * photo is scaled by 800/1080, and a non-square pager is stretched to fit. bm_fullphoto itself
	 * is left unchanged.
	 */
	private Bitmap setSkin(){
		viewPager.setDrawingCacheEnabled(true);
		Bitmap setBitmap = convertToMutable(bm_fullphoto);
        Bitmap bm2 = Bitmap.createBitmap(viewPager.getDrawingCache());
        Resources res = getResources();
		Canvas c = new Canvas(setBitmap);
		Drawable drawable = new BitmapDrawable(res, bm2);
		drawable.setBounds(0, 0, setBitmap.getWidth(), setBitmap.getHeight());
		drawable.draw(c);
		// Turning the cache off again means the pager does not keep a cached bitmap between sends.
		viewPager.setDrawingCacheEnabled(false);
		return setBitmap;
	}
	
	/**
	 * Returns a mutable bitmap with the same size, config and pixels by copying them through a
	 * memory-mapped temporary file on external storage, then deleting the file. The input is not
	 * recycled. On an I/O error it falls back to an in-memory ARGB_8888 copy.
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
		try {
	      //this is the file going to use temporally to save the bytes.
	      // This file will not be a image, it will store the raw image data.
	      File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
	
	      //Open an RandomAccessFile
	      //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
	      //into AndroidManifest.xml file
	      RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
	
	      // get the width and height of the source bitmap.
	      int width = imgIn.getWidth();
	      int height = imgIn.getHeight();
	      Config type = imgIn.getConfig();
	
	      //Copy the byte to the file
	      //Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
	      FileChannel channel = randomAccessFile.getChannel();
	      // The mapping spans row bytes times height; 800×800 at four bytes per pixel gives 3200 ×
	      // 800 = 2,560,000 bytes.
	      MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
	      imgIn.copyPixelsToBuffer(map);
	      if(imgIn!=null&&!imgIn.isRecycled()){
	    	  System.gc();
	      }
	      // createBitmap with a width, height and config yields a mutable bitmap, which the Canvas
	      // in setSkin needs.
	      imgIn = Bitmap.createBitmap(width, height, type);
	      map.position(0);
	      //copy the byte to the new mutable bitmap
	      imgIn.copyPixelsFromBuffer(map);
	      channel.close();
	      randomAccessFile.close();
	
	      //delete the temp file
	      file.delete();
	
	    } catch (IOException e) {
	      e.printStackTrace();
	      imgIn = imgIn.copy(Config.ARGB_8888, true);
	    }
	
	      return imgIn;
	}

	/**
	 * Turns the landscape sensor image into a square. It takes a height-by-height square starting
	 * at x = top, mirrors it for any camera other than 0, rotates it by the device orientation and
	 * scales it to 800×800. delta is half the picture's extra width over the preview's shape:
	 * 2000×1200 with aspect 1.333 gives (2000 - 1600)/2 = 200. The back camera then crops from
	 * 200, the mirrored one from 2000 - 1200 - 200 = 600.
	 */
	private Bitmap cropFile(Bitmap inb) {
		int top, delta;
		Matrix matrix = new Matrix();
		delta = (int) ((inb.getWidth() - inb.getHeight() * aspect) / 2);
		if (currentCameraId == 0) {
			top = delta;
		} else {
			// with front-camera image must be mirrored by Y-axis
			Matrix matrixMirrorY = new Matrix();
			float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
			matrixMirrorY.setValues(mirrorY);
			matrix.postConcat(matrixMirrorY);
			top = inb.getWidth() - inb.getHeight() - delta;
		}
		// rotate
		int rotate = (screen_orientation - 360 + 90) % 360;
		if (rotate != 0) {
			matrix.postRotate(rotate);
		}
		Bitmap outb = Bitmap.createBitmap(inb, top, 0, inb.getHeight(),
				inb.getHeight(), matrix, true);
		int inWidth = outb.getHeight();
		int inHeight = outb.getWidth();
		int desWidth = 800, desHeight = 800;
		// Only the height is checked because the crop is square, so an 800-high result already has
		// the target size.
		if (outb.getHeight() != desWidth) {
			outb = Bitmap.createScaledBitmap(outb, desWidth, desHeight, true);
		}
		return outb;
	}

	/**
	 * Capture is blocked while the pager is being dragged or is settling, and allowed again when
	 * it goes idle.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		switch(state){
			case ViewPager.SCROLL_STATE_DRAGGING:
				success_shot = false;
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				success_shot = true;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				success_shot = false;
				break;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Allows the menu to open by full-screen swipe only on the last page, stores the page as the
	 * current skin and re-enables capture.
	 */
	@Override
	public void onPageSelected(int index) {
		if(index==pagerAdapter.getCount()-1){
			((PhotoActivity)getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		else{
			((PhotoActivity)getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		}
		setCurrentSkin(index);
		success_shot = true;
	}
	
    /**
     * Releases the player if one exists and clears the field, so repeated calls do nothing.
     */
    private void releaseMediaPlayer() {
    	if(mediaPlayer!=null){
	        mediaPlayer.release();
	        mediaPlayer = null;
    	}
    }
	
	/**
	 * Starts playback once the player reports it is ready.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer.start();
	}
	
    /**
     * Starts a recording limited to 10 seconds and shows the record label; if prepare fails the
     * recorder is released instead.
     */
    @SuppressLint("NewApi")
	private void recStart(){
    	if(prepareVideoRecorder()){
    		mediaRecorder.start();
	    	tvRecord.setVisibility(View.VISIBLE);
		} else {
		  // prepare didn't work, release the recorder
			releaseMediaRecorder();
		}
    	// The countdown ticks each second and shows elapsed seconds: with 7400 ms left the label
    	// shows 10 - 7 = 3.
    	timer = new CountDownTimer(10000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				tvRecord.setText("Запись "+(10-millisUntilFinished/1000));
			}
			
			@Override
			public void onFinish() {
				tvRecord.setText("");
			}
		}.start();
    }
    
    /**
     * Stops a running recording, hides the label, releases the recorder (relocking the camera) and
     * cancels the countdown.
     */
    @SuppressLint("NewApi")
	private void recStop(){
    	if(mediaRecorder!=null){
    		mediaRecorder.stop();
	    	tvRecord.setVisibility(View.GONE);
	    	releaseMediaRecorder();
	    	timer.cancel();
    	}
    }
    
	/**
	 * Stops the camera preview and plays the recorded temporary file on the same surface.
	 */
	@SuppressLint("NewApi")
	private void videoPreview() {
		try {
			camera.stopPreview();
			mediaPlayer = helper.getMediaPlayer(getActivity());
			mediaPlayer.setDataSource(getActivity().getFilesDir().getAbsolutePath() + "/video/video_temp.avi");
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(this);
		} catch (IllegalArgumentException e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (SecurityException e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (IllegalStateException e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	} 

	/**
	 * Builds and prepares a MediaRecorder that records camera video with microphone audio to
	 * files/video/video_temp.avi, replacing any earlier file. The camera is unlocked first because
	 * MediaRecorder can only use an unlocked camera, and the sources are set before the profile as
	 * MediaRecorder's call order requires. Returns false, after releasing the recorder, when
	 * prepare fails.
	 */
	private boolean prepareVideoRecorder(){
        camera.unlock();
        boolean err = true;
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        base_path = getActivity().getFilesDir().getAbsolutePath() + "/video/";
        File saveDir = new File(base_path);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		
		File outFile = new File(base_path + "video_temp.avi");
		if(outFile.exists()){
			outFile.delete();
		}
        mediaRecorder.setOutputFile(base_path + "video_temp.avi");
        
		mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
		
		// Matches the 10-second countdown in recStart; when the limit is reached, onInfo stops the
		// recording.
		mediaRecorder.setMaxDuration(10000);
		
		mediaRecorder.setOnInfoListener(this);
		
        try {
        	mediaRecorder.prepare();
        } catch (Exception e) {
        	e.printStackTrace();
        	Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        	err = false;
        	releaseMediaRecorder();
        } 
        return err;
    }
    
    /**
     * Resets and frees the recorder, then relocks the camera so this fragment can control it
     * again; does nothing when no recorder exists.
     */
    private void releaseMediaRecorder(){
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            camera.lock();           // lock camera for later use
        }
    }

	/**
	 * Handles the maximum-duration event by stopping and releasing the recorder and hiding the
	 * label.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
			if(mediaRecorder!=null){
				mediaRecorder.stop();
		    	tvRecord.setVisibility(View.GONE);
				releaseMediaRecorder();
			}
			
		}
	}
	
//*********************** GPS ***************************

	private LocationListener locationListener = new LocationListener() {
		
		// Each new fix goes to getPosition, which drops it while a lookup is pending.
		@Override
		public void onLocationChanged(Location location) {
			getPosition(location);
		}
		
		@Override
		public void onProviderDisabled(String provider) {

		}
		
		// The last known fix may be null, which getPosition ignores.
		@Override
		public void onProviderEnabled(String provider) {
			getPosition(locationManager.getLastKnownLocation(provider));
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				
	        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
	        	
	        }
		} 
	};
	/**
	 * Assigned in onCreateView and read by the listener above only when its callbacks run.
	 */
	private LocationManager locationManager;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Only rotation-vector events are used.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor==mRotationSensor){
			update(event.values);
		}
	}
	
	/**
	 * Converts the rotation vector into pitch and roll after remapping the axes for a device held
	 * upright, then maps roll to an orientation. Roll 60 to 120 gives 270, -120 to -60 gives 90
	 * and -45 to 45 gives 0, each only while pitch is within ±40. Readings in the gaps keep the
	 * previous value, so the orientation holds near a boundary: pitch 10 with roll 80 sets 270,
	 * while roll 50 keeps the old value.
	 */
	private void update(float[] vectors) {
		float[] rotationMatrix = new float[9];
		SensorManager.getRotationMatrixFromVector(rotationMatrix, vectors);
		int worldAxisX = SensorManager.AXIS_X;
		int worldAxisZ = SensorManager.AXIS_Z;
		float[] adjustedRotationMatrix = new float[9];
		SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX,
				worldAxisZ, adjustedRotationMatrix);
		float[] orientation = new float[3];
		SensorManager.getOrientation(adjustedRotationMatrix, orientation);
		// A roll of -1.4 radians times -57 comes out at about 80 degrees.
		float pitch = orientation[1] * FROM_RADS_TO_DEGS;
		float roll = orientation[2] * FROM_RADS_TO_DEGS;
		int new_orientation = screen_orientation;
		if (-40 < pitch && pitch < 40) {
			if (60 < roll && roll < 120) {
				new_orientation = 270;
				if(new_orientation!=screen_orientation){
					screen_orientation = new_orientation;
				}
			} else if (-120 < roll && roll < -60) {
				new_orientation = 90;
				if(new_orientation!=screen_orientation){
					screen_orientation = new_orientation;
				}
			} else if (-45 < roll && roll < 45) {
				new_orientation = 0;
				if(new_orientation!=screen_orientation){
					screen_orientation = new_orientation;
				}
			}
		}
	}
}
