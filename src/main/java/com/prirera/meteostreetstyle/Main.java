/*
 * Shows a photo grid filtered by world or by the current city and an optional date, above a
 * weather header with the current conditions and a three-day strip that expands into a seven-day
 * panel. Location fixes flow from the listener or the last known fix through showLocation,
 * setLocation and getPosition. getPosition either asks the server for a city and weather or reuses
 * values already stored in SharedPreferences. setPositionUI then reads those preferences to fill
 * the header, reload photos and fetch the forecast. The fields shared by these methods are cached
 * layout params for the animated views, the accessLocation gate, and current_location and
 * current_date, which get_photos hands to the photo task. onCreateView must build the views and
 * the photo task before onResume registers location updates, and onPause removes those updates
 * again.
 */
package com.prirera.meteostreetstyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from every view registered in onCreateView, and grid item clicks that open the
 * photo details screen.
 */
public class Main extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	HelperRequest request;
	Helper helper;
	HelperDialog helper_dialog;
	LinearLayout lnRequest,lnMessageButton,lnGoMap,lnCity,lnWorld,lnCityCurr,lnNoInfo,lnAdView;
	LinearLayout lnHomeWeather,lnHomeWeatherItems,lnHomeBigWeather,lnHomeBigWeatherItems,lnArrowUp,lnBottom;
	RelativeLayout rlInfo,rlLoad,rlBgPogoda,rlRequest,rlPogoda,rlInfoSetPhoto,rlBgSelect;
	/**
	 * Layout params cached from the views being moved. lp_r, lp_rp and lp_l_bottom are refetched
	 * on each grid touch and then reused by setAnimation. lpHome is assigned when a forecast
	 * result is handled.
	 */
	RelativeLayout.LayoutParams lp_r,lp_rp,lp_l_bottom,lp_home_weather,lpHome,lp_sw_photos,lp_BgSelect;
	TextView tv_c,tvTemperatureMain,tvDate,tvCityCurr,tvWorld,tvMessageTitle,tvSubInfoMessage,tvGPSSetting,tvMobileSetting,tvCountRequests;
	/**
	 * Request code matched in onActivityResult for a picked city.
	 */
	final int REQUEST_CITY=1;
	final int DIALOG_DATE=1;
	GridView gdPhotos;
	AdapterPhotos PhotosAdapter;
	TaskGetPhotos TaskGetPhotos;
	SimpleAdapter sAdapter;
	/**
	 * last_city_id is the city id last applied by setPositionUI. A change reloads photos when the
	 * city tab is active, and the value is reused as the request id for the city tab and date
	 * filtering.
	 */
	int last_city_id=0,current_city=0;
	/**
	 * current_location is "world" or "city" and decides which feed a date change reloads. An empty
	 * current_date means no date filter.
	 */
	String current_location="",current_date=""; 
	ProgressDialog dialog;
	SharedPreferences options;
	ImageView imageView;
	ImageView tvPhoto,bg_main_pogoda1,bg_main_pogoda2,img_icon_pogoda,imgWorld,imgCityCurr,imgArrowDown;
	TextView tvSetPhotoOk;
	/**
	 * height_bottom and height_pogoda are measured once after the first layout and stay 0 until
	 * then. top_r, top_rp and bottom_l_bottom hold the margins captured at ACTION_DOWN.
	 */
	int height_bottom=0,top_r,top_rp,height_pogoda;
	/**
	 * get_position_count is persisted and gates forecast fetches to every fifth call. view_pogoda
	 * (1 or 2) marks which of the two stacked background images is currently visible.
	 */
	int get_position_count=0,bottom_l_bottom=0,view_pogoda=1;
	/**
	 * Weather code currently shown, so the background cross-fades only when the code changes.
	 */
	String oldWeather="";
	float y_scroll=0;
	SwipeRefreshLayout swPhotos;
	/**
	 * is_move records whether the current drag moved the header. accessLocation is a gate allowing
	 * one location lookup at a time.
	 */
	boolean is_move=false,accessLocation=true;
	/**
	 * Stays null when ads are disabled, and returns to null after destroyAdView.
	 */
	AdView adView=null;
	RelativeLayout screen;
    /**
     * Inflates the layout, binds views and listeners, creates the photo task and adapter, and
     * starts the world feed; the location work waits for onResume.
     */
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.main, null);
		// Locks the hosting activity, not only this fragment, to portrait.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		request=new HelperRequest(getActivity());
		helper=new Helper(getActivity());
		helper_dialog=new HelperDialog();
		options = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The dialog can't be dismissed by the user; it is shown before opening the photo screen
		// and hidden in onResume.
		dialog = new ProgressDialog(getActivity());
	     dialog.setCancelable(false); 
	     dialog.setTitle("");
	     dialog.setMessage(getActivity().getResources().getString(R.string.detected_title));
	    
	    Typeface RobotoThin=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		Typeface RobotoRegular=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface RobotoBold=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
		Typeface RobotoLight=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		
		tvTemperatureMain=(TextView)v.findViewById(R.id.tvTemperatureMain);
		
		tv_c=(TextView)v.findViewById(R.id.tv_c);
		tvDate=(TextView)v.findViewById(R.id.tvDate);
		
		tvCityCurr=(TextView)v.findViewById(R.id.tvCityCurr);
		lnCityCurr=(LinearLayout)v.findViewById(R.id.lnCityCurr);
		
		lnCity=(LinearLayout)v.findViewById(R.id.lnCity);
		tvWorld=(TextView)v.findViewById(R.id.tvWorld);
		lnWorld=(LinearLayout)v.findViewById(R.id.lnWorld);
		
		imgCityCurr=(ImageView)v.findViewById(R.id.imgCityCurr);
		imgWorld=(ImageView)v.findViewById(R.id.imgWorld);
		
		bg_main_pogoda1=(ImageView)v.findViewById(R.id.bg_main_pogoda1);
		bg_main_pogoda2=(ImageView)v.findViewById(R.id.bg_main_pogoda2);
		
		img_icon_pogoda=(ImageView)v.findViewById(R.id.img_icon_pogoda);
		
		rlBgSelect=(RelativeLayout)v.findViewById(R.id.rlBgSelect);
		rlPogoda=(RelativeLayout)v.findViewById(R.id.rlPogoda);
		
		lnNoInfo=(LinearLayout)v.findViewById(R.id.lnNoInfo);
		lnAdView=(LinearLayout)v.findViewById(R.id.lnAdView);
		
        lnHomeWeather=(LinearLayout)v.findViewById(R.id.lnHomeWeather);
        lnHomeWeatherItems=(LinearLayout)v.findViewById(R.id.lnHomeWeatherItems);
        
        lnHomeBigWeather=(LinearLayout)v.findViewById(R.id.lnHomeBigWeather);
        lnHomeBigWeatherItems=(LinearLayout)v.findViewById(R.id.lnHomeBigWeatherItems);
        imgArrowDown=(ImageView)v.findViewById(R.id.imgArrowDown);
        lnArrowUp=(LinearLayout)v.findViewById(R.id.lnArrowUp);
		
		tvTemperatureMain.setTypeface(RobotoThin);
		tv_c.setTypeface(RobotoThin);
		tvDate.setTypeface(RobotoLight);
		tvCityCurr.setTypeface(RobotoRegular);
		tvWorld.setTypeface(RobotoRegular);
		
			tvDate.setOnClickListener(this);	
		tvCityCurr.setOnClickListener(this);	
		tvWorld.setOnClickListener(this);
		
		gdPhotos = (GridView)v.findViewById(R.id.gdPhotos);
		
		
    	lnMessageButton=(LinearLayout)v.findViewById(R.id.lnMessageButton);
    	lnRequest=(LinearLayout)v.findViewById(R.id.lnRequest);
		tvPhoto=(ImageView)v.findViewById(R.id.tvPhoto);
		lnGoMap=(LinearLayout)v.findViewById(R.id.lnGoMap);
		rlInfo=(RelativeLayout)v.findViewById(R.id.rlInfo);
		rlLoad=(RelativeLayout)v.findViewById(R.id.rlLoad);
		rlBgPogoda=(RelativeLayout)v.findViewById(R.id.rlBgPogoda);
		lnBottom=(LinearLayout)v.findViewById(R.id.lnBottom);
		
		tvMessageTitle=(TextView)v.findViewById(R.id.tvMessageTitle);
		tvSubInfoMessage=(TextView)v.findViewById(R.id.tvSubInfoMessage);
		tvGPSSetting=(TextView)v.findViewById(R.id.tvGPSSetting);
		tvMobileSetting=(TextView)v.findViewById(R.id.tvMobileSetting);
		tvCountRequests=(TextView)v.findViewById(R.id.tvCountRequests);
		

		tvMessageTitle.setTypeface(RobotoBold);
		tvSubInfoMessage.setTypeface(RobotoLight);
		tvGPSSetting.setTypeface(RobotoBold);
		tvMobileSetting.setTypeface(RobotoBold);
		
		imageView=(ImageView)v.findViewById(R.id.imageView1);
		
		
		tvPhoto.setOnClickListener(this);
		lnGoMap.setOnClickListener(this);
		lnRequest.setOnClickListener(this);
		
		tvGPSSetting.setOnClickListener(this);
		tvMobileSetting.setOnClickListener(this);
		
		lnHomeWeatherItems.setOnClickListener(this);
		imgArrowDown.setOnClickListener(this);
		
		lnArrowUp.setOnClickListener(this);
		
		
		// Writes 0 to the persisted forecast counter each time the view is created, so the first
		// position handled afterwards fetches the forecast (0 % 5 == 0).
		options.edit().putInt("get_position_count", get_position_count).commit(); 
		
		// Ads are added only when the purchase flag is off; onResume removes them if the flag
		// turns on later.
		boolean no_ads=options.getBoolean("shop_disable_ads", false);
		
		if(!no_ads){
			addAdView();
		}
		
		
		
		LayoutInflater layoutInflater =  (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View footerView = layoutInflater.inflate(R.layout.footer_loader,null, false);
		

		
		// Dragging the grid slides the weather header up and the bottom bar down
		gdPhotos.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen Y is used, so the delta is unaffected by the header views being
				// shifted while the finger moves.
				float y_curr=event.getRawY();
				// Refetched on every event, so setAnimation later animates the same param objects
				// that this gesture modified.
				lp_r=(RelativeLayout.LayoutParams) rlBgPogoda.getLayoutParams();
				lp_rp=(RelativeLayout.LayoutParams) rlPogoda.getLayoutParams();
				lp_l_bottom=(RelativeLayout.LayoutParams) lnBottom.getLayoutParams();
				
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	// ACTION_DOWN returns false, so the grid still gets the gesture for its own
		        	// scrolling and item clicks.
		        	y_scroll=y_curr;
		        	top_r=lp_r.topMargin;
		        	top_rp=lp_rp.topMargin;
		        	bottom_l_bottom=lp_l_bottom.bottomMargin;
		        	is_move=false;
		        	
		        	return false;
		        case MotionEvent.ACTION_MOVE:
		        	// y_up is positive when the finger moves up. For example, down at 800 and now
		        	// at 700 gives y_up = 100, so both header margins become their start values
		        	// minus 100.
		        	float y_up=y_scroll-y_curr;
		        	
		        	lp_r.topMargin=top_r+((int)(-1*y_up));
		        	lp_rp.topMargin=top_rp+((int)(-1*y_up));
		        	
		        	Log.d("TWD",height_bottom+"<<-");
		        	
		        	// The bottom bar follows the finger while its margin is strictly between
		        	// -height_bottom and 0, or when it is at 0 and the finger goes up, or fully
		        	// hidden and the finger goes down.
		        	if((((lp_l_bottom.bottomMargin*(-1))<height_bottom && lp_l_bottom.bottomMargin<0)) || (lp_l_bottom.bottomMargin==0 && y_up>0) || lp_l_bottom.bottomMargin==(height_bottom*-1) && y_up<0 ){
		        		lp_l_bottom.bottomMargin=bottom_l_bottom+((int)(-1*y_up));
		        		
		        		lnBottom.setLayoutParams(lp_l_bottom);
		        	}
		        	
		        	// The header follows under the same rule using height_pogoda; while it
		        	// follows, the event is consumed so the grid does not scroll at the same time.
		        	if(((lp_r.topMargin*(-1))<height_pogoda && lp_r.topMargin<0) || (lp_r.topMargin==0 && y_up>0) || lp_r.topMargin==(height_pogoda*-1) && y_up<0){
		        		rlBgPogoda.setLayoutParams(lp_r);
		        		rlPogoda.setLayoutParams(lp_rp);
		        		
		        		is_move=true; 
		        		return true;
		        	}else{
		        		// Out of range, everything snaps to the nearer end. With height_pogoda =
		        		// 300, an overshoot to +20 gives 20*(-1) = -20 <= 150 and snaps open to 0,
		        		// while -320 snaps closed to -300.
		        		if(((lp_r.topMargin*(-1))<=height_pogoda/2)){
		        			lp_r.topMargin=0;
		        			lp_rp.topMargin=0;
		        			lp_l_bottom.bottomMargin=0;
		        		}else{
		        			lp_r.topMargin=height_pogoda*(-1);
		        			lp_rp.topMargin=height_pogoda*(-1);
		        			lp_l_bottom.bottomMargin=height_bottom*(-1);
		        			
		        		}
		        		
		        		rlBgPogoda.setLayoutParams(lp_r);
		        		rlPogoda.setLayoutParams(lp_rp);
		        		lnBottom.setLayoutParams(lp_l_bottom);
		        	}
		        	// After snapping, false lets the grid scroll normally.
		        	return false;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		        	
		        	// On release, the same half-height rule decides whether the header settles
		        	// open or hidden.
		        	if(((lp_r.topMargin*(-1))<=height_pogoda/2)){
		        		
		        		setAnimation(false);
		        		
		        		
		        		
		        		// Opening also slides the forecast strip back to margin 0 and the photo
		        		// list to 55 dp, and pull-to-refresh is enabled only in this state.
		        		lp_home_weather=(LayoutParams)lnHomeWeather.getLayoutParams();
		        		
		        		ValueAnimator animator = ValueAnimator.ofInt(lp_home_weather.topMargin, 0);
		                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		                    @Override
		                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		                    	lp_home_weather.topMargin = (Integer) valueAnimator.getAnimatedValue();
		                    	lnHomeWeather.requestLayout();
		                    }
		                });
		                animator.setDuration(300);
		                animator.start();
		                
		                
		                lp_sw_photos=(LayoutParams)swPhotos.getLayoutParams();
		        		
		        		ValueAnimator animator2 = ValueAnimator.ofInt(lp_sw_photos.topMargin, (int)helper.convertDpToPixel(55));
		                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		                    @Override
		                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		                    	lp_sw_photos.topMargin = (Integer) valueAnimator.getAnimatedValue();
		                    	swPhotos.requestLayout();
		                    }
		                });
		                animator2.setDuration(300);
		                animator2.start();
		        		swPhotos.setEnabled(true);
		        	}else{
		        		
		        		// Hiding moves the strip up by its own height and the list to margin 0,
		        		// and disables pull-to-refresh so a downward pull doesn't trigger a
		        		// reload.
		        		setAnimation(true);
		        		
		        		lp_home_weather=(LayoutParams)lnHomeWeather.getLayoutParams();
		        		
		        		ValueAnimator animator = ValueAnimator.ofInt(lp_home_weather.topMargin, lnHomeWeather.getHeight()*(-1));
		                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		                    @Override
		                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		                    	lp_home_weather.topMargin = (Integer) valueAnimator.getAnimatedValue();
		                    	lnHomeWeather.requestLayout();
		                    }
		                });
		                animator.setDuration(300);
		                animator.start();
		        		
		                lp_sw_photos=(LayoutParams)swPhotos.getLayoutParams();
		                
		                ValueAnimator animator2 = ValueAnimator.ofInt(lp_sw_photos.topMargin,0);
		                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		                    @Override
		                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
		                    	lp_sw_photos.topMargin = (Integer) valueAnimator.getAnimatedValue();
		                    	swPhotos.requestLayout();
		                    }
		                });
		                animator2.setDuration(300);
		                animator2.start();
		        		
		        		swPhotos.setEnabled(false);
		        	}
		        	
		        	// A total movement under 10 px counts as a tap: false lets the grid deliver
		        	// the item click. Otherwise the gesture is consumed only if it moved the
		        	// header.
		        	return (Math.abs(y_scroll-y_curr)<10)?false:is_move;
		    }
			// Any other action, such as a second pointer, is consumed.
			return true;
			}
		});
		
		
		ImageLoader imageLoader = ImageLoader.getInstance(); // Получили
																// экземпляр

		gdPhotos.setOnItemClickListener(this);
		// The universal image loader pauses loading during flings but not during ordinary
		// scrolling; the custom listener handles paging.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
				false, true, new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						 // Paging: once the last item is visible and the total differs from the
						 // one recorded at the previous request, the next page is asked for. For
						 // example, with 20 items loaded, previousTotal becomes 20 and no new
						 // request is made until the list grows.
						 if (visibleItemCount > 0
					                && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount!=TaskGetPhotos.getPreviousTotal()) { 
							 if(TaskGetPhotos.getPhotos()){
								 TaskGetPhotos.setPreviousTotal(totalItemCount);
							 }
		                        
		                    }
					}
				});

		gdPhotos.setOnScrollListener(listener);
		
		locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		// The task's hooks: preGet calls helper.setAnimationLoad(false, rlLoad). postGet calls it
		// with true, refreshes the grid, toggles the empty-result message and stops the refresh
		// spinner.
		TaskGetPhotos=new TaskGetPhotos(getActivity()){
			@Override
			public void preGet() {
				helper.setAnimationLoad(false,rlLoad);
				
			}
			@Override
			public void postGet() {
				PhotosAdapter.notifyDataSetChanged();
				helper.setAnimationLoad(true,rlLoad);
				
				if(PhotosAdapter.getCount()==0)
					lnNoInfo.setVisibility(View.VISIBLE);
				else
					lnNoInfo.setVisibility(View.GONE);
				
				swPhotos.setRefreshing(false);
				
			}
			
		};
		// The adapter is given the task's data_photos list, and postGet only notifies it of
		// changes rather than passing new rows.
		PhotosAdapter=new AdapterPhotos(getActivity(),TaskGetPhotos.data_photos);
		gdPhotos.setAdapter(PhotosAdapter);
		
		// View sizes are known only after layout, so the heights for the drag logic are read here.
		// The listener removes itself so it runs once, then styles the world tab as selected and
		// moves the highlight onto it.
		rlBgSelect.getViewTreeObserver().addOnGlobalLayoutListener(
			    new ViewTreeObserver.OnGlobalLayoutListener() {
			        @SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
			        	height_pogoda=bg_main_pogoda1.getHeight();
			        	height_bottom=lnBottom.getHeight();
			        	
			        	
			        	rlBgSelect.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			        	
						imgWorld.setPadding(helper.DPToPixel(2), helper.DPToPixel(2), helper.DPToPixel(2), helper.DPToPixel(2));
						imgWorld.setImageResource(R.drawable.world_active);
						tvWorld.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.city_name_main_big));
						tvWorld.setTextColor(getResources().getColor(R.color.white));
						imgCityCurr.setPadding(helper.DPToPixel(4), helper.DPToPixel(4), helper.DPToPixel(4), helper.DPToPixel(4));
						imgCityCurr.setImageResource(R.drawable.city_curr);
						tvCityCurr.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.city_name_main_small));
						tvCityCurr.setTextColor(getResources().getColor(R.color.blue_light));
						setBgSelect(lnWorld);
			        }
			    }); 

	    
		// The fragment starts in world mode, whose feed is requested with location "last" and id
		// 0.
		current_location="world";
		get_photos("last",0,true);
        swPhotos = (SwipeRefreshLayout) v.findViewById(R.id.swPhotos);

        swPhotos.setColorSchemeResources(
                R.color.blue,
                R.color.blue_light,
                R.color.blue_light2);

         // Pull-to-refresh reloads the task's current location and request id from the first page.
         swPhotos.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
       	  get_photos(TaskGetPhotos.getLocation(),TaskGetPhotos.getRequestId(),true);
          }
        });
         
         // Panel shown by getMessageSetPhoto; its OK text view doubles as the countdown display.
         rlInfoSetPhoto=(RelativeLayout)v.findViewById(R.id.rlInfoSetPhoto);
         tvSetPhotoOk=(TextView)v.findViewById(R.id.tvSetPhotoOk);
         tvSetPhotoOk.setOnClickListener(this);
         
         
        return v;
	}
    
    
    /**
     * Schedules the set-photo panel to appear 5 s later. It requires all of these: never shown
     * before, or at least 5 whole days since the last showing; no task pending; help_read set; a
     * position obtained; and the fragment resumed.
     */
    private void getMessageSetPhoto(){
   	 // Both timestamps are formatted and parsed back in the same zone, which drops milliseconds
   	 // and makes the two values directly comparable.
   	 SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   	 DF.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
   	 Date date1 = null,date2 = null; 
   	
   	 try {
			date1 = DF.parse(DF.format(new Date()));
	    	// A missing stored date defaults to now, which gives a difference of 0.
	    	date2 = DF.parse(options.getString("main_action_window_date_show", DF.format(new Date())));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("MAS",e.getMessage());
		}
   	 
         
   	 long difference=0; 
   	 if(date1!=null && date2!=null){
   		// Whole days by integer division: 5 days 23 h gives 5 and passes the check below, 4 days
   		// 23 h gives 4 and does not.
   		difference = (((date1.getTime() - date2.getTime()) / 1000) / 60) / 60 / 24;
   	 }
   	 
   	 // A show count of 0 means the panel was never completed, so the day difference is ignored;
   	 // updateTask==null prevents scheduling twice.
   	 if(
   		(options.getInt("main_action_window_count_show", 0)==0 || difference>=5) && updateTask==null && options.getBoolean("help_read", false) && get_position && isResumed()){
   		 
   		 updateTask = new Runnable() {
   			    public void run() {
   			         // Counts down about 6 s, writing the remaining seconds into the OK view. The
   			         // OK click closes the panel only once the text equals dialog_ok.
   			         countDown = new CountDownTimer(6000, 1000) {
   			             public void onTick(long millisUntilFinished) {
   			            	tvSetPhotoOk.setText(""+millisUntilFinished / 1000);
   			             }
   			             public void onFinish() {
   			                 
   			            	 tvSetPhotoOk.setText(getActivity().getResources().getString(R.string.dialog_ok));
   			            	 
   			            	 
   			            	 
   			            	 SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   			            	 DF.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
   			            	 // The count and date are recorded only when the countdown finishes,
   			            	 // so a pause that cancels it leaves the panel eligible again.
   			            	 options.edit().putInt("main_action_window_count_show", options.getInt("main_action_window_count_show", 0)+1).commit();
   			            	 options.edit().putString("main_action_window_date_show", DF.format(new Date())).commit();
   			            	 
   			            	 updateTask=null;
   			             }
   			          }.start();
   			    	rlInfoSetPhoto.setVisibility(View.VISIBLE);		    	 
   			      
   			    }
   			  };
   		 // handler is created with the fragment, so the runnable runs on the thread that
   		 // constructed it.
   		 handler.postDelayed(updateTask, 5000);
   	 }
   	 
   }
    
    /**
     * true animates the header up by height_pogoda and the bottom bar down by height_bottom. false
     * returns both to margin 0. In this class lp_r and lp_rp are assigned only in the grid touch
     * listener, so this expects a touch to have happened first.
     */
    public void setAnimation(boolean show){
    	
    	ValueAnimator animator = ValueAnimator.ofInt(lp_r.topMargin,show?height_pogoda*(-1):0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            	lp_r.topMargin = (Integer) valueAnimator.getAnimatedValue();
            	// Both header views receive the same animated value, so they stay aligned.
            	lp_rp.topMargin = (Integer) valueAnimator.getAnimatedValue();
            	rlBgPogoda.requestLayout();
            	rlPogoda.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
        
        
        
        ValueAnimator animator_bottom = ValueAnimator.ofInt(lp_l_bottom.bottomMargin, show?height_bottom*(-1):0);
        animator_bottom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            	lp_l_bottom.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
            	lnBottom.requestLayout();
            	
            }
        });
        animator_bottom.setDuration(300);
        animator_bottom.start();
    }
    
    /**
     * Closes the big forecast: first brings the bottom bar back to margin 0 over 300 ms, then
     * slides the panel up above the screen over 500 ms. It depends on lpHome from a handled
     * forecast, and an exception inside the runnable is caught, leaving the panel where it is.
     */
    public void animationBigWheatherUp(){
    	lp_l_bottom = (LayoutParams) lnBottom.getLayoutParams();
    	
    	ValueAnimator animator_bottom = ValueAnimator.ofInt(lp_l_bottom.bottomMargin, 0);
        animator_bottom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
            	lp_l_bottom.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
            	lnBottom.requestLayout();
            	
            }
        });
        animator_bottom.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				 // Posting to a new Handler starts the second animation on a later turn of the
				 // message loop, after the first animation has ended.
				 Handler handler_lp = new Handler();  
		       	 handler_lp.post(new Runnable() {
		       	     @SuppressLint("NewApi")
					public void run() {
		       	 		try {
			       	    	// The target margin is minus the panel's full height, the grid height
			       	    	// plus 55 dp, so the panel ends entirely off the top.
			       	    	ValueAnimator animator2 = ValueAnimator.ofInt(lpHome.topMargin, (swPhotos.getHeight()+(int)helper.convertDpToPixel(55))*(-1));
			    	        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			    	            @Override
			    	            public void onAnimationUpdate(ValueAnimator valueAnimator) {
			    	            	lpHome.topMargin = (Integer) valueAnimator.getAnimatedValue();
			    	            	lnHomeBigWeather.requestLayout();
			    	            }
			    	        });
			    	        animator2.addListener(new AnimatorListenerAdapter() {
			    				
			    				@Override
			    				public void onAnimationStart(Animator animation) {
			    					
			    					// Anchor 0 drops the ABOVE rule tied to lnBottom that onClick
			    					// sets when the panel opens, so the larger height set here
			    					// applies.
			    					lpHome.addRule(RelativeLayout.ABOVE,0);
			    		        	lpHome.height=swPhotos.getHeight()+(int)helper.convertDpToPixel(55);
			    		        	
			    		        	lnHomeBigWeather.setLayoutParams(lpHome);
			    				}
			    			});
			    	        animator2.setDuration(500);
			    	        animator2.start();
		       	 		} catch (Exception e) {
		       	 		}
			    	        
		       	     }
		       	  });
			}
			
			
		});
        animator_bottom.setDuration(300);
        animator_bottom.start();
    }
    
    /**
     * Moves the rlBgSelect highlight so it is vertically centred on v. For example, top 100, v
     * height 60 and highlight height 40 give a target of 100 + (60-40)/2 = 110.
     */
    public void setBgSelect(View v){
    	lp_BgSelect=(RelativeLayout.LayoutParams) rlBgSelect.getLayoutParams();
    	int margin_top=v.getTop();
    	// A top of 0, as before the views are laid out, leaves the highlight where it is.
    	if(margin_top!=0){
	    	margin_top+=(v.getHeight()-rlBgSelect.getHeight())/2;
	    	
	    	ValueAnimator animator2 = ValueAnimator.ofInt(lp_BgSelect.topMargin,margin_top);
	        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	            @Override
	            public void onAnimationUpdate(ValueAnimator valueAnimator) {
	            	lp_BgSelect.topMargin = (Integer) valueAnimator.getAnimatedValue();
	            	rlBgSelect.requestLayout();
	            }
	        });
	        animator2.setDuration(300);
	        animator2.start();
    	}
    }
    
    /**
     * Builds the rlInfo text from detected_message plus one paragraph per missing capability, and
     * marks the settings buttons as activated or not. fail_position swaps in the failure text only
     * when nothing is missing. Any exception, for example after detaching from the activity,
     * leaves the views unchanged.
     */
    public void getInfoMessage(boolean fail_position){
    	try {
    		String message=getActivity().getResources().getString(R.string.detected_message);
        	String add_message="";
    		if(!request.isNetworkAvailable()){
    			add_message+="\n\n"+getActivity().getResources().getString(R.string.detected_message_get_internet);
    			tvMobileSetting.setActivated(false);
    		}else{
    			tvMobileSetting.setActivated(true);
    		}
    		
    		tvGPSSetting.setText(getActivity().getResources().getString(R.string.detected_message_button_help_location));
    		
    		// With neither provider on, it asks for location and high accuracy. With only GPS on,
    		// it asks for high accuracy, notes GPS-only and relabels the button. With network
    		// location on, the button is activated.
    		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
    			add_message+="\n\n"+getActivity().getResources().getString(R.string.detected_message_get_gps);
    			add_message+="\n\n"+getActivity().getResources().getString(R.string.detected_message_hight_location);
    			tvGPSSetting.setActivated(false);
    		}else{
    			if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
    				add_message+="\n\n"+getActivity().getResources().getString(R.string.detected_message_hight_location);
    				add_message+="\n\n"+getActivity().getResources().getString(R.string.detected_message_only_gps);
    				tvGPSSetting.setActivated(false);
    				tvGPSSetting.setText(getActivity().getResources().getString(R.string.detected_message_button_help_hight_location));
    			}else{
    				tvGPSSetting.setActivated(true);
    			}
    		}
    		// With no hints to add, the settings buttons are hidden.
    		if(add_message.equals("")){
    			lnMessageButton.setVisibility(View.GONE);
    			if(fail_position){
    				message=getActivity().getResources().getString(R.string.fail_position_message);
    			}
    		}else
    			lnMessageButton.setVisibility(View.VISIBLE);
    		
    		
    		tvSubInfoMessage.setText(message+add_message);
		} catch (Exception e) {
		}
    }
    
    
    
    private void addAdView(){
		// A smart banner is created hidden and shown only in onAdLoaded, so no empty space appears
		// before an ad arrives.
		adView  = new AdView(getActivity());
		adView.setAdUnitId(getResources().getString(R.string.AdMobID));
		adView.setAdSize(AdSize.SMART_BANNER);
		lnAdView.addView(adView);
		
		AdListener listener=new AdListener(){
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		};
		
		adView.setAdListener(listener);
		
		adView.setVisibility(View.GONE);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
    
    private void destroyAdView(){
		if(adView!=null){
			// The view is taken out of its container before being destroyed, and the field is
			// nulled so later calls and the lifecycle checks skip it.
			lnAdView.removeView(adView);
			adView.destroy();
			adView=null;
		}
	}
    @SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		if(adView!=null)
			destroyAdView();
		super.onDestroy();
	}

	/**
	 * Releases the banner before the fragment itself is destroyed.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		
		if(adView!=null)
			adView.resume();
		super.onResume();
		
		getMessageSetPhoto();
		
		// Hides the dialog that the photo button showed before leaving for PhotoActivity.
		dialog.hide();
		
		
		project_start=options.getInt("project_start", 0);
		
		// The date label is reset to today only when no date filter is chosen, so a picked date
		// survives leaving and returning.
		if(current_date.equals(""))
			setTextDate(helper.getDate());
		
		// Reloads the forecast counter saved by getWeatherForecast.
		get_position_count=options.getInt("get_position_count", 0);
		
		
		boolean no_ads=options.getBoolean("shop_disable_ads", false);
		
		// Ads disabled by a purchase made while away are removed here.
		if(no_ads){
			destroyAdView();
		}
		
		
		// The network provider is preferred over GPS, with at least 5 s between updates and no
		// distance minimum. With neither provider enabled, no updates are requested and the info
		// text explains why.
		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locationListener);
		} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
		}
		
		getInfoMessage(false);
		

		// The last known fix is used immediately, network first; with none, the info panel stays
		// visible until the listener delivers a fix.
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		
		if(location==null)
    		rlInfo.setVisibility(View.VISIBLE);
    	else
    		showLocation(location);
		
		rlBgSelect.setVisibility(View.VISIBLE);
		// Any task location other than "last" means the city feed, so the highlight goes to the
		// city tab.
		setBgSelect((!TaskGetPhotos.getLocation().equals("last"))?lnCityCurr:lnWorld);
	}
	
	 /**
	  * Pauses ads and stops location updates while the fragment is not visible.
	  */
	 @Override
	    public void onPause() {
		 	if(adView!=null)
				adView.pause();
	        super.onPause();
	        locationManager.removeUpdates(locationListener);
	        // A pending set-photo task and its countdown are dropped, so onResume can schedule it
	        // again.
	        if(updateTask!=null){
	        	handler.removeCallbacks(updateTask);
	        	if(countDown!=null)
	        		countDown.cancel();
	        	updateTask=null;
	        }
	    }
	        
	
	 /**
	  * Dispatches clicks for every view registered in onCreateView.
	  */
	 @SuppressLint("NewApi")
	@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lnHomeWeatherItems:
			case R.id.imgArrowDown:
				
				// lpHome is set once a forecast has loaded; before that there is no panel to open.
				if(lpHome==null)
					break;
				// The panel starts one full height above its slot, with height grid + 55 dp, and
				// slides down to 0 over 500 ms.
				lpHome.height=swPhotos.getHeight()+(int)helper.convertDpToPixel(55);
				lpHome.topMargin=lpHome.height*(-1);
				lnHomeBigWeather.setLayoutParams(lpHome);
				
				ValueAnimator animator2 = ValueAnimator.ofInt(lpHome.topMargin, 0);
    	        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    	            @Override
    	            public void onAnimationUpdate(ValueAnimator valueAnimator) {
    	            	lpHome.topMargin = (Integer) valueAnimator.getAnimatedValue();
    	            	lnHomeBigWeather.requestLayout();
    	            }
    	        });
    	        animator2.addListener(new AnimatorListenerAdapter() {
    				
    				
					@Override
    				public void onAnimationEnd(Animator animation) {
			        	// At the end it is anchored above the bottom bar at the grid's height, and
			        	// then the bottom bar slides out downwards.
			        	lpHome.addRule(RelativeLayout.ABOVE,R.id.lnBottom);
			        	lpHome.height=swPhotos.getHeight();
			        	lnHomeBigWeather.setLayoutParams(lpHome);
			        	
			        	lp_l_bottom = (LayoutParams) lnBottom.getLayoutParams();
			        	
			        	ValueAnimator animator_bottom = ValueAnimator.ofInt(lp_l_bottom.bottomMargin, height_bottom*(-1));
				        animator_bottom.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				            @Override
				            public void onAnimationUpdate(ValueAnimator valueAnimator) {
				            	lp_l_bottom.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
				            	lnBottom.requestLayout();
				            	
				            }
				        });
				        animator_bottom.setDuration(300);
				        animator_bottom.start();
    				}
    			});
    	        animator2.setDuration(500);
    	        animator2.start();
				
				
	        	
				
				break;
			case R.id.lnArrowUp:
				
				animationBigWheatherUp();
				
				
				break;
				
			case R.id.tvDate:
				// Arguments for HelperDialog; currentDateTime is the current filter and is empty
				// when no date is chosen.
				Bundle args = new Bundle();
				args.putInt("class", 5);
				args.putInt("isDateTime", 1);
				
				args.putString("currentDateTime", current_date);
				args.putString("positive",getString(R.string.dialog_ok));
				args.putString("negative",getString(R.string.dialog_cancel));
				args.putString("title",getString(R.string.dialog_set_date_photo));
				helper_dialog.setArguments(args);
				
				helper_dialog.show(getActivity().getFragmentManager(),"delDlg");
				break;
			// City tab: enlarges and whitens the city label, shrinks the world label, clears the
			// date filter and loads the stored city's feed with last_city_id.
			case R.id.tvCityCurr:
				imgCityCurr.setPadding(helper.DPToPixel(2), helper.DPToPixel(2), helper.DPToPixel(2), helper.DPToPixel(2));
				imgCityCurr.setImageResource(R.drawable.city_curr_active);
				tvCityCurr.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.city_name_main_big));
				tvCityCurr.setTextColor(getResources().getColor(R.color.white));
				
				imgWorld.setPadding(helper.DPToPixel(6), helper.DPToPixel(6), helper.DPToPixel(6), helper.DPToPixel(6));
				imgWorld.setImageResource(R.drawable.world);
				tvWorld.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.city_name_main_small));
				tvWorld.setTextColor(getResources().getColor(R.color.blue_light));
				setBgSelect(lnCityCurr);
				
				
				current_location="city";
				current_date="";
				setTextDate(helper.getDate());
				get_photos(options.getString("city_name", ""),last_city_id,true);
				break;
			// World tab: the mirror of the city tab, loading the world feed as "last" with id 0.
			case R.id.tvWorld:
				imgWorld.setPadding(helper.DPToPixel(2), helper.DPToPixel(2), helper.DPToPixel(2), helper.DPToPixel(2));
				imgWorld.setImageResource(R.drawable.world_active);
				tvWorld.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.city_name_main_big));
				tvWorld.setTextColor(getResources().getColor(R.color.white));
				imgCityCurr.setPadding(helper.DPToPixel(4), helper.DPToPixel(4), helper.DPToPixel(4), helper.DPToPixel(4));
				imgCityCurr.setImageResource(R.drawable.city_curr);
				tvCityCurr.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.city_name_main_small));
				tvCityCurr.setTextColor(getResources().getColor(R.color.blue_light));
				
				setBgSelect(lnWorld);
				current_location="world";
				current_date="";
				setTextDate(helper.getDate());
				
				get_photos("last",0,true);
				break;
			
			case R.id.lnGoMap:
				Intent intent = new Intent(getActivity(), MapCity.class);
		        startActivity(intent);
		        
		        
				break;
			case R.id.tvPhoto:
				
				// Hidden again in onResume when the user comes back.
				dialog.show();
				
				
				Intent intentPhoto = new Intent(getActivity(), PhotoActivity.class);
				startActivity(intentPhoto);
				break;
			case R.id.lnRequest:
				Intent intentRequests = new Intent(getActivity(), Requests.class);
				intentRequests.putExtra("location","request");
				// The stored city id is sent as a string extra.
				intentRequests.putExtra("request_id",options.getInt("city_id",0)+"");
				startActivity(intentRequests);
				break;
			case R.id.tvGPSSetting:
				Intent intentGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intentGPS);
				break;
			case R.id.tvMobileSetting:
				Intent intentSetting = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intentSetting);
				break;
			case R.id.tvSetPhotoOk:
				// During the countdown the text holds digits, so the panel can only be closed
				// after it finishes.
				if(tvSetPhotoOk.getText().toString().equals(getActivity().getResources().getString(R.string.dialog_ok))){
					rlInfoSetPhoto.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}	
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(data!=null){
				switch (requestCode) {
				case REQUEST_CITY:
						String city=data.getStringExtra("city_name");
						int id_city=data.getIntExtra("city_id",0);
						current_city=id_city;
						
						rlRequest.setVisibility(View.VISIBLE);
						lnBottom.setVisibility(View.GONE);
						
						tvCountRequests.setVisibility(View.GONE);
						
						get_photos(city,id_city,true);
						
						break;
				default:
					break;
				} 
			}
		}
		
		/**
		 * Opens the photo details with the photo id plus the feed's current request id and
		 * location.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
			Map<String, Object> map = PhotosAdapter.data_photos.get(position);
			String photo_id=(String)map.get("id");
			Intent intentInfo = new Intent(getActivity(), PhotoInfo.class);
			intentInfo.putExtra("photo_id", photo_id);
			intentInfo.putExtra("request_id", TaskGetPhotos.getRequestId());
			intentInfo.putExtra("location", TaskGetPhotos.getLocation());
			
			startActivity(intentInfo);
		}
		
		
		 /**
		  * Each provider callback refreshes the info text; onProviderEnabled also tries that
		  * provider's last fix, which may be null.
		  */
		 private LocationListener locationListener = new LocationListener() {
			    @Override
			    public void onLocationChanged(Location location) {
			      showLocation(location);
			    }
			    
			    @Override
			    public void onProviderDisabled(String provider) {
			    	getInfoMessage(false);
			    }
			    @Override
			    public void onProviderEnabled(String provider) {
			    	getInfoMessage(false);
			    	showLocation(locationManager.getLastKnownLocation(provider));
			    }
			    @Override
			    public void onStatusChanged(String provider, int status, Bundle extras) {
			      if (provider.equals(LocationManager.GPS_PROVIDER)) {
			      } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			      }
			      getInfoMessage(false);
			    }
		  };
		  
		  
		  /**
		   * Only one lookup runs at a time: the gate closes here and reopens on a null fix, when
		   * offline, after the server replies or fails, or when the position hasn't moved far.
		   */
		  private void showLocation(Location location) {
			  Log.d("MAS",accessLocation+"<<");
			  
			  if(accessLocation){
				  accessLocation=false;
				  
				  getInfoMessage(false);
				if (location != null) {
					setLocation(location.getLatitude(),location.getLongitude());
				}else{
					accessLocation=true;
				}
			  }
		  }
		Thread myThread;
		/**
		 * Runs the delayed set-photo task and lets onPause remove it.
		 */
		private Handler handler = new Handler(); 
		private LocationManager locationManager;
		/**
		 * Non-null from scheduling the set-photo panel until its countdown ends or onPause cancels
		 * it.
		 */
		Runnable updateTask=null;
		CountDownTimer countDown=null;
		/**
		 * Without a network, the info text is refreshed, a toast is shown and the gate reopens so
		 * the next fix can try again.
		 */
		private void setLocation(double lat_curr,double lng_curr) {
			
			
			if(request.isNetworkAvailable()){
				getPosition(lat_curr, lng_curr);
			}else{
				getInfoMessage(false);
				Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
				accessLocation=true;
			}
		}
		
		int project_start=0,start_activity=0;
		
	    /**
	     * Sets location ("last" for world, otherwise a city name), request id and current_date on
	     * the task before asking it for photos, so the request uses them. reset is passed on, and
	     * when true the grid jumps to the top.
	     */
	    public void get_photos(String location,int id_city,boolean reset){
	    	
	    	TaskGetPhotos.setRequestId(id_city);
	    	TaskGetPhotos.setLocation(location);
	    	
	    	TaskGetPhotos.setDate(current_date);
	    	
	    	
	    	TaskGetPhotos.reset(reset);
	    	TaskGetPhotos.getPhotos();
	    	if(reset)
	    		gdPhotos.setSelection(0);
	    }
	    
		/**
		 * Stops when detached, since both branches need the activity.
		 */
		private void getPosition(final double lat_curr,final double lng_curr) {
			
			if(getActivity()==null){
				return;
			}
			
			// The reference point is the last point the server accepted. Without one it defaults
			// to 0,0, so the first fix almost always triggers a request.
			double lat_old=options.getFloat("lat_old",0);
			double lng_old=options.getFloat("lng_old",0);
			int city=options.getInt("city_id",0);
			
				Location loc1 = new Location("");
				loc1.setLatitude(lat_curr);
				loc1.setLongitude(lng_curr);

				Location loc2 = new Location("");
				loc2.setLatitude(lat_old);
				loc2.setLongitude(lng_old);

				float distanceInMeters = loc1.distanceTo(loc2);
				
				Log.d("MAS",distanceInMeters+"<<");
				
				// Moves of 500 m or less reuse the stored city and weather; for example, 300 m
				// goes straight to setPositionUI.
				if(distanceInMeters>500){
					HelperHTTP.get
					(
					        getActivity(),
					        "/get_name_to_ll_google/?lat="+lat_curr+"&lng="+lng_curr+"&lat_old="+lat_old+"&lng_old="+lng_old+"&city="+city,
					        null, new JsonHttpResponseHandler(){
					            @Override
					            public void onRetry(int retryNo) {
					        		try{
										Toast.makeText(getActivity(), R.string.no_internet_retry, Toast.LENGTH_LONG).show();
					        		}catch(Exception e) {
					        			
									}
					            }
					            @Override
					            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					            	// On failure, the gate reopens and the info text switches to
					            	// the position-failure message.
					            	accessLocation=true;
					            	getInfoMessage(true);
					            }

					            @Override
					            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					            	try {
					            	String status=response.getString("status");
									// Any status other than "OK" leaves the stored values and UI
									// untouched; the finally block still reopens the gate.
									if(status.equals("OK")){
										JSONObject result=response.getJSONObject("result");
										int city_id=result.getInt("city_id");
										String city_name=result.getString("city_name");
										String country_name=result.getString("country_name");
										String city_name_en=result.getString("city_name_en");
										String country_name_en=result.getString("country_name_en");
										String country_shortname=result.getString("country_shortname");
					            		
					            		
					            		// An empty city name skips storing and re-registering, but
					            		// setPositionUI still runs with the previously stored
					            		// values.
					            		if(!city_name.equals("")){
					            			// After a city is resolved, updates are re-registered
					            			// at 60 s instead of the 5 s used in onResume, unless
					            			// onPause has removed them meanwhile. The network
					            			// provider is preferred over GPS.
					            			locationManager.removeUpdates(locationListener);
					            			if (isResumed()) {
					            				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					            					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, locationListener);
					            				} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					            					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, locationListener);
					            				}
					            			}
						            		
						            		int count_requests=result.getInt("count_requests");
						            		int temperature=result.getInt("temperature");
						            		String weather=result.getString("weather");
						            		String weather_viewtext=result.getString("weather_viewtext");
						            		
						            		// The reference point advances only when the server
						            		// sets update_coord, so distances keep being measured
						            		// from the last accepted point.
						            		if(result.getBoolean("update_coord")){
						            			options.edit().putFloat("lat_old", (float)lat_curr).commit();
							            		options.edit().putFloat("lng_old", (float)lng_curr).commit();
						            		}
						            		          		
						            		// Everything is kept in preferences; setPositionUI,
						            		// the forecast request and other screens read it from
						            		// there.
						            		options.edit().putFloat("lat", (float)lat_curr).commit();
						            		options.edit().putFloat("lng", (float)lng_curr).commit();
						            		options.edit().putString("city_name", city_name).commit();
						            		options.edit().putString("country_name", country_name).commit();
						            		options.edit().putString("country_shortname", country_shortname).commit();
						            		options.edit().putString("city_name_en", city_name_en).commit();
						            		options.edit().putString("country_name_en", country_name_en).commit();
											
						            		options.edit().putInt("city_id", city_id).commit();
						            		options.edit().putInt("count_requests", count_requests).commit();
						            		options.edit().putInt("temperature", temperature).commit(); 
						            		options.edit().putInt("humidity", result.getInt("humidity")).commit();
						            		options.edit().putInt("pressure", result.getInt("pressure")).commit(); 
						            		options.edit().putString("sunrise", result.getString("sunrise")).commit();
						            		options.edit().putString("sunset", result.getString("sunset")).commit(); 
						            		options.edit().putString("weather", weather).commit(); 
						            		options.edit().putString("weather_viewtext", weather_viewtext).commit(); 
						            		options.edit().putInt("wind_speed", result.getInt("wind_speed")).commit(); 
						            		options.edit().putString("wind_text", result.getString("wind_text")).commit(); 
						            		
						            		options.edit().putString("season", result.getString("season")).commit(); 
						            		options.edit().putInt("likes", result.getInt("likes")).commit(); 
					            		}
					            		
					            	    setPositionUI();
										
									}
					            	
								} catch (Exception e) {
								}finally{
									// Runs after every outcome, including JSON errors, so a bad
									// reply can't leave the gate closed.
									accessLocation=true;
								}
					            }
					        }
					);
				}else{
					setPositionUI();
					accessLocation=true;
				}
		}
		
		/**
		 * Fills the header from stored preferences. A city id of 0 means no city is known yet, so
		 * the info panel is shown with the failure text.
		 */
		private void setPositionUI(){
			int city_id=options.getInt("city_id", 0);
			int temperature=options.getInt("temperature", 0);
			int count_requests=options.getInt("count_requests", 0);
			String city_name=options.getString("city_name", "");
			String weather=options.getString("weather", "");
			
			if(city_id!=0){
				
				// Photos reload only when the city changed and the city tab is active; the world
				// feed is left alone.
				if(last_city_id!=city_id && !current_location.equals("world")){
					get_photos(city_name,city_id,true);
				}
				last_city_id=city_id;
				
				rlInfo.setVisibility(View.GONE);
				
				// The request counter badge is hidden at 0.
				if(count_requests!=0){
					tvCountRequests.setText(count_requests+"");
					tvCountRequests.setVisibility(View.VISIBLE);
				}else{
					tvCountRequests.setVisibility(View.GONE);
				}
				
				
				android.graphics.BitmapFactory.Options options_temp = new android.graphics.BitmapFactory.Options();
				options_temp.inSampleSize = 2;
				
				
				try {
					int temperature_final=temperature;
					// Integer Fahrenheit conversion: 21 gives 189/5 = 37, plus 32 = 69; -7 gives
					// -63/5 = -12 (truncated toward zero), plus 32 = 20.
					if(options.getString("temperature_measure","C").equals("F")){
						temperature_final=temperature*9/5+32;
						tv_c.setText("F");
					}else
						tv_c.setText("C");
				
					tvTemperatureMain.setText(temperature_final+"");
					
					android.graphics.BitmapFactory.Options	options2 = new android.graphics.BitmapFactory.Options();
												options2.inSampleSize = 3;
					
					
					// Cross-fade between two stacked images: the hidden one gets the new drawable
					// and fades in while the other fades out, and view_pogoda flips to the visible
					// one. Drawables are looked up by name built from the weather code.
					if(!oldWeather.equals(weather)){
						if(view_pogoda==1){
							bg_main_pogoda2.setImageResource(getActivity().getResources().getIdentifier("bg_main_"+weather, "drawable", getActivity().getPackageName()));
							bg_main_pogoda2.animate().alpha(1).setDuration(500);
							bg_main_pogoda1.animate().alpha(0).setDuration(500);
							view_pogoda=2;
						}else{
							bg_main_pogoda1.setImageResource(getActivity().getResources().getIdentifier("bg_main_"+weather, "drawable", getActivity().getPackageName()));
							bg_main_pogoda1.animate().alpha(1).setDuration(500);
							bg_main_pogoda2.animate().alpha(0).setDuration(500);
							view_pogoda=1;
						}
						oldWeather=weather;
					}
					
					
					img_icon_pogoda.setImageResource(getActivity().getResources().getIdentifier("pogoda_icon_"+weather, "drawable", getActivity().getPackageName())); 
					
					
					
					tvCityCurr.setText(city_name);
					
					getWeatherForecast();
					
				} catch (Exception e) {
					
				}
					
				
				// Marks that a position has been shown; getMessageSetPhoto needs this before it
				// schedules the panel.
				get_position=true;
				getMessageSetPhoto();
				
			}else{
				rlInfo.setVisibility(View.VISIBLE);
				getInfoMessage(true);
			}
		}
		
		
		private boolean get_position=false;
		/**
		 * Only every fifth call reaches the network, but the counter is incremented and persisted
		 * on every call. With the counter at 0 it fetches, at 1 to 4 it skips, and at 5 it fetches
		 * again.
		 */
		public void getWeatherForecast(){
			
			if(get_position_count%5==0){
			
				// Runs on the thread pool, so it doesn't queue behind other AsyncTasks on the
				// default serial executor.
				new AsyncTask<String, Void, String>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						
					}
					@Override
					protected void onPostExecute(String content) {
						super.onPostExecute(content);
						try {
							// Before parsing, the big panel is sized to the grid and parked above
							// it by its own height, and both item lists are emptied.
							lpHome=(LayoutParams) lnHomeBigWeather.getLayoutParams();
							lpHome.height=swPhotos.getHeight();
							lpHome.topMargin=lpHome.height*(-1);
							lnHomeBigWeather.setLayoutParams(lpHome);
								
							lnHomeWeatherItems.removeAllViews();
							lnHomeBigWeatherItems.removeAllViews();
						
						
							try {
								
								// Empty content from being offline makes the JSON constructor
								// throw; the lists stay empty, but the strip animation below still
								// runs.
								JSONObject data = new JSONObject(content);
								JSONObject result=data.getJSONObject("result");
								
								JSONArray home_weather=result.getJSONArray("weather_forecast");
								LayoutInflater inflater = LayoutInflater.from(getActivity());
								View view;
								LinearLayout lnHomeWeatherItems_temp=new LinearLayout(getActivity());
								LinearLayout lnHomeBigWeatherItems_temp=new LinearLayout(getActivity());
								
								lnHomeWeatherItems_temp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)helper.convertDpToPixel(54)));
								lnHomeBigWeatherItems_temp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
								
								lnHomeBigWeatherItems_temp.setOrientation(LinearLayout.VERTICAL);
								lnHomeBigWeatherItems_temp.setPadding(0, 0, 0, (int)helper.convertDpToPixel(40));
								
								
								String temperature_measure=options.getString("temperature_measure","C");
								
								Locale current_locale = getActivity().getResources().getConfiguration().locale;
		
								
								
								// Seven days are expected. The first three also go into the
								// compact strip, and all seven go into the big panel. A shorter
								// array throws partway through, keeping the days already added.
								for(int i=0; i<7; i++){
									JSONObject home_weather_day=home_weather.getJSONObject(i);
									if(i<3){
										view = inflater.inflate(R.layout.home_weather_item, null);
										view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
										TextView tvTemperatureDay=(TextView) view.findViewById(R.id.tvTemperatureDay);
										TextView tvTemperatureNight=(TextView) view.findViewById(R.id.tvTemperatureNight);
										TextView tvTemperatureMeasureDay=(TextView) view.findViewById(R.id.tvTemperatureMeasureDay);
										TextView tvTemperatureMeasureNight=(TextView) view.findViewById(R.id.tvTemperatureMeasureNight);
										ImageView imgIconHomeWeather=(ImageView) view.findViewById(R.id.imgIconHomeWeather);
										
										
										TextView tvDayWeek=(TextView) view.findViewById(R.id.tvDayWeek);
										TextView tvDay=(TextView) view.findViewById(R.id.tvDay);
										TextView tvMonth=(TextView) view.findViewById(R.id.tvMonth);
										
										
										int temperature_day=home_weather_day.getInt("temperature_day");
										int temperature_night=home_weather_day.getInt("temperature_night");
										
										if(temperature_measure.equals("F")){
											temperature_day=temperature_day*9/5+32;
											temperature_night=temperature_night*9/5+32;
											
											tvTemperatureMeasureDay.setText("F");
											tvTemperatureMeasureNight.setText("F");
										}else{
											tvTemperatureMeasureDay.setText("C");
											tvTemperatureMeasureNight.setText("C");
										}
										
										tvTemperatureDay.setText(temperature_day+"");
										tvTemperatureNight.setText(temperature_night+"");
										
										tvDayWeek.setText(home_weather_day.getString("day_week"));
										tvDay.setText(home_weather_day.getString("day"));
										tvMonth.setText(home_weather_day.getString("month"));
										
										imgIconHomeWeather.setImageResource(getActivity().getResources().getIdentifier("skin_pogoda_icon_v7_"+home_weather_day.getString("weather"), "drawable", getActivity().getPackageName())); 
										
										helper.setFonts(view, "Roboto-Light");
										
										lnHomeWeatherItems.addView(view);
									}
									
									
									view = inflater.inflate(R.layout.home_big_weather_item, null);
									
									TextView tvTemperatureDay=(TextView) view.findViewById(R.id.tvTemperatureDay);
									TextView tvTemperatureNight=(TextView) view.findViewById(R.id.tvTemperatureNight);
									TextView tvTemperatureMeasureDay=(TextView) view.findViewById(R.id.tvTemperatureMeasureDay);
									TextView tvTemperatureMeasureNight=(TextView) view.findViewById(R.id.tvTemperatureMeasureNight);
									ImageView imgIconHomeWeather=(ImageView) view.findViewById(R.id.imgIconHomeWeather);
									
									
									TextView tvDayWeek=(TextView) view.findViewById(R.id.tvDayWeek);
									TextView tvDay=(TextView) view.findViewById(R.id.tvDay);
									TextView tvMonth=(TextView) view.findViewById(R.id.tvMonth);
									
									TextView tvWindText=(TextView) view.findViewById(R.id.tvWindText);
									
									TextView tvWindSpeed=(TextView) view.findViewById(R.id.tvWindSpeed);
									TextView tvWindMeasure=(TextView) view.findViewById(R.id.tvWindMeasure);
									TextView tvHumidity=(TextView) view.findViewById(R.id.tvHumidity);
									TextView tvPressure=(TextView) view.findViewById(R.id.tvPressure);
									TextView tvPressureMeasure=(TextView) view.findViewById(R.id.tvPressureMeasure);
									
									
										int temperature_day=home_weather_day.getInt("temperature_day");
										int temperature_night=home_weather_day.getInt("temperature_night");
										
										if(temperature_measure.equals("F")){
											temperature_day=temperature_day*9/5+32;
											temperature_night=temperature_night*9/5+32;
											
											tvTemperatureMeasureDay.setText("F");
											tvTemperatureMeasureNight.setText("F");
										}else{
											tvTemperatureMeasureDay.setText("C");
											tvTemperatureMeasureNight.setText("C");
										}
										
										tvTemperatureDay.setText(temperature_day+"");
										tvTemperatureNight.setText(temperature_night+"");									
									
									
										
										int wind_speed=home_weather_day.getInt("wind_speed");
										String wind_speed_measure;
										
										// Wind speed arrives in m/s
										if(options.getString("wind_speed_measure", (options.getString("country_shortname", "").equals("US"))?"mph":"kmh").equals("mph")){
											// From m/s, 5 m/s gives (int)11.18 = 11 mph or 18
											// km/h. With no stored choice, mph is the default only
											// when the country short name is "US".
											wind_speed=(int)(wind_speed*2.236936);
											wind_speed_measure=(current_locale.getLanguage().equals("ru"))?"mph":"mph";
										}else{
											wind_speed=(int)(wind_speed*3.6);
											wind_speed_measure=(current_locale.getLanguage().equals("ru"))?"км/ч":"km/h";
										}
										
										tvWindText.setText(home_weather_day.getString("wind_text"));
										tvWindSpeed.setText(wind_speed+"");
										tvWindMeasure.setText(wind_speed_measure);
										
										tvHumidity.setText(home_weather_day.getString("humidity")+"%");
										tvPressure.setText(home_weather_day.getString("pressure"));
										// Pressure is shown as received; only the unit label
										// depends on whether the locale language is Russian.
										tvPressureMeasure.setText((current_locale.getLanguage().equals("ru"))?"мм.рт.ст.":"mmHg");
										
										
										
										
										tvDayWeek.setText(home_weather_day.getString("day_week"));
										tvDay.setText(home_weather_day.getString("day"));
										tvMonth.setText(home_weather_day.getString("month"));
									
									
									imgIconHomeWeather.setImageResource(getActivity().getResources().getIdentifier("home_big_weather_"+home_weather_day.getString("weather"), "drawable", getActivity().getPackageName())); 
									
									helper.setFonts(view, "Roboto-Light");
									
									lnHomeBigWeatherItems.addView(view);
								}
							} catch (JSONException e) {
								Log.d("TWD",e.getMessage());
							}
								
							 catch (Exception e) {
								 Log.d("TWD",e.getMessage());
							}
							
							Handler handler = new Handler();  
				       	 // 200 ms later, the strip slides to margin 0 and the list follows at 55
				       	 // dp plus the strip's margin. When the strip is at -100 px, the list is
				       	 // at 55 dp minus 100 px, so the two move together.
				       	 handler.postDelayed(new Runnable() {
				       	     @SuppressLint("NewApi")
								public void run() {
				       	 		lp_home_weather=(LayoutParams)lnHomeWeather.getLayoutParams();
				       	 		lp_sw_photos=(LayoutParams)swPhotos.getLayoutParams();
				       	 		
				       	 		
				       	 		ValueAnimator animator = ValueAnimator.ofInt(lp_home_weather.topMargin, 0);
						        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						            @Override
						            public void onAnimationUpdate(ValueAnimator valueAnimator) {
						            	lp_home_weather.topMargin = (Integer) valueAnimator.getAnimatedValue();
						            	lnHomeWeather.requestLayout();
						            	
						            	lp_sw_photos.topMargin = (int) (helper.convertDpToPixel(55)+(Integer)valueAnimator.getAnimatedValue());
						            	
						            	swPhotos.requestLayout();
						            }
						        });
						        animator.setDuration(300);
						        animator.start();
				       	     }
				       	  }, 200);
							
				       	} catch (Exception e) {
				       		Log.d("TWD",e.getMessage());	
						}
					}
					@Override
					protected String doInBackground(String... params) {
						// Returns an empty string when offline; otherwise it requests the forecast
						// for the stored coordinates and city id.
						String content="";
						if(request.isNetworkAvailable()){
							int city_id=options.getInt("city_id", 0);
							float lat=options.getFloat("lat", 0);
							float lng=options.getFloat("lng", 0);
							String url="/get_weather_forecast/?lat="+lat+"&lng="+lng+"&city_id="+city_id;
							
							content=request.infoGet(url);
						}
						return content;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
	       		
			get_position_count++;
			
			options.edit().putInt("get_position_count", get_position_count).commit();
		}
		
		/**
		 * Expects year-month-day separated by dashes; month 1 to 12 indexes mounth_rp at month-1,
		 * so month 3 picks the third entry. It stores the raw string as the filter and reloads the
		 * active feed.
		 */
		public void setDate(String date){
			String[] datein_date=date.split("-");
			int year_pub=Integer.parseInt(datein_date[0]);
			int month_pub=Integer.parseInt(datein_date[1]);
			int day_pub=Integer.parseInt(datein_date[2]);
			
			String[] mounth_rp = getResources().getStringArray(R.array.mounth_rp);
			
			setTextDate(day_pub+" "+mounth_rp[month_pub-1]+" "+year_pub);
			current_date=date;
			
			get_photos((current_location.equals("world"))?"last":options.getString("city_name", ""),last_city_id,true);
		}
		
		/**
		 * Underlines the whole label text.
		 */
		public void setTextDate(String date){
			SpannableString content = new SpannableString(date);
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        tvDate.setText(content);
		}

}
