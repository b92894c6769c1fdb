/*
 * Main screen with a left navigation drawer. onCreate sets up the action bar, the database handler
 * and the static pull-to-refresh attacher, then makeView binds every menu entry, shows the unread
 * counters, installs the drawer toggle and adds the banner. onClick swaps the module fragment in
 * the content frame and keeps the action bar title in appTitle. onBackPressed closes the drawer,
 * or leaves the current module by rebuilding the whole layout, or exits. onResume sends users who
 * are not logged in to StartActivity and refreshes the counters.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.DrawerLayout;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

import pl.pelvera.database.DBHandler;
import pl.pelvera.fragments.AlertsFragment;
import pl.pelvera.fragments.BannerRotatorFragment;
import pl.pelvera.fragments.CalculatorFragment;
import pl.pelvera.fragments.InformationsFragment;
import pl.pelvera.fragments.MessagesFragment;
import pl.pelvera.fragments.NotesFragment;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Variables related with menu (sliding menu from left)
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * This is the drawer panel itself; it is passed to isDrawerOpen and closeDrawer.
	 */
	private LinearLayout mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private ActionBar actionBar;
	/**
	 * The content frame is emptied of views before each module fragment is swapped in.
	 */
	private FrameLayout contentFrame;
	private DBHandler dbHandler;
	private RelativeLayout rlAlerts, rlMessages, rlCalculator, rlNotes,
			rlInformations, rlSettings, rlClose;
	/**
	 * Each menu entry exists as both an rl and an ll view; onClick handles each pair in one case.
	 */
	private LinearLayout llAlerts, llMessages, llCalculator, llNotes,
			llInformations, llSettings;

	/**
	 * Aplication name for slich menu
	 */
	private String appTitle = "";

	/**
	 * TextViews with counters
	 */
	private TextView tvAlertsCounter, tvMessagesCounter;
	
	/**
	 * Variable which help to showing a Pull-To-Refresh Spinner
	 */
	public static PullToRefreshAttacher pullToRefreshAttacher;

	/**
	 * Object of actual fragment
	 */
	private Fragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_menu);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// A single handler is created here and reused by makeView and onResume for the unread
		// counts.
		dbHandler = new DBHandler(getSupportApplication());
		// Enable Pull-To-Refresh Spinner
		pullToRefreshAttacher = PullToRefreshAttacher.get(this);

		// makeView is kept separate because onBackPressed calls it again after setContentView to
		// rebind every field to the freshly inflated views.
		makeView();
	}

	/**
	 * Method which will make all view elements and will add functionality
	 */
	private void makeView() {

		// Creating display settings
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (LinearLayout) findViewById(R.id.left_drawer);
		contentFrame = (FrameLayout) findViewById(R.id.content_frame);

		// Creating view for main menu position

		rlAlerts = (RelativeLayout) findViewById(R.id.rlAlerts);
		rlMessages = (RelativeLayout) findViewById(R.id.rlMessages);
		rlCalculator = (RelativeLayout) findViewById(R.id.rlCalculator);
		rlNotes = (RelativeLayout) findViewById(R.id.rlNotes);
		rlInformations = (RelativeLayout) findViewById(R.id.rlInformations);
		rlSettings = (RelativeLayout) findViewById(R.id.rlSettings);
		rlClose = (RelativeLayout) findViewById(R.id.rlClose);

		tvAlertsCounter = (TextView) findViewById(R.id.tvAlertsCounter);
		tvMessagesCounter = (TextView) findViewById(R.id.tvMessagesCounter);

		// Assignment methods onClick
		rlAlerts.setOnClickListener(this);
		rlMessages.setOnClickListener(this);
		rlCalculator.setOnClickListener(this);
		rlNotes.setOnClickListener(this);
		rlInformations.setOnClickListener(this);
		rlSettings.setOnClickListener(this);
		rlClose.setOnClickListener(this);

		llAlerts = (LinearLayout) findViewById(R.id.llAlerts);
		llMessages = (LinearLayout) findViewById(R.id.llMessages);
		llCalculator = (LinearLayout) findViewById(R.id.llCalculator);
		llNotes = (LinearLayout) findViewById(R.id.llNotes);
		llInformations = (LinearLayout) findViewById(R.id.llInformations);
		llSettings = (LinearLayout) findViewById(R.id.llSettings);

		llAlerts.setOnClickListener(this);
		llMessages.setOnClickListener(this);
		llCalculator.setOnClickListener(this);
		llNotes.setOnClickListener(this);
		llInformations.setOnClickListener(this);
		llSettings.setOnClickListener(this);

		// Giving data to counters
		long alertCount = dbHandler.countUnreadedAlerts();
		if (alertCount == 0) {
			tvAlertsCounter.setVisibility(View.GONE);
		} else {
			tvAlertsCounter.setVisibility(View.VISIBLE);
			tvAlertsCounter.setText(String.valueOf(alertCount));
		}

		long countMessages = dbHandler.countUnreadedMessages();
		if (countMessages == 0) {
			tvMessagesCounter.setVisibility(View.GONE);
		} else {
			tvMessagesCounter.setVisibility(View.VISIBLE);
			tvMessagesCounter.setText(String.valueOf(countMessages));
		}

		// Ustawiamy cieñ dla menu
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		// appTitle is what onDrawerClosed restores, and onClick changes it to the chosen module's
		// name, so closing the drawer shows the module title.
		appTitle = (String) getResources().getText(R.string.app_name);

		// The open and close callbacks switch the title between the drawer heading and appTitle,
		// and invalidate the options menu so it is rebuilt for the new state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.moduly_aplikacji,
				R.string.app_name) {
			@Override
			public void onDrawerClosed(View view) {
				actionBar.setTitle(appTitle);
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				actionBar.setTitle(R.string.moduly_aplikacji);
				supportInvalidateOptionsMenu();
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Because makeView also runs on back navigation, each rebuild adds a new banner fragment.
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.bannerContainer, new BannerRotatorFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		switch (item.getItemId()) {
		
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle sSavedInstanceState) {
		super.onPostCreate(sSavedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		switch (v.getId()) {
		case R.id.llAlerts:
		case R.id.rlAlerts:
			// A new fragment is created only if the current one is not already of that type, so
			// tapping the open module again keeps it and its state. AlertsFragment is added here
			// with its tag but without the isNotification argument that
			// AlertNotificationsListActivity passes.
			if (!(fragment != null && fragment instanceof AlertsFragment)) {
				// Views are removed from the frame by hand before replace.
				contentFrame.removeAllViews();
				fragment = new AlertsFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment, "AlertsFragment").commit();
				appTitle = (String) getResources().getText(R.string.komunikaty);
			}
			break;

		case R.id.llMessages:
		case R.id.rlMessages:
			if (!(fragment != null && fragment instanceof MessagesFragment)) {
				contentFrame.removeAllViews();
				fragment = new MessagesFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();
				appTitle = (String) getResources()
						.getText(R.string.wiadomosci);
			}
			break;

		case R.id.llCalculator:
		case R.id.rlCalculator:
			if (!(fragment != null && fragment instanceof CalculatorFragment)) {
				contentFrame.removeAllViews();
				fragment = new CalculatorFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();
				appTitle = (String) getResources().getText(
						R.string.kalkulator_rolniczy);
			}
			break;

		case R.id.llNotes:
		case R.id.rlNotes:
			if (!(fragment != null && fragment instanceof NotesFragment)) {
				contentFrame.removeAllViews();
				fragment = new NotesFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();
				appTitle = (String) getResources().getText(R.string.notatki);
			}
			break;

		case R.id.llInformations:
		case R.id.rlInformations:
			if (!(fragment != null && fragment instanceof InformationsFragment)) {
				contentFrame.removeAllViews();
				fragment = new InformationsFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment).commit();
				appTitle = (String) getResources().getText(R.string.kontakt);
			}
			break;

		case R.id.llSettings:
		case R.id.rlSettings:
			// Settings opens a separate activity and leaves fragment and appTitle unchanged.
			Intent settingsActivity = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(settingsActivity);
			break;
		// Close exists only as an rl entry; it finishes the activity.
		case R.id.rlClose:
			finish();
			break;
		}

		// This runs after every branch, including Close and Settings, so the title is reset to
		// appTitle and the drawer is shut each time.
		actionBar.setTitle(appTitle);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sprawdza czy u¿ytkownik jest zalogowany, jeœli nie to przekierowuje
		// do StartActivity
		if (!Application.getUserLogged()) {
			Intent startActivity = new Intent(getApplicationContext(),
					StartActivity.class);
			startActivity(startActivity);
			finish();
		}
		// Aktualizuje iloœæ powiadomieñ, wiadomoœci itp
		long alertCount = dbHandler.countUnreadedAlerts();
		if (alertCount == 0) {
			tvAlertsCounter.setVisibility(View.GONE);
		} else {
			tvAlertsCounter.setVisibility(View.VISIBLE);
			tvAlertsCounter.setText(String.valueOf(alertCount));
		}

		long countMessages = dbHandler.countUnreadedMessages();
		if (countMessages == 0) {
			tvMessagesCounter.setVisibility(View.GONE);
		} else {
			tvMessagesCounter.setVisibility(View.VISIBLE);
			tvMessagesCounter.setText(String.valueOf(countMessages));
		}
	}

	@SuppressLint("NewApi")
	@Override
	// Powrót gomb wstecz
	public void onBackPressed() {
		// Back first closes an open drawer, then leaves an open module, and only then performs the
		// default back action.
		if (mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawers();
		else if (fragment != null) {
			// fragment is cleared first so that the next menu tap always creates a new fragment.
			// Reinflating activity_main replaces the module view with the initial layout, and
			// makeView rebinds the fields and creates a new drawer toggle.
			fragment = null;
			// Ustawiamy main menu aktywno
			MainActivity.this.setContentView(R.layout.activity_main);
			makeView();
			String appName = (String) MainActivity.this.getResources().getText(
					R.string.app_name);
			MainActivity.this.actionBar.setTitle(appName);
		} else
			super.onBackPressed();
	}
}
