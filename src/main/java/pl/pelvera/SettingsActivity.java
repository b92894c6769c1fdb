/*
 * Hosts SettingsFragment in the settingsContainer of its layout, adding it only on a fresh start
 * so that a fragment restored from saved state is not replaced.
 */
package pl.pelvera;

import android.os.Bundle;

import org.holoeverywhere.app.Activity;

import pl.pelvera.fragments.SettingsFragment;

/**
 * Shows the settings (SettingsFragment).
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settingsContainer, new SettingsFragment()).commit();
		}
	}
}
