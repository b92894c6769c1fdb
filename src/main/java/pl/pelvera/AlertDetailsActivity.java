/*
 * Shows the details of one alert passed in the launching intent's extras. It reads the id, title,
 * description, image URL, category and timestamp, marks the alert as read in the local database,
 * and fills the title, category, date, HTML description and image views. When opened from a
 * notification it hides the up button and cancels that notification. Otherwise the up button is
 * enabled and, like the back key, finishes the activity. The banner rotator fragment is added to
 * the banner container whether or not any extras were supplied.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

import pl.pelvera.database.DBHandler;
import pl.pelvera.fragments.BannerRotatorFragment;

public class AlertDetailsActivity extends Activity {

	ActionBar actionBar;
	Bundle bundle;
	int id;
	String title;
	String description;
	String category;
	String image;
	long time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_details);
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.komunikaty);

		// Bierzemy przekazywane dane
		bundle = getIntent().getExtras();

		// With no extras or an empty bundle, none of the alert views are filled and they keep
		// their layout defaults; only the banner is still added below.
		if (!(bundle == null || bundle.isEmpty())) {

			// getBoolean returns false when the key is absent, so callers that don't set the flag
			// get the normal up-button behaviour.
			if (bundle.getBoolean("isNotification")) {
				// Ukrywamy ID strony g³ównej, jeœli to powiadomienieklikniêto
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);

				// Cancelling the fixed notification ID 20131107 clears the notification that led
				// here; AlertNotificationsListActivity cancels the same ID.
				NotificationManager notificationManager;
				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Anulujemy powiadomienie gdy u¿ytkownik przez swoj¹ akcjê
				// spowoduje ¿e dane powiadomienie zostnie przeczytane
				notificationManager.cancel(20131107);
			} else {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			// The same placeholder drawable covers loading, an empty URI and a failed download.
			// RGB_565 uses two bytes per pixel instead of four.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.alerts_placeholder)
					.showImageForEmptyUri(R.drawable.alerts_placeholder)
					.showImageOnFail(R.drawable.alerts_placeholder).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// Pobieramy dane z wiadomoœci z przekazywanego obiektu
			id = bundle.getInt("id");
			title = bundle.getString("title");
			description = bundle.getString("description");
			image = bundle.getString("image");
			category = bundle.getString("category");
			time = bundle.getLong("time");

			// The alert is flagged with state 1 through setAlertsReadedState as soon as its
			// details are opened, before any view is filled.
			DBHandler dbHandler = new DBHandler(getSupportApplication());
			dbHandler.setAlertsReadedState(id, 1);

			actionBar.setSubtitle(title);

			// Formatujemy date
			Date date = new Date(time);
			// time is taken as milliseconds since the epoch and printed in the device's default
			// time zone; for example 0 becomes "01.01.1970" in a UTC zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
					Locale.getDefault());

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			TextView tvCategory = (TextView) findViewById(R.id.tvCategory);
			TextView tvDate = (TextView) findViewById(R.id.tvDate);
			WebView wvDescription = (WebView) findViewById(R.id.wvDescription);
			ImageView ivImage = (ImageView) findViewById(R.id.ivImage);

			tvTitle.setText(title);
			tvCategory.setText(category);
			// A TextView only runs a marquee while it is selected, so without this a long category
			// set to marquee ellipsizing would not scroll.
			tvCategory.setSelected(true);
			tvDate.setText(dateFormat.format(date));

			// The description is wrapped by MessageDetailsActivity.formatDescription so links get
			// the shared colour; the null base URL means relative links have no base to resolve
			// against.
			wvDescription.loadDataWithBaseURL(null,
					MessageDetailsActivity.formatDescription(description), "text/html", "UTF-8",
					null);

			// This uses the shared ImageLoader singleton, which must already be configured before
			// this call.
			ImageLoader.getInstance().displayImage(image, ivImage, options);
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.bannerContainer, new BannerRotatorFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Obs³uga przycisku akcji ID AppMenu
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		AlertDetailsActivity.this.finish();
	}
}
