// Stand-in for the UI library's SharedPreferences: a wrapper around the framework preferences it
// is built from.
package org.holoeverywhere.preference;

public class SharedPreferences {

	private final android.content.SharedPreferences prefs;

	public SharedPreferences(android.content.SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public Editor edit() {
		return new Editor(prefs.edit());
	}

	public static class Editor {
		private final android.content.SharedPreferences.Editor editor;

		Editor(android.content.SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public Editor putString(String key, String value) {
			editor.putString(key, value);
			return this;
		}

		public Editor putBoolean(String key, boolean value) {
			editor.putBoolean(key, value);
			return this;
		}

		public boolean commit() {
			return editor.commit();
		}
	}
}
