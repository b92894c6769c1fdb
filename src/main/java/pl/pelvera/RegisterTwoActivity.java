/*
 * Second registration step: it takes the first step's form fields from the intent extras, shows
 * the category list as a two-column table of checkable cells, and sends everything to the server.
 * The getCategories task reuses the list cached in Application.categoriesList or fetches it, and
 * builds the table. Its checkbox listener keeps vCategories in step with the checked cells. A tap
 * on the register button runs Register, which sends the fields and the chosen categories. On
 * status 1 it stores the field errors and goes back. On status 0 it saves the token and opens the
 * main screen.
 */
package pl.pelvera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.functions.Webservice;

public class RegisterTwoActivity extends Activity implements View.OnClickListener {
	
	private TableLayout tlTable;
	private Button bRegister;
	DisplayImageOptions messagesDisplayImageOptions;
	/**
	 * Ids of checked categories, held as decimal strings; onCheckedChanged adds and removes them,
	 * and Register turns them into a JSON array.
	 */
	ArrayList<String> vCategories = new ArrayList<String>();
	ActionBar actionBar;
	
	String vFirstName;
	String vLastName;
	String vPhone;
	String vEmail;
	String vLogin;
	String vPassword;
	boolean vAccept;
	
	Bundle formData;
	/**
	 * Id shared by showDialog, removeDialog and onCreateDialog, so the same progress dialog is
	 * created and dismissed.
	 */
	public static final int WAIT_DIALOG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_two);
		
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.rejestracja);
		actionBar.setSubtitle(R.string.krok2);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		tlTable = (TableLayout) findViewById(R.id.tlTable);
		bRegister = (Button) findViewById(R.id.bRegister);
		bRegister.setOnClickListener(this);
		
		// The activity must be started with extras, because the next check calls isEmpty on them.
		formData = getIntent().getExtras();
		
		// Without form data or a connection, no categories are loaded and the button stays
		// disabled, so no request can be sent with empty fields.
		if (!formData.isEmpty() && Application.checkConnectivityStatus(true)) {
			// The placeholder covers loading, empty URIs and failed loads; RGB_565 uses 2 bytes
			// per pixel instead of 4.
			messagesDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.category_placeholder)
			.showImageForEmptyUri(R.drawable.category_placeholder)
			.showImageOnFail(R.drawable.category_placeholder)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			
			vFirstName = formData.getString("first_name");
			vLastName = formData.getString("last_name");
			vPhone  = formData.getString("phone");
			vEmail = formData.getString("email");
			vLogin = formData.getString("login");
			vPassword = formData.getString("password");
			vAccept = formData.getBoolean("accept");
			
			// The activity is passed in so the task can show and remove the wait dialog on it.
			new getCategories(this).execute();
		}
		else {
			bRegister.setEnabled(false);
		}
	}

	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args) {
	    // Unknown ids fall through and return null.
	    Dialog dialog = null;
	 	switch (id) {
	    case WAIT_DIALOG:
	
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setTitle(getResources().getString(R.string.prosze_czekac));
			progressDialog.setMessage(getResources().getString(R.string.trwa_pobieranie_danych));
			progressDialog.setCancelable(true);
	
			dialog = progressDialog;
	        break;
	    default:
	    }
		return dialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to this screen once a user is logged in closes it.
		if (Application.getUserLogged()) finish();
	}
	
	@Override
	public void onClick(View v) {
		// Blocked until the reply comes, so one tap sends one registration
		bRegister.setEnabled(false);
        new Register().execute();
	}
	
	public class getCategories extends AsyncTask<Void, Void, Void> implements CompoundButton.OnCheckedChangeListener {
		
		String response = "";
		Activity activity;
		
		public getCategories (Activity activity) {
			this.activity = activity;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			// The dialog appears only when a network call will follow: the cache is empty or holds
			// the "call_error" marker.
			if (Application.categoriesList.equalsIgnoreCase("") || Application.categoriesList.equals("call_error"))
				activity.showDialog(WAIT_DIALOG);
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			// Same test as onPreExecute, so the dialog is shown exactly when the server is called.
			if (!Application.categoriesList.equalsIgnoreCase("") && !Application.categoriesList.equals("call_error"))
				response = Application.categoriesList;
			else {
				Webservice webservice = new Webservice("getCategoriesList");
				response = webservice.call();
				
				// A "call_error" result is cached too; the test above treats it as missing and
				// fetches again next time.
				Application.categoriesList = response;
			}
			
			return null;
		}
		
		@SuppressWarnings("deprecation")
		@Override
	  	protected void onPostExecute(Void unused)
		{
	       	// Kept across iterations: a row is created on each even index and filled by that
	       	// element and the next one.
	       	TableRow singleRow = null;
	       	
	       	// On an empty or error response no table is built and only the dialog is removed.
	       	if (!response.equals("") && !response.equals("call_error")) {
		        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        
		        try {
					JSONArray categories = new JSONArray(response);
					for (int i = 0; i < categories.length(); i ++) {
						JSONObject category = categories.getJSONObject(i);

						// With 5 categories, rows start at i = 0, 2 and 4; i = 1 and 3 close their
						// rows, and i = 4 is last with (4 + 1) odd, so it gets padded.
						if (i % 2 == 0) singleRow = (TableRow)inflater.inflate(R.layout.category_row, tlTable, false);
						
						LinearLayout singleCell = (LinearLayout)inflater.inflate(R.layout.category_element, singleRow, false);
						
				        int id = category.getInt("id");
				        String photo = category.getString("foto");
				        String name = category.getString("name");
				        
				        ImageView ivIcon = (ImageView)singleCell.findViewById(R.id.ivIcon);
	
				        ImageLoader.getInstance().displayImage(photo, ivIcon, messagesDisplayImageOptions);
				        
				        CheckBox cbCategory = (CheckBox)singleCell.findViewById(R.id.cbCategory);
				        cbCategory.setText(name);
				        // The tag holds the numeric id that onCheckedChanged reads back.
				        cbCategory.setTag(id);
				        cbCategory.setOnCheckedChangeListener(this);
				        
				        // Tapping anywhere on the cell flips the checkbox, which fires
				        // onCheckedChanged, so both ways of selecting update vCategories.
				        singleCell.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CheckBox cbCategory = (CheckBox)v.findViewById(R.id.cbCategory);
								cbCategory.setChecked(!(cbCategory.isChecked()));
							}
						});
				        
				        singleRow.addView(singleCell);
			        
						// A row goes into the table after its second cell, or after the last
						// element when that element ends a half row.
						if (i % 2 != 0 || i == categories.length() - 1) {
							// Pad an odd last row with an invisible cell so it keeps two columns
							if (i == categories.length() - 1 && (i + 1) % 2 != 0) {
					        	LinearLayout singleCellInvisible = (LinearLayout)inflater.inflate(R.layout.category_element, singleRow, false);
					        	singleCellInvisible.setVisibility(View.INVISIBLE);
					        	singleRow.addView(singleCellInvisible);
					        }
							
					        tlTable.addView(singleRow);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A bad list is not kept, so the next run asks the server again
					Application.categoriesList = "";
					Toast.makeText(getApplicationContext(), R.string.blad_kategorie, Toast.LENGTH_LONG).show();
				}
	       	}
	       	
	       	// Reached on every path, including a parse failure, so the dialog never stays open.
	       	activity.removeDialog(WAIT_DIALOG);
	  	}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = (Integer) buttonView.getTag();
			StringBuilder value = new StringBuilder();
			// Kept as a String so that remove matches the entry by equality; for example, id 7
			// becomes "7".
			value.append(id + "");
			
			// The cell containing the checkbox is recoloured to mark the selection.
			LinearLayout parent = (LinearLayout) buttonView.getParent();
			
			if (isChecked) {
				vCategories.add(value.toString());
				parent.setBackgroundColor(getResources().getColor(R.color.category_selected));
			}
			else {
				vCategories.remove(value.toString());
				parent.setBackgroundColor(getResources().getColor(R.color.category_normal));
			}
		}
	}
	
	public class Register extends AsyncTask<Void, Void, Void> {
        String response;

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... voids) {
        	// Builds an array of strings from the ids, e.g. ["3","7"].
        	JSONArray categories = new JSONArray(vCategories);
        	
        	
        	Webservice webservice = new Webservice("registerUser");
        	webservice.addProperty("login", vLogin);
        	webservice.addProperty("email", vEmail);
        	webservice.addProperty("password", vPassword);
        	webservice.addProperty("first_name", vFirstName);
        	webservice.addProperty("last_name", vLastName);
        	webservice.addProperty("phone", vPhone);
        	webservice.addProperty("categories", categories.toString());
        	// The same software id is stored below, and AlertsService compares against it before
        	// polling.
        	webservice.addProperty("device_id", Application.getSoftwareId());
			response = webservice.call();

            return null;
        }
        
        @Override
        protected void onPostExecute(Void unused)
        {
        	// Replaced on each reply, so errors from an earlier attempt do not linger.
        	Application.registerErrors = new HashMap<String, String>();
        	// Re-enables the button that onClick disabled, whatever the outcome.
        	bRegister.setEnabled(true);
        	
        	if (!response.equals("") && !response.equals("call_error")) {
				try {
					JSONObject userData = new JSONObject(response);
					int status = userData.getInt("status");
					
					// Status 1 carries field errors and status 0 carries a token; any other status
					// only re-enables the button.
					if (status == 1) {
			        	JSONObject errors = userData.getJSONObject("errors"); 	
			        	
			        	// Each field's messages are joined with ", ", e.g. ["too short","taken"]
			        	// becomes "too short, taken".
			        	Iterator<String> errorKeys = errors.keys();
			        	
			        	while (errorKeys.hasNext()){
			        	    String key = errorKeys.next();
			        	    JSONArray messages = errors.getJSONArray(key);
			        	    String errorMessage = "";
			        	    for (int i = 0; i < messages.length(); i ++) {
			        	      String separator = ", ";
			        	      if (i == 0) separator = "";
			        	      String value = messages.getString(i);
			        	      errorMessage += separator + value;
			        	    }
			        		Application.registerErrors.put(key, errorMessage);
			        	}
			        	
			        	// Returns to the previous step, leaving the errors in
			        	// Application.registerErrors.
			        	onBackPressed();
		        	}
					else if (status == 0) {
						String token = userData.getString("token");
						SharedPreferences.Editor userPreferencesEditor = Application.userPreferences.edit();
	        				
						userPreferencesEditor.putString("token", token);
						userPreferencesEditor.putString("login", vLogin);
						// AlertsService polls only when this stored id equals the current software
						// id.
						userPreferencesEditor.putString("device_id", Application.getSoftwareId());
	        			
	        			userPreferencesEditor.commit();
	        			// A user counts as logged in only when both the token and the login are
	        			// non-empty.
	        			Application.setUserLogged(!token.equalsIgnoreCase("") && !vLogin.equalsIgnoreCase(""));
	        			
	        			Intent intent = new Intent(RegisterTwoActivity.this, MainActivity.class);
	        			RegisterTwoActivity.this.startActivity(intent);
	        			// Finishing this activity means Back from the main screen does not return
	        			// to registration.
	        			RegisterTwoActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.blad_rejestracja, Toast.LENGTH_LONG).show();
				}
        	}
        	else {
        		// Reached for an empty reply or for the "call_error" marker.
        		Toast.makeText(getApplicationContext(), R.string.blad_rejestracja, Toast.LENGTH_LONG).show();
        	}

        }
    }
	
}
