// Stand-in for the UI library's PreferenceFragment: a framework PreferenceFragment inflates and
// shows the preferences; findPreference gives them as this library's Preference.
package org.holoeverywhere.preference;

import android.os.Bundle;

import org.holoeverywhere.app.Fragment;

public class PreferenceFragment extends Fragment {

	public PreferenceFragment() {
		super(new Host());
		((Host) host).holo = this;
	}

	public void addPreferencesFromResource(int preferencesResId) {
		((Host) host).addPreferencesFromResource(preferencesResId);
	}

	public PreferenceScreen getPreferenceScreen() {
		// This always gives a new wrapper, even before any preferences are added. There the
		// framework screen is null and the library gives null.
		return new PreferenceScreen(((Host) host).getPreferenceScreen());
	}

	public static class PreferenceScreen {
		private final android.preference.PreferenceScreen screen;

		PreferenceScreen(android.preference.PreferenceScreen screen) {
			this.screen = screen;
		}

		public Preference findPreference(String key) {
			android.preference.Preference preference = screen.findPreference(key);
			return preference == null ? null : new Preference(preference);
		}
	}

	public static class Host extends android.preference.PreferenceFragment implements Holder {
		PreferenceFragment holo;

		public Fragment holo() {
			return holo;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			holo.onCreate(savedInstanceState);
		}
	}
}
