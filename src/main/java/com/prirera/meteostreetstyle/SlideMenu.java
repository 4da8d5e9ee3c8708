/*
 * Side-menu fragment that turns taps on its rows into new screens, store, share or mail intents,
 * or a content swap in MainActivity, and shows the login state. onCreateView binds the views and
 * registers this fragment as their one click listener. It then loads the default shared
 * preferences and calls checkLogin, which shows either the profile rows or the sign-in row
 * depending on Helper.isAuth. onResume runs checkLogin again and hides the remove-ads row once the
 * shop_disable_ads flag is stored. Logout clears the credential keys and the cached profile.jpg
 * before refreshing the view, and a finished share sets a shared flag.
 */
package com.prirera.meteostreetstyle;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

/**
 * One instance serves as the click listener for every row, and onClick branches on the view id.
 */
public class SlideMenu extends Fragment implements View.OnClickListener {

	/**
	 * Created in onCreateView and used for the auth check, fonts, the profile photo and toasts, so
	 * checkLogin and onClick need onCreateView to have run first.
	 */
	Helper helper;
	/**
	 * Default shared preferences: the source of user_login, user_id and shop_disable_ads, and the
	 * store written on logout and after sharing.
	 */
	SharedPreferences options;
	
	ImageView imgProfile;
	TextView tvUserLogin,tvMain,tvVersion,tvLine1,tvLine2,tvLine3,tvLine3a,lineRemoveAds;
	RelativeLayout btAuth,rlMenu;
	LinearLayout lnShare,lnFeedBack,lnRating,lnGetPro,rlProfile,lnProfileEdit,lnMyProfile
			    ,lnAuth,lnLogout,lnOptions,lnShop,lnHelp,lnRemoveAds,lnAbyss,lnCityList,lnTopPhotos,lnComments
				,lnMyAnswer;
	
	/**
	 * Found in the host activity's view tree rather than in this fragment's layout, so the
	 * activity layout must hold R.id.imgNoAuth or registering its listener throws a
	 * NullPointerException.
	 */
	ImageView imgNoAuth;

	/**
	 * Refreshed by every checkLogin and placed into the feedback mail body.
	 */
	String user_login;
	String user_password;
	String title = "";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches only REQUEST_SHARE.
	 */
	static final int PROFILE_EDIT_RESULT = 1;
	static final int REQUEST_SHARE = 2;
	
