/*
 * Tests alerts against the server object of the base class, whose seed account has 12 alerts. The
 * main screen loads ten rows per page and more on scroll, marks and counts unread rows, reloads
 * from the first page on refresh or pull, and falls back to stored alerts when the server stops. A
 * phone dialog activates the service once the account is paid. The background tests fire the alarm
 * the app schedules, run AlertsService by hand through poll and read the notifications it posts.
 */
package pl.pelvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import pl.pelvera.alerts_service.AlertsService;
import pl.pelvera.alerts_service.AlertsStartReceiver;
import pl.pelvera.database.DBHandler;
import pl.pelvera.functions.Webservice;

/**
 * Alerts: the list and its paging, the details, the activation dialog and the background poll.
 * The seed account has 12 alerts in its categories.
 */
public class AlertsTest extends AppTestCase {

	/**
	 * Titles of the newest and oldest seed alerts; the list opens with NEWEST, and OLDEST is its
	 * twelfth row.
	 */
	static final String NEWEST = "Mączniak prawdziwy w pszenicy";
	static final String OLDEST = "Ulewne deszcze";
	/**
	 * Notification ids the tests look up: ALERTS for new alerts, NOTICE for the inactive-service
	 * notice.
	 */
	static final int ALERTS = 20131107, NOTICE = 20131120;

