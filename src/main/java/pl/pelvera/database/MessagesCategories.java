/*
 * Names the link table that ties message ids to category ids, plus a plain object for one pair.
 * The table has no key or unique constraint, so adding the same pair twice stores two rows.
 */
package pl.pelvera.database;

public class MessagesCategories {
	public static final String TABLE_NAME = "messages_categories";
	
	public static final String CATEGORY_ID_KEY = "category_id";
	public static final String MESSAGE_ID_KEY = "message_id";
	
	public static final int CATEGORY_ID_COL = 0;
	public static final int MESSAGE_ID_COL = 1;
	
	private int _category_id;
	private int _message_id;
	
	
	public MessagesCategories() {
		
	}
	
	
	public MessagesCategories(int categoryId, int messageId) {
		_category_id = categoryId;
		_message_id = messageId;
	}
	
	
	public void setCategoryId(int categoryId) {
		_category_id = categoryId;
	}
	
	public int getCategoryId() {
		return _category_id;
	}
	
	public void setMessageId(int messageId) {
		_message_id = messageId;
	}
	
	public int getMessageId() {
		return _message_id;
	}
	
}
