/*
 * Builds MainActivity logged in and walks its navigation: tiles and drawer rows put a section
 * fragment into content_frame, the home item opens and closes the drawer, and back closes the
 * drawer, then returns to the tile menu, then finishes the activity. The helpers read state only
 * through views: drawerOpen by left_drawer's visibility, section by the fragment in content_frame,
 * title from the action bar. Sections that load from the server are waited on with waitFor, and
 * holdTasks with release decide when background fetches end. The counter test writes rows to the
 * database before startMain so the first screen already counts them.
 */
package pl.pelvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.pelvera.database.Alerts;
import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Messages;
import pl.pelvera.fragments.AlertsFragment;
import pl.pelvera.fragments.CalculatorFragment;
import pl.pelvera.fragments.InformationsFragment;
import pl.pelvera.fragments.MessagesFragment;
import pl.pelvera.fragments.NotesFragment;

/**
 * The main screen of a logged-in user: tiles, the drawer, its counters, back, the contact section
 * and the banner rotator.
 */
public class MainScreenTest extends AppTestCase {

	/**
	 * Set by startMain, which each test calls first; closeMain checks it for null when a test
	 * fails before that.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@After
	public void closeMain() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/**
	 * logIn must come before the activity is built, so the main screen starts in the logged-in
	 * state; idle runs the work its start posted.
	 */
	private void startMain() throws Exception {
		logIn();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
	}

	private String title() {
		return main.getActionBar().getTitle().toString();
	}

	private boolean drawerOpen() {
		return main.findViewById(R.id.left_drawer).getVisibility() == View.VISIBLE;
	}

	/**
	 * The fragment in content_frame passes through the holoeverywhere Fragment.of, so tests check
	 * the result against the app's fragment classes and compare it by identity.
	 */
	private Object section() {
		return org.holoeverywhere.app.Fragment.of(main.getFragmentManager().findFragmentById(R.id.content_frame));
	}

