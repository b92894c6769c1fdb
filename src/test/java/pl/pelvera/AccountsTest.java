/*
 * Drives the account screens end to end against the server object the base class provides, which
 * some tests stop to force connection errors. A new install lands on the start screen. Logging in
 * and registering store the token, login and device id and set Application's logged-in flag. Field
 * checks put messages on the EditTexts. The settings screen logs out, opens the statistics page
 * and edits crop categories. Each test builds its activities with ActivityController, follows
 * started intents by hand and closes every controller it opened.
 */
package pl.pelvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Messages;
import pl.pelvera.functions.Webservice;

/**
 * Start, log in, register, log out, crop categories and the statistics page, through the screens.
 */
public class AccountsTest extends AppTestCase {

	@Test
	public void newInstallLeadsFromStartScreenToLoginAndRegister() {
		// With no logged-in user, MainActivity finishes at once and starts StartActivity, which
		// follow checks before building it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(main.get().isFinishing());
		ActivityController<StartActivity> start = follow(main.get(), StartActivity.class);
		// assertNext reads only the intent each click starts, so the login and register screens
		// are never built here.
		start.get().findViewById(R.id.bLogin).performClick();
		assertNext(start.get(), LoginActivity.class);
		start.get().findViewById(R.id.bRegister).performClick();
		assertNext(start.get(), RegisterOneActivity.class);
		main.close();
		start.close();
	}

	/**
	 * Logs in through the screens, then checks the three preference keys that Application.onCreate
	 * later reads to decide the login state.
	 */
	@Test
	public void logInStoresTheTokenAndStaysLoggedInAfterRestart() throws Exception {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		start.get().findViewById(R.id.bLogin).performClick();
		ActivityController<LoginActivity> login = follow(start.get(), LoginActivity.class);
		// The start screen is paused and stopped as it would be behind the login screen, so its
		// later restart runs onResume again.
		start.pause().stop();
		type(login.get(), R.id.etLogin, EMAIL);
		type(login.get(), R.id.etPassword, PASSWORD);
		login.get().findViewById(R.id.bLogin).performClick();
		// The login answer comes later, so the test waits for the screen to finish instead of
		// asserting right after the click.
		waitFor(() -> login.get().isFinishing());
		assertNext(login.get(), MainActivity.class);
		assertFalse(Application.userPreferences.getString("token", "").isEmpty());
		assertEquals(EMAIL, Application.userPreferences.getString("login", ""));
		// device_id must equal this installation's id, or Application.onCreate would count the
		// stored token as not logged in.
		assertEquals(Application.getSoftwareId(), Application.userPreferences.getString("device_id", ""));
		assertTrue(Application.getUserLogged());
		// Back on the start screen, it closes itself
		start.restart().start().resume();
		assertTrue(start.get().isFinishing());

		// A new start of the app knows only what the preferences kept
		Application.setUserLogged(false);
		// Running onCreate again recomputes userLogged from the preferences alone, because the
		// flag was cleared just before.
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(Application.getUserLogged());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(main.get().isFinishing());
		// A logged-in start keeps MainActivity open and starts no other screen.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		main.close();
		login.close();
		start.close();
	}

	/**
	 * Empty fields and a bad e-mail are caught on the device; a wrong password and a stopped
	 * server each end in one toast.
	 */
	@Test
	public void logInErrorsShowOnFieldsOrInToasts() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity activity = login.get();
		View bLogin = activity.findViewById(R.id.bLogin);
		bLogin.performClick();
		assertEquals("To pole nie może być puste", error(activity, R.id.etLogin));
		assertEquals("To pole nie może być puste", error(activity, R.id.etPassword));
		type(activity, R.id.etLogin, "jan.kowalski@");
		type(activity, R.id.etPassword, PASSWORD);
		bLogin.performClick();
		assertEquals("Niepoprawny adres e-mail", error(activity, R.id.etLogin));
		// The password now passes, so its earlier error must be gone: each click checks every
		// field again.
		assertNull(((EditText) activity.findViewById(R.id.etPassword)).getError());

		// Requests run in turn, so had the checks above sent one, its toast would come first
		type(activity, R.id.etLogin, EMAIL);
		type(activity, R.id.etPassword, "zlehaslo");
		bLogin.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		// Exactly one toast shows that the two earlier invalid clicks sent no request.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Nieprawidłowy login lub hasło", ShadowToast.getTextOfLatestToast());

