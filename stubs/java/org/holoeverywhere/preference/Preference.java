// Stand-in for the UI library's Preference: a wrapper around the framework preference, whose tap
// calls the click listener with this object.
package org.holoeverywhere.preference;

public class Preference {

	private final android.preference.Preference preference;

	Preference(android.preference.Preference preference) {
		this.preference = preference;
	}

	public String getKey() {
		return preference.getKey();
	}

	public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
		// A null listener here throws when the preference is tapped; in the library, null clears
		// the listener.
		preference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(android.preference.Preference p) {
				return listener.onPreferenceClick(Preference.this);
			}
		});
	}

	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(Preference preference);
	}
}
