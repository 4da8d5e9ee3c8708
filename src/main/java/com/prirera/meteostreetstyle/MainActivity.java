package com.prirera.meteostreetstyle;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prirera.meteostreetstyle.util.IabHelper;
import com.prirera.meteostreetstyle.util.IabResult;
import com.prirera.meteostreetstyle.util.Inventory;
import com.prirera.meteostreetstyle.util.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the content fragment in content_frame and SlideMenu in the behind view, which opens from
 * the right. Also starts the license check, the billing inventory query and the repeating alarm.
 */
public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener, SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener{
	private Fragment mContent;
	SlidingMenu menu;	
	boolean isMain = true;
	ImageView imgMenu;
	ImageView imgMenuClose;

    SharedPreferences options; // настройки

    HelperRequest request; // помошник обращений к серверу
    
    HelperDialog helper_dialog;

	private static final String TAG = "MAS";

    static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	
    static final int RC_REQUEST = 10001;
    IabHelper mHelper;
    /**
     * Filled by createShopItems. Each entry's "shop_name" is used as the billing SKU and in
     * preference keys.
     */
    JSONArray shop_items = new JSONArray(); // покупки, доступные для покупки
    
    List<String> additionalSkuList;
    
    /**
     * Every callback returns early while the activity is finishing. Only dontAllow changes the UI.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow( int reason) {
            if (isFinishing()) {
                // Do not update the UI if the activity is finishing;
                return;
            }

        }

        public void dontAllow( int reason ) {
            if (isFinishing()) {
                // Do not update the UI if the activity is finishing;
                return;
            }

            // Builds the dialog in onCreateDialog, which ignores the id.
            showDialog(0);

        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Do not update the UI if the activity is finishing;
                return;
            }

            String result = String.format("ERROR", errorCode);
            Toast toast = Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG);
            toast.show();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTheme(R.style.MyActionBarTheme);
		setContentView(R.layout.content_frame);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().build();
        StrictMode.setThreadPolicy(policy);

    	// Get tracker.
    	MSS mss = (MSS)getApplication();
    	mss.getTracker(MSS.TrackerName.APP_TRACKER);


        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // Construct the LicenseChecker with a Policy.
        mChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY  // Your public licensing key.
		);
     
		Helper helper = new Helper(this);
		helper_dialog = new HelperDialog();
		// Восстанавливаем фрагмент содержимого
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		// The "mContent" key must match the one used in onSaveInstanceState.
		if (mContent == null)
			mContent = new Main();
		// Подключение м макета для содержимого
        setContentView(R.layout.content_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();

		// The behind view is inflated first so that the SlideMenu transaction has menu_frame to
		// attach to.
		setBehindContentView(R.layout.menu_frame);
		// Включить ручку
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new SlideMenu()).commit();
		menu = getSlidingMenu();
		// Указываем как будет выезжать ручка.
		menu.setMode(SlidingMenu.RIGHT);
		// Указываем какая часть экрана будет открывать ручку
		// Здесь она открываться с любой части экрана
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidth(15);
		// Тень рядом с ручкой.
		menu.setShadowDrawable(R.drawable.shadow);
		// Как сильно выезжает ручка
		menu.setBehindOffset(helper.DPToPixel(50));
		// Насколько затенен основной вид
		menu.setFadeDegree(0.35f);
		// Добавляем слушателей
		menu.setOnOpenedListener(this);
		menu.setOnClosedListener(this);
		
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.title_bar);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		ImageView imgArrow = (ImageView) findViewById(R.id.imgArrow);
		imgArrow.setVisibility(View.INVISIBLE);
		ImageView imgCart = (ImageView) findViewById(R.id.imgCart);
		imgCart.setVisibility(View.VISIBLE);
		imgCart.setOnClickListener(this);
		// Exactly one of imgMenu and imgMenuClose is visible at a time, swapped by onOpened and
		// onClosed.
		imgMenu = (ImageView) findViewById(R.id.imgMenu);
		imgMenu.setVisibility(View.VISIBLE);
		imgMenuClose = (ImageView) findViewById(R.id.imgMenuClose);
		ImageView imgHome = (ImageView) findViewById(R.id.imgHome);
		imgHome.setVisibility(View.GONE);
		
		options = PreferenceManager.getDefaultSharedPreferences(this); // настройки

        request = new HelperRequest(this);
		
		imgMenu.setOnClickListener(this);
		imgMenuClose.setOnClickListener(this);

	    scheduleAlarm();
	    
	    // This must run before billingInit, because the setup listener queries additionalSkuList.
	    // The SKU order follows shop_items.
	    createShopItems(shop_items);
	    additionalSkuList = new ArrayList<String>();

	   
	    try {
	    	for (int i = 0; i < shop_items.length(); i++) {

	    		JSONObject shop_item = (JSONObject)shop_items.get(i);
		    	additionalSkuList.add(shop_item.getString("shop_name"));
	    		
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    billingInit();

	    // проверяем версию
	    helper.checkVersion();
	    
	}
	
	/**
	 * Sends the broadcast once now, then schedules the same intent about every half hour on RTC,
	 * which does not wake the device.
	 */
	public void scheduleAlarm() {
	    Intent intent = new Intent(getApplicationContext(), BootServices.class);
		sendBroadcast(intent);

	    // The fixed request code plus FLAG_UPDATE_CURRENT yields the same PendingIntent on each
	    // call, so each onCreate replaces the alarm instead of adding another.
	    PendingIntent pIntent = PendingIntent.getBroadcast(this, BootServices.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // Устанавливаем интервал в полчаса
	    long firstMillis = System.currentTimeMillis();
	    AlarmManager alarm = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
	    alarm.setInexactRepeating(AlarmManager.RTC, firstMillis,
	                AlarmManager.INTERVAL_HALF_HOUR, pIntent);
	} 
	
    private void doCheck() {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }


	@Override
	protected void onResume() {
		super.onResume();
        // Runs the license check on every resume.
        doCheck();
		// help_read = 1 означает что пользователь уже прошел инструкцию
		if (options.getBoolean("help_read", false) == false) {
	        Intent intent = new Intent(MainActivity.this, Help.class);
	        startActivity(intent);
		}
		else {
			String user_login = options.getString("user_login", "");
			String user_password = options.getString("user_password", "");
			int project_start = options.getInt("project_start", 0);
			if ((!user_login.equals("") && !user_password.equals("")) || project_start != 0) {
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Запускаем активити для Analytics
    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Останавливаем активити для Analytics
    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	// Сохранение состояния
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	// Переключение фрагментов в зависимости от выбранного пункта в ручке
	public void switchContent(Fragment fragment) {
		// Keeping mContent current lets saving, restoring and key handling see the displayed
		// fragment. showContent closes the menu.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		menu.showContent();
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// если нажата кнопка меню, то открываем или закрываем меню в зависимости
		// от того, в каком состоянии оно находится на данный момент
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (mContent instanceof Main)
				((Main) mContent).animationBigWheatherUp(); 
			menu.toggle();
			return true;
		} 
		// если же нажата клавиша Back
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back from any other fragment returns to Main. On Main, the first Back opens the
			// menu, and Back while the menu is open asks whether to quit.
			if (!(mContent instanceof Main))
			{
		        switchContent(new Main());
		        
		        return true;
			}
			else
				// если меню закрыто, то открываем
				if (!menu.isMenuShowing())
				{
					((Main) mContent).animationBigWheatherUp(); 
					menu.toggle();
					return true;
					
				}
			// если меню открыто, то спрашиваем пользователя, хочет ли он выйти
			else
				openQuitDialog();
			
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only a Main content has the big weather panel to close.
		case R.id.imgMenu: // Если нажата кнопка меню ActionBar
			if (mContent instanceof Main)
				((Main) mContent).animationBigWheatherUp(); 
			menu.toggle();
			break;
		case R.id.imgMenuClose: // Если нажата кнопка закрытия меню
			menu.toggle();
			break;
		case R.id.imgCart: // Нажата корзинка (магазин)
			Intent intent = new Intent(this, Shop.class);
			startActivity(intent);
			
			break;
		}
	}
	// меняем кнопку закрытия на кнопку меню
	@Override
	public void onClosed() {
		imgMenu.setVisibility(View.VISIBLE);
		imgMenuClose.setVisibility(View.GONE);
	}
	// меняем кнопку меню на кнопку закрытия
	@Override
	public void onOpened() {
		imgMenu.setVisibility(View.GONE);
		imgMenuClose.setVisibility(View.VISIBLE);
	}

    // спрашиваем у пользователя, хочет ли он выйти из приложения
	private void openQuitDialog() {
		AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
		quitDialog.setMessage(getResources().getString(R.string.dialog_exit));

		quitDialog.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			// если пользователь нажимает да, то выходим
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});
		// иначе остаемся на месте
		quitDialog.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		quitDialog.show();
	}
	
	/**
	 * Every button except DOWNLOAD, and cancelling, finish the activity. DOWNLOAD opens this
	 * package's store page.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        // We have only one dialog.
        return new AlertDialog.Builder(this)
                .setTitle("" )
                .setMessage("UNLICENSED" )
                .setPositiveButton("DOWNLOAD", 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                                startActivity(marketIntent);                
                            }
                        }
                )
                .setNegativeButton("QUIT", 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            MainActivity.this.finish();
                        }
                    }
                )
                .create();
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Disposed once and then cleared, so a repeated call does nothing.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
	
	static void createShopItems(JSONArray shop_items) {
		try {
			// The org.json parser accepts single-quoted names and values. disable_ads is always
			// the first item.
			shop_items.put(new JSONObject("{'name':'Убрать рекламу','price':0.99,'is_new':0,'shop_name':'disable_ads'}"));

			// добавляем темы в магазин
	    	JSONObject Themes = new JSONObject(SlideSkins.ThemeContent);
	    	// Themes must be keyed "1" to "n" with no gaps. A missing key throws, which ends the
	    	// loop and keeps the items already added.
	    	for (int i = 1; i <= Themes.length(); i++) {
	    		JSONObject theme_item = Themes.getJSONObject(i + "");
	    		// Only themes with access_type -1 are offered for sale.
	    		if (theme_item.getInt("access_type") == -1) { // access_type == -1 означает что тему можно купить
	    			shop_items.put(theme_item);
	    		}
	    	}

		} catch (JSONException e) {
			Log.d("TWD", e.getMessage());
		}
	}
	
	private void billingInit(){

		mHelper = new IabHelper(this, BASE64_PUBLIC_KEY);

		mHelper.enableDebugLogging(true);

		// Setup is asynchronous. The inventory query with SKU details runs only if setup succeeds.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
		    	if (result.isSuccess()) {
					// proceed to get inventory
					mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);

		    	}
			}
		});
	}


	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        	// On failure, the stored price_ and shop_ preferences keep their previous values.
        	if (result.isFailure()) {
        		return;
        	}
	    	       	        	
        	try {
	        	for (int i = 0; i < shop_items.length(); i++) {
	        		
	        		JSONObject shop_item = (JSONObject)shop_items.get(i);
		     
	        		Purchase purchase = inventory.getPurchase(shop_item.getString("shop_name"));
	        		// если сеть доступна можно получить цены и отметки об оплате с Google маркета
	        		if (request.isNetworkAvailable()) {
		        		options.edit().putString("price_" + shop_item.getString("shop_name"), inventory.getSkuDetails(shop_item.getString("shop_name")).getPrice()).commit();
		        		// проверяем контрольную строку
		        		// если покупка не проходит проверку, то она не засчитывается
		        		options.edit().putBoolean("shop_" + shop_item.getString("shop_name"), purchase != null && verifyDeveloperPayload(purchase)).commit();
	        		}
	        	}

	        } catch (JSONException e) {
				Log.d("TWD", e.getMessage());
			}

        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
		Boolean result = false;
		try {
			String url = "/verify/?" 
								+"response_data=" + URLEncoder.encode(p.getOriginalJson(), "UTF-8") +"&"
								+"signature=" + URLEncoder.encode(p.getSignature(), "UTF-8");


	        String content = request.infoGet(url);
			
	        result = Boolean.valueOf(content);

        }
		catch(Exception e) {
			Log.d("MAS", e.getMessage());
		}

        return result;
    }}