		// With the server stopped, the same good credentials hit a connection error, and nothing
		// from the login is stored.
		server.stop();
		type(activity, R.id.etPassword, PASSWORD);
		bLogin.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		assertEquals("Wystąpił błąd połączenia z serwerem. Spróbuj ponownie.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(Application.getUserLogged());
		assertEquals("", Application.userPreferences.getString("token", ""));
		login.close();
	}

	/**
	 * Step two fetches the crop category list, sends the ticked ones and logs the new account in.
	 */
	@Test
	public void registerWithTwoCategoriesLogsTheNewUserIn() throws Exception {
		// Clearing the cached categories answer makes step two fetch the list from the server
		// instead of reusing one from an earlier test.
		Application.categoriesList = "";
		ActivityController<RegisterOneActivity> one = Robolectric.buildActivity(RegisterOneActivity.class).setup();
		fillStepOne(one.get(), "anna.nowak@example.com");
		ActivityController<RegisterTwoActivity> two = follow(one.get(), RegisterTwoActivity.class);
		one.pause().stop();
		// The up arrow on both steps goes to the parent that the manifest names
		assertTrue(shadowOf(two.get()).clickMenuItem(android.R.id.home));
		assertEquals(RegisterOneActivity.class.getName(), two.get().getParentActivityIntent().getComponent().getClassName());
		assertTrue(shadowOf(one.get()).clickMenuItem(android.R.id.home));
		assertEquals(StartActivity.class.getName(), one.get().getParentActivityIntent().getComponent().getClassName());
		// The wait dialog is asked for (Robolectric's showDialog makes it with onCreateDialog(int) only)
		assertEquals(Integer.valueOf(RegisterTwoActivity.WAIT_DIALOG), shadowOf(two.get()).getLastShownDialogId());
		// The category rows appear only once an answer arrives, so the boxes are waited for
		// instead of read at once.
		List<CheckBox> boxes = waitForBoxes(two.get().findViewById(R.id.tlTable));
		// With false, names lists every visible box in table order, ticked or not.
		assertEquals("[Zboża, Rzepak, Ziemniaki, Buraki]", names(boxes, false));
		((View) boxes.get(0).getParent()).performClick();
		((View) boxes.get(3).getParent()).performClick();
		// Ticking the first and fourth rows through their parent views should leave the server
		// with categories 1 and 4, checked below as [1,4].
		two.get().findViewById(R.id.bRegister).performClick();
		waitFor(() -> two.get().isFinishing());
		assertNext(two.get(), MainActivity.class);
		assertTrue(Application.getUserLogged());
		assertEquals("anna.nowak@example.com", Application.userPreferences.getString("login", ""));
		assertEquals("[1,4]", serverCategories());
		// After a successful registration, step one finishes when it comes back, as the start
		// screen does once the user is logged in.
		one.restart().start().resume();
		assertTrue(one.get().isFinishing());
		two.close();
		one.close();
	}

	/**
	 * Step one checks its fields locally: each empty field and the unticked consent get errors,
	 * then a bad e-mail, then a bad phone, and each time no next screen starts.
	 */
	@Test
	public void registerStepOneChecksItsFields() {
		ActivityController<RegisterOneActivity> one = Robolectric.buildActivity(RegisterOneActivity.class).setup();
		RegisterOneActivity activity = one.get();
		activity.findViewById(R.id.bNextStep).performClick();
		for (int id : new int[] { R.id.etFirstName, R.id.etLastName, R.id.etPhone, R.id.etEmail, R.id.etPassword }) {
			assertEquals("To pole nie może być puste", error(activity, id));
		}
		// The consent control carries its error as a TextView error, not through the EditText
		// helper.
		assertNotNull(((TextView) activity.findViewById(R.id.rbAccept)).getError());
		fillStepOne(activity, "anna.nowak@");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Niepoprawny adres e-mail", error(activity, R.id.etEmail));
		type(activity, R.id.etEmail, "anna.nowak@example.com");
		type(activity, R.id.etPhone, "tel. abc");
		activity.findViewById(R.id.bNextStep).performClick();
		assertEquals("Niepoprawny numer telefonu", error(activity, R.id.etPhone));
		// The fixed e-mail and the consent ticked by fillStepOne have lost their errors, so only
		// the phone blocks the step.
		assertNull(((EditText) activity.findViewById(R.id.etEmail)).getError());
		assertNull(((TextView) activity.findViewById(R.id.rbAccept)).getError());
		assertNull(shadowOf(activity).getNextStartedActivity());
		one.close();
	}