    public View onCreateView(
    		LayoutInflater inflater,
    		ViewGroup container,
    		Bundle savedInstanceState) {
    			    	
    	View v = inflater.inflate(R.layout.slide_menu, null);
    	
    	imgProfile = (ImageView)v.findViewById(R.id.imgProfile);
    	
    	tvUserLogin = (TextView)v.findViewById(R.id.tvUserLogin);
    	tvMain = (TextView)v.findViewById(R.id.tvMain);
    	btAuth = (RelativeLayout)v.findViewById(R.id.btAuth);
    	tvVersion = (TextView)v.findViewById(R.id.tvVersion);
    	
    	tvLine1 = (TextView)v.findViewById(R.id.tvLine1);
    	tvLine2 = (TextView)v.findViewById(R.id.tvLine2);
    	tvLine3 = (TextView)v.findViewById(R.id.tvLine3);    	
    	tvLine3a = (TextView)v.findViewById(R.id.tvLine3a);
    	lineRemoveAds = (TextView)v.findViewById(R.id.lineRemoveAds);
    	
    	lnShare = (LinearLayout)v.findViewById(R.id.lnShare);
    	lnFeedBack = (LinearLayout)v.findViewById(R.id.lnFeedBack);
    	lnRating = (LinearLayout)v.findViewById(R.id.lnRating);
    	lnGetPro = (LinearLayout)v.findViewById(R.id.lnGetPro);
    	lnProfileEdit = (LinearLayout)v.findViewById(R.id.lnProfileEdit);
    	lnMyProfile = (LinearLayout)v.findViewById(R.id.lnMyProfile);
    	lnMyAnswer = (LinearLayout)v.findViewById(R.id.lnMyAnswer);
    	lnLogout = (LinearLayout)v.findViewById(R.id.lnLogout);
    	lnOptions = (LinearLayout)v.findViewById(R.id.lnOptions);
    	lnShop = (LinearLayout)v.findViewById(R.id.lnShop);
    	lnHelp = (LinearLayout)v.findViewById(R.id.lnHelp);
    	lnRemoveAds = (LinearLayout)v.findViewById(R.id.lnRemoveAds);
    	lnAbyss = (LinearLayout)v.findViewById(R.id.lnAbyss);
    	lnCityList = (LinearLayout)v.findViewById(R.id.lnCityList);
    	lnTopPhotos = (LinearLayout)v.findViewById(R.id.lnTopPhotos);
    	lnComments = (LinearLayout)v.findViewById(R.id.lnComments);
      	   	
    	rlMenu = (RelativeLayout)v.findViewById(R.id.lnMenu);
    	lnAuth = (LinearLayout)v.findViewById(R.id.lnAuth);
    	rlProfile = (LinearLayout)v.findViewById(R.id.rlProfile);
    	
    	// Requires the activity's content view to exist already, which holds once the activity has
    	// set its layout before the menu fragment creates its view.
    	imgNoAuth = (ImageView) getActivity().findViewById(R.id.imgNoAuth);
    	
    	tvUserLogin.setOnClickListener(this);
    	tvMain.setOnClickListener(this);
    	btAuth.setOnClickListener(this);
    	lnShare.setOnClickListener(this);
    	lnFeedBack.setOnClickListener(this);
    	lnRating.setOnClickListener(this);
    	lnGetPro.setOnClickListener(this);
    	lnProfileEdit.setOnClickListener(this);
    	lnMyProfile.setOnClickListener(this);
    	lnMyAnswer.setOnClickListener(this);
    	lnLogout.setOnClickListener(this);
    	lnOptions.setOnClickListener(this);
    	lnShop.setOnClickListener(this);    	
    	lnHelp.setOnClickListener(this);
    	lnRemoveAds.setOnClickListener(this);
    	lnAbyss.setOnClickListener(this);
    	lnCityList.setOnClickListener(this);
    	lnTopPhotos.setOnClickListener(this);
    	lnComments.setOnClickListener(this);
    	imgNoAuth.setOnClickListener(this);
    	
    	// Helper and options must exist before checkLogin below, which reads both.
    	helper = new Helper(getActivity());
    	
    	options = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	// The label reads the menu_version string plus this package's versionName; if the lookup
    	// fails, the trace is printed and the label keeps its layout text.
    	try {
			tvVersion.setText(
					getResources().getString(R.string.menu_version)
					+" "
					+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName
					);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	
    	checkLogin();
    	    	
    	// Applies the Roboto-Light font through Helper to the views under the menu container.
    	helper.setFonts(rlMenu, "Roboto-Light");
    	
    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    	// Decodes the background at reduced resolution so the large menu image uses less memory.
    	bmOptions.inSampleSize = 3;
    	ImageView imgBg = (ImageView)v.findViewById(R.id.imgBg);
    	// The drawable is found by the name bg_menu at runtime rather than through a generated R
    	// constant.
    	imgBg.setImageBitmap(BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("bg_menu", "drawable", getActivity().getPackageName()),bmOptions));
   	
    	return v;
    }

    
    /**
     * Shows one of two opposite view groups. When authorised, the profile rows and separators are
     * shown and the sign-in row is hidden; otherwise the reverse. Repeated calls are harmless,
     * which lets onCreateView, onResume and logout all call it. The auth decision comes from
     * helper.isAuth, not from the strings read here.
     */
    public void checkLogin() {
    	
    	user_login = options.getString("user_login", "");
		user_password = options.getString("user_password", "");
		
		if (!helper.isAuth()) {
			
			rlProfile.setVisibility(View.GONE);
			lnMyProfile.setVisibility(View.GONE);
			lnMyAnswer.setVisibility(View.GONE);
			lnProfileEdit.setVisibility(View.GONE);
			lnLogout.setVisibility(View.GONE);
			
			tvLine1.setVisibility(View.GONE);
			tvLine2.setVisibility(View.GONE);
			tvLine3.setVisibility(View.GONE);
			tvLine3a.setVisibility(View.GONE);
			
			lnAuth.setVisibility(View.VISIBLE);
			
			// not authorized
			imgNoAuth.setVisibility(View.VISIBLE);
			
		} else {
			
			// Only the authorised branch fills in the login text and loads the photo.
			tvUserLogin.setText(user_login);
			get_photo_profile();
			
			rlProfile.setVisibility(View.VISIBLE);
			lnMyProfile.setVisibility(View.VISIBLE);
			lnMyAnswer.setVisibility(View.VISIBLE);
			lnProfileEdit.setVisibility(View.VISIBLE);
			lnLogout.setVisibility(View.VISIBLE);
			
			tvLine1.setVisibility(View.VISIBLE);
			tvLine2.setVisibility(View.VISIBLE);
			tvLine3.setVisibility(View.VISIBLE);
			tvLine3a.setVisibility(View.VISIBLE);
			
			lnAuth.setVisibility(View.GONE);
			
			// authorized
			imgNoAuth.setVisibility(View.GONE);
		}
    }
    
