/*
 * Sends asynchronous GET and POST requests through one shared AsyncHttpClient and appends a query
 * tail describing the device and user to every URL. Both get and post prefix the relative URL with
 * HelperRequest.SERVER and then add getParamsLink. That tail starts with '&', so the relative URL
 * is expected to already carry a '?'. Only get applies timeouts and retry rules to the shared
 * client; post uses whatever settings the client holds at that moment.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;

public class HelperHTTP {
	  /**
	   * One client is shared by all callers, so the settings applied in get stay in force for
	   * later post calls.
	   */
	  private static AsyncHttpClient client = new AsyncHttpClient();
	  
	  public static String getParamsLink(Context parent_context) {
		  String text = "";  
		  String version = "";
		  String user_id = "";
		  String localTime = "";
		  String language = "";
		  String imai = "";
		  String error = "";

		  // The steps run in order and the first exception stops the rest. For example, if reading
		  // the device ID throws, language and zone are already set, while imai, version and
		  // auth_user_id stay empty and error carries the message.
		  try {
			// Определяем текущую локаль
			Locale current_locale = parent_context.getResources().getConfiguration().locale;
			language = current_locale.getLanguage();
				

			// Время на устройстве получаем
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
			Date currentLocalTime = calendar.getTime();
			DateFormat date = new SimpleDateFormat("Z");
			localTime = date.format(currentLocalTime);

			// Получаем IMAI номер
			TelephonyManager telephonyManager = (TelephonyManager)parent_context.getSystemService(Context.TELEPHONY_SERVICE); 
			imai = telephonyManager.getDeviceId()==null ? "" : telephonyManager.getDeviceId(); 

			// Берем версию приложения
			version = parent_context.getPackageManager().getPackageInfo(parent_context.getPackageName(), 0).versionName;
			
			// Получаем пользовательский ID из настроек
			SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(parent_context);
			user_id = options.getInt("user_id", 0)+"";
			
		  }
		  catch (Exception e) {
			  error=e.getMessage();
		  }
								
		  // Все собираем в ссылку по GET
		  text += "&error="+error+"&language="+language+"&imai="+imai+"&zone="+localTime+"&auth_user_id="+user_id+"&version="+version+"&device="+Build.MODEL+"&platform=android";	

		 // Меняем пробелы на коды %20
		 return text.replaceAll(" ", "%20"); 	

	  }

	  // Высылка GET запроса на сервер
	  public static void get(Context parent_context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		  // Both timeouts are 7 s, with up to 5 retries 500 ms apart. The three exception classes
		  // below are added to the library's static retry whitelist.
		  client.setTimeout(7000);
		  client.setConnectTimeout(7000);
		  client.setMaxRetriesAndTimeout(5, 500);
		  AsyncHttpClient.allowRetryExceptionClass(IOException.class);
		  AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
		  AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);

		  client.get(getAbsoluteUrl(url)+getParamsLink(parent_context), params, responseHandler);
	  }

	  // Высылка POST запроса на сервер
	  public static void post(Context parent_context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		  client.post(getAbsoluteUrl(url)+getParamsLink(parent_context), params, responseHandler);
	  }

	  // Подстановка абсолюьно пути
	  private static String getAbsoluteUrl(String relativeUrl) {
	      return HelperRequest.SERVER + relativeUrl;
	  }
	
}
