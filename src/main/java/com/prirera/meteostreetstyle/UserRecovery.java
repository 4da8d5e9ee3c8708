/*
 * Requests a password recovery for a login or email entered by the user. The button handler checks
 * the network and non-empty input, runs the blocking GET on a new thread and posts the result
 * handling to a Handler on the UI thread. On status OK it returns RESULT_OK with the entered text
 * under "user_email" and closes; error 30 shows nothing, and other errors or malformed JSON show a
 * generic toast.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRecovery extends Activity implements View.OnClickListener 
{	
	String user_login;
	String email;
	RelativeLayout rlRecovery;
	LinearLayout lnEnter;
	LinearLayout btRecovery;
	EditText etPassword;
	EditText etLogin;
	TextView tvEdit;
	TextView tvLogo;
	SharedPreferences options;
	Helper helper;
	HelperRequest request;
    Thread myThread;
    Thread myThread_file;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    this.setContentView(R.layout.user_recovery);
	    
		// Set after super.onCreate here; violations are only logged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		
		// Obtain the shared Tracker instance.
		MSS application = (MSS) getApplication();
		application.getTracker(MSS.TrackerName.APP_TRACKER);
		
		request = new HelperRequest(this);
		
	    options = PreferenceManager.getDefaultSharedPreferences(this);
	    helper  = new Helper(this);
	    
		// Hide action bar
		ActionBar actionBar = this.getActionBar();
		// The screen runs without an action bar.
		actionBar.hide();
		
		//Links to components
		tvLogo	      	= (TextView)findViewById(R.id.tvLogo);
		rlRecovery 	    = (RelativeLayout) findViewById(R.id.rlRecovery);
		lnEnter			= (LinearLayout) findViewById(R.id.lnEnter);
		btRecovery      = (LinearLayout)findViewById(R.id.btRecovery);
		etLogin	    	= (EditText)findViewById(R.id.etLogin);
		
		//OnClickListenner for buttons
		btRecovery.setOnClickListener(this);
		
		//downsample the background image
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Shrinks the background image when it is decoded, lowering its memory use.
		options.inSampleSize = 3;
		
		//get drawable as resource
		ImageView imgBg = (ImageView) findViewById(R.id.imgBg);
		// The drawable is looked up by the name "bg_menu" at run time instead of through an R
		// constant.
		imgBg.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), this.getResources().getIdentifier("bg_menu", "drawable", this.getPackageName()), options));
		
		//set fonts
		helper.setFonts(rlRecovery, "Roboto-Light");
		// Roboto-Medium is set for the button and logo after the layout-wide Roboto-Light call.
		helper.setFonts(btRecovery, "Roboto-Medium");
		helper.setFonts(tvLogo, "Roboto-Medium");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{	
			case R.id.btRecovery:
				if(request.isNetworkAvailable())
		     	{
			     	if(!etLogin.getText().toString().equals(""))
			     	{
						// Created on the UI thread so the posted result handling runs there.
						Handler myHandler = new Handler();  // Хендлер потока

					    myThread = new Thread(new Runnable()
					    {		       
					        public void run()
					        {              // Действия потока
					        	// The input is URL-encoded and sent as the email parameter
					        	// whatever it contains.
					        	String url = "/password_recovery/?email=" + HelperRequest.encode(etLogin.getText().toString());
					        	final String result = request.infoGet(url);
					        	myHandler.post(new Runnable() 
					        	{					            
						            public void run()
						            {      // Действия с GUI
										// Logs the raw response under the tag "TWD".
										Log.d("TWD", result);
				     					try 
				     					{
				     						JSONObject json_data = new JSONObject(result);	
				     						
				     						if(json_data.getString("status").equals("OK")) 
				     						{
				     							Toast.makeText(getBaseContext(), R.string.recovery_send_success , Toast.LENGTH_LONG).show();
				     							Intent intent = new Intent();
				     							// The entered text goes back to the caller with
				     							// RESULT_OK before the activity finishes.
				     							intent.putExtra("user_email", etLogin.getText().toString());
				     							setResult(RESULT_OK, intent);
				     							finish();
				     						} 
				     						else 
				     						{
				     							int error = json_data.getInt("error_num");
				     							switch(error) 
				     							{
				     								// Error 30 shows no message and the screen stays
				     								// open.
				     								case 30:
				     								break;
				     								default:
				     									Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
				     								break;
				     							}
				     							
				     						}
				     					} 
				     					catch (JSONException e) 
				     					{
				     						// Logs the parse error message before the generic
				     						// toast.
				     						Log.d("TWD", e.getMessage());
				     						Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
				     					}
						            }
					        	});
					        }
					    });
					    myThread.start();  // запускаем
			     	}
			     	else
		         	{
		         		// Empty input is rejected before any request.
		         		Toast.makeText(this, R.string.only_all_input, Toast.LENGTH_LONG).show();
		         	}
			    } 
				else 
				{
		         	Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
		        }
	     	break;
			
			default:
			break;
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Analytics start and stop follow onStart and onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