	private void tap(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	/** Waits until an alerts or messages section has shown its first load */
	private void waitLoaded(int containerId) throws InterruptedException {
		// Any child counts: the container is empty until the section's first load has put rows or
		// an info row into it.
		waitFor(() -> ((ViewGroup) main.findViewById(containerId)).getChildCount() > 0);
	}

	@Test
	public void tilesAndDrawerRowsOpenTheirSections() throws Exception {
		startMain();
		assertEquals("Ochrona Roślin", title());
		// Each row holds the tile id, the matching drawer row id and the title string the section
		// shows.
		int[][] sections = { { R.id.llAlerts, R.id.rlAlerts, R.string.komunikaty },
				{ R.id.llMessages, R.id.rlMessages, R.string.wiadomosci },
				{ R.id.llCalculator, R.id.rlCalculator, R.string.kalkulator_rolniczy },
				{ R.id.llNotes, R.id.rlNotes, R.string.notatki },
				{ R.id.llInformations, R.id.rlInformations, R.string.kontakt } };
		Class<?>[] kinds = { AlertsFragment.class, MessagesFragment.class, CalculatorFragment.class,
				NotesFragment.class, InformationsFragment.class };
		for (int i = 0; i < sections.length; i++) {
			// The tile on the menu
			tap(sections[i][0]);
			assertEquals(main.getString(sections[i][2]), title());
			Object fragment = section();
			assertTrue(kinds[i].isInstance(fragment));
			// The menu's alerts tile is gone while a section shows, so its absence means the menu
			// was replaced.
			assertNull(main.findViewById(R.id.llAlerts));
			// The alerts and messages sections load in the background, so the test waits for that
			// load before leaving them.
			if (i == 0) waitLoaded(R.id.llAlertsContainer);
			if (i == 1) waitLoaded(R.id.llMessagesContainer);
			// A second tap on the open section, here from the drawer, keeps it
			shadowOf(main).clickMenuItem(android.R.id.home);
			assertTrue(drawerOpen());
			tap(sections[i][1]);
			assertFalse(drawerOpen());
			// The same instance: tapping the open section's row does not replace its fragment.
			assertSame(fragment, section());
			assertEquals(main.getString(sections[i][2]), title());
			// The drawer row opens the next section straight from this one
			if (i + 1 < sections.length) {
				shadowOf(main).clickMenuItem(android.R.id.home);
				tap(sections[i + 1][1]);
				assertFalse(drawerOpen());
				assertTrue(kinds[i + 1].isInstance(section()));
				assertEquals(main.getString(sections[i + 1][2]), title());
				// Alerts was left for messages, which loads like alerts did, so the test waits
				// before going back.
				if (i == 0) waitLoaded(R.id.llMessagesContainer);
			}
			// The drawer is closed here, so back goes from the section straight to the menu.
			main.onBackPressed();
			idle();
			assertNotNull(main.findViewById(R.id.llAlerts));
			assertEquals("Ochrona Roślin", title());
		}
		// Settings opens its own screen and leaves the menu as it is
		tap(R.id.llSettings);
		// Settings is a separate activity, so the menu stays in place and both the tile and the
		// drawer row only fire its intent.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		shadowOf(main).clickMenuItem(android.R.id.home);
		tap(R.id.rlSettings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(main.findViewById(R.id.llAlerts));
		assertFalse(main.isFinishing());
		// Close ends the app
		shadowOf(main).clickMenuItem(android.R.id.home);
		tap(R.id.rlClose);
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeButtonAndBackWalkTheDrawerSectionAndMenu() throws Exception {
		startMain();
		assertFalse(drawerOpen());
		// clickMenuItem returns true when the activity handled the home item.
		assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
		assertTrue(drawerOpen());
		// While the drawer is open the action bar shows the drawer's title instead of the app's.
		assertEquals("Moduły aplikacji", title());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(drawerOpen());
		assertEquals("Ochrona Roślin", title());

		tap(R.id.llNotes);
		shadowOf(main).clickMenuItem(android.R.id.home);
		// Back first closes the drawer and stays in the section
		main.onBackPressed();
		idle();
		assertFalse(drawerOpen());
		assertTrue(section() instanceof NotesFragment);
		assertEquals("Notatki", title());
		// then returns to the menu, whose tiles work again
		main.onBackPressed();
		idle();
		assertNotNull(main.findViewById(R.id.llAlerts));
		assertEquals("Ochrona Roślin", title());
		assertFalse(main.isFinishing());
		tap(R.id.llCalculator);
		assertTrue(section() instanceof CalculatorFragment);
		main.onBackPressed();
		idle();
		// and only then leaves
		main.onBackPressed();
		// No idle is needed: finishing is checked right after the back press on the menu.
		assertTrue(main.isFinishing());
	}

	@Test
	public void countersShowUnreadAlertsAndMessagesAndHideAtZero() throws Exception {
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			// Three alerts with times now, now-1 and now-2; only the one with i == 2 is stored as
			// read, so two are unread.
			db.addAlert(new Alerts("Alert " + i, "S", "Opis", "", "Rzepak", now - i, i == 2 ? 1 : 0));
		}
		db.addMessage(new Messages("Wiadomość", "Opis", "", "", "Zboża", now, 0));
		startMain();
		TextView tvAlertsCounter = main.findViewById(R.id.tvAlertsCounter);
		TextView tvMessagesCounter = main.findViewById(R.id.tvMessagesCounter);
		assertEquals(View.VISIBLE, tvAlertsCounter.getVisibility());
		// Two unread alerts and one unread message, counted from the database the app shares with
		// this handler.
		assertEquals("2", tvAlertsCounter.getText().toString());
		assertEquals(View.VISIBLE, tvMessagesCounter.getVisibility());
		assertEquals("1", tvMessagesCounter.getText().toString());

		// Read elsewhere: the counters follow when the screen comes back
		db.setAlertsReadedState(1, 1);
		// The counters are recomputed on resume, so pause and resume pick up the rows marked read
		// here.
		controller.pause().resume();
		assertEquals("1", tvAlertsCounter.getText().toString());
		db.setAlertsReadedState(2, 1);
		db.setMessageReadedState(1, 1);
		controller.pause().resume();
		// With no unread rows left each counter is hidden rather than showing 0.
		assertEquals(View.GONE, tvAlertsCounter.getVisibility());
		assertEquals(View.GONE, tvMessagesCounter.getVisibility());
	}

	@Test
	public void contactShowsItsTextAndABannerThatOpensItsLink() throws Exception {
		startMain();
		tap(R.id.llInformations);
		assertEquals("Kontakt", title());
		TextView tvContact = main.findViewById(R.id.tvContact);
		assertTrue(tvContact.getText().toString().startsWith("Przykładowa Firma Rolna sp. z o.o.\nul. Polna 1"));
		assertTrue(tvContact.getText().toString().contains("kontakt@example.com"));

		// The rotator asks the stand-in for its banners and shows one of them
		ImageView ivBanner = main.findViewById(R.id.ivBanner);
		assertNotNull(ivBanner);
		// The stand-in's banners are opaque, unlike the wholly transparent placeholder shown while loading
		waitFor(() -> {
			if (!(ivBanner.getDrawable() instanceof BitmapDrawable)) return false;
			Bitmap shown = ((BitmapDrawable) ivBanner.getDrawable()).getBitmap();
			return Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 0;
		});
		// The banner's tag holds the link it opens; the server offers two banners, so either may
		// be the one shown.
		String link = (String) ivBanner.getTag();
		assertTrue(link, link.equals("http://example.com/nawozy") || link.equals("http://example.com/maszyny"));
		// The image address is the server's address with "/services" swapped for "/img/", plus the
		// file that goes with the link.
		String image = server.getUrl().replace("/services", "/img/") + (link.endsWith("nawozy") ? "baner1.png" : "baner2.png");
		// Its image came from the stand-in through the image loader
		assertTrue(image, ImageLoader.getInstance().getDiskCache().get(image).exists());

		// A tap opens the banner's link in a browser
		ivBanner.performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
	}

	@Test
	public void aSectionsBannerStopsRotatingOnceTheSectionIsLeft() throws Exception {
		startMain();
		tap(R.id.llNotes);
		ViewGroup container = main.findViewById(R.id.bannerContainer);
		// Waits for the first banner and for the listener its first rotation turn sets, so the
		// listener saved below is a real one.
		waitFor(() -> container.getChildCount() > 0 && shadowOf(container.getChildAt(0)).getOnClickListener() != null);
		View banner = container.getChildAt(0);
		// Each turn of the rotation sets a new listener for the banner it shows
		View.OnClickListener shown = shadowOf(banner).getOnClickListener();
		shadowOf(main).clickMenuItem(android.R.id.home);
		tap(R.id.rlCalculator);
		// Runs 31 seconds of main-looper time, so any rotation turns posted for that span would
		// have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// An unchanged listener shows the notes section's banner was not turned again after the
		// calculator section replaced it.
		assertSame(shown, shadowOf(banner).getOnClickListener());
	}

	@Test
	public void leavingAListWhileItsPageLoadsKeepsTheAppRunning() throws Exception {
		// markPaid is called for the seed account before the activity starts, ahead of the counts
		// checked below.
		server.markPaid(EMAIL);
		startMain();
		// Held from here, so the messages and alerts fetches started by the taps below stay
		// pending.
		List<Runnable> held = holdTasks();
		tap(R.id.llMessages);
		shadowOf(main).clickMenuItem(android.R.id.home);
		tap(R.id.rlAlerts);
		shadowOf(main).clickMenuItem(android.R.id.home);
		tap(R.id.rlNotes);
		// The pages come in, with unread rows, after their sections were left
		release(held);
		DBHandler db = new DBHandler(main);
		// The pages were still stored: 10 unread messages and 12 unread alerts, and the notes
		// section stays open.
		assertEquals(10, db.countUnreadedMessages());
		assertEquals(12, db.countUnreadedAlerts());
		assertTrue(section() instanceof NotesFragment);
	}
}