	@Test
	public void sectionListsPagesAndOpensDetails() throws Exception {
		logIn();
		// A paid account gets no activation dialog, which the null latest dialog below confirms.
		server.markPaid(EMAIL);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		// Before the section opens, the counter is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.tvAlertsCounter).getVisibility());
		ViewGroup llAlerts = openAlerts(activity);
		assertEquals(NEWEST, title(llAlerts, 0));
		assertEquals("Zgnilizna twardzikowa", title(llAlerts, 9));
		for (int i = 0; i < 10; i++) {
			// All ten first-page rows share one title background; after the first row is read it
			// becomes 0xFFEEEEEE.
			assertEquals(0xFFFFE082, titleColor(llAlerts, i));
		}
		assertNull(ShadowDialog.getLatestDialog());

		// Scrolling to the bottom shows the second page
		scrollToBottom(activity, 12);
		assertEquals(OLDEST, title(llAlerts, 11));
		// The counter is updated on resume, so a pause and resume makes it show the 12 stored
		// alerts.
		main.pause().resume();
		assertEquals("12", counter(activity));

		llAlerts.getChildAt(0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertDetailsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<AlertDetailsActivity> details = Robolectric.buildActivity(AlertDetailsActivity.class, intent).setup();
		AlertDetailsActivity screen = details.get();
		assertEquals(NEWEST, text(screen, R.id.tvTitle));
		assertEquals("Zboża", text(screen, R.id.tvCategory));
		long time = intent.getLongExtra("time", 0);
		// The seed newest alert is about twenty minutes old: now minus 20 × 60000 ms, with one
		// minute of tolerance.
		assertTrue(Math.abs(System.currentTimeMillis() - 20 * 60000 - time) < 60000);
		// The shown date is the time extra formatted as dd.MM.yyyy in the default locale.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(time)), text(screen, R.id.tvDate));
		// The description reaches the WebView as HTML data, read back through the shadow.
		String page = shadowOf((WebView) screen.findViewById(R.id.wvDescription)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Warunki sprzyjają rozwojowi mączniaka."));
		ImageView ivImage = screen.findViewById(R.id.ivImage);
		// The server's 96 px picture replaces the 64 px placeholder
		waitFor(() -> ivImage.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ivImage.getDrawable()).getBitmap().getWidth() == 96);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		details.pause().stop().destroy();

		// Read: its row loses the mark and the counter drops
		assertEquals(0xFFEEEEEE, titleColor(llAlerts, 0));
		main.pause().resume();
		assertEquals("11", counter(activity));
		main.pause().stop().destroy();
	}

	/**
	 * Refresh and pull-down both reload: after the newest stored alert is deleted, the list
	 * returns to ten rows headed by NEWEST and all 12 alerts are stored again.
	 */
	@Test
	public void refreshAndPullReloadFromFirstPage() throws Exception {
		logIn();
		server.markPaid(EMAIL);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		ViewGroup llAlerts = openAlerts(activity);
		scrollToBottom(activity, 12);

		// The refresh button asks the server again: the newest alert, dropped here, comes back
		deleteNewest();
		shadowOf(activity).clickMenuItem(R.id.refreshView);
		waitFor(() -> llAlerts.getChildCount() == 10);
		assertEquals(NEWEST, title(llAlerts, 0));
		// The reload writes the fetched alerts back, so the store holds 12 again.
		assertEquals(12, new DBHandler(activity).countAlerts());

		// A pull-down at the top does the same
		scrollToBottom(activity, 12);
		ScrollView svContainer = activity.findViewById(R.id.svContainer);
		// Scrolling to the top first makes the drag count as a pull-down at the top.
		svContainer.scrollTo(0, 0);
		deleteNewest();
		pull(svContainer);
		waitFor(() -> llAlerts.getChildCount() == 10 && NEWEST.equals(title(llAlerts, 0)));
		assertEquals(12, new DBHandler(activity).countAlerts());
		main.pause().stop().destroy();
	}

	/**
	 * An account with no categories shows the empty-list text as the only child; with categories
	 * back, a refresh fills ten rows without a toast.
	 */
	@Test
	public void emptyListAndFailedCall() throws Exception {
		logIn();
		server.markPaid(EMAIL);
		setCategories("[]");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		activity.findViewById(R.id.llAlerts).performClick();
		idle();
		ViewGroup llAlerts = activity.findViewById(R.id.llAlertsContainer);
		waitFor(() -> llAlerts.getChildCount() == 1);
		assertEquals("Brak danych do wyświetlenia", ((TextView) llAlerts.getChildAt(0)).getText().toString());

		setCategories("[1,2,3]");
		shadowOf(activity).clickMenuItem(R.id.refreshView);
		waitFor(() -> llAlerts.getChildCount() == 10);
		assertEquals(0, ShadowToast.shownToastCount());

		// With the server gone the stored alerts still show, and the toast shows once
		server.stop();
		shadowOf(activity).clickMenuItem(R.id.refreshView);
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		waitFor(() -> llAlerts.getChildCount() == 10);
		assertEquals("Brak połączenia z serwerem. Pokazano zapisane komunikaty.", ShadowToast.getTextOfLatestToast());
		// The second page also comes from storage, giving 12 rows without the server.
		scrollToBottom(activity, 12);
		assertEquals(1, ShadowToast.shownToastCount());
		main.pause().stop().destroy();
	}

	/**
	 * Without markPaid, opening alerts brings up the activation dialog; the phone is checked
	 * locally, the server refuses until the account is paid, and then the dialog closes and all 12
	 * alerts load.
	 */
	@Test
	public void activationDialog() throws Exception {
		logIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		ViewGroup llAlerts = openAlerts(activity);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText etPhone = dialog.findViewById(R.id.etPhone);
		View bActivate = ((org.holoeverywhere.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);

		bActivate.performClick();
		assertEquals("To pole nie może być puste", etPhone.getError().toString());
		etPhone.setText("abc");
		bActivate.performClick();
		assertEquals("Niepoprawny numer telefonu", etPhone.getError().toString());
		assertTrue(dialog.isShowing());

		// Refused while unpaid
		etPhone.setText("600100200");
		bActivate.performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Nie znaleziono karty klienta dla tego numeru telefonu", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		server.markPaid(EMAIL);
		bActivate.performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Usługa została aktywowana", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		waitFor(() -> llAlerts.getChildCount() == 12);
		main.pause().stop().destroy();
	}

	@Test
	public void backgroundPollNotifies() throws Exception {
		logIn();
		Context app = RuntimeEnvironment.getApplication();
		idle();
		// The app sets the alarm at its start; the alarm starts the service
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Among the scheduled alarms, the one whose saved intent targets AlertsStartReceiver is
		// the alerts poll.
		for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (AlertsStartReceiver.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) {
				alarm = scheduled;
			}
		}
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// It repeats every five minutes, 5 × 60000 = 300000 ms, and wakes the device.
		assertEquals(5 * 60000, alarm.getIntervalMs());
		// Firing the alarm by hand runs the receiver, which starts AlertsService; that started
		// intent is passed to poll.
		alarm.operation.send();
		idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AlertsService.class.getName(), service.getComponent().getClassName());

		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		// The first poll stores all 12 alerts and posts two notifications, the count and the
		// inactive notice, as the account is unpaid here.
		poll(service);
		assertEquals(12, new DBHandler(app).countAlerts());
		assertEquals(2, notifications.size());
		assertEquals("Nowe komunikaty: 12", text(notifications.getNotification(ALERTS)));
		assertEquals("Usługa komunikatów jest nieaktywna. Aktywuj ją, aby dostawać nowe komunikaty.",
				text(notifications.getNotification(NOTICE)));

		// Several alerts open the list, which clears both notifications
		Intent intent = shadowOf(notifications.getNotification(ALERTS).contentIntent).getSavedIntent();
		assertEquals(AlertNotificationsListActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<AlertNotificationsListActivity> list = Robolectric.buildActivity(AlertNotificationsListActivity.class, intent).setup();
		ViewGroup llAlerts = list.get().findViewById(R.id.llAlertsContainer);
		waitFor(() -> llAlerts.getChildCount() == 10);
		assertEquals(NEWEST, title(llAlerts, 0));
		assertEquals(0, notifications.size());
		list.pause().stop().destroy();

		// Nothing new: no notification, and the notice is not posted again
		poll(service);
		assertEquals(0, notifications.size());

		// One new alert opens its details
		deleteNewest();
		// With only the newest missing, the poll finds one new alert, so the ALERTS notification
		// shows its title instead of a count and opens AlertDetailsActivity.
		poll(service);
		assertEquals(1, notifications.size());
		assertEquals(NEWEST, text(notifications.getNotification(ALERTS)));
		intent = shadowOf(notifications.getNotification(ALERTS).contentIntent).getSavedIntent();
		ActivityController<AlertDetailsActivity> details = Robolectric.buildActivity(AlertDetailsActivity.class, intent).setup();
		assertEquals(NEWEST, text(details.get(), R.id.tvTitle));
		// Opening the details clears that notification.
		assertEquals(0, notifications.size());
		details.pause().stop().destroy();
	}

	/**
	 * Polls store nothing and post nothing without a login, or when the stored device_id is not
	 * this installation's id; poll(null) starts the service with no intent.
	 */
	@Test
	public void pollNeedsThisDevicesLogin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		poll(null);
		logIn();
		// A device_id from another installation makes the stored login invalid here.
		Application.userPreferences.edit().putString("device_id", "inne-urzadzenie").commit();
		poll(null);
		assertEquals(0, notifications.size());
		assertEquals(0, new DBHandler(app).countAlerts());
	}

