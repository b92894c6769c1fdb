/*
 * Shows the messages list for a user arriving from a notification. It places a MessagesFragment in
 * the container with an "isNotification" argument set to true, and publishes a pull-to-refresh
 * attacher in a static field that other classes can read. After the fragment transaction is
 * queued, it cancels the status-bar notification with the fixed id.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

import pl.pelvera.fragments.MessagesFragment;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class MessageNotificationsListActivity extends Activity {

  /**
   * Static, so it outlives this activity instance. Every onCreate reassigns it, so it always
   * points at the most recently created activity.
   */
  public static PullToRefreshAttacher pullToRefreshAttacher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_message_notifications_list);
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    
    Bundle data = new Bundle();
    data.putBoolean("isNotification", true);
    
    pullToRefreshAttacher = PullToRefreshAttacher.get(this);
    
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = new MessagesFragment();
    fragment.setArguments(data);
    fragmentManager.beginTransaction()
    .replace(R.id.flContainer, fragment, "MessagesFragment")
    .commit();
    notificationManager.cancel(20140506);
  }

 @SuppressLint("NewApi")
 @Override
  public void onBackPressed() {
    finish();
  }
}
