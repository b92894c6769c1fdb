/*
 * Logs the user in. It checks the form fields, then sends the login, password and software ID to
 * the "login" web service on a background thread. It parses the JSON status and, on success,
 * stores the token, login and device ID in the user preferences, marks the user as logged in,
 * opens MainActivity and finishes. Problems are shown as field errors or as toasts.
 */
package pl.pelvera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

import pl.pelvera.functions.Webservice;

public class LoginActivity extends Activity implements View.OnClickListener {

	private Button bLogin;
	private EditText etLogin, etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().hide();

		etLogin = (EditText) findViewById(R.id.etLogin);
		etPassword = (EditText) findViewById(R.id.etPassword);
		bLogin = (Button) findViewById(R.id.bLogin);

		bLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bLogin: {
			// isError collects every problem, so both fields can show their errors at once instead
			// of the check stopping at the first one.
			boolean isError = false;
			// Old errors are cleared first so that a corrected field does not keep a stale
			// message.
			etLogin.setError(null);
			etPassword.setError(null);

			// Input is trimmed, so a password of only spaces counts as empty, and the trimmed
			// values are what gets sent.
			String vLogin = etLogin.getText().toString().trim();
			String vPassword = etPassword.getText().toString().trim();
			String emptyMessage = getResources().getString(R.string.puste_pole);

			// Sprawdzamy poprawnoœæ wpisanego loginu i
			// has³a, tak aby nie by³y puste i by email by³ poprawny
			if (vLogin.equalsIgnoreCase("")) {
				etLogin.setError(emptyMessage);
				isError = true;
			} else if (!Application.checkEmail(vLogin)) {
				etLogin.setError(getResources().getString(R.string.niepoprawny_email));
				isError = true;
			}

			if (vPassword.equalsIgnoreCase("")) {
				etPassword.setError(emptyMessage);
				isError = true;
			}

			if (!isError)
				new Login(vLogin, vPassword).execute();
		}
			break;
		}
	}

	/**
	 * The background call stores the raw reply in response, and onPostExecute reads it on the UI
	 * thread.
	 */
	public class Login extends AsyncTask<Void, Void, Void> {
		String vLogin, vPassword, response;

		public Login(String login, String password) {
			vLogin = login;
			vPassword = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPostExecute(null);
		}

		protected Void doInBackground(Void... params) {
			Webservice webservice = new Webservice("login");
			webservice.addProperty("login", vLogin);
			webservice.addProperty("password", vPassword);
			webservice.addProperty("device_id", Application.getSoftwareId());
			// savehistory is sent as a boolean property alongside the login, password and software
			// ID.
			webservice.addProperty("savehistory", true);
			response = webservice.call();

			return null;
		}

		/**
		 * An empty string or "call_error" from Webservice.call is reported as a connection
		 * failure; any other text is parsed as JSON.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Sprawdzamy odpowiedŸ z serwisu WWW
			if (response.equals("") || response.equals("call_error")) {
				// W przypadku najprawdopodobniej
				// braku dostêpu do Internetu
				Toast.makeText(getApplicationContext(), R.string.blad_rejestracja, Toast.LENGTH_LONG)
						.show();
			} else {
				// Jeœli przyszed³a odpowiedzi sprawdzamy czy poprawna
				try {
					// Malformed text, or a missing "status" or "token" key, throws JSONException
					// and ends in the error toast below.
					JSONObject jsonObject = new JSONObject(response);

					// Status 1 means wrong credentials, 2 means a blocked device and 0 means
					// success. Any other value falls through with no toast and no navigation.
					int status = jsonObject.getInt("status");

					if (status == 1) {
						// Nieprawid³owe dane logowania
						Toast.makeText(getApplicationContext(), R.string.nieprawidlowy_login_haslo,
								Toast.LENGTH_LONG).show();
					} else if (status == 2) {
						// Urz¹dzenie zablokowane
						Toast.makeText(getApplicationContext(), R.string.nieprawidlowe_id_urzadzenia,
								Toast.LENGTH_LONG).show();
					} else if (status == 0) {
						// Czyli wszystko ok
						// Pobieramy token autoryzacyjny
						String token = jsonObject.getString("token");

						// Zapisujemy dane w preferencjach
						SharedPreferences.Editor editor = Application.userPreferences.edit();
						editor.putString("token", token);
						editor.putString("login", vLogin);
						editor.putString("device_id",
								Application.getSoftwareId());
						editor.commit();

						// The flag is true only if both the token and the login are non-empty. For
						// example, status 0 with token "" still saves the preferences and opens
						// MainActivity, but its onResume then sends the user to StartActivity.
						Application.setUserLogged(!(token.equalsIgnoreCase("") || vLogin.equalsIgnoreCase("")));
						Intent mainActivity = new Intent(LoginActivity.this,
								MainActivity.class);
						startActivity(mainActivity);
						// Finishing here removes the login screen from the back stack, so back
						// from MainActivity does not return to it.
						LoginActivity.this.finish();
					}

				} catch (JSONException e) {
					// Dane nie przysz³y
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.blad_rejestracja, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}
}
