/*
 * Shows a dialog where the signed-in user picks crop categories with checkboxes and saves the
 * choice to a web service. onCreateDialog builds the dialog and starts getCategories, which
 * fetches the full list and the user's current ids off the main thread, then fills a two-column
 * table and pre-checks the user's ones. Checkbox changes maintain two shared lists: the ids to
 * send and the ids that were unchecked. Tapping save runs updateCategories, which posts the
 * selected ids and, on success, deletes local links to unchecked categories and then messages left
 * without links.
 */
package pl.pelvera.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.Application;
import pl.pelvera.R;
import pl.pelvera.database.DBHandler;
import pl.pelvera.functions.Webservice;

public class CategoriesDialogFragment extends DialogFragment {	
	
	Dialog dialog;
	AlertDialog.Builder builder;

	SharedPreferences userPrefs;
	
	TableLayout tlTable;
	TextView tvWait;
	LinearLayout llCategoriesContainer;
	/**
	 * Ids of checked categories as strings; this is the payload sent on save.
	 */
	ArrayList<String> vCategories = new ArrayList<String>();
	/**
	 * Ids unchecked during this dialog, used after a successful save to drop local links.
	 */
	ArrayList<Integer> categoriesToRemove = new ArrayList<Integer>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Login and token for every web service call here are read from these preferences.
		userPrefs = Application.userPreferences;

		builder = new AlertDialog.Builder(getSupportActivity());
		View customLayout = getSupportActivity().getLayoutInflater().inflate(R.layout.fragment_categories_dialog, null);

		tvWait = (TextView)customLayout.findViewById(R.id.tvWait);
		tlTable = (TableLayout)customLayout.findViewById(R.id.tlTable);

		tvWait.setText(R.string.trwa_pobieranie_danych_razem);

