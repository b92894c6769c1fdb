/*
 * Covers the messages section of MainActivity, its details screen, the alarm-driven
 * MessagesService poll with its notification, and cursor closing in DBHandler. List tests open the
 * section, wait for rows and page by scrolling the ScrollView to its bottom after laying the
 * window out at phone size, then read stored state back with raw SQL through count and id. Poll
 * tests find the repeating alarm aimed at MessagesStartReceiver, fire it, build the
 * MessagesService it starts and check what NotificationManager holds. settle waits on a no-op
 * AsyncTask, relying on tasks running one at a time, so anything started before it has posted
 * first.
 */
package pl.pelvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.pelvera.database.Alerts;
import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Messages;
import pl.pelvera.database.Notes;
import pl.pelvera.messages_service.MessagesService;
import pl.pelvera.messages_service.MessagesStartReceiver;

/**
 * The messages section, its details screen and the background poll with its notification.
 */
public class MessagesTest extends AppTestCase {

	/**
	 * The id the tests read the poll's notification by.
	 */
	private static final int NOTIFICATION_ID = 20140506;
	/**
	 * The title of the newest message, the first row of page 1.
	 */
	private static final String NEWEST = "Ceny pszenicy w skupach";

	@Test
	public void listPagesStoresAndRefreshes() throws Exception {
		logIn();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ViewGroup rows = openMessages(activity);
		assertEquals(NEWEST, title(rows, 0));
		// A message in two categories lists them joined by ", ".
		assertEquals("Zboża, Rzepak", text(rows.getChildAt(3), R.id.tvMessageCategory));
		assertTrue(unread(rows, 0));
		// Page 1 stores its 10 messages in the database as well as showing them.
		assertEquals(10, count("SELECT * FROM messages"));
		// Scrolling to the bottom fetches page 2, then the empty page 3 ends the paging
		scrollToBottom(activity, rows, 12);
		assertEquals("Pogoda na miesiąc", title(rows, 11));
		// The second bottom scroll asks for page 3, which is empty, so the count stays 12.
		scrollToBottom(activity, rows, 12);
		assertEquals(16, count("SELECT * FROM messages_categories"));
		// One message has two category links, which the join counts as two rows.
		assertEquals(2, count("SELECT * FROM messages_categories m JOIN messages n ON m.message_id = n._id"
				+ " WHERE n.title = 'Dopłaty bezpośrednie'"));
		scrollView(activity).scrollTo(0, 0);
		scrollView(activity).scrollTo(0, 100000);
		// Top then bottom again starts no fetch and shows no refresh bar, since paging has ended.
		assertFalse(refreshing(activity));

		// A stored message (same time) is updated and keeps its read state
		DBHandler dbHandler = new DBHandler(activity);
		int id = id(NEWEST);
		// The stored row gets another title and is marked read, so a refresh shows whether the
		// server's copy overwrites it.
		dbHandler.updateMessage(id, "Stary tytuł", "", "", "", "");
		dbHandler.setMessageReadedState(id, 1);
		shadowOf(activity).clickMenuItem(R.id.refreshView);
		// A refresh clears the rows at once and reloads page 1.
		assertEquals(0, rows.getChildCount());
		waitFor(() -> rows.getChildCount() == 10);
		assertEquals(NEWEST, title(rows, 0));
		assertFalse(unread(rows, 0));
		assertTrue(unread(rows, 1));
		// The same _id and 12 rows, with 16 category links, mean the message was updated in place,
		// not stored again.
		assertEquals(id, id(NEWEST));
		assertEquals(12, count("SELECT * FROM messages"));
		assertEquals(16, count("SELECT * FROM messages_categories"));
		// 12 stored, one of them marked read, leaves 11 unread.
		assertEquals(11, dbHandler.countUnreadedMessages());
		// Paging works again after a refresh, and pulling down starts from page 1
		scrollToBottom(activity, rows, 12);
		// Dragging down from the top reloads from page 1, clearing rows first as the refresh item
		// did.
		pullDown(activity);
		assertEquals(0, rows.getChildCount());
		waitFor(() -> rows.getChildCount() == 10);
		controller.pause().stop().destroy();
	}

