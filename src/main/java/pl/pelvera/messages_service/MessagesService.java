/*
 * Polls the server for new messages and shows one notification that sums them up. Each start of
 * the service runs a getNotifications task. Its background step calls the getNotificationNews web
 * method for the stored user. Its UI-thread step parses the JSON reply, posts a notification if
 * the text differs from the last one shown, and then stops the service. Between polls, state lives
 * only in preferences and the local database.
 */
package pl.pelvera.messages_service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.Application;
import pl.pelvera.MessageNotificationsListActivity;
import pl.pelvera.R;
import pl.pelvera.database.DBHandler;
import pl.pelvera.functions.Webservice;

public class MessagesService extends Service {
	
	private final IBinder messagesBinder = new MessagesBinder();
	
	public class MessagesBinder extends Binder{
		MessagesService getService() { 
			return MessagesService.this;
		}
	}
	
	/**
	 * The background half does only the web call. Parsing, preference writes and the notification
	 * all happen in onPostExecute on the main thread.
	 */
	public class getNotifications extends AsyncTask<Void, Void, Void>{
		
		String response = "";
		boolean expired = false;
		
		DBHandler dbHandler = new DBHandler(MessagesService.this.getApplicationContext());
		
		//Preferencje danego użytkownika
		SharedPreferences prefs = MessagesService.this.getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
		
		SharedPreferences defaultPrefs = Application.appPreferences;

		@Override
		protected Void doInBackground(Void... params) {
			
			String login	= prefs.getString("login", "");
			String token	= prefs.getString("token", "");
			String deviceId	= prefs.getString("device_id", "");
			
			// Polls only for a logged-in user whose stored device_id matches this installation.
			// Otherwise response stays empty, and onPostExecute only stops the service.
			if(!token.equals("") && !login.equals("") && deviceId.equals(Application.getSoftwareId())){
				
				String lastMessageDate = dbHandler.getLastMessageDate();
				
				Webservice webservice = new Webservice("getNotificationNews");
				webservice.addProperty("login", login);
				// last_checked sends the newest message date held in the local database.
				webservice.addProperty("last_checked", lastMessageDate);
				response = webservice.call();
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Skips parsing when no call was made (empty response) or the call failed
			// (ERROR_RESULT).
			if(!response.equals("") && !response.equals(Webservice.ERROR_RESULT)){
				try {
					JSONObject object = new JSONObject(response);
					
					int status = object.getInt("status");
					
					if(status == 0){
						
						int count = object.getInt("count_news");
						
						if(count > 0){
							String newestTitle = object.getString("newest_title");
							
							String content = newestTitle;
							
							// With several news items, the text quotes the newest title and adds a
							// plural phrase for the rest. For example, count_news 3 gives newCount
							// 2 and the plural form for 2.
							if(count > 1){
								
								int newCount = count-1;
								
								String resztaWiadomosci = MessagesService.this.getResources().getQuantityString(R.plurals.inne_wiadomosci, newCount, newCount);
								
								content = "\""+newestTitle+"\" "+resztaWiadomosci;
							}
							
							String lastContent = defaultPrefs.getString("lastMessageNotificationContent", "");
							
							// Text identical to the last shown notification is not posted again,
							// so polls with unchanged news stay silent.
							if(!content.equals(lastContent)){
								
								// Because the id is fixed, each new notification replaces the
								// previous one instead of stacking.
								makeNotification(20140506, content);
								
								SharedPreferences.Editor editor = defaultPrefs.edit();
								editor.putString("lastMessageNotificationContent", content);
								editor.commit();
							}
						}
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			// The poll is done; the alarm starts the service again for the next one
			stopSelf();
		}
		
		public void makeNotification(int nId, String content) {
	        
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(MessagesService.this.getApplicationContext());
	        mBuilder.setSmallIcon(R.drawable.ic_notification_messages);
	        mBuilder.setContentTitle(MessagesService.this.getResources().getString(R.string.app_name));
	        
	        // Creates an explicit intent for an Activity in your app
	        Intent resultIntent = new Intent();
	        mBuilder.setContentText(content);
	        
	        resultIntent.setComponent(new ComponentName(MessagesService.this.getApplication(), 
	           MessageNotificationsListActivity.class));
	        // NEW_TASK is needed because the activity is launched from a service context, not from
	        // an activity.
	        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and updates it
	        // in place.
	        PendingIntent resultPendingIntent =  PendingIntent.getActivity(MessagesService.this.getApplication(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
		    mBuilder.setContentIntent(resultPendingIntent);
		    
		    mBuilder.setDefaults(Notification.DEFAULT_ALL);

		    NotificationManager mNotificationManager =
		        (NotificationManager) MessagesService.this.getSystemService(Context.NOTIFICATION_SERVICE);

		    mNotificationManager.notify(nId, mBuilder.build());  
	        
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		new getNotifications().execute();
		
		// NOT_STICKY means the system does not recreate the service after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messagesBinder;
	}

}