	/**
	 * The seed account's e-mail is already taken on the server: step two finishes with no next
	 * screen, and step one shows the server's message on etEmail.
	 */
	@Test
	public void takenEmailComesBackToStepOneWithTheServersMessage() throws Exception {
		ActivityController<RegisterOneActivity> one = Robolectric.buildActivity(RegisterOneActivity.class).setup();
		fillStepOne(one.get(), EMAIL);
		ActivityController<RegisterTwoActivity> two = follow(one.get(), RegisterTwoActivity.class);
		one.pause().stop();
		// The register tap comes only after the category table is drawn, as in the successful
		// registration.
		waitForBoxes(two.get().findViewById(R.id.tlTable));
		two.get().findViewById(R.id.bRegister).performClick();
		waitFor(() -> two.get().isFinishing());
		assertNull(shadowOf(two.get()).getNextStartedActivity());
		one.restart().start().resume();
		assertEquals("Ten adres e-mail jest już zajęty", error(one.get(), R.id.etEmail));
		assertFalse(one.get().isFinishing());
		assertFalse(Application.getUserLogged());
		two.close();
		one.close();
	}

	/**
	 * Logging out from settings finishes that screen and empties the stored token, and
	 * MainActivity then goes back to the start screen; the statistics row starts a browser VIEW
	 * intent.
	 */
	@Test
	public void logOutEndsInStartScreenAndStatisticsOpenInBrowser() throws Exception {
		logIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.rlSettings).performClick();
		ActivityController<SettingsActivity> settings = follow(main.get(), SettingsActivity.class);
		main.pause().stop();

		tapPreference(settings.get(), "prefIdeo");
		Intent browser = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.appmaker.example/statystyki-aplikacji", browser.getDataString());

