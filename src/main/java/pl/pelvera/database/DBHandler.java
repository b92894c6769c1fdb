/*
 * Stores messages, their category links, notes and alerts in one SQLite database and turns rows
 * into and out of Messages, Notes and Alerts objects. Writes copy the object getters into
 * ContentValues; reads run SELECT * and rebuild objects by the column positions those classes
 * declare, so the CREATE TABLE column order here and the *_COL constants must agree. A message is
 * kept only while a link row points at it: deleteNotConnectedMessages drops any message whose id
 * is absent from the link table, so addConnection has to follow addMessage before that purge runs.
 * List queries return ten rows per page, newest time first.
 */
package pl.pelvera.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Opens the "pelvera" database at schema version 2. Every method opens its own connection and
 * closes it before returning, so no cursor or list outlives the call.
 */
public class DBHandler extends SQLiteOpenHelper {

	/**
	 * Page size shared by getMessages and getAlerts, used both as LIMIT and as the step between
	 * page offsets.
	 */
	public static final int DEFAULT_LIMIT = 10;
	
	
	/**
	 * Passing version 2 routes an existing version 1 database through onUpgrade on first open; the
	 * null factory selects the default cursor.
	 */
	public DBHandler(Context context) {
		super(context, "pelvera", null, 2);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// The column order in each statement defines the *_COL indices in the row classes. IF NOT
		// EXISTS lets onUpgrade run this again without touching tables that already exist.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+Messages.TABLE_NAME+"("+Messages.ID_KEY+" INTEGER PRIMARY KEY AUTOINCREMENT, "+Messages.TITLE_KEY+" VARCHAR(255), "+Messages.DESCRIPTION_KEY+" TEXT, "+Messages.LINK_KEY+" VARCHAR(512), "+Messages.IMAGE_KEY+" VARCHAR(512), "+Messages.CATEGORY_KEY+" VARCHAR(512), "+Messages.TIME_KEY+" BIGINT, "+Messages.READED_KEY+" SMALLINT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+MessagesCategories.TABLE_NAME+"("+MessagesCategories.CATEGORY_ID_KEY+" INTEGER, "+MessagesCategories.MESSAGE_ID_KEY+" INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+Notes.TABLE_NAME+"("+Notes.ID_KEY+" INTEGER PRIMARY KEY AUTOINCREMENT, "+Notes.TITLE_KEY+" VARCHAR(255), "+Notes.FIELD_NAME_KEY+" VARCHAR(255), "+Notes.DESCRIPTION_KEY+" TEXT, "+Notes.TIME_KEY+" BIGINT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS "+Alerts.TABLE_NAME+"("+Alerts.ID_KEY+" INTEGER PRIMARY KEY AUTOINCREMENT, "+Alerts.TITLE_KEY+" VARCHAR(255), "+Alerts.SYMBOL_KEY+" VARCHAR(128), "+Alerts.DESCRIPTION_KEY+" TEXT, "+Alerts.IMAGE_KEY+" VARCHAR(512), "+Alerts.CATEGORY_KEY+" VARCHAR(512), "+Alerts.TIME_KEY+" BIGINT, "+Alerts.READED_KEY+" SMALLINT)");
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// apply each version step in turn
		for (int i = oldVersion+1; i<=newVersion; ++i) {
		
			switch (i) {
			
				// Version 2 adds tables by rerunning onCreate; for an upgrade from 1 to 2 the loop
				// runs once with i = 2, and existing tables and their rows stay as they were.
				case 2: {
					onCreate(db);
					break;
				}
					
			}
			
		}
	}

	
	/**
	 * The id is not written, so AUTOINCREMENT assigns it; the returned value is that new row id,
	 * or -1 if SQLite's insert fails. No link row is added here.
	 */
	public long addMessage(Messages message) {
		ContentValues cv = new ContentValues();
		cv.put(Messages.TITLE_KEY, message.getTitle());
		cv.put(Messages.DESCRIPTION_KEY, message.getDescription());
		cv.put(Messages.LINK_KEY, message.getLink());
		cv.put(Messages.IMAGE_KEY, message.getImage());
		cv.put(Messages.CATEGORY_KEY, message.getCategory());
		cv.put(Messages.TIME_KEY, message.getTime());
		cv.put(Messages.READED_KEY, message.getReaded());
		
		SQLiteDatabase db = this.getWritableDatabase();
		long id = db.insert(Messages.TABLE_NAME, null, cv);
		db.close();
		
		return id;
	}
	
	
	/**
	 * Overwrites the five text fields of the row whose id matches; time and readed are kept.
	 * Returns true in every case, including when no row has that id.
	 */
	public boolean updateMessage(int messageId, String title, String description, String link, String image, String category) {
		ContentValues cv = new ContentValues();
		cv.put(Messages.TITLE_KEY, title);
		cv.put(Messages.DESCRIPTION_KEY, description);
		cv.put(Messages.LINK_KEY, link);
		cv.put(Messages.IMAGE_KEY, image);
		cv.put(Messages.CATEGORY_KEY, category);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(Messages.TABLE_NAME, cv, Messages.ID_KEY+" = "+messageId, null); 
		db.close();
		
		return true;
	}
	
	
	/**
	 * Looks up by time, not by id: when several messages share a time, the first row SQLite
	 * returns wins. Returns null when none match.
	 */
	public Messages findMessage(long messageTime) {
		String sql = "SELECT * FROM "+Messages.TABLE_NAME+" WHERE "+Messages.TIME_KEY+" = "+messageTime;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cc = db.rawQuery(sql, null);
		
		Messages msg = new Messages();
		if (cc.moveToFirst()) {
			msg.setId(Integer.parseInt(cc.getString(Messages.ID_COL)));
			msg.setTitle(cc.getString(Messages.TITLE_COL));
			msg.setDescription(cc.getString(Messages.DESCRIPTION_COL));
			msg.setLink(cc.getString(Messages.LINK_COL));
			msg.setImage(cc.getString(Messages.IMAGE_COL));
			msg.setCategory(cc.getString(Messages.CATEGORY_COL));
			msg.setTime(Long.parseLong(cc.getString(Messages.TIME_COL)));
			msg.setReaded(Integer.parseInt(cc.getString(Messages.READED_COL)));
		} else {
			msg = null;
		}
		
		cc.close();
		db.close();
		
		return msg;
	}
	
	
	/**
	 * Page is 1-based; page 3 gives offset (3-1)*10 = 20, so rows 21 to 30 by newest time. Page 0,
	 * 1 or a negative page all give offset 0.
	 */
	public ArrayList<Messages> getMessages(int page) {
		int pageOffset = 0;
		if (page>1) {
			pageOffset = (page - 1) * DEFAULT_LIMIT;
		}
		String sql = "SELECT * FROM "+Messages.TABLE_NAME+" ORDER BY "+Messages.TIME_KEY+" DESC LIMIT "+DEFAULT_LIMIT+" OFFSET "+pageOffset;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cc = db.rawQuery(sql, null);
		ArrayList<Messages> messagesLst = new ArrayList<Messages>();
		// Returns null, not an empty list, when the page has no rows, so callers must check for
		// null before iterating.
		if (cc.getCount()>0) {
			while (cc.moveToNext()) {
				Messages msg = new Messages();
				msg.setId(Integer.parseInt(cc.getString(Messages.ID_COL)));
				msg.setTitle(cc.getString(Messages.TITLE_COL));
				msg.setDescription(cc.getString(Messages.DESCRIPTION_COL));
				msg.setLink(cc.getString(Messages.LINK_COL));
				msg.setImage(cc.getString(Messages.IMAGE_COL));
				msg.setCategory(cc.getString(Messages.CATEGORY_COL));
				msg.setTime(Long.parseLong(cc.getString(Messages.TIME_COL)));
				msg.setReaded(Integer.parseInt(cc.getString(Messages.READED_COL)));
				messagesLst.add(msg);
			}
		} else {
			messagesLst = null;
		}
		
		cc.close();
		db.close();
		
		return messagesLst;
	}
	
	
	/**
	 * Counts rows whose readed value is exactly 0; any other value counts as read.
	 */
	public long countUnreadedMessages() {
		String sql = "SELECT COUNT(*) FROM "+Messages.TABLE_NAME+" WHERE "+Messages.READED_KEY+" = 0";
		
		// getWritableDatabase is used even for reads; on first use it also creates or upgrades the
		// database.
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = db.compileStatement(sql);
		long num = statement.simpleQueryForLong();
		statement.close();
		db.close();
		
		return num;
	}
	
	
	/**
	 * Sets readed on one message; passing 0 makes it count again in countUnreadedMessages. Returns
	 * true in every case.
	 */
	public boolean setMessageReadedState(int messageId, int readedState) {
		ContentValues cv = new ContentValues();
		cv.put(Messages.READED_KEY, readedState);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(Messages.TABLE_NAME, cv, Messages.ID_KEY+" = "+messageId, null); 
		db.close();
		
		return true;
	}
	
	
	/**
	 * Returns the newest message time as local "yyyy-MM-dd HH:mm:ss", reading the stored value as
	 * epoch milliseconds. With no messages it returns a fixed date-only fallback that has no time
	 * part.
	 */
	public String getLastMessageDate() {
		String sql = "SELECT "+Messages.TIME_KEY+" FROM "+Messages.TABLE_NAME+" ORDER BY "+Messages.TIME_KEY+" DESC LIMIT 1";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cc = db.rawQuery(sql, null);
		String dateString = "2012-12-12";
		if (cc.moveToFirst()) {
			long timestamp = Long.parseLong(cc.getString(0));
			Date date = new Date(timestamp);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			dateString = formatter.format(date);
		}
		
		cc.close();
		db.close();
		
		return dateString;
	}

	
	/**
	 * Deletes every link row for the message, duplicates included; the message row itself stays
	 * until deleteNotConnectedMessages runs.
	 */
	public boolean removeConnectionByMessage(int messageId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(MessagesCategories.TABLE_NAME, MessagesCategories.MESSAGE_ID_KEY+" = "+messageId, null);
		db.close();
		
		return true;
	}
	
	
	/**
	 * Removing a category's links can leave messages with no link at all;
	 * deleteNotConnectedMessages is what removes those.
	 */
	public void removeConnectionByCategory(int categoryId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(MessagesCategories.TABLE_NAME, MessagesCategories.CATEGORY_ID_KEY+" = "+categoryId, null);
		db.close();
	}
	
	
	/**
	 * The subquery lists every linked message id, so any message with no link row is deleted,
	 * including one just added by addMessage before addConnection.
	 */
	public void deleteNotConnectedMessages() {
		String sql = "DELETE FROM "+Messages.TABLE_NAME+" WHERE "+Messages.ID_KEY+" NOT IN (SELECT "+MessagesCategories.MESSAGE_ID_KEY+" FROM "+MessagesCategories.TABLE_NAME+")";
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}

	
	/**
	 * Inserts without checking for an existing pair, so repeated calls store duplicate rows.
	 */
	public void addConnection(int categoryId, int messageId) {
		ContentValues cv = new ContentValues();
		cv.put(MessagesCategories.CATEGORY_ID_KEY, categoryId);
		cv.put(MessagesCategories.MESSAGE_ID_KEY, messageId);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(MessagesCategories.TABLE_NAME, null, cv);
		db.close();
	}


