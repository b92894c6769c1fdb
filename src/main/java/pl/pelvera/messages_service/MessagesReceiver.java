/*
 * Schedules the periodic message poll. Each broadcast it receives sets a wake-up alarm that fires
 * MessagesStartReceiver, which then starts MessagesService.
 */
package pl.pelvera.messages_service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class MessagesReceiver extends BroadcastReceiver {
	
	public static final int START_AFTER 	= 180; /* seconds */
	public static final long REPEAT_TIME    = 300000;  /* milliseconds */  

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, MessagesStartReceiver.class);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same target and request
		// code 0 before it makes a new one.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, START_AFTER);
		
		// The first firing comes 180 seconds from now, then about every 300000 ms (5 minutes). The
		// inexact timing lets the system batch alarms, and RTC_WAKEUP wakes the device.
		service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
	}

}
