/*
 * Runs as a foreground service that, every 5 seconds on a background thread, uploads photos queued
 * as files in the app's photos directory. onStartCommand schedules a runnable that reposts itself,
 * reloads the preferences and calls uploadQueuedPhotos. That method posts each file base64-encoded
 * along with the stored credentials, city and location. When the server answers OK, it deletes the
 * file and calls sendNotification with the returned photo id and item id. access_send is cleared
 * for the length of an upload pass, and onDestroy schedules a restart by alarm one second later.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class ServiceUploadPhoto extends Service {

    Helper helper;
    HelperRequest request;
    SharedPreferences options;

    private Handler handler;
    HandlerThread thread = new HandlerThread("ServiceUploadPhoto");
    Runnable updateTask = null;

    /**
     * Delay in milliseconds before the first upload pass and between later passes.
     */
    int sync_time = 5000;

    NotificationManager nm;


    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    // Guards against overlapping upload runs
    boolean access_send = true;

    @Override
    public void onCreate() {
        super.onCreate();

        thread.start();
        handler = new Handler(thread.getLooper());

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

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            builder.setSmallIcon(R.drawable.icon_small_3);
        }
        else {
            builder.setSmallIcon(R.drawable.main_logo_small);
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        }
        else {
            notification = builder.build();
        }

        startForeground(777, notification);

        Intent intent_hide = new Intent(this, ServiceHide.class);

        startService(intent_hide);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels the loop from any earlier start, so only one upload loop runs.
        if(updateTask!=null){
            handler.removeCallbacks(updateTask);
        }
        updateTask = new Runnable() {
            public void run() {
                options = getApplicationContext().getSharedPreferences("com.prirera.meteostreetstyle_preferences", Context.MODE_MULTI_PROCESS);
                uploadQueuedPhotos();
                handler.postDelayed(this, sync_time);
            }
        };
        handler.postDelayed(updateTask, sync_time);
        // Resets the guard, so a new start lets uploads proceed even if an earlier pass left it
        // false.
        access_send = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(updateTask);
        thread.quit();

        // Schedules a one-shot alarm that starts the service again one second after it is
        // destroyed.
        Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
    }

    /**
     * Collects every regular file under directory, descending into subfolders recursively; the
     * folders themselves are not added.
     */
    public ArrayList<File> listFilesWithSubFolders(File directory) {

        ArrayList<File> fileList = new ArrayList<File>();

        for (File file : directory.listFiles()) {
            if (file.isDirectory())
                fileList.addAll(listFilesWithSubFolders(file));
            else
                fileList.add(file);
        }

        return fileList;
    }

    void uploadQueuedPhotos(){

        // The flag is cleared while a pass runs and set again at its end.
        if(access_send) {
            access_send = false;

            String user_login = options.getString("user_login", "");
            String user_password = options.getString("user_password", "");

            // Nothing is uploaded unless both credentials are stored; the files stay queued until
            // they are.
            if (!user_login.equals("") && !user_password.equals("")) {
                String dir = getFilesDir().getAbsolutePath() + "/photos/";

                File files_dir = new File(dir);

                // Creates the queue directory on first use.
                if (!files_dir.exists()) files_dir.mkdirs();
                File[] files = files_dir.listFiles();



                for (int i = 0; i < files.length; i++) {

                    try {
                        if (files[i].isFile() && files[i].exists()) {
                            // Reads the whole file into memory; its length is cast to int, so the
                            // size must fit in an int.
                            int size = (int) files[i].length();
                            byte[] file_bytes = new byte[size];
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(files[i]));

                            buf.read(file_bytes, 0, file_bytes.length);
                            buf.close();

                            String data_photo = Base64.encodeToString(file_bytes, Base64.DEFAULT);

                            float lat = options.getFloat("lat", 0);
                            float lng = options.getFloat("lng", 0);

                            String[] param_send_photo = {"data", "city_id", "user_login", "user_password", "lat", "lng", "platform", "is_queue"};
                            // Values line up by index with the names above; city_id, lat and lng
                            // fall back to 0 when unset.
                            String[] param_data_photo = {data_photo, "" + options.getInt("city_id", 0), user_login, user_password, lat + "", lng + "", "android", "1"};

                            String result_content = request.infoPost("/upload_photo_v2/", param_send_photo, param_data_photo);

                            if (!result_content.equals("")) {
                                JSONObject result_map = new JSONObject(result_content);

                                String status = result_map.getString("status");
                                JSONObject result_array = new JSONObject();

                                // Only an OK status removes the file. Any other answer, an empty
                                // response or an exception leaves the file in place to be retried
                                // on a later pass.
                                if (status.equals("OK")) {
                                    if (files[i].exists()) {
                                        files[i].delete();
                                    }

                                    result_array = result_map.getJSONObject("result");

                                    sendNotification(result_array.getString("photo_id"), result_array.getInt("item_id"), file_bytes);

                                }
                            }
                        }
                    } catch( Exception e){
                        // An error on one file is shown as a toast, and the loop moves on to the
                        // next file.
                        e.printStackTrace();
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
            access_send = true;
        }
    }

    /**
     * Shows a success notification that opens PhotoInfo for the uploaded photo, with a 150x150
     * thumbnail of the photo bytes as the large icon. The request code and id are "10" followed by
     * item_id, so item 42 gives 1042.
     */
    void sendNotification(String photo_hash, int item_id, byte[] photo_bytes){
        Intent intent = new Intent(getApplicationContext(), PhotoInfo.class);
        intent.putExtra("photo_id", photo_hash);

        PendingIntent pIntent = PendingIntent.getActivity(getBaseContext(), Integer.parseInt("10"+item_id), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(getBaseContext())
                .setContentTitle("WeatherStreetStyle")
                .setContentText(getResources().getString(R.string.photo_send_successful))
                .setSmallIcon(R.drawable.main_logo_small).setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(photo_bytes, 0, photo_bytes.length), 150, 150, true)).setAutoCancel(true).setLights(Color.parseColor("#EE00FF"), 2, 2)
                .setContentIntent(pIntent);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            notif.setSmallIcon(R.drawable.icon_small_3);
        }
        else {
            notif.setSmallIcon(R.drawable.main_logo_small);
        }

        nm.notify(Integer.parseInt("10"+item_id), notif.build());
    }

}
