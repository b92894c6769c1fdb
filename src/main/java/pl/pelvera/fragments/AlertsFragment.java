/*
 * Shows a paged list of alerts read from the local database, after first bringing that database up
 * to date from the webservice. Loading begins in onViewCreated, where the pull-to-refresh attacher
 * is taken from one of two activities depending on the isNotification argument. Every load runs a
 * getAlerts task, and the fields page, loading, refresh and itsAll are shared state between these
 * tasks and the triggers. The triggers are scrolling to the bottom, pull-to-refresh, the refresh
 * menu item and onDialogDismiss. A task downloads new notifications only while refresh is set,
 * then reads one page from the database. Its onPostExecute appends rows, advances the page or
 * marks the end, and opens ActivationDialogFragment when the server reports the service inactive.
 */
package pl.pelvera.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.AlertDetailsActivity;
import pl.pelvera.AlertNotificationsListActivity;
import pl.pelvera.Application;
import pl.pelvera.MainActivity;
import pl.pelvera.R;
import pl.pelvera.database.Alerts;
import pl.pelvera.database.DBHandler;
import pl.pelvera.functions.Webservice;
import pl.pelvera.views.ScrollViewExt;
import pl.pelvera.views.ScrollViewListener;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class AlertsFragment extends Fragment implements ScrollViewListener, PullToRefreshAttacher.OnRefreshListener {
	ActionBar actionBar;
	
	/**
	 * Next database page to read; a successful task increments it, and a refresh resets it to 1.
	 */
	int page = 1;
	/**
	 * True from a task's onPreExecute until its onPostExecute; every trigger checks it, so two
	 * tasks never change the list at once.
	 */
	boolean loading = false;
	/**
	 * While true, the next task asks the server for new notifications before reading the database;
	 * it is cleared only after a reply is parsed.
	 */
	boolean refresh = true;
	/**
	 * Set when a page comes back empty; it stops scroll and dismiss loading until a refresh resets
	 * it.
	 */
	boolean itsAll = false;
	boolean isNotification = false;
	
	ScrollViewExt svContainer;
	LinearLayout llAlertsContainer;	
	LayoutInflater inflater;
	
	DisplayImageOptions alertsDisplayImageOptions;
	
	uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher pullToRefreshAttacher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Show actionbar title and menu options */
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.komunikaty);
		
		setHasOptionsMenu(true);
	    /* End show actionbar title and menu options */
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View rootView = inflater.inflate(R.layout.fragment_alerts, container,
				false);
		
		Bundle bundle = this.getArguments();
		
		if(bundle != null && !bundle.isEmpty()) {
			// The argument decides which activity's static pull-to-refresh attacher this list
			// joins.
			if(bundle.getBoolean("isNotification")) {
				isNotification = true;
			}
		}		
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		/* Init layout inflater */
		inflater = (LayoutInflater) getSupportApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/* End init layout inflater */
		
		/* Init image loader options */
		alertsDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.alerts_placeholder)
		.showImageForEmptyUri(R.drawable.alerts_placeholder)
		.showImageOnFail(R.drawable.alerts_placeholder)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		/* End init image loader options */
		
		/* Get layout components */
		svContainer = (ScrollViewExt) view.findViewById(R.id.svContainer);
		llAlertsContainer = (LinearLayout) view.findViewById(R.id.llAlertsContainer);
		/* End get layout components */
		
		svContainer.setScrollViewListener(this);
				
		/* Set pull to refresh screen */
		if(isNotification) {
			pullToRefreshAttacher = AlertNotificationsListActivity.pullToRefreshAttacher;
		} else {
			pullToRefreshAttacher = MainActivity.pullToRefreshAttacher;
		}
		
		pullToRefreshAttacher.addRefreshableView(svContainer, this);
		/* End set pull to refresh screen */
		
		// A new view starts from page 1 again, as a refresh does
		page = 1;
		refresh = true;
		itsAll = false;
		if(!loading) {
			new getAlerts().execute();
		}
	}
	
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
	    if (scrollView.getId() == R.id.svContainer) {
	    	View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
	
	    	// Zero when the bottom of the last child lines up with the bottom of the visible area.
	    	// For example, a child bottom of 2000, a height of 800 and a scrollY of 1200 give 0,
	    	// so the next page loads. Only an exact zero triggers.
	    	int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
	
	    	if (diff == 0) {
	    		if(!loading && !itsAll) {
	    			new getAlerts().execute();
	    		}
	    	}
	    }	
	}
	
	/**
	 * Clears the list and restarts from page 1 with a server refresh; a pull made while a task is
	 * running is ignored.
	 */
	public void onRefreshStarted(View view) {
		if(!loading) {
			llAlertsContainer.removeAllViews();
		
			page = 1;
			refresh = true;
			itsAll = false;
		
			new getAlerts().execute();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.alerts_messages_actions, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean done = true;
		
		switch (item.getItemId()) {
		case R.id.refreshView:
			// Same reset as pull-to-refresh, so both paths reload from the server.
			if(!loading) {
				llAlertsContainer.removeAllViews();
			
				page = 1;
				refresh = true;
				itsAll = false;
			
				new getAlerts().execute();
			}
			
		break;
		
		default:
			done = super.onOptionsItemSelected(item);     
		}

		return done;
	}
	
	/**
	 * Called by ActivationDialogFragment after a successful activation to resume paging.
	 */
	public void onDialogDismiss() {
		if(!loading && !itsAll) {
			new getAlerts().execute();
		}
	}
	
	public class getAlerts extends AsyncTask<Void, Void, Void> {
		ArrayList<Alerts> alerts = new ArrayList<Alerts>();
		boolean expired = false;
		boolean connectionError = false;
	
	    /**
	     * Created when the task object is built, which happens on the UI thread where execute() is
	     * called.
	     */
	    DBHandler dbHandler = new DBHandler(getSupportActivity());
	
		@Override
	    protected void onPreExecute() {
			expired = false;
			loading = true;
			pullToRefreshAttacher.setRefreshing(true);
	    }
	
	    @Override
	    protected Void doInBackground(Void... params) {
	    	// Only the first task after a reset contacts the server; later pages come from the
	    	// database alone.
	    	if(refresh) {
	    		if(Application.checkConnectivityStatus(false)) {
			    	SharedPreferences prefs = Application.userPreferences;
				
					String login = prefs.getString("login", "");
				    String token = prefs.getString("token", "");
				    // The date returned for the stored alerts is sent with the login and token as
				    // the date property.
				    String lastAlertDate = dbHandler.getLastAlertDate();
			
				    Webservice webservice;
	    		
		    		webservice = new Webservice("getLastNotification");
					
					webservice.addProperty("login", login);
					webservice.addProperty("token", token);
					webservice.addProperty("date", lastAlertDate);
					
					String response = webservice.call();

					if(!response.equals("") && !response.equals("call_error")) {
						try {
							JSONObject jsonResponse = new JSONObject(response);
							
							int status = jsonResponse.getInt("status");
							// An active value of 0 marks the service as expired whatever the
							// status is, and leads to the activation dialog in onPostExecute.
							int active = jsonResponse.getInt("active");
							
							if(active == 0) {
								expired = true;
							}
							
							if(status == 0) {
								JSONArray notifications = jsonResponse.getJSONArray("notification");

								if(notifications.length() > 0) {
									SimpleDateFormat sourceSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
									
									// Each notification is stored in the database; the list shows
									// it only through the getAlerts(page) read further down.
									for(int i = 0, notificationsLength = notifications.length(); i < notificationsLength; i++) {
										JSONObject notification = notifications.getJSONObject(i);
									
										String title = notification.getString("title");
										String symbol = notification.getString("symbol");
										String publishDate = notification.getString("publish_date");
										String description = notification.getString("description");
										String image = "";
										String category = "";
										
										JSONArray categories = notification.getJSONArray("category");
									
										// Category names are joined with ", ", so names A and B
										// give "A, B", and an empty array leaves "".
										for(int y = 0; y < categories.length(); y++) {
											JSONObject jsonCategory = categories.getJSONObject(y);
										
											String categoryName = jsonCategory.getString("name");
										
											if(y == 0) {
												category += categoryName;
											} else {
												category += ", " + categoryName;
											}
										}
									
										// The photo is optional; without it the image stays "".
										if(notification.has("foto")) {
											image = notification.getString("foto");
										}
									
										// A publish_date that does not match the pattern throws
										// ParseException. That aborts the remaining items and
										// leaves refresh set, so the next task downloads again.
										long publishDateMS = sourceSdf.parse(publishDate).getTime();
									
										Alerts alert = new Alerts(title, symbol, description, image, category, publishDateMS, 0);
										dbHandler.addAlert(alert);
									}
								}
							}

							// Reached only when the reply parsed completely, even when status was
							// not 0.
							refresh = false;
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						// Raised for an empty or "call_error" reply and for no connectivity; the
						// database is still read, so stored alerts still appear.
						connectionError = true;
					}
	    		} else {
	    			connectionError = true;
	    		}
	    	}
	    	
	    	// Runs whether or not the refresh succeeded.
	    	alerts = dbHandler.getAlerts(page);
			
	    	return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void result) {
	    	// The connection error toast is shown only for the first page, so it does not repeat
	    	// while scrolling. The list's context serves even when the user has left this screen.
	    	if(page == 1 && connectionError) {
	    		// Uses the list view's own context rather than the fragment's.
	    		Toast.makeText(llAlertsContainer.getContext(), R.string.blad_polaczenia_komunikaty, Toast.LENGTH_LONG).show();
	    	}
	    	
	    	// A non-empty page appends its rows and advances page; an empty page ends paging, and
	    	// on page 1 it also shows an info message.
	    	if(alerts != null && alerts.size() > 0) {
			    SimpleDateFormat targetSdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		    
			    LinearLayout alertMessage;
		    
			    for(Alerts alert : alerts) {
			    	String title = alert.getTitle();
			    	String category = alert.getCategory();
			    	String image = alert.getImage();
			    	int readed = alert.getReaded();
			    	long timestamp = alert.getTime();
			    	
			    	Date alertDate = new Date(timestamp);
			    
			    	alertMessage = (LinearLayout) inflater.inflate(R.layout.alert_message_element);
			    
			    	// The row carries its Alerts object so that the shared click handler can read
			    	// it back from the clicked view.
			    	alertMessage.setTag(alert);
			    	
			    	alertMessage.setOnClickListener(new View.OnClickListener() {
			    		public void onClick(View view) {
			    			Alerts alert = (Alerts) view.getTag();
			    		
			    			int id = alert.getId();
			    			String title = alert.getTitle();
			    			String description = alert.getDescription();
			    			String category = alert.getCategory();
			    			String image = alert.getImage();
			    			long timestamp = alert.getTime();
			    			
			    			Bundle alertDetails = new Bundle();
			    			alertDetails.putInt("id", id);
			    			alertDetails.putString("title", title);
			    			alertDetails.putString("description", description);
			    			alertDetails.putString("image", image);
			    			alertDetails.putString("category", category);
			    			alertDetails.putLong("time", timestamp);
			    			alertDetails.putBoolean("isNotification", false);
			    			
			    			Intent alertDetailsIntent = new Intent(getSupportApplication(), AlertDetailsActivity.class);
			    			alertDetailsIntent.putExtras(alertDetails);
			    			startActivity(alertDetailsIntent);
			    			
			    			TextView tvMessageTitle = (TextView) view.findViewById(R.id.tvMessageTitle);
			    			// After opening the details, the row's title loses its unread colour
			    			// here; only this on-screen row changes.
			    			tvMessageTitle.setBackgroundColor(getResources().getColor(R.color.message_title_normal));
			    		}
			    	});
			    
			    	TextView tvMessageTitle = (TextView) alertMessage.findViewById(R.id.tvMessageTitle);
			    	TextView tvMessageCategory = (TextView) alertMessage.findViewById(R.id.tvMessageCategory);
			    	TextView tvMessageDate = (TextView) alertMessage.findViewById(R.id.tvMessageDate);
			    	ImageView ivMessageImage = (ImageView) alertMessage.findViewById(R.id.ivMessageImage);
			    
			    	// Change background color of message title when readed is 0; the row's resources
			    	// serve even when the user has left this screen
			    	if(readed == 0) {
			    		tvMessageTitle.setBackgroundColor(tvMessageTitle.getResources().getColor(R.color.message_title_unreaded));
			    	}
			    
			    	tvMessageTitle.setText(title);
			    	tvMessageCategory.setText(category);
			    	tvMessageCategory.setSelected(true);
			    	tvMessageDate.setText(targetSdf.format(alertDate));
			    
			    	// The image loads asynchronously, showing the placeholder while loading and on
			    	// failure.
			    	ImageLoader.getInstance().displayImage(image, ivMessageImage, alertsDisplayImageOptions);
			    
			    	llAlertsContainer.addView(alertMessage);
			    }

			    page++;
			} else {
				if(page == 1) {
					TextView messageInfo = (TextView)inflater.inflate(R.layout.alerts_messages_info);			
					llAlertsContainer.addView(messageInfo);
				}
				
				itsAll = true;
			}

			// Cleared only after all rows are added, so no other trigger can start a task in the
			// middle.
			loading = false;
			pullToRefreshAttacher.setRefreshComplete();
			
			/* Show information about expiring service alert */
			if(expired) {			
				// Shown each time a task sees active == 0, which can only happen in a task that
				// contacted the server.
				ActivationDialogFragment activationDialog = new ActivationDialogFragment();
				activationDialog.show(getSupportActivity().getSupportFragmentManager(), "");
				
				SharedPreferences prefs = Application.userPreferences;
				SharedPreferences.Editor editor = prefs.edit();
    			editor.putBoolean("show_exp_notification", false);
    			editor.commit();
			}
			/* End show information about expiring service alert */
	    }
	}
}
