/*
 * Asks the user for a phone number and, if it passes checks and the device is online, sends an
 * activation request in the background. The dialog is built in onCreateDialog, and onStart then
 * takes over the positive button so that failed validation keeps the dialog open. The validated
 * number is kept in a field, where the Activate task reads it together with the stored login. On
 * status 0 the task re-arms the expiry-notice flag, lets AlertsFragment continue loading and
 * closes the dialog; other statuses only show a toast.
 */
package pl.pelvera.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.Application;
import pl.pelvera.R;
import pl.pelvera.functions.Webservice;

public class ActivationDialogFragment extends DialogFragment {
	AlertDialog.Builder builder;
	View customLayout;
	EditText etPhone;
	
	String vPhone;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		builder = new AlertDialog.Builder(getSupportActivity());
		View customLayout = getSupportActivity().getLayoutInflater().inflate(R.layout.fragment_activation_dialog, null);
		
		etPhone = (EditText)customLayout.findViewById(R.id.etPhone);
				
		builder.setView(customLayout)
	    .setTitle(R.string.aktywacja_uslugi)
	    .setPositiveButton(R.string.aktywuj, new DialogInterface.OnClickListener() {
	        // Left empty: the real handling is set on the button in onStart, which replaces this
	        // listener and with it the automatic dismiss, so a bad number does not close the
	        // dialog.
	        public void onClick(DialogInterface dialog, int id) {
	        }
	    })
	    .setNegativeButton(R.string.anuluj, null);
	
		return builder.create();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
	    
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();    
	
	    // The buttons exist only once the dialog has been shown, which super.onStart() does, so
	    // the listener is attached here and not in onCreateDialog.
	    AlertDialog d = (AlertDialog)getDialog();
	    if(d != null)
	    {
	        Button positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
	        positiveButton.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	            	boolean dialogError = false;
	            	
	            	// Stored in a field because the Activate task reads it later on its background
	            	// thread.
	            	vPhone = etPhone.getText().toString().trim();
	            			
	            	// The empty check comes first, so blank input gets the empty-field message
	            	// rather than the invalid-number one.
	            	if(vPhone.equalsIgnoreCase("")) {
	            		etPhone.setError(getResources().getString(R.string.puste_pole));
	            		dialogError = true;
	            	} else if(!Application.checkPhoneNumber(vPhone)) {
	            		etPhone.setError(getResources().getString(R.string.niepoprawny_telefon));
	            		dialogError = true;
	            	}
	            	
	            	if(!dialogError) {
	            		// When Application reports no connectivity nothing is sent and the dialog
	            		// stays open.
	            		if(Application.checkConnectivityStatus(true)) {
	            			new Activate().execute();
	            		}
	            	}
	            }
	        });
	    }
	}
	
	public class Activate extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts as "", so if the call produced nothing the task treats it as no reply.
		 */
		String response = "";
		SharedPreferences prefs = Application.userPreferences;
				
		@Override
		protected Void doInBackground(Void... params) {
			String login;
			
			login = prefs.getString("login", "");
			
			Webservice webservice = new Webservice("activateService");
			
			webservice.addProperty("login", login);
			webservice.addProperty("phone", vPhone);
			
			response = webservice.call();
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			// Both "" and "call_error" mean no usable answer; the task then does nothing, showing
			// no toast and keeping the dialog open.
			if(!response.equals("") && !response.equals("call_error")) {
				try {
					JSONObject jsonResponse = new JSONObject(response);
					
					int status = jsonResponse.getInt("status");
					
					if(status == 0) {
						{
							Toast.makeText(getSupportApplication(), R.string.aktywacja_ok, Toast.LENGTH_LONG).show();
							
							SharedPreferences.Editor editor = prefs.edit();
							// Sets the flag back to true; AlertsFragment sets it to false when it
							// shows this dialog.
							editor.putBoolean("show_exp_notification", true);
							editor.commit();
							
							// The list fragment is found by its tag, and its onDialogDismiss loads
							// the next page unless it is busy or has already reached the end.
							AlertsFragment alertsFragment = (AlertsFragment)getFragmentManager().findFragmentByTag("AlertsFragment");
							alertsFragment.onDialogDismiss();
							ActivationDialogFragment.this.dismiss();
						}
					} else if(status == 2) {
						Toast.makeText(getSupportApplication(), R.string.aktywacja_infokarta_brak, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getSupportApplication(), R.string.blad_rejestracja, Toast.LENGTH_LONG).show();
					}					
				} catch (JSONException e) {
					// A malformed reply is only logged and the dialog stays open for another try.
					e.printStackTrace();
				} 
			}
		}
	}
}
