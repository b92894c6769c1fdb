/*
 * Starts AlertsService each time its broadcast arrives, which is how every scheduled alarm
 * triggers one poll.
 */
package pl.pelvera.alerts_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlertsStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, AlertsService.class);
        context.startService(serviceIntent);
	}

}