    @Override 
    public void onResume () {
    	// The login view is refreshed every time the fragment resumes. Once shop_disable_ads is
    	// true the remove-ads row and its separator are hidden, and no branch here makes them
    	// visible again.
    	super.onResume();
    	
    	checkLogin();
    
    	// check shop item
    	if (options.getBoolean("shop_disable_ads",false)) {
    		lnRemoveAds.setVisibility(View.GONE);
    		lineRemoveAds.setVisibility(View.GONE);
    	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

	/**
	 * Does nothing if the fragment is detached or the host is not a MainActivity, so the swap
	 * never throws a ClassCastException.
	 */
	private void switchFragment(Fragment fragment) {
		
		if (getActivity() == null)
		    return;
		
		if (getActivity() instanceof MainActivity) {
			
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchContent(fragment);
		}
	}

	@Override
	public void onClick(View v) {
		
		// Every tap first frees the activity's orientation lock, before any navigation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		// Only tvMain sets newContent; every other case starts an activity itself.
		Fragment newContent = null;		
		int user_id = 0;
		Intent goIntent = null;
		switch (v.getId()) {
		
		// Requests is driven by a location extra ("comment", "city_list", "my_like_comment") and a
		// request_id string, which is "-1" for the general lists.
		case R.id.lnComments:
			goIntent = new Intent(getActivity(), Requests.class);
			goIntent.putExtra("location", "comment");
			goIntent.putExtra("request_id", "-1");
			startActivity(goIntent);
			break;
			
		case R.id.btAuth:
			
			goIntent = new Intent(getActivity(), UserAuthorization.class);
			startActivity(goIntent);
			
		break;
			
		case R.id.tvMain:
			
			newContent = new Main();
			
			break;
			
		case R.id.lnRemoveAds:
	    	goIntent = new Intent(getActivity(), Shop.class);
	    	goIntent.putExtra("shop_name", "disable_ads");
			startActivity(goIntent);
			break;
			
		case R.id.lnMyProfile:
			
			// A user_id of 0 is the default when no id is stored, for example after logout removes
			// it, and then the tap does nothing.
			user_id = options.getInt("user_id", 0);
			
			if (user_id != 0) {
				goIntent = new Intent(getActivity(), ProfileInfo.class);
				goIntent.putExtra("user_id", user_id);
				startActivity(goIntent);
			}
			
			break;
			
		case R.id.lnMyAnswer:
		    	
				user_id = options.getInt("user_id", 0);
				
				if (user_id != 0) {
					goIntent = new Intent(getActivity(), Requests.class);
					goIntent.putExtra("location", "my_like_comment");

					// The id is sent as text, so 42 becomes "42", matching the String form of
					// request_id used by the other Requests launches.
					goIntent.putExtra("request_id", ""+user_id);
					startActivity(goIntent);
				}
				
				break;
			
		case R.id.lnProfileEdit:
			
			goIntent = new Intent(getActivity(), UserProfile.class);
			startActivityForResult(goIntent, PROFILE_EDIT_RESULT);
			
		break;
			
		case R.id.lnLogout:
			
			// RESET SETTINGS
			options.edit().putString("user_email", "").commit();
			// Each key is committed in its own synchronous edit. user_id is removed rather than
			// zeroed, and later getInt calls then fall back to their default of 0.
			options.edit().putString("user_login", "").commit();
			options.edit().putString("user_password", "").commit();
			options.edit().remove("user_id").commit();
			options.edit().putInt("project_start", 0).commit();
			
			// Same path that get_photo_profile reads, so the deleted file is exactly the cached
			// avatar. checkLogin then hides the profile rows.
			String base = getActivity().getFilesDir().getAbsolutePath() + "/profile/";
			String patch_profile = base + "profile.jpg";
			File Photo = new File(patch_profile);
			if (Photo.exists())
				Photo.delete();
			
			// hide profile
			checkLogin();
			
		break;
		
		case R.id.lnTopPhotos:
			
			// OtherCity gets a display name from resources and a negative city_id: -1 here for top
			// photos and -2 for the abyss list.
			goIntent = new Intent(getActivity(), OtherCity.class);
			goIntent.putExtra("city_name", getResources().getString(R.string.menu_top_photos));
			goIntent.putExtra("city_id", -1);
			startActivity(goIntent);
			
			break;
			
		case R.id.lnCityList:
	    	
			goIntent = new Intent(getActivity(), Requests.class);
			goIntent.putExtra("location", "city_list");
			goIntent.putExtra("request_id", "-1");
			startActivity(goIntent);
			break;
			
		case R.id.lnAbyss:
			
			goIntent = new Intent(getActivity(), OtherCity.class);
			goIntent.putExtra("city_name", getResources().getString(R.string.menu_abyss));
			goIntent.putExtra("city_id", -2);
			startActivity(goIntent);
			
			break;
			
		case R.id.lnShop:
			
			goIntent = new Intent(getActivity(), Shop.class);
			startActivity(goIntent);
			
		break;
			
		case R.id.lnOptions:
			
			goIntent = new Intent(getActivity(), Options.class);
			startActivity(goIntent);
			
		break;
			
		case R.id.lnGetPro:
			
			// The target package id is this package name with "PRO" appended. If no app handles
			// the market scheme, the catch opens the web store page for the same id.
			Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName() + "PRO");
			goIntent = new Intent(Intent.ACTION_VIEW, uri);
		    
			try {
			    startActivity(goIntent);
			} catch (ActivityNotFoundException e) {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName() +"PRO")));
			}
		break;
			
