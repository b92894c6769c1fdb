// Stand-in for the UI library's Activity: the framework activity with the support names for its
// action bar, application and fragment manager.
package org.holoeverywhere.app;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

public class Activity extends android.app.Activity {

	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}

	public Application getSupportApplication() {
		return (Application) getApplication();
	}

	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}
}