	/**
	 * The id comes from AUTOINCREMENT; unlike addMessage, the new id is not returned.
	 */
	public void addNote(Notes note) {
		ContentValues cv = new ContentValues();
		cv.put(Notes.TITLE_KEY, note.getTitle());
		cv.put(Notes.FIELD_NAME_KEY, note.getFieldName());
		cv.put(Notes.DESCRIPTION_KEY, note.getDescription());
		cv.put(Notes.TIME_KEY, note.getTime());
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(Notes.TABLE_NAME, null, cv);
		db.close();
	}
	

	/**
	 * Returns null when no note has this id.
	 */
	public Notes getNote(int noteId) {
		String sql = "SELECT * FROM "+Notes.TABLE_NAME+" WHERE "+Notes.ID_KEY+" = "+noteId;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cc = db.rawQuery(sql, null);
		
		Notes note = new Notes();
		if (cc.moveToFirst()) {
			note.setId(Integer.parseInt(cc.getString(Notes.ID_COL)));
			note.setTitle(cc.getString(Notes.TITLE_COL));
			note.setFieldName(cc.getString(Notes.FIELD_NAME_COL));
			note.setDescription(cc.getString(Notes.DESCRIPTION_COL));
			note.setTime(Long.parseLong(cc.getString(Notes.TIME_COL)));
		} else {
			note = null;
		}
		
		cc.close();
		db.close();
		
		return note;
	}
	
	
	/**
	 * orderBy is placed into the SQL as given and always sorted ascending, so callers pass a notes
	 * column name, for example Notes.TIME_KEY for oldest first. Returns null when the table is
	 * empty.
	 */
	public ArrayList<Notes> getNotes(String orderBy) {
		String sql = "SELECT * FROM "+Notes.TABLE_NAME+" ORDER BY "+orderBy+" ASC";
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cc = db.rawQuery(sql, null);
		ArrayList<Notes> notesLst = new ArrayList<Notes>();
		if (cc.getCount()>0) {
			while (cc.moveToNext()) {
				Notes note = new Notes();
				note.setId(Integer.parseInt(cc.getString(Notes.ID_COL)));
				note.setTitle(cc.getString(Notes.TITLE_COL));
				note.setFieldName(cc.getString(Notes.FIELD_NAME_COL));
				note.setDescription(cc.getString(Notes.DESCRIPTION_COL));
				note.setTime(Long.parseLong(cc.getString(Notes.TIME_COL)));
				notesLst.add(note);
			}
		} else {
			notesLst = null;
		}
		
		cc.close();
		db.close();
		
		return notesLst;
	}
	
	
	/**
	 * Changes title, field name and description; the time set at insert is kept. Returns true even
	 * when no note matches.
	 */
	public boolean editNote(int id, String title, String fieldName, String description) {
		ContentValues cv = new ContentValues();
		cv.put(Notes.TITLE_KEY, title);
		cv.put(Notes.FIELD_NAME_KEY, fieldName);
		cv.put(Notes.DESCRIPTION_KEY, description);

		SQLiteDatabase db = this.getWritableDatabase();
		db.update(Notes.TABLE_NAME, cv, Notes.ID_KEY+" = "+id, null); 
		db.close();
		
		return true;
	}
	
	
	/**
	 * Returns true in every case, whether or not a note was deleted.
	 */
	public boolean deleteNote(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(Notes.TABLE_NAME, Notes.ID_KEY+" = "+id, null);
		db.close();
		
		return true;
	}
	

