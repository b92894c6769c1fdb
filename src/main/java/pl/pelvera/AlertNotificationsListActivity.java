/*
 * Opens the alert list directly, for example from a notification. It hosts AlertsFragment under
 * the tag "AlertsFragment" with the argument isNotification set to true, stores a pull-to-refresh
 * attacher in a static field, and cancels both notification IDs 20131107 and 20131120. Back
 * finishes the activity.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import pl.pelvera.fragments.AlertsFragment;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class AlertNotificationsListActivity extends Activity {

	/**
	 * Variable which help to showing a Pull-To-Refresh Spinner
	 */
	public static PullToRefreshAttacher pullToRefreshAttacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_notifications_list);
		NotificationManager notificationManager;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle data = new Bundle();
		data.putBoolean("isNotification", true);
		// Enable Pull-To-Refresh Spinner
		pullToRefreshAttacher = PullToRefreshAttacher.get(this);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = new AlertsFragment();
		fragment.setArguments(data);
		fragmentManager.beginTransaction()
				.replace(R.id.flContainer, fragment, "AlertsFragment").commit();

		// Both IDs are cancelled because the full list covers whatever either notification
		// announced.
		notificationManager.cancel(20131107);
		notificationManager.cancel(20131120);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		AlertNotificationsListActivity.this.finish();
	}
}