		tapPreference(settings.get(), "prefLogout");
		assertTrue(settings.get().isFinishing());
		assertEquals("", Application.userPreferences.getString("token", ""));
		// On resume MainActivity sees the logout, finishes and starts StartActivity.
		main.restart().start().resume();
		assertTrue(main.get().isFinishing());
		assertNext(main.get(), StartActivity.class);
		settings.close();
		main.close();
	}

	/**
	 * Of three stored messages, the first is only in category 1, the second in 1 and 2, and the
	 * third only in 2; unticking category 2 should remove just the third.
	 */
	@Test
	public void categoriesDialogSavesTheSetAndDropsMessagesOnlyThatCategoryHeld() throws Exception {
		logIn();
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		message(db, "Ceny pszenicy", 1000, 1);
		message(db, "Dopłaty bezpośrednie", 2000, 1, 2);
		message(db, "Rzepak na giełdzie", 3000, 2);
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		tapPreference(settings.get(), "prefCategories");
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<CheckBox> boxes = waitForBoxes(dialog.findViewById(R.id.tlTable));
		assertEquals("[Zboża, Rzepak, Ziemniaki, Buraki]", names(boxes, false));
		// The account's saved set [1,2,3] shows as the first three boxes ticked.
		assertEquals("[Zboża, Rzepak, Ziemniaki]", names(boxes, true));

		((View) boxes.get(1).getParent()).performClick();
		((org.holoeverywhere.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> db.getMessages(1).size() == 2);
		assertEquals("[1,3]", serverCategories());
		// getMessages lists newer first here: time 2000 at index 0, time 1000 at index 1.
		assertEquals("Ceny pszenicy", db.getMessages(1).get(1).getTitle());
		assertEquals("Dopłaty bezpośrednie", db.getMessages(1).get(0).getTitle());

		// When the categories can't be loaded, "Zapisz" can't send an empty set
		server.stop();
		tapPreference(settings.get(), "prefCategories");
		Dialog failed = ShadowDialog.getLatestDialog();
		TextView wait = (TextView) failed.findViewById(R.id.tvWait);
		// A failed load replaces the wait text in tvWait with the failure message.
		waitFor(() -> "Nie udało się pobrać Twoich kategorii".equals(wait.getText().toString()));
		assertFalse(((org.holoeverywhere.app.AlertDialog) failed).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		settings.close();
	}

	/**
	 * While the tasks are held, the list is not drawn and Zapisz stays disabled; it turns on once
	 * the four boxes are there.
	 */
	@Test
	public void categoriesDialogBlocksZapiszUntilItsListIsDrawnAndMayBeClosedWhileLoading() throws Exception {
		logIn();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		List<Runnable> held = holdTasks();
		tapPreference(settings.get(), "prefCategories");
		org.holoeverywhere.app.AlertDialog dialog = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		release(held);
		assertEquals(4, waitForBoxes(dialog.findViewById(R.id.tlTable)).size());
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// The cancel button closes the first dialog before the second case.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Second case: the dialog is cancelled while its load is held, then the load ends after
		// the dialog has closed; the screen must stay open and the server set must stay [1,2,3],
		// as nothing was saved.
		held = holdTasks();
		tapPreference(settings.get(), "prefCategories");
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The categories arrive after the dialog was closed
		release(held);
		assertFalse(settings.get().isFinishing());
		assertEquals("[1,2,3]", serverCategories());
		settings.close();
	}

	/** Opens the screen the activity started, checking which one it is */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so a later call on the same
		// activity sees the next one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building with the started intent gives the new screen that intent's extras.
		return Robolectric.buildActivity(screen, next).setup();
	}

	/**
	 * Checks only the class of the next started intent, without building that screen.
	 */
	private static void assertNext(Activity from, Class<?> screen) {
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when no error is set, so assertNull can be used on the result.
	 */
	private static String error(Activity activity, int id) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	/** Fills step one with good data and the given e-mail, ticks the consent and taps next */
	private static void fillStepOne(Activity activity, String email) {
		type(activity, R.id.etFirstName, "Anna");
		type(activity, R.id.etLastName, "Nowak");
		type(activity, R.id.etPhone, "600300400");
		type(activity, R.id.etEmail, email);
		type(activity, R.id.etPassword, "tajne1");
		activity.findViewById(R.id.rbAccept).performClick();
		// Taps next at the end, so callers check the outcome right after the call.
		activity.findViewById(R.id.bNextStep).performClick();
	}

	/** Taps a row of the settings list */
	private static void tapPreference(Activity activity, String key) {
		// Pending main-thread work runs and the window is laid out first, since the ListView has
		// child views only after a layout.
		idle();
		layout(activity.getWindow().getDecorView());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// The list items are the Preference objects, matched by key; a match is clicked with
			// its own row view and id.
			if (key.equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			}
		}
		idle();
	}

	/**
	 * Collects again from scratch on each check, so a half-built table is not counted twice, and
	 * returns once at least one visible box exists.
	 */
	private static List<CheckBox> waitForBoxes(View table) throws InterruptedException {
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		waitFor(() -> {
			boxes.clear();
			collect(table, boxes);
			return !boxes.isEmpty();
		});
		return boxes;
	}

	private static void collect(View view, List<CheckBox> boxes) {
		// Hidden views and everything under them are skipped, so only boxes the user could see are
		// returned.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof CheckBox) boxes.add((CheckBox) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), boxes);
		}
	}

	private static String names(List<CheckBox> boxes, boolean checkedOnly) {
		List<String> names = new ArrayList<String>();
		for (CheckBox box : boxes) {
			if (!checkedOnly || box.isChecked()) names.add(box.getText().toString());
		}
		return names.toString();
	}

	/**
	 * Stores one message with the given time and links it to each given category; the returned row
	 * id is cast to int for the link.
	 */
	private static void message(DBHandler db, String title, long time, int... categories) {
		long id = db.addMessage(new Messages(title, "", "", "", "", time, 0));
		for (int category : categories) db.addConnection(category, (int) id);
	}

	/** The categories the server keeps for the logged-in user */
	private static String serverCategories() throws Exception {
		// Asks the server directly with the stored login and token, without going through the
		// screens, and returns the categories array as text such as [1,4].
		Webservice webservice = new Webservice("userCategories");
		webservice.addProperty("login", Application.userPreferences.getString("login", ""));
		webservice.addProperty("token", Application.userPreferences.getString("token", ""));
		return new JSONObject(webservice.call()).getJSONArray("categories").toString();
	}
}