		builder.setView(customLayout)
			.setTitle(R.string.edytuj_kategorie_upraw)
			.setPositiveButton(R.string.zapisz, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // Saving runs asynchronously with whatever vCategories holds at the moment
	                   // of the tap.
	                   new updateCategories().execute();
	               }
	           })			
			.setNegativeButton(R.string.anuluj, null);

		// Loading starts before the dialog is shown; onStart disables save until onPostExecute
		// sets the final state.
		new getCategories().execute();
		
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// "Zapisz" stays blocked while the wait text shows, that is until the whole list is drawn
		if(tvWait.getVisibility() == View.VISIBLE) {
			((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	// Pobieranie kategorii
	public class getCategories extends AsyncTask<Void, Void, Void> implements CompoundButton.OnCheckedChangeListener {

		String responseCategoriesList = "";
		String responseUserCategories = "";
		
		/**
		 * Fires both for user taps and for the pre-checking done while the table is built, so
		 * pre-selected ids also enter vCategories.
		 */
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			LinearLayout parent = (LinearLayout)view.getParent();
			int categoryId = (Integer)view.getTag();
			if(isChecked) {
				// Zaznaczenie checkboxa
				vCategories.add(view.getTag().toString());
				parent.setBackgroundColor(getResources().getColor(R.color.category_selected));
				// The index is looked up first because remove(int) on a list of Integer removes by
				// position, not by value.
				int index = categoriesToRemove.indexOf(categoryId);
				if(index > -1) {
					categoriesToRemove.remove(index);					
				}
			} else {
				// Odznaczenie checkboxa
				vCategories.remove(view.getTag().toString());
				parent.setBackgroundColor(getResources().getColor(R.color.category_normal));
				int index = categoriesToRemove.indexOf(categoryId);
				if(index == -1) {
					categoriesToRemove.add(categoryId);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {			
			// Both calls run one after the other on the worker thread; their raw replies are kept
			// for onPostExecute.
			Webservice webservice = new Webservice("getCategoriesList");
			responseCategoriesList = webservice.call();
			
			Webservice webserviceUser = new Webservice("userCategories");
			webserviceUser.addProperty("login", userPrefs.getString("login", ""));
			webserviceUser.addProperty("token", userPrefs.getString("token", ""));
			responseUserCategories = webserviceUser.call();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog may have been closed while loading
			if(getDialog() == null) {
				return;
			}

			// Starts at 1 so that every failure path below leaves the full list unbuilt.
			int userCategoriesStatus = 1;
			ArrayList<Integer> userCategories = new ArrayList<Integer>();
			
			boolean weHaveAProblem = false;

			// An empty reply or "call_error" counts as a failed call; only status 0 yields the
			// user's ids.
			if(!responseUserCategories.equals("") && !responseUserCategories.equals("call_error")) {
				try {
					JSONObject objectCategories = new JSONObject(responseUserCategories);
					userCategoriesStatus = objectCategories.getInt("status");
					if(userCategoriesStatus == 0) {
						JSONArray categoriesArray = objectCategories.getJSONArray("categories");
						for(int i = 0; i < categoriesArray.length(); i++) {
							int categoryId = (Integer)categoriesArray.get(i);
							userCategories.add(categoryId);
						}
					} else {
						tvWait.setText(R.string.blad_kategorie_uzytkownika);
						weHaveAProblem = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					tvWait.setText(R.string.blad_kategorie_uzytkownika);
					weHaveAProblem = true;
				}			
			} else {
				tvWait.setText(R.string.blad_kategorie_uzytkownika);
				weHaveAProblem = true;
			}

			// The full list is drawn only after the user's own ids loaded, since they decide which
			// boxes start checked.
			if(userCategoriesStatus == 0) {
				// I pobralo siê status 0 to przejdŸ do pobierania pe³nej listy kategorii
				TableRow singleRow = null;
				if(!responseCategoriesList.equals("") && !responseCategoriesList.equals("call_error")) {
					LayoutInflater inflater = (LayoutInflater)getSupportApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Ustawienia wyœwietlania ikon
					DisplayImageOptions categoryDisplayImageOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.category_placeholder)
						.showImageForEmptyUri(R.drawable.category_placeholder)
						.showImageOnFail(R.drawable.category_placeholder)
						.cacheOnDisc(true)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();

					// Tablica kategorii z bazy danych
					try {
						JSONArray array = new JSONArray(responseCategoriesList);
						for(int i = 0; i < array.length(); i++) {
							JSONObject row = array.getJSONObject(i);

							// Cells are paired into rows: an even index opens a new row and an odd
							// index or the last item closes it.
							if(i % 2 == 0) singleRow = (TableRow)inflater.inflate(R.layout.category_row, tlTable, false);

							LinearLayout singleCell = (LinearLayout)inflater.inflate(R.layout.category_element, singleRow, false);							

							int id = row.getInt("id");
							String photo = row.getString("foto");
							String name = row.getString("name");

							ImageView ivIcon = (ImageView)singleCell.findViewById(R.id.ivIcon);
							ImageLoader.getInstance().displayImage(photo, ivIcon, categoryDisplayImageOptions);

							final CheckBox cbCategory = (CheckBox)singleCell.findViewById(R.id.cbCategory);
							cbCategory.setText(name);
							cbCategory.setTag(id);
							// The listener is attached before setChecked so pre-checked categories
							// are recorded in vCategories just like taps.
							cbCategory.setOnCheckedChangeListener(this);
							// Zaznaczamy kategorie, ktore uzytkownik juz ma
							if(userCategories.contains(id)) cbCategory.setChecked(true);
							
							// Tapping anywhere in the cell toggles its checkbox, which in turn
							// fires onCheckedChanged.
							singleCell.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									final CheckBox cbCategory = (CheckBox)v.findViewById(R.id.cbCategory);
									cbCategory.setChecked(!cbCategory.isChecked());
								}
							});

							singleRow.addView(singleCell);

					        if((i % 2 != 0) || (i == array.length()-1)) {
					            // An odd count leaves the last row with one cell, so an invisible
					            // copy fills the second column; with 5 items the rows are 0-1, 2-3
					            // and 4 plus filler.
					            if(i == array.length()-1 && (i+1) % 2 != 0) {
									LinearLayout singleCellInvisible = (LinearLayout)inflater.inflate(R.layout.category_element, singleRow, false);
									singleCellInvisible.setVisibility(View.INVISIBLE);
									singleRow.addView(singleCellInvisible);
					            }
					            tlTable.addView(singleRow);
					        }

							// The wait text hides once any cell exists; a parse error later shows
							// it again with an error message.
							tvWait.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						tvWait.setText(R.string.blad_kategorie);
						tvWait.setVisibility(View.VISIBLE);
						weHaveAProblem = true;
					}
				} else {
					tvWait.setText(R.string.blad_kategorie);
					weHaveAProblem = true;
				}
			}

			// Blokujemy mo¿liwoœæ klikniêcia w przycisk "zapisz"; once the list is drawn it is unblocked
			((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(!weHaveAProblem);
		}
	}
	
	// Zapis kategorii przez u¿ytkownika
	public class updateCategories extends AsyncTask<Void, Void, Void> {

		String response = "";
		// The dialog closes right after the tap and its fragment is removed, so the activity is
		// taken while the fragment is still attached.
		Activity activity = getSupportActivity();
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Sends the checked ids, held as strings, as a JSON array.
			JSONArray categories = new JSONArray(vCategories);
			
			Webservice webservice = new Webservice("updateUserCategories");
			webservice.addProperty("login", userPrefs.getString("login", ""));
			webservice.addProperty("token", userPrefs.getString("token", ""));
			webservice.addProperty("categories", categories.toString());
			response = webservice.call();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Status 1 and a failed call both show the save error toast; a parse error or any
			// status other than 0 or 1 shows nothing.
			if(!response.equals("") && !response.equals("call_error")) {
				try {
					JSONObject object = new JSONObject(response);
					int status = object.getInt("status");
					if(status == 1) {
						Toast.makeText(activity, R.string.blad_zapis_kategorii, Toast.LENGTH_LONG).show();
					} else if(status == 0) {
						// Usuwamy powiazania z odznaczonymi kategoriami, a potem wiadomosci bez polaczen
						DBHandler dbHandler = new DBHandler(activity);
						// Links are removed for each unchecked id before deleting unlinked
						// messages, so messages that belonged only to those categories are deleted
						// too.
						for(int categoryId : categoriesToRemove) {
							dbHandler.removeConnectionByCategory(categoryId);
						}
						dbHandler.deleteNotConnectedMessages();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(activity, R.string.blad_zapis_kategorii, Toast.LENGTH_LONG).show();
			}
		}
		
	}
}