	public long countAlerts() {
		String sql = "SELECT COUNT(*) FROM "+Alerts.TABLE_NAME;
		
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = db.compileStatement(sql);
		long num = statement.simpleQueryForLong();
		statement.close();
		db.close();
		
		return num;
	}
	
	
	/**
	 * Counts alerts whose readed value is exactly 0.
	 */
	public long countUnreadedAlerts() {
		String sql = "SELECT COUNT(*) FROM "+Alerts.TABLE_NAME+" WHERE "+Alerts.READED_KEY+" = 0";
		
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = db.compileStatement(sql);
		long num = statement.simpleQueryForLong();
		statement.close();
		db.close();
		
		return num;
	}
	
	
	/**
	 * Uses the same output format as getLastMessageDate, but an empty table yields a full date and
	 * time rather than a date-only string.
	 */
	public String getLastAlertDate() {
		String sql = "SELECT "+Alerts.TIME_KEY+" FROM "+Alerts.TABLE_NAME+" ORDER BY "+Alerts.TIME_KEY+" DESC LIMIT 1";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cc = db.rawQuery(sql, null);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date;
		if (cc.moveToFirst()) {
			long timestamp = Long.parseLong(cc.getString(0));
			date = new Date(timestamp);
		} else {
			// no alerts stored yet: start from one year back
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			date = cal.getTime();
		}
		String dateString = formatter.format(date);
		cc.close();
		db.close();
		
		return dateString;
	}
	
	
	/**
	 * The id is assigned by AUTOINCREMENT; returns the new row id, or -1 if the insert fails.
	 */
	public long addAlert(Alerts alert) {
		ContentValues cv = new ContentValues();
		cv.put(Alerts.TITLE_KEY, alert.getTitle());
		cv.put(Alerts.SYMBOL_KEY, alert.getSymbol());
		cv.put(Alerts.DESCRIPTION_KEY, alert.getDescription());
		cv.put(Alerts.IMAGE_KEY, alert.getImage());
		cv.put(Alerts.CATEGORY_KEY, alert.getCategory());
		cv.put(Alerts.TIME_KEY, alert.getTime());
		cv.put(Alerts.READED_KEY, alert.getReaded());
		SQLiteDatabase db = this.getWritableDatabase();
		long id = db.insert(Alerts.TABLE_NAME, null, cv);
		db.close();
		
		return id;
	}
	
	
	/**
	 * Uses the same paging as getMessages: page 2 gives offset 10, so rows 11 to 20 newest first.
	 * Returns null instead of an empty list when the page is empty.
	 */
	public ArrayList<Alerts> getAlerts(int page) {
		int pageOffset = 0;
		if (page>1) {
			pageOffset = (page - 1) * DEFAULT_LIMIT;
		}
		String sql = "SELECT * FROM "+Alerts.TABLE_NAME+" ORDER BY "+Alerts.TIME_KEY+" DESC LIMIT "+DEFAULT_LIMIT+" OFFSET "+pageOffset;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cc = db.rawQuery(sql, null);
		ArrayList<Alerts> alertsLst = new ArrayList<Alerts>();
		if (cc.getCount()>0) {
			while (cc.moveToNext()) {
				Alerts alert = new Alerts();
				alert.setId(Integer.parseInt(cc.getString(Alerts.ID_COL)));
				alert.setTitle(cc.getString(Alerts.TITLE_COL));
				alert.setSymbol(cc.getString(Alerts.SYMBOL_COL));
				alert.setDescription(cc.getString(Alerts.DESCRIPTION_COL));
				alert.setImage(cc.getString(Alerts.IMAGE_COL));
				alert.setCategory(cc.getString(Alerts.CATEGORY_COL));
				alert.setTime(Long.parseLong(cc.getString(Alerts.TIME_COL)));
				alert.setReaded(Integer.parseInt(cc.getString(Alerts.READED_COL)));
				alertsLst.add(alert);
			}
		} else {
			alertsLst = null;
		}
		cc.close();
		db.close();
		
		return alertsLst;
	}
	
	
	/**
	 * Marks one alert; a value of 0 makes it count again in countUnreadedAlerts. Returns true in
	 * every case.
	 */
	public boolean setAlertsReadedState(int alertId, int readedState) {
		ContentValues cv = new ContentValues();
		cv.put(Alerts.READED_KEY, readedState);
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(Alerts.TABLE_NAME, cv, Alerts.ID_KEY+" = "+alertId, null); 
		db.close();
		
		return true;
	}
	
	
}
