/*
 * Runs as a foreground service that, every 20 seconds on its own background thread, asks the
 * server for pending notifications and shows them, then possibly posts a weekly reminder.
 * onStartCommand schedules a runnable that reposts itself on the handler thread. Each run reloads
 * the shared preferences into options and calls checkNotifications. checkNotifications fetches
 * JSON with the stored credentials, updates the launcher badge and the email preferences, and
 * passes each enabled notification to sendNotification. sendNotification picks the activity to
 * open from the notification type and posts the notification under an id built from the server id
 * and item_id. onTaskRemoved and onDestroy each try to bring the service back, by alarm or by
 * broadcast.
 */
package com.prirera.meteostreetstyle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceNotification extends Service {

    Helper helper;
    HelperRequest request;
    /**
     * Reassigned on every run of updateTask, so checkNotifications relies on that runnable having
     * set it first.
     */
    SharedPreferences options;

    private Handler handler;
    /**
     * Background looper for updateTask. It is started in onCreate and quit in onDestroy, so the
     * network calls in checkNotifications run off the main thread.
     */
    HandlerThread thread = new HandlerThread("ServiceNotification");
    Runnable updateTask = null;

    /**
     * Delay in milliseconds both before the first check and between later checks.
     */
    int sync_time = 20000;

    NotificationManager nm;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The thread must be started before getLooper is called, otherwise getLooper returns null
        // and the handler has no looper to bind to.
        thread.start();
        handler = new Handler(thread.getLooper());

        // Applies to the thread running onCreate, the main thread; disk and network access there
        // is only logged, not blocked.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);

        request = new HelperRequest(getBaseContext());
        helper = new Helper(this);

        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Notification notification;
        Notification.Builder builder = new Notification.Builder(this);

        // Devices newer than KitKat get a different small icon; sendNotification makes the same
        // choice.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            builder.setSmallIcon(R.drawable.icon_small_3);
        }
        else {
            builder.setSmallIcon(R.drawable.main_logo_small);
        }

        // Builder.build exists only from Jelly Bean on, so older releases use the deprecated
        // getNotification.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        }
        else {
            notification = builder.build();
        }

        // Puts the service in the foreground with a bare notification under id 777, which makes
        // the system less likely to kill it.
        startForeground(777, notification);

        Intent intent_hide = new Intent(this, ServiceHide.class);

        startService(intent_hide);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels the loop from any earlier start, so repeated starts do not stack several check
        // loops on the handler.
        if(updateTask!=null){
            handler.removeCallbacks(updateTask);
        }
        updateTask = new Runnable() {
            public void run() {
                // Preferences are reread on every run with MODE_MULTI_PROCESS, so credentials or
                // switches changed by other processes are picked up.
                options = getApplicationContext().getSharedPreferences("com.prirera.meteostreetstyle_preferences", Context.MODE_MULTI_PROCESS);
                checkNotifications();
                // Reposts itself after each check, so checks are spaced sync_time apart plus
                // however long the check took.
                handler.postDelayed(this, sync_time);
            }
        };
        handler.postDelayed(updateTask, sync_time);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The loop is removed before the looper quits, so no further check is queued on a dead
        // thread.
        handler.removeCallbacks(updateTask);
        thread.quit();

        // Sends a broadcast with action WeatherStreetStyleStart once the service is torn down.
        sendBroadcast(new Intent("WeatherStreetStyleStart"));
    }

    /**
     * Reports count as a launcher badge through the BADGE_COUNT_UPDATE broadcast, which has an
     * effect only on launchers that listen for it. Does nothing when this app's launcher activity
     * cannot be found.
     */
    public static void setBadge(Context context, int count){
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }


    /**
     * Lists every activity that answers MAIN/LAUNCHER and returns the first one whose package
     * matches this app's, ignoring case. Returns null when none matches or when the lookup throws.
     */
    public static String getLauncherClassName(Context context) {

        try {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
                if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                    return resolveInfo.activityInfo.name;
                }
            }
        }catch(Exception e){

        }
        return null;
    }

    /**
     * The server call is made only when at least one of the four notification types is switched
     * on; the weekly reminder below runs either way.
     */
    void checkNotifications(){

        String user_login = options.getString("user_login", "");
        String user_password = options.getString("user_password", "");

        boolean notification1_switch = options.getBoolean("notification1", true);
        boolean notification2_switch = options.getBoolean("notification2", true);
        boolean notification3_switch = options.getBoolean("notification3", true);
        boolean notification4_switch = options.getBoolean("notification4", true);
        boolean email_notification1_switch = options.getBoolean("email_notification1", true);
        // Both email flags are sent to the server; update_email_notification1 is cleared again
        // after any response whose status is not ERROR.
        boolean update_mail_notification1 = options.getBoolean("update_email_notification1", false);

        if(notification1_switch || notification2_switch || notification3_switch || notification4_switch) {
            // Credentials are URL-encoded through HelperRequest.encode, and the booleans are sent
            // as 1 or 0.
            String url = "/notification_get_v2/?user_login=" + HelperRequest.encode(user_login) + "&user_password=" + HelperRequest.encode(user_password) + "&email_notification1=" + (email_notification1_switch ? 1 : 0) + "&update_email_notification1=" + (update_mail_notification1 ? 1 : 0);

            String result = request.infoGet(url);

            // An empty response skips the server notifications but still runs the periodic reminder below
            if (!result.equals("")) {
                try {
                    JSONObject result_map = new JSONObject(result);

                    String status = result_map.getString("status");
                    JSONObject result_array = new JSONObject();

                    // Any status other than ERROR carries a result object: its count_requests
                    // becomes the badge and its email_notification1 overwrites the local switch.
                    // With ERROR, result_array stays empty.
                    if(!status.equals("ERROR")) {
                        result_array = result_map.getJSONObject("result");

                        int count_requests = result_array.getInt("count_requests");


                        setBadge(getApplicationContext(), count_requests);

                        options.edit().putBoolean("email_notification1", result_array.getInt("email_notification1") == 1).commit();
                        options.edit().putBoolean("update_email_notification1", false).commit();
                    }


                    // Only status OK lists notifications. Each one is shown only when the switch
                    // for its type, 1 to 4, is on, and any other type is dropped.
                    if (status.equals("OK")) {
                        JSONArray notifications = result_array.getJSONArray("notifications");

                        for (int i = 0; i < notifications.length(); i++) {
                            JSONObject notification_object = (JSONObject) notifications.get(i);

                            int notification_id = notification_object.getInt("id");
                            int notification_type = notification_object.getInt("type");
                            String notification_title_short = notification_object.getString("title_short");
                            boolean is_title_short = notification_object.getBoolean("is_title_short");
                            String notification_title = notification_object.getString("title");
                            String notification_text = notification_object.getString("text");
                            JSONObject notification_data = notification_object.getJSONObject("data");

                            if (notification_type == 1 && notification1_switch) {
                                sendNotification(notification_id, notification_title_short, is_title_short, notification_title, notification_text, notification_type, notification_data);
                            } else if (notification_type == 2 && notification2_switch) {
                                sendNotification(notification_id, notification_title_short, is_title_short, notification_title, notification_text, notification_type, notification_data);
                            } else if (notification_type == 3 && notification3_switch) {
                                sendNotification(notification_id, notification_title_short, is_title_short, notification_title, notification_text, notification_type, notification_data);
                            } else if (notification_type == 4 && notification4_switch) {
                                sendNotification(notification_id, notification_title_short, is_title_short, notification_title, notification_text, notification_type, notification_data);
                            }
                        }
                    } else if (status.equals("ERROR")) {

                    }
                } catch (JSONException e) {
                    // A malformed or incomplete response stops the rest of the list; notifications
                    // already shown stay shown.
                    e.printStackTrace();
                    Log.d("TWD", e.getMessage());
                }
            }
        }


        // Weekly reminder: date_notification holds when the last reminder was shown, and
        // notification_number picks which of two texts comes next.
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            String date_notification_text = options.getString("date_notification", "");
            int notification_number = options.getInt("notification_number", 1);

            Date date_now = new Date();

            // On the first run the current time is stored, so the first reminder comes no sooner
            // than seven days later.
            if(date_notification_text.equals("")) {
                options.edit().putString("date_notification", format.format(new Date())).commit();
                options.edit().putInt("notification_number", 1).commit();
            }

            Date date_notification = (date_notification_text.equals("") ? date_now : format.parse(date_notification_text));

            // Integer division yields whole days elapsed, truncated, so 8 days and 20 hours gives
            // 8.
            int delta_time = Math.round(((date_now.getTime() - date_notification.getTime()) / 1000 / 60 / 60 / 24));

            // Reminder at most once a week, only between 12:00 and 20:59
            if (delta_time >= 7 && (hours >= 12 && hours <= 20)) {
                // Alternates the two texts: number 2 shows the second text and stores 1, anything
                // else shows the first and stores 2. Both use id 10, type 0 and empty data, so the
                // posted id is 100 and a new reminder replaces the old one.
                if(notification_number == 2) {
                    sendNotification(10, getResources().getString(R.string.notification_2_title_short), true, getResources().getString(R.string.notification_2_title), getResources().getString(R.string.notification_2_text), 0, new JSONObject());
                    options.edit().putInt("notification_number", 1).commit();
                }
                else {
                    sendNotification(10, getResources().getString(R.string.notification_1_title_short), true, getResources().getString(R.string.notification_1_title), getResources().getString(R.string.notification_1_text), 0, new JSONObject());
                    options.edit().putInt("notification_number", 2).commit();
                }

                // Restarts the seven-day wait from now.
                options.edit().putString("date_notification", format.format(date_now)).commit();
            }
        }
        catch (ParseException e) {

        }
    }

    /**
     * type picks the activity opened on tap and which fields data must hold. A missing field
     * throws JSONException, which is logged, and nothing is shown.
     */
    void sendNotification(int notification_id, String title_short, boolean is_title_short, String title, String text, int type, JSONObject data){

        try {
            Intent intent = null;

            // Type 0 opens MainActivity, type 1 opens OtherCity with the city, type 2 opens
            // Requests with data's city_id passed as request_id, and types 3 and 4 both open
            // PhotoInfo for photo_id.
            switch (type) {
                case 0:
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    break;
                case 1:
                    intent = new Intent(getApplicationContext(), OtherCity.class);
                    intent.putExtra("city_id", data.getInt("city_id"));
                    intent.putExtra("city_name", data.getString("city_name"));
                    break;
                case 2:
                    intent = new Intent(getApplicationContext(), Requests.class);
                    intent.putExtra("location", "request");
                    intent.putExtra("request_id", data.getString("city_id"));
                    break;
                case 3:
                    intent = new Intent(getApplicationContext(), PhotoInfo.class);
                    intent.putExtra("photo_id", data.getString("photo_id"));
                    intent.putExtra("location", "one_photo");
                    break;
                case 4:
                    intent = new Intent(getApplicationContext(), PhotoInfo.class);
                    intent.putExtra("photo_id", data.getString("photo_id"));
                    intent.putExtra("location", "one_photo");
                    break;
            }

            // The request code and notification id join notification_id with data's item_id, which
            // is 0 when absent. For example, id 5 and item 12 give 512, so a repeat of the same
            // item replaces its entry. A result past the int range throws NumberFormatException,
            // which is caught below.
            PendingIntent pIntent = PendingIntent.getActivity(this, Integer.parseInt(""+notification_id+""+data.optInt("item_id")), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notif = new NotificationCompat.Builder(this)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.main_logo_small).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.main_logo_large)).setAutoCancel(true).setLights(Color.parseColor("#EE00FF"), 2, 2)
                    .setContentIntent(pIntent);

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                notif.setSmallIcon(R.drawable.icon_small_3);
            }
            else {
                notif.setSmallIcon(R.drawable.main_logo_small);
            }

            // The ticker text is set only when the server marks the title as short.
            if(is_title_short) {
                notif.setTicker(title_short);
            }

            nm.notify(Integer.parseInt(""+notification_id+""+data.optInt("item_id")), notif.build());
        }
        catch (JSONException | NumberFormatException e){
            e.printStackTrace();
            Log.d("TWD", e.getMessage());
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts the service through a one-shot alarm 5 seconds after the user removes the app's
        // task. ELAPSED_REALTIME does not wake the device, so the alarm may fire later if the
        // device is asleep.
        Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5*1000,
                restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

}
