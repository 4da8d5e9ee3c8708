/*
 * Shows and edits the signed-in user's profile. On creation it fetches login, name, email and,
 * when needed, the photo from the server in an AsyncTask, and caches the photo as profile.jpg in a
 * profile directory under the app's files directory. The photo is edited through a context menu:
 * taking or picking a picture launches UserPhotoCrop and reads the result back from temp.jpg in
 * that directory, while delete and rotate act on the in-memory bitmap. The bitmap bm and the flag
 * profile_image_edit are the state shared between these steps and the save button. Saving and
 * password changes run on plain threads and post their results to a Handler on the UI thread.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends Activity implements View.OnClickListener
{
    ImageView imgUserPhoto;
    ImageView imgArrow;
    Button btOk;
    Button btChangePassword;
    EditText etName;
    EditText etPassword1;
    EditText etPassword2;
    EditText etPasswordOld;
    TextView tvLogin;
    TextView tvEditPhoto;
    TextView tvEmail;
    LinearLayout lnAllProfile;
    SharedPreferences options;
	Helper helper;
	HelperRequest request;
	InputMethodManager imm;
	/**
	 * Cached photo file, assigned in onCreate only when the network check passes; the save thread
	 * builds its own local File for the same path.
	 */
	File Photo;
	/**
	 * Current photo in memory; null means no photo. It decides which context menu items appear and
	 * what the save button uploads.
	 */
	Bitmap bm = null;
	/**
	 * Profile directory path with a trailing slash, so file names are simply appended to it.
	 */
	String base;
    /**
     * Starts at 0 and is set to 1 by delete, rotate or a new picture; only then does the save
     * button send photo data.
     */
    int profile_image_edit = 0;
	/**
	 * Loading dialog, shown while the profile is fetched.
	 */
	ProgressDialog dialog;
    
	//Unique values for header menu on context menu
	final int REQUEST_CODE_GET_PHOTO 		= 1;
	/**
	 * Camera and gallery both launch with REQUEST_CODE_GET_PHOTO, and onActivityResult handles
	 * only that code.
	 */
	final int REQUEST_CODE_GET_PHOTO_GALERY = 2;
	
    /**
     * Context menu item ids; DELETE and the two ROTATE items are added only while bm is non-null.
     */
    final int MENU_PHOTO 					= 1;
    final int MENU_GALERY 					= 2;
    final int MENU_DELETE 					= 3;
    final int MENU_ROTATE_LEFT 				= 4;
    final int MENU_ROTATE_RIGHT	 			= 5;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Violations of disk or network access on the main thread are only logged (penaltyLog),
		// not fatal; the policy is set before super.onCreate.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.user_profile);
		
		// Obtain the shared Tracker instance.
		MSS application = (MSS) getApplication();
		// The returned tracker is not kept here.
		application.getTracker(MSS.TrackerName.APP_TRACKER);
		
		helper  = new Helper(this);
		request = new HelperRequest(this.getBaseContext());
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		ActionBar actionBar = this.getActionBar();
		// The custom title_bar layout replaces the default action bar content; DISPLAY_SHOW_CUSTOM
		// as the sole display option also drops the title and home icon.
		actionBar.setCustomView(R.layout.title_bar);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		this.imgArrow = (ImageView)findViewById(R.id.imgArrow);
		this.imgArrow.setOnClickListener(this);
		ImageView imgHome = (ImageView)findViewById(R.id.imgHome);
		// The home icon of the title bar is hidden on this screen, leaving only the back arrow.
		imgHome.setVisibility(View.INVISIBLE);
		
		lnAllProfile        = (LinearLayout) findViewById(R.id.lnAllProfile);
		btOk           		= (Button)findViewById(R.id.btOk);
		btChangePassword    = (Button)findViewById(R.id.btChangePassword);
		imgUserPhoto 		= (ImageView) findViewById(R.id.imgUserPhoto);
        tvLogin        		= (TextView) findViewById(R.id.tvLogin);
        tvEditPhoto    		= (TextView) findViewById(R.id.tvEditPhoto);
        tvEmail     		= (TextView) findViewById(R.id.tvEmail);
		etName              = (EditText) findViewById(R.id.etName);
		etPasswordOld       = (EditText) findViewById(R.id.etPasswordOld);
		etPassword1         = (EditText) findViewById(R.id.etPassword1);
		etPassword2         = (EditText) findViewById(R.id.etPassword2);

		btOk.setOnClickListener(this);
		btChangePassword.setOnClickListener(this);
		imgUserPhoto.setOnClickListener(this);
		tvEditPhoto.setOnClickListener(this);

		// Default shared preferences supply user_id, user_login and user_password, and receive the
		// new password after a change.
		options = PreferenceManager.getDefaultSharedPreferences(this);

		//set fonts
		helper.setFonts(lnAllProfile, "Roboto-Light");
		
		// Initialize a new ProgressDialog instance
        dialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so only onPostExecute hides it.
        dialog.setCancelable(false);
        dialog.setTitle("");	
		
        // get user profile data if internet available
		if(request.isNetworkAvailable()) 
     	{
            // Missing user_id falls back to 0 and is sent as the text "0".
            String user_id = options.getInt("user_id", 0) + "";
            
            //Создание директории для профиля
            base = this.getFilesDir().getAbsolutePath() + "/profile/";
            File saveDir = new File(base) ;
            // mkdirs also creates missing parent directories; its result is not checked.
            if (!saveDir.exists())
                saveDir.mkdirs();
            
            //получение реального расположения фото
            Photo = new File(base + "profile.jpg"); 
            
            // The cached file size is sent so the server can compare it; with no cache it is 0 and
            // get_photo=1 is added. Example: user 7 with a 52000-byte cache gives
            // "/profile_get/?user_id=7&photo_size=52000", without one
            // "/profile_get/?user_id=7&photo_size=0&get_photo=1".
            long photo_size = 0;
            if(Photo.exists())
            	photo_size = Photo.length();

            String url = "/profile_get/?user_id=" + user_id + "&photo_size=" + photo_size;
            
            if(!Photo.exists())
            	url += "&get_photo=1";
            
     		// onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker
     		// thread, so the blocking request stays off the UI thread.
     		new AsyncTask<String, Void, String>() {
     	        @Override
     	        protected void onPreExecute() {
     	            // display the dialog
     	        	dialog.setMessage(getResources().getString(R.string.load_information));
     	            dialog.show();
     	        }
     	        
     	        @Override
     	        protected void onPostExecute(String result)
     	        {
     	            super.onPostExecute(result);
     	           
     	            try 
     	            {
     	            	// A result that is not valid JSON throws JSONException, handled below with
     	            	// a generic toast and hiding the dialog.
     	            	JSONObject json_data = new JSONObject(result);
     	            	String status = json_data.getString("status");
     	            	
     	            	// Statuses other than OK and ERROR change nothing except hiding the
     	            	// dialog.
     	            	if (status.equals("OK"))
                        {
     	            		JSONObject json_result = json_data.getJSONObject("result");
     	            		
                        	tvLogin.setText(json_result.getString("login"));
                        	etName.setText(json_result.getString("name"));
                        	tvEmail.setText(json_result.getString("email"));
                            
                            //Вложения фото не было
                            if(Photo.exists() && json_result.getString("data_profile").equals(""))
                            {
                            	bm = BitmapFactory.decodeFile(base + "profile.jpg");

                            	imgUserPhoto.setImageBitmap(helper.getProfilePhoto(bm));
                            }
                            else if(!json_result.getString("data_profile").equals(""))// создание файла с фотографией										
                           	{
                            	// This local options hides the SharedPreferences field inside this
                            	// block; inSampleSize 1 decodes at full size.
                            	BitmapFactory.Options options = new BitmapFactory.Options();
                            	options.inSampleSize = 1;
                            	byte[] photo = Base64.decode(json_result.getString("data_profile"), Base64.DEFAULT);
                            	bm = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                            	// The Base64 text itself is passed on, so the cache is written
                            	// from the same server data that was just decoded.
                            	helper.WriteProfilePhoto(json_result.getString("data_profile"));
                            	imgUserPhoto.setImageBitmap(helper.getProfilePhoto(bm));
                           	}
                            else
                           	{
                                imgUserPhoto.setImageResource(R.drawable.profile);
                           	}
                        }
                        else if (status.equals("ERROR"))
                        {
                            int error_num = json_data.getInt("error_num");
                            // The server's error number is appended to the generic message, e.g.
                            // "... #12".
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error) + " #" + error_num, Toast.LENGTH_LONG).show();
                        }
     	            	
     	            	// Reached for OK, ERROR and any other status.
     	            	dialog.hide();
     	            
     	            } catch (JSONException e) {
     	                e.printStackTrace();
     	                Toast.makeText(getBaseContext(), R.string.errors_common_error, Toast.LENGTH_LONG).show();
     	                dialog.hide();
     	            }
     	        }
     	 
     			@Override
     			protected String doInBackground(String... params)
     			{
     				// get the string from params, which is an array
     		        String url = params[0];
     		 
     		        // The URL is relative; request.infoGet supplies the rest and returns the
     		        // response body.
     		        return request.infoGet(url);
     			}
     		
     		}.execute(url);
     	} else {
            Toast.makeText(this, R.string.no_internet,  
                    Toast.LENGTH_LONG).show();
            
            finish();
        }
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.btOk:
				// Closes the keyboard before the save starts.
				imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
				if(request.isNetworkAvailable())
		     	{
					// Created on the UI thread, so runnables posted to it from the worker run on
					// the UI thread.
					Handler myHandler = new Handler();  // Хендлер потока		    
				    Thread myThread = new Thread(new Runnable(){		       
				        public void run(){              // Действия потока
					            	// Credentials come from preferences, defaulting to empty
					            	// strings.
					            	String user_login = options.getString("user_login", "");
					                String user_password = options.getString("user_password", "");
                        			String data_photo = "";
                        			
				                	// Unless the photo was edited, data_photo stays "" and only
				                	// the name is updated.
				                	if(profile_image_edit == 1)
                                    {              		
                                    	String base = getFilesDir().getAbsolutePath() + "/profile/";

                        				File Photo = new File(base + "profile.jpg"); 
                        				
                                        // A cleared photo deletes the local cache and sends the
                                        // literal text "null" as data.
                                        if(bm == null)
                                        {
                                        	if(Photo.exists())
                                        		Photo.delete();
                                        	data_photo = "null";
                                        }
                                        else
                                        {
                        					// Scaled to exactly 400x400 with no filtering,
                        					// whatever the aspect ratio; bm is replaced, so later
                        					// rotations use the scaled copy.
                        					bm = Bitmap.createScaledBitmap(bm, 400, 400, false);
                        					// В поток битов
                        					ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        					// JPEG at quality 100, then Base64 text for the "data"
                        					// form field.
                        					bm.compress(Bitmap.CompressFormat.JPEG, 100, stream); 
                        					byte[] imageData = stream.toByteArray(); 
        
                        					data_photo = Base64.encodeToString(imageData, Base64.DEFAULT);
                        					
                        					try 
                        					{                      									
                        						// The cache is rewritten from the same bitmap, so
                        						// the next onCreate reports a matching photo_size;
                        						// write errors are only printed and the upload still
                        						// goes ahead.
                        						if(Photo.exists())
                        							Photo.delete();
                        						
                        						FileOutputStream os = new FileOutputStream(base + "profile.jpg");
                        						bm.compress(Bitmap.CompressFormat.JPEG, 100, os); 
                        						os.flush();
                        						os.close();																		
                        					}
                        					catch (FileNotFoundException e) 
                        					{
                        						e.printStackTrace();
                        					} 
                        					catch (IOException e) 
                        					{
                        						e.printStackTrace();
                        					}
                                        }
                        				
                                    }
				                	
					                // names and values are parallel arrays matched by index.
					                String[] names = {"data", "user_login", "user_password", "name"};
					                String[] values = {data_photo, user_login, user_password, etName.getText().toString()};
					                
					                String url = "/profile_edit/";
		            		     	// Blocking POST on the worker thread; its result is handed to
		            		     	// the UI runnable via the final local.
		            		     	final String result = request.infoPost(url, names, values);
				        	myHandler.post(new Runnable() {					            
					            public void run(){      // Действия с GUI
		            		     	try 
		                    	 	{
		                    			 JSONObject json_data = new JSONObject(result);
		                    			 String status = json_data.getString("status");
		                    			 if (status.equals("OK"))
	                                     {
		                    				// Only a toast on success; profile_image_edit keeps
		                    				// its value.
		                    				Toast.makeText(getBaseContext(), R.string.data_access, Toast.LENGTH_LONG).show();
	                                     }
	                                     else if (status.equals("ERROR"))
	                                     {
	                                         int error_num = json_data.getInt("error_num");
	                                         Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error) + " #" + error_num, Toast.LENGTH_LONG).show();
	                                     }
		                    		 }
			          				 catch (JSONException e) 
			          				 {
			          					 e.printStackTrace();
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
					Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
		     	}
			break;

			case R.id.imgArrow:
				this.finish();
			break;

			case R.id.imgUserPhoto:
			case R.id.tvEditPhoto:
				// Registering, opening and unregistering in one step means the menu opens only
				// through these taps, not by long-pressing the image.
				registerForContextMenu(imgUserPhoto);
			    openContextMenu(imgUserPhoto);
			    unregisterForContextMenu(imgUserPhoto);
			break;

			case R.id.btChangePassword:
				if(request.isNetworkAvailable())
		     	{
					// All three password fields must be non-empty and the two new entries must
					// match before any request is made.
					if(!(etPasswordOld.getText().toString().equals("") || etPassword1.getText().toString().equals("") || etPassword2.getText().toString().equals("")))
					{
						if(etPassword1.getText().toString().equals(etPassword2.getText().toString()))
						{
							Handler myHandler = new Handler();  // Хендлер потока		    
						    Thread myThread = new Thread(new Runnable(){		       
						        public void run(){              // Действия потока
						                	String user_login = options.getString("user_login", "");
						                	// Login, old and new passwords are URL-encoded into
						                	// GET parameters.
						                	String url = "/change_password/?user_login=" + HelperRequest.encode(user_login) + 
						                			     "&user_password=" + HelperRequest.encode(etPasswordOld.getText().toString()) + "&user_password_new=" + HelperRequest.encode(etPassword1.getText().toString());
						                	 
			            		     		final String result = request.infoGet(url);
						        	myHandler.post(new Runnable() {					            
							            public void run(){      // Действия с GUI
			            		     		try
	                    	        		{
	                                			JSONObject json_data = new JSONObject(result);
	                                			String status = json_data.getString("status");
	                                			if (status.equals("OK"))
		                                        {
	                                				JSONObject json_result = json_data.getJSONObject("result");
	                                				// The value returned as set_password replaces the
	                                				// stored user_password, so later profile saves send
	                                				// it.
	                                				options.edit().putString("user_password", json_result.getString("set_password")).commit();		                                				
	                                				Toast.makeText(getBaseContext(), R.string.password_access, Toast.LENGTH_LONG).show();
	                                				
	                                				etPassword1.setText("");
	                                				etPassword2.setText("");
	                                				etPasswordOld.setText("");
		                                        }
	                                			else if (status.equals("ERROR"))
					                            {
					                                int error_num = json_data.getInt("error_num");
					                                // Error 33 gets its own message; every other number
					                                // shows the generic message with the number.
					                                if(error_num == 33)
					                                	Toast.makeText(getBaseContext(), R.string.password_old_error, Toast.LENGTH_LONG).show();
					                                else
					                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.errors_common_error) + " #" + error_num, Toast.LENGTH_LONG).show();
					                            } 
	                                		}
			          						catch (JSONException e) 
			          						{
			          							e.printStackTrace();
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
							Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_LONG).show();
				     	}
					}
					else
			     	{
						Toast.makeText(this, R.string.password_empty, Toast.LENGTH_LONG).show();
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

    /**
     * The menu is built afresh each time it opens, so its items follow the current bm.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
 
        // add menu items
        menu.add(0, MENU_PHOTO, 0, R.string.make_photo);
        menu.add(0, MENU_GALERY, 0, R.string.select_from_galery);
        if(bm!=null)
        {
            menu.add(0, MENU_DELETE, 0, R.string.delete_photo);
            menu.add(0, MENU_ROTATE_LEFT, 0, R.string.turn_left);
            menu.add(0, MENU_ROTATE_RIGHT, 0, R.string.turn_right);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) 
        {
	        // Both choices start UserPhotoCrop with the same request code; only the "resource"
	        // extra, "photo" or "galery", differs.
	        case MENU_PHOTO:
	        	intent = new Intent(this, UserPhotoCrop.class);
		        intent.putExtra("resource", "photo");
		        startActivityForResult(intent, REQUEST_CODE_GET_PHOTO);
	        break;
	        
	        case MENU_GALERY:
	        	
	        	intent = new Intent(this, UserPhotoCrop.class);
	        	intent.putExtra("resource", "galery");
	        	startActivityForResult(intent, REQUEST_CODE_GET_PHOTO);
	        break;

	        case MENU_DELETE:
	        	// Clearing bm and setting the flag makes the next save delete the cache and send
	        	// "null".
	        	bm=null;
	        	profile_image_edit = 1;
	        	imgUserPhoto.setImageResource(R.drawable.profile);
        	break;
        	
        	case MENU_ROTATE_LEFT:
        	case MENU_ROTATE_RIGHT:
        		
        		// Right turns by +90 degrees, left by -90; with swapped sides a 400x300 bitmap
        		// becomes 300x400.
        		int rotate = 90;
        		if(item.getItemId() == MENU_ROTATE_LEFT)
        			rotate = -90;

        		// создаем матрицу для поворота
        		Matrix matrix = new Matrix();
        		matrix.postRotate(rotate);
        		// поворачиваем картинку
        		Bitmap tmp = bm;
        		// createBitmap builds a rotated copy with filtering on; the menu offers rotation
        		// only while bm is non-null.
        		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        		imgUserPhoto.setImageBitmap(helper.getProfilePhoto(bm));
        		
        		// The old bitmap is recycled only when it is a different object from the new one,
        		// freeing its pixels.
        		if(tmp!=null && !tmp.equals(bm))
        			tmp.recycle();
        		
        		profile_image_edit = 1;
        	break;
        		
	        default:
	        break;
        }
        
        // Returns the superclass result rather than true for handled items.
        return super.onContextItemSelected(item);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
        switch (requestCode) 
        {
		    case REQUEST_CODE_GET_PHOTO:
		      // A cancelled or failed result leaves bm and the flag untouched.
		      if (resultCode == RESULT_OK)
		      {
		  		String path = this.getFilesDir().getAbsolutePath() + "/profile/temp.jpg";
		  		
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            // inSampleSize 3 asks the decoder to load a smaller image than the file.
	            options.inSampleSize = 3;
	            bm = BitmapFactory.decodeFile(path, options);
	            imgUserPhoto.setImageBitmap(helper.getProfilePhoto(bm));
		    	// Marks the new picture for upload on the next save.
		    	profile_image_edit = 1;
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
		// Analytics start and stop are paired with onStart and onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
}
