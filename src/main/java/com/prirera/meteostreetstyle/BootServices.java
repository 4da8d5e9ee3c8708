/*
 * Starts the notification and photo upload services on every broadcast it receives. BootStart
 * sends it both directly and through a repeating alarm.
 */
package com.prirera.meteostreetstyle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootServices extends BroadcastReceiver{
	
	/**
	 * Shared with the PendingIntents in BootStart and MainActivity.
	 */
	public static final int REQUEST_CODE = 77777;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent i = new Intent(context.getApplicationContext(), ServiceNotification.class);
		context.startService(i);
		
		i = new Intent(context.getApplicationContext(), ServiceUploadPhoto.class);
		context.startService(i);	
	}
}
