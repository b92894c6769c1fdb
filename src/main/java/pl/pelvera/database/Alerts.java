/*
 * Holds one row of the alerts table as a plain mutable object and publishes the table's name,
 * column names and column positions. DBHandler uses the *_KEY names to build its CREATE TABLE,
 * insert and update statements. It uses the *_COL positions to read fields back from a SELECT *
 * cursor, so both sets must stay in step with the column order in that CREATE TABLE.
 */
package pl.pelvera.database;

public class Alerts {
	
	public static final String TABLE_NAME = "alerts";
	
	public static final String ID_KEY = "_id";
	public static final String TITLE_KEY = "title";
	public static final String SYMBOL_KEY = "symbol";
	public static final String DESCRIPTION_KEY = "description";
	public static final String IMAGE_KEY = "image";
	public static final String CATEGORY_KEY = "category";
	public static final String TIME_KEY = "time";
	public static final String READED_KEY = "readed";
	
	/**
	 * Positions follow the column order of the alerts CREATE TABLE in DBHandler; adding or
	 * reordering a column there shifts these indices, and getAlerts would then fill the wrong
	 * fields.
	 */
	public static final int ID_COL = 0;
	public static final int TITLE_COL = 1;
	public static final int SYMBOL_COL = 2;
	public static final int DESCRIPTION_COL = 3;
	public static final int IMAGE_COL = 4;
	public static final int CATEGORY_COL = 5;
	public static final int TIME_COL = 6;
	public static final int READED_COL = 7;
	
	private int _id;
	private String _title;
	private String _symbol;
	private String _description;
	private String _image;
	private String _category;
	private long _time;
	/**
	 * A value of 0 is what countUnreadedAlerts counts as unread; setAlertsReadedState changes it
	 * after insert.
	 */
	private int _readed;
	
	
	public Alerts() {
		
	}
	
	
	/**
	 * Leaves the id at 0; the database assigns it on insert, and addAlert does not write it.
	 */
	public Alerts(String title, String symbol, String description, String image, String category, long time, int readed) {
		_title = title;
		_symbol = symbol;
		_description = description;
		_image = image;
		_category = category;
		_time = time;
		_readed = readed;
	}
	
	
	public void setId(int id) {
		_id = id;
	}
	
	public int getId() {
		return _id;
	}
	
	public void setTitle(String title) {
		_title = title;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public void setSymbol(String symbol) {
		_symbol = symbol;
	}
	
	public String getSymbol() {
		return _symbol;
	}
	
	public void setDescription(String description) {
		_description = description;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public void setImage(String image) {
		_image = image;
	}
	
	public String getImage() {
		return _image;
	}
	
	public void setCategory(String category) {
		_category = category;
	}
	
	public String getCategory() {
		return _category;
	}
	
	public void setTime(long time) {
		_time = time;
	}
	
	public long getTime() {
		return _time;
	}
	
	public void setReaded(int readed) {
		_readed = readed;
	}
	
	public int getReaded() {
		return _readed;
	}
	
	
}