	/** Opens the alerts section by its tile and waits for the first page */
	private static ViewGroup openAlerts(MainActivity activity) throws Exception {
		activity.findViewById(R.id.llAlerts).performClick();
		idle();
		ViewGroup llAlerts = activity.findViewById(R.id.llAlertsContainer);
		// The first page holds ten rows.
		waitFor(() -> llAlerts.getChildCount() == 10);
		return llAlerts;
	}

	/**
	 * Lays the window out first so the scroll view has a height and the offset 100000 is clamped
	 * to its bottom, then waits until the scroll content holds rows children.
	 */
	private static void scrollToBottom(MainActivity activity, int rows) throws Exception {
		ScrollView svContainer = activity.findViewById(R.id.svContainer);
		layout(activity.getWindow().getDecorView());
		svContainer.scrollTo(0, 100000);
		waitFor(() -> ((ViewGroup) svContainer.getChildAt(0)).getChildCount() == rows);
	}

	/** A finger pulling the list down by 200 px; the scroll view takes the gesture from the row once it moves */
	private static void pull(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Down at y 100, then a move every 20 px from 120 to 300, then up at 300: a 200 px drag in
		// ten moves.
		for (int y = 120; y <= 300; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	/** Runs AlertsService as its start does, and waits for its poll to finish */
	private static void poll(Intent intent) throws Exception {
		// startCommand uses flags 0 and start id 1.
		Robolectric.buildService(AlertsService.class, intent).create().startCommand(0, 1);
		CountDownLatch done = new CountDownLatch(1);
		// The poll runs on AsyncTask's serial executor, so a task queued after it runs only once
		// the poll is done; the wait is capped at ten seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		idle();
	}

	/**
	 * Removes the alert with the latest time directly from the alerts table, so the next load sees
	 * NEWEST as new.
	 */
	private static void deleteNewest() {
		DBHandler dbHandler = new DBHandler(RuntimeEnvironment.getApplication());
		dbHandler.getWritableDatabase().execSQL("DELETE FROM alerts WHERE time = (SELECT MAX(time) FROM alerts)");
		dbHandler.close();
	}

	/** Sets the account's crop categories as the settings screen does */
	private static void setCategories(String categories) throws Exception {
		// categories takes a JSON array as text, such as [] or [1,2,3].
		Webservice webservice = new Webservice("updateUserCategories");
		webservice.addProperty("login", EMAIL);
		webservice.addProperty("token", Application.userPreferences.getString("token", ""));
		webservice.addProperty("categories", categories);
		webservice.call();
	}

	private static String title(ViewGroup llAlerts, int row) {
		return ((TextView) llAlerts.getChildAt(row).findViewById(R.id.tvMessageTitle)).getText().toString();
	}

	/**
	 * Reads the title's background colour, which has to be a ColorDrawable.
	 */
	private static int titleColor(ViewGroup llAlerts, int row) {
		return ((ColorDrawable) llAlerts.getChildAt(row).findViewById(R.id.tvMessageTitle).getBackground()).getColor();
	}

	/**
	 * Asserts the counter is visible before reading it, so a hidden counter fails here.
	 */
	private static String counter(MainActivity activity) {
		TextView tvAlertsCounter = activity.findViewById(R.id.tvAlertsCounter);
		assertEquals(View.VISIBLE, tvAlertsCounter.getVisibility());
		return tvAlertsCounter.getText().toString();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the EXTRA_TEXT entry from the notification's extras.
	 */
	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
