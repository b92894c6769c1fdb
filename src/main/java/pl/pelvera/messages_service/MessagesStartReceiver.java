/*
 * Links the repeating alarm to the poll: each broadcast received starts MessagesService, which
 * runs one check.
 */
package pl.pelvera.messages_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessagesStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent pushIntent = new Intent(context, MessagesService.class);
		context.startService(pushIntent);
		
	}

}
