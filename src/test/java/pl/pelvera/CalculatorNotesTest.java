/*
 * Drives MainActivity under Robolectric against the local SOAP server: each test logs in, builds
 * the activity, taps a menu tile and then clicks keypad buttons, list rows or menu items, checking
 * the text the views show. Calculator input goes through keys, which turns each character of a
 * string into a button click by its position in KEYS. The note screens are not started by
 * Robolectric on their own, so the tests build each screen from the intent the list or details
 * screen fired and hand the result back with receiveResult. The controller and main fields are set
 * by open, which each test calls first, and closeMain tears the activity down after every test.
 */
package pl.pelvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Notes;

/**
 * The calculator's four tabs and keypad, and the notes list with adding, showing, editing and
 * deleting a note.
 */
public class CalculatorNotesTest extends AppTestCase {

	/**
	 * Milliseconds in one day, 24 x 3600 x 1000 = 86,400,000, used to backdate seeded notes so
	 * their date order is known.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Stays null when a test fails before open, which closeMain checks for.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@After
	public void closeMain() {
		// Runs the activity down through pause, stop and destroy; skipped when open never built
		// it.
		if (controller != null) controller.pause().stop().destroy();
	}

	/**
	 * Logs in before building the activity so the main screen starts logged in; the first idle
	 * runs what the start posted, the second lets the tile's section appear before the test reads
	 * it.
	 */
	private void open(int tile) throws Exception {
		logIn();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
		main.findViewById(tile).performClick();
		idle();
	}

	/** Keypad keys: digits, the comma, C, the clear key (D) and backspace (X) */
	private static final String KEYS = "0123456789,CDX";
	/**
	 * Must match KEYS position by position: '5' is at index 5 and gives b5, ',' at 10 gives bComa,
	 * 'C' at 11 gives bC, 'D' at 12 gives bDel and 'X' at 13 gives bX.
	 */
	private static final int[] KEY_IDS = { R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7,
			R.id.b8, R.id.b9, R.id.bComa, R.id.bC, R.id.bDel, R.id.bX };

	private void keys(String keys) {
		for (char key : keys.toCharArray()) {
			// A character missing from KEYS gives index -1 and an ArrayIndexOutOfBoundsException;
			// there is no idle between presses, and the asserts that follow read the fields
			// straight away.
			main.findViewById(KEY_IDS[KEYS.indexOf(key)]).performClick();
		}
	}

	private void tap(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void tab(int index) {
		View indicator = ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index);
		indicator.performClick();
		idle();
		// Confirms the click really switched tabs, so the keys that follow go to the new tab's
		// fields.
		assertTrue(indicator.isSelected());
	}

	@Test
	public void eachTabComputesItsResultFromKeypadInput() throws Exception {
		open(R.id.llCalculator);
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		assertEquals(4, tabs.getTabCount());
		// Product per tank: 2 l/ha x 300 l / 200 l/ha
		assertNotNull(main.findViewById(R.id.llWielkoscZbiornika));
		// Nothing is selected by a tap yet, yet the "2" typed next lands in the product amount, so
		// that field takes the keys when a tab opens.
		assertEquals("0 l", text(R.id.tvResult));
		keys("2");
		// Tapping a field's row makes it the field the keypad writes to.
		tap(R.id.llWielkoscZbiornika);
		keys("300");
		tap(R.id.llWydajnoscOprysku);
		keys("200");
		assertEquals("2 l(kg)/ha", text(R.id.tvIloscProduktu));
		assertEquals("300 l", text(R.id.tvWielkoscZbiornika));
		assertEquals("200 l/ha", text(R.id.tvWydajnoscOprysku));
		assertEquals("3 l", text(R.id.tvResult));
		// Product per area: 2,5 l/ha x 4 ha
		tab(1);
		// The tank-size row exists only on the tabs that use it, so each tab inflates its own set
		// of fields.
		assertNull(main.findViewById(R.id.llWielkoscZbiornika));
		keys("2,5");
		tap(R.id.llObszar);
		keys("4");
		assertEquals("2,5 l(kg)/ha", text(R.id.tvIloscProduktu));
		assertEquals("4 ha", text(R.id.tvObszar));
		assertEquals("10 l", text(R.id.tvResult));
		// Water per area: 150 l/ha x 2,5 ha
		tab(2);
		// As on the first tab, keys typed right after a switch go to the tab's first field, here
		// the water rate.
		keys("150");
		tap(R.id.llObszar);
		keys("2,5");
		assertEquals("150 l/ha", text(R.id.tvWydajnoscOprysku));
		assertEquals("375 l", text(R.id.tvResult));
		// Concentration: 2,5 % of 200 l
		tab(3);
		keys("2,5");
		tap(R.id.llWielkoscZbiornika);
		keys("200");
		assertEquals("2,5 %", text(R.id.tvStezenieProduktu));
		assertEquals("200 l", text(R.id.tvWielkoscZbiornika));
		assertEquals("5 l", text(R.id.tvResult));
		// A tab chosen again shows what was typed there
		tab(0);
		// Tab 0 still shows 3 l and 300 l, so each tab keeps the values typed into it.
		assertEquals("3 l", text(R.id.tvResult));
		assertEquals("300 l", text(R.id.tvWielkoscZbiornika));
	}