		case R.id.lnShare:	
			
			// Started for result under REQUEST_SHARE so onActivityResult can record that the app
			// was shared.
			Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));
		    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message)+ " https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
		    sendIntent.setType("text/plain");
			startActivityForResult(sendIntent, REQUEST_SHARE);

		break;
			
		case R.id.lnRating:
			
			// Reuses the uri variable declared in the lnGetPro case, which stays in scope across
			// the switch block; this opens the store page for this app itself.
			uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		    goIntent = new Intent(Intent.ACTION_VIEW, uri);
		    
			try {
			    startActivity(goIntent);
			} catch (ActivityNotFoundException e) {
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
			}
		break;
			
		case R.id.lnFeedBack:
			
			// The mail body is pre-filled with a login label, the current user_login and a message
			// label, and sent through a chooser.
			Intent intentMail = new Intent(Intent.ACTION_SENDTO);
			intentMail.setType("text/plain");		
			intentMail.setData(Uri.parse("mailto:feedback@mail.example"));
			intentMail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedBack_title));
			intentMail.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.feedBack_body_login)+": " + user_login+"\n"+ getResources().getString(R.string.feedBack_body_message)+ ":\n");
			startActivity(Intent.createChooser(intentMail, "Send Email"));
					
		break;
			
		case R.id.lnHelp:
			
			goIntent = new Intent(getActivity(), Help.class);
			startActivity(goIntent);
			
		break;
		
		case R.id.imgNoAuth: 
			
			goIntent=new Intent(getActivity(), UserAuthorization.class);
			startActivity(goIntent);
			
		break;
		}
			
		// Runs only after the switch, so a fragment swap happens solely for tvMain.
		if (newContent != null)
		switchFragment(newContent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    // resultCode is not consulted, so any return carrying REQUEST_SHARE sets the shared flag
	    // and shows the success toast.
	    switch (requestCode) {
	    case REQUEST_SHARE:		    	
	    	options.edit().putBoolean("shared", true).commit();
	    	helper.showToast(R.string.shared_success);
	    	break;
	    }	
	 }
	
	/**
	 * Loads the cached avatar through Helper from the app's files directory under
	 * profile/profile.jpg, and falls back to the bundled profile drawable when that returns null.
	 */
	private void get_photo_profile() {
		
		//LOAD PROFILE
		String base = getActivity().getFilesDir().getAbsolutePath() + "/profile/";
		String patch_profile = base + "profile.jpg";
		
		Bitmap profile = helper.getProfilePhoto(patch_profile);

		if (profile != null)
			imgProfile.setImageBitmap(profile);
		else
			imgProfile.setImageResource(R.drawable.profile);
	}
}
