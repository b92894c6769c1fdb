/*
 * Shows the preference screen and handles clicks on three entries: logging out, opening the
 * category dialog, and opening a web page through a view intent.
 */
package pl.pelvera.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.SharedPreferences;

import pl.pelvera.Application;
import pl.pelvera.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    Preference logout;
    Preference categories;
    Preference realization;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // These keys must exist in the preferences resource, and onPreferenceClick compares
        // against the same strings.
        logout = getPreferenceScreen().findPreference("prefLogout");
        categories = getPreferenceScreen().findPreference("prefCategories");
        realization = getPreferenceScreen().findPreference("prefIdeo");

        logout.setOnPreferenceClickListener(this);
        categories.setOnPreferenceClickListener(this);
        realization.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals("prefLogout")) {
            // Logout clears the stored token and login, marks the user as logged out, and closes
            // the host activity.
            SharedPreferences.Editor editor = Application.userPreferences.edit();

            editor.putString("token", "");
            editor.putString("login", "");

            editor.commit();

            Application.setUserLogged(false);

            getSupportActivity().finish();
        } else if (key.equals("prefCategories")) {
            showCategoriesDialog();
        } else if (key.equals("prefIdeo")) {
            // An ACTION_VIEW intent lets whatever app handles web links open the page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/statystyki-aplikacji"));
            getSupportActivity().startActivity(intent);
        }

        // Returning false reports the click as not handled, which leaves the preference's default
        // handling in place.
        return false;
    }

    private void showCategoriesDialog() {
        // The category dialog opens only when the connectivity check passes.
        if (Application.checkConnectivityStatus(true)) {
            CategoriesDialogFragment categoriesDialog = new CategoriesDialogFragment();
            categoriesDialog.show(getSupportActivity().getSupportFragmentManager(), "");
        }
    }
}