	@Test
	public void keypadRules() throws Exception {
		open(R.id.llCalculator);
		tab(3);
		// Leading zeros are dropped; a comma on an empty field keeps its zero; one comma only
		keys("005");
		assertEquals("5 %", text(R.id.tvStezenieProduktu));
		// Traced: C sets "0", the first comma gives "0,", the second is ignored, 5 gives "0,5" and
		// the last comma is ignored because one is already there.
		keys("C,,5,");
		assertEquals("0,5 %", text(R.id.tvStezenieProduktu));
		// At most 8 characters, the comma counted
		keys("C1234,56789");
		// "1234,567" is 8 characters with the comma, so the 8 and 9 are dropped.
		assertEquals("1234,567 %", text(R.id.tvStezenieProduktu));
		// Backspace takes one character, down to "0", and no further
		keys("XXXX");
		// Four presses remove 7, 6, 5 and the comma.
		assertEquals("1234 %", text(R.id.tvStezenieProduktu));
		keys("XXXXX");
		// Four presses take "1234" down to "0" and the fifth changes nothing.
		assertEquals("0 %", text(R.id.tvStezenieProduktu));
		// The result waits for both fields
		keys("10");
		// 10 % goes into the concentration while the tank is still 0, so the result stays 0 l.
		assertEquals("0 l", text(R.id.tvResult));
		tap(R.id.llWielkoscZbiornika);
		keys("50");
		// 10 % of 50 l gives 5 l.
		assertEquals("5 l", text(R.id.tvResult));
		// C clears only the selected field
		keys("C");
		assertEquals("0 l", text(R.id.tvWielkoscZbiornika));
		assertEquals("10 %", text(R.id.tvStezenieProduktu));
		assertEquals("0 l", text(R.id.tvResult));
		// A tap on the selected field deselects it: keys then change nothing
		keys("8");
		tap(R.id.llWielkoscZbiornika);
		keys("9C,X");
		assertEquals("8 l", text(R.id.tvWielkoscZbiornika));
		assertEquals("10 %", text(R.id.tvStezenieProduktu));
		// A tap on the other field selects it
		tap(R.id.llStezenieProduktu);
		keys("X2");
		assertEquals("12 %", text(R.id.tvStezenieProduktu));
		// Backspace turns "10" into "1" and 2 makes "12"; 12 % of 8 l is 0,96 l.
		assertEquals("0,96 l", text(R.id.tvResult));
		// The clear key empties both fields
		keys("D");
		assertEquals("0 %", text(R.id.tvStezenieProduktu));
		assertEquals("0 l", text(R.id.tvWielkoscZbiornika));
		assertEquals("0 l", text(R.id.tvResult));
	}

	/**
	 * Kept by openRow so returnToList can hand the list the same intent that started the details
	 * screen.
	 */
	private Intent rowIntent;

	private TableLayout table() {
		return main.findViewById(R.id.tlNotesContainer);
	}

	/**
	 * Row 0 is the first note (its number is "1."), so the headers are not children of this table.
	 */
	private String cell(int row, int id) {
		return ((TextView) table().getChildAt(row).findViewById(id)).getText().toString();
	}

