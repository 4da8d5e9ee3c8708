package com.prirera.meteostreetstyle;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started right after ServiceNotification and ServiceUploadPhoto go foreground with id 777: it
 * takes the same id and leaves the foreground at once, which takes the notification away while
 * those two keep running.
 */
public class ServiceHide extends Service {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.icon_small_3);
		startForeground(777, builder.getNotification());
		stopForeground(true);
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
