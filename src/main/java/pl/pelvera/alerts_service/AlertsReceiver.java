/*
 * Schedules a repeating alarm that broadcasts to AlertsStartReceiver, which starts AlertsService.
 * Each poll for new alerts is driven this way.
 */
package pl.pelvera.alerts_service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlertsReceiver extends BroadcastReceiver {
	 
    /**  
    * Set the repeated notification intervals 
    */ 
    public static final long REPEAT_TIME = 1000 * 60 * 5;
    
    /**
     * The first alarm fires 60 seconds after this receiver runs, then about every 300000 ms (5
     * minutes).
     */
    public static final int START_AFTER = 60;
    
    @Override 
    public void onReceive(Context context, Intent intent) {
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
        Intent i = new Intent(context, AlertsStartReceiver.class); 
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this receiver, so running
        // this again reschedules the alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, START_AFTER);
        service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
    }
}