	/** Taps a row of the list and starts the details screen it asks for */
	private ActivityController<NoteDetailsActivity> openRow(int row) {
		table().getChildAt(row).performClick();
		rowIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(NoteDetailsActivity.class.getName(), rowIntent.getComponent().getClassName());
		// Builds the details screen from the list's own intent, which carries whatever identifies
		// the tapped note.
		return Robolectric.buildActivity(NoteDetailsActivity.class, rowIntent).setup();
	}

	/** Hands a finished screen's result back to the notes list */
	private void returnToList(Activity finished, Intent started) {
		assertTrue(finished.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
		// The screen must have finished with RESULT_OK before the list is told; receiveResult
		// matches the intent to the request it started, and idle lets the list rebuild its rows.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		idle();
	}

	@Test
	public void noteIsAddedShownEditedAndDeleted() throws Exception {
		open(R.id.llNotes);
		assertEquals(0, table().getChildCount());
		// Add
		assertTrue(shadowOf(main).clickMenuItem(R.id.addNote));
		Intent addIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(NotesAddActivity.class.getName(), addIntent.getComponent().getClassName());
		ActivityController<NotesAddActivity> add = Robolectric.buildActivity(NotesAddActivity.class, addIntent).setup();
		NotesAddActivity addActivity = add.get();
		assertEquals("Dodaj notatkę", addActivity.getActionBar().getSubtitle().toString());
		((EditText) addActivity.findViewById(R.id.etTitle)).setText("Oprysk rzepaku");
		((EditText) addActivity.findViewById(R.id.etFieldName)).setText("Pole za stodołą");
		((EditText) addActivity.findViewById(R.id.etDescription)).setText("Fungicyd 0,5 l/ha");
		addActivity.findViewById(R.id.bAddEdit).performClick();
		returnToList(addActivity, addIntent);
		// Torn down only after its result was delivered, since returnToList reads its finishing
		// state and result code.
		add.pause().stop().destroy();
		// Formatted with the same pattern the list and details screens show.
		String today = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
		assertEquals(1, table().getChildCount());
		assertEquals("1.", cell(0, R.id.tvLp));
		assertEquals("Oprysk rzepaku", cell(0, R.id.tvTitle));
		assertEquals("Pole za stodołą", cell(0, R.id.tvFieldName));
		assertEquals(today, cell(0, R.id.tvDate));

		// Show
		ActivityController<NoteDetailsActivity> details = openRow(0);
		NoteDetailsActivity detailsActivity = details.get();
		assertEquals("Oprysk rzepaku", detailsActivity.getActionBar().getSubtitle().toString());
		assertEquals("Oprysk rzepaku", ((TextView) detailsActivity.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Pole za stodołą", ((TextView) detailsActivity.findViewById(R.id.tvFieldName)).getText().toString());
		assertEquals(today, ((TextView) detailsActivity.findViewById(R.id.tvDate)).getText().toString());
		assertEquals("Fungicyd 0,5 l/ha", ((TextView) detailsActivity.findViewById(R.id.tvDescription)).getText().toString());

		// Edit: the form starts from the note; saving closes the details and the list shows the change
		assertTrue(shadowOf(detailsActivity).clickMenuItem(R.id.editNote));
		Intent editIntent = shadowOf(detailsActivity).getNextStartedActivity();
		ActivityController<NotesEditActivity> edit = Robolectric.buildActivity(NotesEditActivity.class, editIntent).setup();
		NotesEditActivity editActivity = edit.get();
		EditText etTitle = editActivity.findViewById(R.id.etTitle);
		assertEquals("Oprysk rzepaku", etTitle.getText().toString());
		assertEquals("Pole za stodołą", ((EditText) editActivity.findViewById(R.id.etFieldName)).getText().toString());
		etTitle.setText("Oprysk pszenicy");
		editActivity.findViewById(R.id.bAddEdit).performClick();
		assertTrue(editActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editActivity).getResultCode());
		// The edit screen reports to the details screen, which then finishes itself with
		// RESULT_OK, so the change reaches the list as a result of the details screen.
		shadowOf(detailsActivity).receiveResult(editIntent, Activity.RESULT_OK, null);
		returnToList(detailsActivity, rowIntent);
		edit.pause().stop().destroy();
		details.pause().stop().destroy();
		assertEquals(1, table().getChildCount());
		assertEquals("Oprysk pszenicy", cell(0, R.id.tvTitle));

		// Delete asks first: "Nie" keeps the note, "Tak" removes it from the list
		details = openRow(0);
		detailsActivity = details.get();
		assertEquals("Oprysk pszenicy", detailsActivity.getActionBar().getSubtitle().toString());
		shadowOf(detailsActivity).clickMenuItem(R.id.removeNote);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Usuń notatkę", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(detailsActivity.isFinishing());
		// Read straight from the database, so the kept note is checked apart from what the list
		// shows.
		assertEquals(1, new DBHandler(main).getNotes(Notes.TIME_KEY).size());
		shadowOf(detailsActivity).clickMenuItem(R.id.removeNote);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// "Tak" deletes the note and finishes the details screen, whose result makes the list drop
		// the row.
		returnToList(detailsActivity, rowIntent);
		details.pause().stop().destroy();
		assertEquals(0, table().getChildCount());
	}

	private void assertOrder(String... titles) {
		assertEquals(titles.length, table().getChildCount());
		for (int i = 0; i < titles.length; i++) {
			// Numbering is 1-based and follows the displayed order, not the order the notes were
			// added.
			assertEquals((i + 1) + ".", cell(i, R.id.tvLp));
			assertEquals(titles[i], cell(i, R.id.tvTitle));
		}
	}

	/** The one header that sorts now is underlined and marked */
	private void assertSortedBy(int header) {
		int[] headers = { R.id.tvSortTitle, R.id.tvSortFieldName, R.id.tvSortDate };
		String[] names = { "Tytuł", "Nazwa pola", "Data" };
		for (int i = 0; i < 3; i++) {
			CharSequence text = ((TextView) main.findViewById(headers[i])).getText();
			boolean underlined = text instanceof Spanned
					&& ((Spanned) text).getSpans(0, text.length(), UnderlineSpan.class).length > 0;
			// Only the active header carries the " ^" mark and an UnderlineSpan; the others show
			// their plain name with no underline.
			assertEquals(headers[i] == header ? names[i] + " ^" : names[i], text.toString());
			assertEquals(headers[i] == header, underlined);
		}
	}

	@Test
	public void headersSortAndEmptyTitlesAndFieldsShowPlaceholders() throws Exception {
		// Notes are written before open so the list loads them when the section first shows.
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis();
		// Dated now minus 2, 1 and 3 days, so by date, oldest first, the order is Burak, Zboże,
		// then the untitled note.
		db.addNote(new Notes("Zboże", "Pole C", "", now - 2 * DAY));
		db.addNote(new Notes("", "Pole B", "Bez tytułu", now - DAY));
		db.addNote(new Notes("Burak", "", "Bez pola", now - 3 * DAY));
		open(R.id.llNotes);
		// By date at first
		assertSortedBy(R.id.tvSortDate);
		// The untitled note shows "-" as its title in the list.
		assertOrder("Burak", "Zboże", "-");
		assertEquals("-", cell(0, R.id.tvFieldName));
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		assertEquals(format.format(new Date(now - 3 * DAY)), cell(0, R.id.tvDate));
		tap(R.id.tvSortTitle);
		assertSortedBy(R.id.tvSortTitle);
		// The empty title sorts first, then Burak and Zboże.
		assertOrder("-", "Burak", "Zboże");
		tap(R.id.tvSortFieldName);
		assertSortedBy(R.id.tvSortFieldName);
		// By field name: Burak's empty field first, then Pole B of the untitled note, then Pole C.
		assertOrder("Burak", "-", "Zboże");
		tap(R.id.tvSortDate);
		assertSortedBy(R.id.tvSortDate);
		assertOrder("Burak", "Zboże", "-");

		// An empty field name shows as "-", an empty title as the placeholder
		ActivityController<NoteDetailsActivity> details = openRow(0);
		assertEquals("-", ((TextView) details.get().findViewById(R.id.tvFieldName)).getText().toString());
		assertEquals("Burak", details.get().getActionBar().getSubtitle().toString());
		details.pause().stop().destroy();
		// Row 2 is the untitled note, shown on the details screen with "Brak tytułu" in place of
		// the list's "-".
		details = openRow(2);
		assertEquals("Brak tytułu", ((TextView) details.get().findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Brak tytułu", details.get().getActionBar().getSubtitle().toString());
		assertEquals("Pole B", ((TextView) details.get().findViewById(R.id.tvFieldName)).getText().toString());
		details.pause().stop().destroy();
	}
}
