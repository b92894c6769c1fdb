/*
 * Holds one row of the notes table and publishes its table name, column names and column positions
 * for DBHandler. DBHandler writes rows through addNote and editNote and rebuilds objects from
 * SELECT * cursors in getNote and getNotes.
 */
package pl.pelvera.database;

public class Notes {

	public static final String TABLE_NAME = "notes";
	
	public static final String ID_KEY = "_id";
	public static final String TITLE_KEY = "title";
	public static final String FIELD_NAME_KEY = "field_name";
	public static final String DESCRIPTION_KEY = "description";
	public static final String TIME_KEY = "time";
	
	/**
	 * Positions follow the notes CREATE TABLE order; editNote never changes time, so the value set
	 * at insert stays.
	 */
	public static final int ID_COL = 0;
	public static final int TITLE_COL = 1;
	public static final int FIELD_NAME_COL = 2;
	public static final int DESCRIPTION_COL = 3;
	public static final int TIME_COL = 4;
	
	private int _id;
	private String _title;
	private String _fieldName;
	private String _description;
	private long _time;
	
	
	public Notes() {
		
	}
	
	
	/**
	 * There is no id argument because the database assigns one on insert.
	 */
	public Notes(String title, String fieldName, String description, long time) {
		_title = title;
		_fieldName = fieldName;
		_description = description;
		_time = time;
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
	
	public void setFieldName(String fieldName) {
		_fieldName = fieldName;
	}
	
	public String getFieldName() {
		return _fieldName;
	}
	
	public void setDescription(String description) {
		_description = description;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public void setTime(long time) {
		_time = time;
	}
	
	public long getTime() {
		return _time;
	}
	
	
}
