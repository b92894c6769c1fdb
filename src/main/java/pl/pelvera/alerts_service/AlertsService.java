/*
 * Polls the server for new alerts each time the service is started. The getNotifications task
 * reads the login, token and device id from the "user" preferences. It sends them with a date
 * taken from the database, then stores each returned alert through DBHandler. It then posts one
 * notification: either a single alert's details or a count of new alerts. It also posts a one-time
 * notice when the account is reported inactive. The service stops itself after each poll, and the
 * next alarm starts it again.
 */
package pl.pelvera.alerts_service;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.AlertDetailsActivity;
import pl.pelvera.AlertNotificationsListActivity;
import pl.pelvera.Application;
import pl.pelvera.R;
import pl.pelvera.database.Alerts;
import pl.pelvera.database.DBHandler;
import pl.pelvera.functions.Webservice;

public class AlertsService extends Service {
	
	/**
	 * Returned from onBind; getService is package-private, so only this package's classes can
	 * reach the instance.
	 */
	private final IBinder alertsBinder = new AlertsBinder(); 
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
        new getNotifications().execute();
        // If the process is killed, the service is not recreated; the next alarm starts it anyway.
        return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return alertsBinder;
	}

	public class AlertsBinder extends Binder { 
		AlertsService getService() { 
			return AlertsService.this;
		} 
	}
	
	public class getNotifications extends AsyncTask<Void, Void, Void> {
        String response = "";
        boolean expired = false;
        /**
         * Created when the task object is built in onStartCommand, before doInBackground runs.
         */
        DBHandler dbHandler = new DBHandler(getApplicationContext());
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE);
     
        @Override
        protected Void doInBackground(Void... params) {
        	String login = prefs.getString("login", "");
        	String token = prefs.getString("token", "");
        	String device_id = prefs.getString("device_id", "");
        	
        	// Polls only with stored credentials and a matching device id; otherwise response
        	// stays "" and onPostExecute just stops the service.
        	if (!token.equals("") && !login.equals("") && device_id.equals(Application.getSoftwareId())) {
        		String lastAlertDate = dbHandler.getLastAlertDate();
        		Webservice webservice = new Webservice("getLastNotification");
	        	webservice.addProperty("login", login);
	        	webservice.addProperty("token", token);
	        	webservice.addProperty("date", lastAlertDate);
				response = webservice.call();
        	}

            return null;
        }
        
        @Override
        protected void onPostExecute(Void unused)
        {
        	if (!response.equals("") && !response.equals("call_error")) {
				try {
					JSONObject responseData = new JSONObject(response);
					int status = responseData.getInt("status");
					// Read whatever the status is; 0 marks the account as expired.
					int active = responseData.getInt("active");
					if (active == 0) expired = true;
					
					if (status == 0) {
						JSONArray notifications = responseData.getJSONArray("notification");
						
						if (notifications.length() > 0) {
							// publish_date must match this pattern, or a ParseException ends the
							// loop with no alert notification, although alerts already added stay
							// in the database.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
							String singleTitle = "";
							Bundle singleAlert = null;
							int notificationsLength = notifications.length();
							for (int i = 0; i < notificationsLength; i++) {
								JSONObject singleAlertObject = notifications.getJSONObject(i);
								
								String title = singleAlertObject.getString("title");
					            String symbol = singleAlertObject.getString("symbol");
					            String publish_date = singleAlertObject.getString("publish_date");
					            String description = singleAlertObject.getString("description");
					            JSONArray categories = singleAlertObject.getJSONArray("category");
					            String category = "";
					            String foto = "";
					            
					            // Category names are joined with ", "; an empty array leaves "".
					            for (int y = 0; y < categories.length(); y++) {
					            	JSONObject currentCategory = categories.getJSONObject(y);
					            	String singleCategory = currentCategory.getString("name");
					            	if (y == 0)  category = singleCategory;
					            	else category += ", " + singleCategory;
					            }
					            
					            // foto is optional and stays "" when absent.
					            if (singleAlertObject.has("foto")) {
					            	foto = singleAlertObject.getString("foto");
					            }
					            
					            long time = formatter.parse(publish_date).getTime();
					            
					            Alerts alertData = new Alerts(title, symbol, description, foto, category, time, 0);
					            int alertId = (int)dbHandler.addAlert(alertData);
					            
					            // The details Bundle is built only when exactly one alert arrived;
					            // with more, the notification shows a count instead.
					            if (notificationsLength == 1) {
					            	singleTitle = title;
					            	singleAlert = new Bundle();
					            	singleAlert.putInt("id", alertId);
									singleAlert.putString("title", title);
									singleAlert.putString("description", description);
									singleAlert.putString("image", foto);
									singleAlert.putString("category", category);
									singleAlert.putLong("time", time);
									singleAlert.putBoolean("isNotification", true);
					            }
							}
							// A fixed notification id, so each poll's alert notification replaces
							// the previous one.
							makeNotification(20131107, singleTitle, singleAlert, notificationsLength);
						}
					}
					
					// The inactive notice is shown once: the flag defaults to true and is set to
					// false after posting.
					if (expired && prefs.getBoolean("show_exp_notification", true)) {
						makeNotification(20131120, "", null, 0);
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("show_exp_notification", false);
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
        	}
        	// The poll is done; the alarm starts the service again for the next one
        	stopSelf();
	  	}
        
        public void makeNotification(int notification_type, String singleTitle, Bundle singleAlert, int alertsLength) {
        	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
	    	mBuilder.setSmallIcon(R.drawable.ic_notification);
	    	mBuilder.setContentTitle(getResources().getString(R.string.app_name));

	    	Intent notifyIntent = new Intent();
    		// The inactive id gets fixed text and opens the list; other ids depend on how many
    		// alerts arrived.
    		if (notification_type == 20131120) {
    			mBuilder.setContentText(getResources().getString(R.string.usluga_nieaktywna));
    			notifyIntent.setComponent(new ComponentName(getApplication(), AlertNotificationsListActivity.class));
    		}
    		else {
				if (alertsLength == 1) {
	    			mBuilder.setContentText(singleTitle);
	    			notifyIntent.setComponent(new ComponentName(getApplication(), AlertDetailsActivity.class));
	    			notifyIntent.putExtras(singleAlert);
			    }
				else {
					mBuilder.setContentText(getResources().getString(R.string.ilosc_nowych_komunikatow) + " " + alertsLength);
					notifyIntent.setComponent(new ComponentName(getApplication(), AlertNotificationsListActivity.class));
				}
			}
    		// The activity is launched from a notification, outside any existing task.
    		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent but gives it
			// the newest extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			
			// Uses the default sound, vibration and lights.
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
			NotificationManager notificationManager = (NotificationManager) AlertsService.this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notification_type, mBuilder.build());
        }
    }
	
}