	@Test
	public void offlinePagesComeFromDatabase() throws Exception {
		logIn();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.findViewById(R.id.rlMessages).performClick();
		idle();
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.llMessagesContainer);
		// Nothing stored yet: the info row
		waitFor(() -> rows.getChildCount() == 1);
		// Offline with nothing stored, the list shows one info row.
		assertEquals(activity.getString(R.string.brak_danych), ((TextView) rows.getChildAt(0)).getText().toString());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		shadowOf(activity).clickMenuItem(R.id.refreshView);
		waitFor(() -> rows.getChildCount() == 10);
		scrollToBottom(activity, rows, 12);
		String[] titles = new String[12];
		for (int i = 0; i < 12; i++) titles[i] = title(rows, i);
		// Marks the third message read, so the offline reload below must keep that state.
		new DBHandler(activity).setMessageReadedState(id(titles[2]), 1);

		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(R.id.refreshView);
		waitFor(() -> rows.getChildCount() == 10);
		scrollToBottom(activity, rows, 12);
		for (int i = 0; i < 12; i++) {
			assertEquals(titles[i], title(rows, i));
			// Offline pages come from the database in the same order and with the same read states
			// as online.
			assertEquals(i != 2, unread(rows, i));
		}
		assertEquals("Zboża, Rzepak", text(rows.getChildAt(3), R.id.tvMessageCategory));
		// Page 3 is empty in the database too: paging ends
		scrollToBottom(activity, rows, 12);
		scrollView(activity).scrollTo(0, 0);
		scrollView(activity).scrollTo(0, 100000);
		assertFalse(refreshing(activity));
		controller.pause().stop().destroy();
	}

	@Test
	public void rowOpensDetailsAndMarksRead() throws Exception {
		logIn();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ViewGroup rows = openMessages(activity);
		TextView counter = (TextView) activity.findViewById(R.id.tvMessagesCounter);
		// The counter updates on resume; page 1 stored 10 unread messages.
		controller.pause().resume();
		assertEquals("10", counter.getText().toString());

		rows.getChildAt(3).performClick();
		// The tapped row is shown read at once, before the details screen is built.
		assertFalse(unread(rows, 3));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// Main is paused and stopped as the details screen comes to the front.
		controller.pause().stop();
		ActivityController<MessageDetailsActivity> details = Robolectric.buildActivity(MessageDetailsActivity.class, intent).setup();
		MessageDetailsActivity screen = details.get();
		View decor = screen.getWindow().getDecorView();
		assertEquals("Dopłaty bezpośrednie", text(decor, R.id.tvTitle));
		assertEquals("Zboża, Rzepak", text(decor, R.id.tvCategory));
		// Two days before now (86,400,000 ms a day), the date of this message on the server.
		String date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
				.format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		assertEquals(date, text(decor, R.id.tvDate));
		assertEquals(date, text(rows.getChildAt(3), R.id.tvMessageDate));
		// The description is loaded into the WebView as HTML with loadDataWithBaseURL.
		String html = shadowOf((WebView) screen.findViewById(R.id.wvDescription)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<body>Rusza nabór wniosków o dopłaty bezpośrednie.</body>"));
		ImageView ivImage = (ImageView) screen.findViewById(R.id.ivImage);
		// The server's 96 px picture replaces the 64 px placeholder
		waitFor(() -> ivImage.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ivImage.getDrawable()).getBitmap().getWidth() == 96);

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		details.pause().stop().destroy();
		// Main comes back through restart and resume, which recounts unread messages: 10 minus the
		// one just opened.
		controller.restart().resume();
		assertEquals("9", counter.getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void pollPostsOneNotificationThatOpensTheList() throws Exception {
		logIn();
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Repeats every 300,000 ms, that is every 5 minutes.
		assertEquals(300000, alarm.getIntervalMs());
		long now = System.currentTimeMillis();
		// First due about 180 s after it was set; the lower bound leaves 10 s for time passed
		// since the app's start.
		assertTrue(alarm.getTriggerAtMs() > now + 170000 && alarm.getTriggerAtMs() <= now + 180000);

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		poll();
		waitFor(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getNotification(NOTIFICATION_ID);
		assertEquals("Ochrona Roślin", notification.extras.getString(Notification.EXTRA_TITLE));
		// Twelve new messages: the newest quoted, then the other 11 counted.
		assertEquals("\"" + NEWEST + "\" i 11 innych wiadomości", notification.extras.getString(Notification.EXTRA_TEXT));
		// The same text is not posted again
		poll();
		settle();
		// The same object: a poll with the same text does not post again.
		assertSame(notification, shadowOf(manager).getNotification(NOTIFICATION_ID));

		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<MessageNotificationsListActivity> list = Robolectric.buildActivity(MessageNotificationsListActivity.class, intent).setup();
		// Opening the list from the notification clears it.
		assertEquals(0, shadowOf(manager).size());
		ViewGroup rows = (ViewGroup) list.get().findViewById(R.id.llMessagesContainer);
		waitFor(() -> rows.getChildCount() == 10);
		assertEquals(NEWEST, title(rows, 0));
		list.pause().stop().destroy();

		// Nothing newer than the stored messages: no notification
		poll();
		settle();
		assertEquals(0, shadowOf(manager).size());
		// One new message: its title alone; two: quoted and the plural
		DBHandler dbHandler = new DBHandler(RuntimeEnvironment.getApplication());
		dbHandler.removeConnectionByCategory(1);
		// Dropping the links of category 1 and then messages left with no link makes the next poll
		// see one message as new.
		dbHandler.deleteNotConnectedMessages();
		poll();
		waitFor(() -> shadowOf(manager).size() == 1);
		assertEquals(NEWEST, text(manager));
		dbHandler.removeConnectionByCategory(2);
		dbHandler.deleteNotConnectedMessages();
		poll();
		// Waits on the suffix, since the previous notification stays posted under the same id
		// until the new text arrives.
		waitFor(() -> text(manager).endsWith("i 1 inna wiadomość"));
		assertEquals("\"" + NEWEST + "\" i 1 inna wiadomość", text(manager));
	}

	@Test
	public void noPollWithoutStoredLogin() throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		poll();
		settle();
		assertEquals(0, shadowOf(manager).size());
		// Logged in on another install
		logIn();
		// A stored device_id other than this install's software id blocks the poll as if no one
		// were logged in.
		Application.userPreferences.edit().putString("device_id", "inna-instalacja").commit();
		poll();
		settle();
		assertEquals(0, shadowOf(manager).size());
		// Putting back this install's id lets the next poll post.
		Application.userPreferences.edit().putString("device_id", Application.getSoftwareId()).commit();
		poll();
		waitFor(() -> shadowOf(manager).size() == 1);
	}

	@Test
	public void databaseLookupsCloseTheirCursors() throws Exception {
		List<String> leaks = new ArrayList<String>();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, violation -> {
					synchronized (leaks) {
						leaks.add(violation.getMessage());
					}
				}).build());
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		db.addMessage(new Messages("Ceny", "", "", "", "Zboża", 1000, 0));
		db.addNote(new Notes("Oprysk", "Pole 1", "", 1000));
		db.addAlert(new Alerts("Mszyce", "A1", "", "", "Rzepak", 1000, 0));
		// Calls each lookup once on seeded rows, so each of them opens and should close a cursor.
		db.findMessage(1000);
		db.getMessages(1);
		db.getLastMessageDate();
		db.getNote(1);
		db.getNotes("time");
		db.getLastAlertDate();
		db.getAlerts(1);
		// An unclosed cursor is reported when the collector finalizes it
		for (int i = 0; i < 5; i++) {
			// System.gc is only a request, so gc and finalization are repeated to give unclosed
			// cursors a chance to be reported.
			System.gc();
			System.runFinalization();
		}
		synchronized (leaks) {
			assertEquals(leaks.toString(), 0, leaks.size());
		}
	}

	/** Opens the messages section from the drawer and waits for page 1 */
	private static ViewGroup openMessages(MainActivity activity) throws InterruptedException {
		activity.findViewById(R.id.rlMessages).performClick();
		idle();
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.llMessagesContainer);
		waitFor(() -> rows.getChildCount() == 10);
		return rows;
	}

	private static ScrollView scrollView(MainActivity activity) {
		return (ScrollView) activity.findViewById(R.id.svContainer);
	}

	/** Scrolls the list to its bottom and waits until the fetch it starts is over */
	private static void scrollToBottom(MainActivity activity, ViewGroup rows, int expected) throws InterruptedException {
		// Measures and lays the window out first so the ScrollView has a height to scroll; 100000
		// is past any content and scrollTo stops at the bottom.
		layout(activity.getWindow().getDecorView());
		scrollView(activity).scrollTo(0, 100000);
		// Both conditions are needed: the expected count alone can hold while the fetch is still
		// running.
		waitFor(() -> !refreshing(activity) && rows.getChildCount() == expected);
	}

	/** Drags the list down from its top by 200 px */
	private static void pullDown(MainActivity activity) {
		layout(activity.getWindow().getDecorView());
		ScrollView sv = scrollView(activity);
		sv.scrollTo(0, 0);
		long time = SystemClock.uptimeMillis();
		int[] ys = { 100, 120, 140, 200, 300 };
		for (int i = 0; i < ys.length; i++) {
			// All events share one down time; the finger moves from y 100 to 300, a 200 px drag.
			MotionEvent event = MotionEvent.obtain(time, time + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0);
			sv.dispatchTouchEvent(event);
		}
		sv.dispatchTouchEvent(MotionEvent.obtain(time, time + 9, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/** Whether the pull-to-refresh bar shows */
	private static boolean refreshing(android.app.Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++) {
			// The first ProgressBar directly under the decor view is taken as the refresh bar.
			if (decor.getChildAt(i) instanceof ProgressBar) return decor.getChildAt(i).getVisibility() == View.VISIBLE;
		}
		throw new AssertionError("no refresh bar");
	}

	/** Waits until the background tasks started so far (run one at a time) have posted their results */
	private static void settle() throws InterruptedException {
		// A one-element array serves as a flag the anonymous task can set.
		boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread, which waitFor keeps idling.
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	/** The alarm the app's start set, through MessagesReceiver, for MessagesStartReceiver */
	private static ShadowAlarmManager.ScheduledAlarm alarm() {
		// idle first, so start-up work that schedules the alarm has run.
		idle();
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Picked by the component of the alarm's saved intent, since other alarms may be
			// scheduled too.
			if (intent.getComponent().getClassName().equals(MessagesStartReceiver.class.getName())) return alarm;
		}
		throw new AssertionError("no alarm for MessagesStartReceiver");
	}

	/** Fires the alarm and runs the service it starts */
	private static void poll() {
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Fires the alarm; idle lets its receiver run and start the service, which Robolectric
		// only records, so the service is built and started by hand.
		shadowOf(manager).fireAlarm(alarm());
		idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessagesService.class.getName(), service.getComponent().getClassName());
		// startCommand with flags 0 and start id 1.
		Robolectric.buildService(MessagesService.class, service).create().startCommand(0, 1);
	}

	private static String text(NotificationManager manager) {
		Notification notification = shadowOf(manager).getNotification(NOTIFICATION_ID);
		// Gives "" when nothing is posted, so callers such as endsWith in waitFor never get null.
		return notification == null ? "" : notification.extras.getString(Notification.EXTRA_TEXT);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String title(ViewGroup rows, int i) {
		return text(rows.getChildAt(i), R.id.tvMessageTitle);
	}

	/** Whether the row's title has the unread colour */
	private static boolean unread(ViewGroup rows, int i) {
		int color = ((ColorDrawable) rows.getChildAt(i).findViewById(R.id.tvMessageTitle).getBackground()).getColor();
		// Unread means the title's background equals message_title_unreaded.
		return color == RuntimeEnvironment.getApplication().getColor(R.color.message_title_unreaded);
	}

	private static int count(String sql) {
		SQLiteDatabase db = new DBHandler(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		// Closes the cursor and database it opened, so these helpers add no leaks of their own.
		cursor.close();
		db.close();
		return count;
	}

	private static int id(String title) {
		SQLiteDatabase db = new DBHandler(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT _id FROM messages WHERE title = ?", new String[] { title });
		// Fails when no message has the title; when several do, the first row's id is returned.
		assertTrue(cursor.moveToFirst());
		int id = cursor.getInt(0);
		cursor.close();
		db.close();
		return id;
	}
}
