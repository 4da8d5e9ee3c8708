/*
 * Makes blocking HTTP calls to the SERVER base address with the Apache client and reports network
 * state. getParamsLink builds a query tail of language, zone offset, device ID, stored user ID,
 * app version and model. infoGet and infoPost append that tail, while uploadPhoto posts to SERVER
 * plus the URL alone. The calls return the response body, or an empty string on a caught failure.
 * Toasts are posted to the main thread through showToast.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HelperRequest {
	/**
	 * Public and mutable; HelperHTTP also builds its absolute URLs from it, so changing it moves
	 * the requests of both classes.
	 */
	public static String SERVER = "https://api.photo-service.example";
	Context parent_context;
	SharedPreferences options;
	
	public HelperRequest(Context context) {
		parent_context = context;
		options = PreferenceManager.getDefaultSharedPreferences(parent_context);
	}
	
	/**
	 * The tail starts with '&', so it must follow a URL that already has a query part. With locale
	 * ru and a three-hour offset it begins '&language=ru&zone=+0300'. Only a failed version lookup
	 * is caught here; other failures reach the caller.
	 */
	public String getParamsLink() {
		// Определяем текущую локаль
		Locale current_locale = parent_context.getResources().getConfiguration().locale;
		String text = "&language="+current_locale.getLanguage();
		
		// Время на устройстве получаем
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		Date currentLocalTime = calendar.getTime();
		// The formatter uses the device's default time zone, so 'Z' yields its offset, such as
		// +0300. The GMT calendar only supplies the current instant.
		DateFormat date = new SimpleDateFormat("Z");
		String localTime = date.format(currentLocalTime);
		text += "&zone="+localTime;
		
		// Получаем IMAI номер
		TelephonyManager telephonyManager = (TelephonyManager)parent_context.getSystemService(Context.TELEPHONY_SERVICE); 
		String imai = telephonyManager.getDeviceId()==null ? "" : telephonyManager.getDeviceId(); 
		text += "&imai="+imai;
		
		// Получаем пользовательский ID из настроек
		String user_id = options.getInt("user_id", 0)+"";
		
		String version = "";
		try {
			// Берем версию приложения
			version = parent_context.getPackageManager().getPackageInfo(parent_context.getPackageName(), 0).versionName;				
		} catch (Exception e) { e.printStackTrace(); }
		
		// Все собираем в ссылку по GET
		text += "&auth_user_id="+user_id+"&version="+version+"&device="+Build.MODEL+"&platform=android";	
		// Only spaces are escaped: a model name such as 'Nexus 5' becomes 'Nexus%205'.
		return text.replaceAll(" ", "%20");
				
	}	
	
	
	// В случае запросов по GET
	public String infoGet(String url) {
		// Spaces become %20 and both quote characters are removed from the whole URL, the caller's
		// part and the tail alike.
		String s = (SERVER + url + getParamsLink()).replaceAll(" ", "%20").replaceAll("'", "").replaceAll("\"", "");
		String content = "";
		try {
	        HttpParams httpParameters = new BasicHttpParams();
	        // Время ожидания соединения
	        int timeoutConnection = 30000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Время ожидания данных
	        int timeoutSocket = 30000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        // Both limits are 30 s, and a new client is created on each call.
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        
	        HttpGet httpget = new HttpGet(s);
	        
	        
	        // Blocks the calling thread until the response arrives or a timeout fires, so this
	        // must not run on the main thread.
	        HttpResponse response = httpclient.execute(httpget);
	        
	        content = EntityUtils.toString(response.getEntity(),"UTF-8");
	    } catch (ConnectTimeoutException e) {
       } catch(ParseException e) {			
       } catch (IOException e) {			
       }
	    // Stays empty when a timeout, parse or I/O exception was caught; no Toast is shown on this
	    // path.
	    return content;
	}
	
	// В случае запросов по ПОСТ
	public String infoPost(String url, String[] array_param_key, String[] array_param_value) {
		// '?method=post' opens the query, so the tail's leading '&' joins it correctly.
		String s = (SERVER + url +"?method=post"+ getParamsLink()).replaceAll(" ", "%20").replaceAll("'", "").replaceAll("\"", "");
		String content = "";
		try {
	        HttpParams httpParameters = new BasicHttpParams();
	        // Время ожидания соединения
	        int timeoutConnection = 30000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Время ожидания данных
	        int timeoutSocket = 30000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpPost http_post = new HttpPost(s);

	        // Keys and values are paired by index. A value array shorter than the key array throws
	        // inside the try and ends in the third Toast.
	        List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(array_param_key.length);
	        
	        // Собираем POST параметры
	        for (int i=0; i<array_param_key.length; i++) {
	        	nameValuePairs.add(new BasicNameValuePair(array_param_key[i], array_param_value[i]));
	        }
	        http_post.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	        HttpResponse response = httpclient.execute(http_post);
	        content = EntityUtils.toString(response.getEntity(),"UTF-8");
	    } catch (ConnectTimeoutException e) {
        } catch(ParseException e) {
			// The digit prefix tells which catch fired: 1 for parse, 2 for I/O and 3 for anything
			// else. Connect timeouts stay silent.
			showToast("1"+e.getMessage());
        } catch (IOException e) {
			showToast("2"+e.getMessage());
        } catch (Exception e) {
        	showToast("3"+e.getMessage());
        }
	    return content;		
	}
	
	// Запросы идут и из фоновых потоков: Toast показывается в главном
	private void showToast(final String text) {
		// Toast needs a Looper thread. The Handler bound to the main Looper queues the work, so
		// the message appears after this method has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(parent_context, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	// Значение для строки GET-запроса
	public static String encode(String value) {
		try {
			// Form encoding turns 'a b&c' into 'a+b%26c'. UTF-8 is a required charset on Java
			// platforms.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	// Отправка фоточки на сервер
	public String uploadPhoto(String url, String file_name, String[] array_param_key, String[] array_param_value) {
		String content = "";
		// Читаем фото
		Bitmap bitmapOrg = BitmapFactory.decodeFile(file_name);
		
		// file_name must name a decodable image, because BitmapFactory.decodeFile returns null
		// otherwise.
		int height_image = bitmapOrg.getHeight();
		int width_image = bitmapOrg.getWidth();
		
		// Если высота больше 800 - уменьшаем фото до 800x800
		if (height_image > 800) {
			// Both sides are forced to 800 regardless of aspect ratio: a 1200x1600 photo becomes
			// 800x800. A 1600x800 photo is left as is, because only the height is checked.
			height_image = 800;
			width_image = 800;
			
			// Изменяем размер фоточки
			bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, width_image, height_image, false);		
			// Сохраняем в файл
			try {
				// Overwrites the original file with the resized JPEG. A failure here is only
				// logged, and the upload continues with the in-memory bitmap.
				FileOutputStream os = new FileOutputStream(file_name);
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, os);
		        os.flush();
		        os.close();
			} catch (FileNotFoundException e) {e.printStackTrace();  		
			} catch (IOException e) {e.printStackTrace();}				
		}
		
		// Конвертируем фото в строку
    	ByteArrayOutputStream bao = new ByteArrayOutputStream();
    	bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, bao);
    	byte[] ba = bao.toByteArray();
    	// The bitmap is encoded as JPEG at quality 100, then as Base64 with DEFAULT flags, which
    	// inserts line breaks. It is sent form-encoded as the 'image' field, ahead of the caller's
    	// pairs.
    	String encodedImage = Base64.encodeToString(ba, Base64.DEFAULT);
    	
    	// Формируем массив значений
    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("image", encodedImage));
		for (int i=0; i<array_param_key.length; i++)
			nameValuePairs.add(new BasicNameValuePair(array_param_key[i], array_param_value[i]));
		
		
		try{
			HttpClient httpclient = new DefaultHttpClient();
			// Unlike infoPost, no query tail is appended and no timeouts are set on this client.
			HttpPost httppost = new HttpPost(SERVER+url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        content = EntityUtils.toString(entity,"UTF-8");
	        bitmapOrg.recycle();
	    } catch(Exception e){
	        showToast("Error in http connection "+e.toString());
	
	    }		
		
		return content;
	}
												

	// Не реализовано - всегда возвращает пустую строку
	public String loadPhoto(String url, String file_name, String[] array_param_key, String[] array_param_value) {
		return "";
	}
	
	// Включен ли интернет в телефоне
	public boolean isNetworkAvailable() {
	    ConnectivityManager conMgr = (ConnectivityManager) parent_context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();  
	    // True whenever an active network entry exists; its connected state is not checked.
	    return activeNetwork != null;  
	  }  															
	  
	// Возвращает, включен ли WIFI
	public boolean isWifiEnabled() {
		// проверка включен ли Wi-Fi
		
		ConnectivityManager connectivityManager = (ConnectivityManager) parent_context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // Wi-Fi that is switched on but not yet connected returns false.
	    if (wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
	        return true;
	      } else {
	        return false;
	      }
	}	


}
