/*
 * Shows the details of one message from the intent extras: title, description, link, image,
 * category and timestamp. It marks the message as read with state 1, fills the views, and renders
 * the description as HTML through formatDescription, which AlertDetailsActivity also uses. The up
 * button is always enabled and, like back, finishes the activity. A banner fragment is added even
 * when no extras are present.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

public class MessageDetailsActivity extends Activity {

	int id;
	String title;
	String description;
	String link;
	String category;
	String image;
	long time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Bierzemy przekazywane dane
		Bundle bundle = getIntent().getExtras();

		// With null or empty extras, the title, subtitle and views are left as defined by the
		// layout; only the banner is added.
		if (bundle != null && !bundle.isEmpty()) {

			// The messages placeholder is shown while loading, for an empty URI and on failure.
			// RGB_565 halves the memory per pixel.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.messages_placeholder)
					.showImageForEmptyUri(R.drawable.messages_placeholder)
					.showImageOnFail(R.drawable.messages_placeholder).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// Pobieramy dane z wiadomoœci z przekazywanego obiektu
			id = bundle.getInt("id");
			title = bundle.getString("title");
			description = bundle.getString("description");
			link = bundle.getString("link");
			image = bundle.getString("image");
			category = bundle.getString("category");
			time = bundle.getLong("time");

			DBHandler dbHandler = new DBHandler(getSupportApplication());
			// The message is flagged as read once its details are opened, before the views are
			// filled.
			dbHandler.setMessageReadedState(id, 1);

			// Formatujemy date
			Date date = new Date(time);

			// The action bar shows the section name as the title and the message title as the
			// subtitle.
			getSupportActionBar().setTitle(R.string.wiadomosci);
			getSupportActionBar().setSubtitle(title);

			// The date is printed in the device's default time zone as day.month.year, for example
			// "07.11.2013".
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy",
					Locale.getDefault());

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			TextView tvCategory = (TextView) findViewById(R.id.tvCategory);
			TextView tvDate = (TextView) findViewById(R.id.tvDate);
			WebView wvDescription = (WebView) findViewById(R.id.wvDescription);
			ImageView ivImage = (ImageView) findViewById(R.id.ivImage);

			tvTitle.setText(title);
			tvCategory.setText(category);
			tvCategory.setSelected(true);
			tvDate.setText(dateFormat.format(date));

			// A null base URL leaves relative links without a base to resolve against.
			wvDescription.loadDataWithBaseURL(null, formatDescription(description), "text/html",
					"UTF-8", null);

			ImageLoader.getInstance().displayImage(image, ivImage, options);
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.bannerContainer, new BannerRotatorFragment()).commit();
	}

	/**
	 * This method format a string to present it in WebView. Method put style
	 * color for links in text
	 * 
	 * @param description
	 *            text to change colors of links
	 * @return String with HTML tags for font color
	 */
	public static String formatDescription(String description) {
		// Dodajemy do ka¿dego linku kolor
		String css = "<html><head><style type=\"text/css\">"
				+ "a {color: #6dbb44;}" + "</style></head><body>";
		// The description is inserted as it is between the styled head and the closing tags, so
		// every anchor in it renders in #6dbb44. A null description is appended as the text "null"
		// by string concatenation.
		return css + description + "</body></html>";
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
		MessageDetailsActivity.this.finish();
	}
}
