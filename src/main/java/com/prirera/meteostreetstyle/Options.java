/*
 * Settings screen for temperature and wind units, four notification toggles, an email notification
 * toggle and clearing the image cache. Every toggle writes its new value to the shared preferences
 * at once with commit, and the switch images are redrawn from the current field values. onCreate
 * reads the stored units, defaulting them by country, then getOptions fills the toggles and the
 * cache size label; getOptions runs again after the cache is erased.
 */
package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.StorageUtils;

public class Options extends AdFragmentActivity implements View.OnClickListener {

    Helper helper;
    HelperRequest request;
    SharedPreferences options;
    InputMethodManager imm;
    ImageView imgArrow;
    ImageView imgTemperature,imgWindSpeed;
    ImageView imgNotification1,imgNotification2,imgNotification3,imgNotification4,imgEmailNotification1;
    LinearLayout lnEmailNotification1,lnCache,lnAllOptions;
    /**
     * Device id from the telephony service, or an empty string when it returns null.
     */
    String imai ="";
    TextView tvCacheDelete,tvCahceSize,tvEmailNotificationText;
    String temperature_measure,wind_speed_measure;
    String dir_cache ="";
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.options);
        helper = new Helper(this);
        request = new HelperRequest(getBaseContext());
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.title_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        imgArrow =(ImageView) findViewById(R.id.imgArrow);
        imgArrow.setOnClickListener(this);
        ImageView imgHome =(ImageView) findViewById(R.id.imgHome);
        imgHome.setVisibility(View.INVISIBLE);
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        imai = telephonyManager.getDeviceId()==null?"":telephonyManager.getDeviceId();
        // Opens the preferences file by name with multi-process mode, so values written by other
        // processes are reloaded.
        options = getApplicationContext().getSharedPreferences("com.prirera.meteostreetstyle_preferences", MODE_MULTI_PROCESS|MODE_PRIVATE);
        lnCache=(LinearLayout) findViewById(R.id.lnCache);
        lnAllOptions =(LinearLayout) findViewById(R.id.lnAllProfile);
        imgTemperature = (ImageView) findViewById(R.id.imgTemperature);
        imgWindSpeed = (ImageView) findViewById(R.id.imgWindSpeed);
        imgNotification1 = (ImageView) findViewById(R.id.imgNotification1);
        imgNotification2 = (ImageView) findViewById(R.id.imgNotification2);
        imgNotification3 = (ImageView) findViewById(R.id.imgNotification3);
        imgNotification4 = (ImageView) findViewById(R.id.imgNotification4);
        imgEmailNotification1 = (ImageView) findViewById(R.id.imgEmailNotification1);
        tvCacheDelete = (TextView) findViewById(R.id.tvCacheDelete);
        tvCahceSize  = (TextView) findViewById(R.id.tvCahceSize);
        tvEmailNotificationText =(TextView) findViewById(R.id.tvEmailNotificationText);
        lnEmailNotification1 = (LinearLayout) findViewById(R.id.lnEmailNotification1);
        lnCache.setOnClickListener(this);
        imgTemperature.setOnClickListener(this);
        imgWindSpeed.setOnClickListener(this);
        imgNotification1.setOnClickListener(this);
        imgNotification2.setOnClickListener(this);
        imgNotification3.setOnClickListener(this);
        imgNotification4.setOnClickListener(this);
        imgEmailNotification1.setOnClickListener(this);
        // With no stored unit, a country_shortname of "US" gives "F" and "mph"; any other value,
        // including none, gives "C" and "kmh".
        temperature_measure = options.getString("temperature_measure",options.getString("country_shortname","").equals("US")?"F":"C");
        wind_speed_measure = options.getString("wind_speed_measure",options.getString("country_shortname","").equals("US")?"mph":"kmh");
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("");
        dialog.setMessage("Deleting cache...");
        // The image loader's disk cache folder (HelperPhotos), with a trailing slash.
        dir_cache=StorageUtils.getCacheDirectory(this).getAbsolutePath()+"/";
        getOptions();
        setTemperature();
        setWindSpeed();
        helper.setFonts(lnAllOptions, "Roboto-Light");
        helper.checkVersion();

    }

    /**
     * Each time the screen leaves the foreground, get_position_count is reset to 0.
     */
    public void onPause() {
        super.onPause();
        options.edit().putInt("get_position_count",0).commit();
    }

    public void onResume(){
        super.onResume();

    }

    /**
     * Notification toggles default to on when never saved. A cache size of 0 shows "empty" in
     * gray; anything else shows the size in parentheses with "Mb". When no user_login is stored,
     * the email notification row and its text are hidden.
     */
    private void getOptions(){
        imgNotification1.setActivated(options.getBoolean("notification1", true));
        imgNotification2.setActivated(options.getBoolean("notification2", true));
        imgNotification3.setActivated(options.getBoolean("notification3", true));
        imgNotification4.setActivated(options.getBoolean("notification4", true));
        imgEmailNotification1.setActivated(options.getBoolean("email_notification1", true));
        Log.d("TWD",""+options.getBoolean("email_notification1", false));
        float size_dir=helper.sizeDir(dir_cache);
        if(size_dir==0){
            tvCahceSize.setText("empty");
            tvCacheDelete.setTextColor(getResources().getColor(R.color.gray_weather));
        }else{
            tvCahceSize.setText("("+size_dir+" Mb)");
            tvCacheDelete.setTextColor(getResources().getColor(R.color.black));
        }
        if(options.getString("user_login","").equals("")){
            tvEmailNotificationText.setVisibility(View.GONE);
            lnEmailNotification1.setVisibility(View.GONE);
        }
    }
    /**
     * Any value other than "C" shows the right-hand switch. The value is saved every time, so the
     * first opening stores the default unit.
     */
    private void setTemperature(){
        if(temperature_measure.equals("C")){
            imgTemperature.setImageResource(R.drawable.switch_left);
        }else{
            imgTemperature.setImageResource(R.drawable.switch_right);
        }
        options.edit().putString("temperature_measure",temperature_measure).commit();
    }

    /**
     * Any value other than "mph" shows the left-hand switch, and the current value is saved.
     */
    private void setWindSpeed(){
        if(!wind_speed_measure.equals("mph")){
            imgWindSpeed.setImageResource(R.drawable.switch_left);
        }else{
            imgWindSpeed.setImageResource(R.drawable.switch_right);
        }
        options.edit().putString("wind_speed_measure",wind_speed_measure).commit();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgTemperature:
                // The unit flips between two values; anything other than "C" becomes "C".
                if(temperature_measure.equals("C")){
                    temperature_measure="F";
                }else{
                    temperature_measure="C";
                }
                setTemperature();
                break;
            case R.id.imgWindSpeed:
                // Anything other than "mph" becomes "mph", so an unknown stored value turns into
                // "mph" on the first tap.
                if(wind_speed_measure.equals("mph")){
                    wind_speed_measure="kmh";
                }else{
                    wind_speed_measure="mph";
                }
                setWindSpeed();
                break;
            case R.id.imgNotification1:
                // The activated state is flipped first and then read back, so the saved boolean
                // matches what the switch now shows.
                imgNotification1.setActivated(imgNotification1.isActivated()?false:true);
                options.edit().putBoolean("notification1",imgNotification1.isActivated()).commit();
                break;
            case R.id.imgNotification2:
                imgNotification2.setActivated(imgNotification2.isActivated()?false:true);
                options.edit().putBoolean("notification2",imgNotification2.isActivated()).commit();
                break;
            case R.id.imgNotification3:
                imgNotification3.setActivated(imgNotification3.isActivated()?false:true);
                options.edit().putBoolean("notification3",imgNotification3.isActivated()).commit();
                break;
            case R.id.imgNotification4:
                imgNotification4.setActivated(imgNotification4.isActivated()?false:true);
                options.edit().putBoolean("notification4",imgNotification4.isActivated()).commit();
                break;
            case R.id.lnCache:
                // The erase runs on a worker thread while the dialog shows. Back on the UI thread
                // the dialog is dismissed and getOptions refreshes the size label.
                dialog.show();
                new Thread(new Runnable() {
                    public void run() {
                        helper.eraseDir(dir_cache,false);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                                getOptions();
                            }
                        });
                    }
                }).start();
                break;
            case R.id.imgEmailNotification1:
                imgEmailNotification1.setActivated(imgEmailNotification1.isActivated()?false:true);
                options.edit().putBoolean("email_notification1",imgEmailNotification1.isActivated()).commit();
                // Each tap also sets update_email_notification1 to true, alongside the new toggle
                // value.
                options.edit().putBoolean("update_email_notification1",true).commit();
                break;
            case R.id.imgArrow:
                finish();
                break;
        }

    }
}
