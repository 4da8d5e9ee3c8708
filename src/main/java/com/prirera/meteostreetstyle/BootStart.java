/*
 * Reacts to any broadcast it receives by sending BootServices one broadcast at once and scheduling
 * a repeating alarm that sends the same intent. Both services therefore start right away and are
 * started again on each alarm.
 */
package com.prirera.meteostreetstyle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootStart extends BroadcastReceiver{
	
    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleAlarm(context);
    }

    public void scheduleAlarm(Context context) {
    	
        Intent myIntent = new Intent(context, BootServices.class);
        
        context.getApplicationContext().sendBroadcast(myIntent); 
        
        // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so scheduling again replaces the earlier alarm rather than adding another.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, BootServices.REQUEST_CODE, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
           
        // The first alarm is due immediately, on top of the direct broadcast above.
        long firstMillis = System.currentTimeMillis(); 
        
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Roughly every 30 minutes. The interval is inexact, and RTC does not wake a sleeping device.
        alarm.setInexactRepeating(AlarmManager.RTC, firstMillis, AlarmManager.INTERVAL_HALF_HOUR, pIntent);     	
        
    }
}
