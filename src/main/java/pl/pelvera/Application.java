package pl.pelvera;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Patterns;

import java.util.HashMap;
import java.util.UUID;

import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import pl.pelvera.alerts_service.AlertsReceiver;
import pl.pelvera.messages_service.MessagesReceiver;

/**
 * Application state shared by the screens and services: the user's preferences, the login state,
 * this installation's id and the field checks.
 */
public class Application extends org.holoeverywhere.app.Application {

	/**
	 * Set in onCreate. checkConnectivityStatus uses it for the system service and the toast, so
	 * onCreate must have run before that call.
	 */
	private static Application instance;

	/**
	 * Preferences file "user" (token, login, device_id), the one the services read too
	 */
	public static SharedPreferences userPreferences;
	public static android.content.SharedPreferences appPreferences;

	/**
	 * Field errors from the server, keyed by field name, passed from step two to step one
	 */
	public static HashMap<String, String> registerErrors = new HashMap<String, String>();

	/**
	 * Cached answer of getCategoriesList
	 */
	public static String categoriesList = "";

	/**
	 * Held in memory only: setUserLogged does not write the preferences, and each onCreate works
	 * the value out again from them.
	 */
	private static boolean userLogged = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		userPreferences = new SharedPreferences(getSharedPreferences("user", MODE_PRIVATE));
		// Must be set before the login check below, which calls getSoftwareId and so reads
		// appPreferences.
		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		String token = userPreferences.getString("token", "");
		String login = userPreferences.getString("login", "");
		// A stored token and login count only when the stored device_id equals this installation's
		// id; any other id leaves the user logged out.
		userLogged = !token.equals("") && !login.equals("")
				&& userPreferences.getString("device_id", "").equals(getSoftwareId());

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// Sets the polling alarms now, without waiting for the next boot
		sendBroadcast(new Intent(this, AlertsReceiver.class));
		sendBroadcast(new Intent(this, MessagesReceiver.class));
	}

	public static boolean getUserLogged() {
		return userLogged;
	}

	public static void setUserLogged(boolean logged) {
		userLogged = logged;
	}

	/**
	 * Id of this installation, made at the first start and kept
	 */
	public static String getSoftwareId() {
		String id = appPreferences.getString("software_id", "");
		if (id.equals("")) {
			id = UUID.randomUUID().toString();
			// commit writes at once, so the id returned by the first call is the one later calls
			// read back.
			appPreferences.edit().putString("software_id", id).commit();
		}
		return id;
	}

	public static boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean checkPhoneNumber(String phone) {
		return Patterns.PHONE.matcher(phone).matches();
	}

	/**
	 * Whether a network is connected; with showMessage a toast tells the user when it is not
	 */
	public static boolean checkConnectivityStatus(boolean showMessage) {
		ConnectivityManager manager = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		boolean connected = info != null && info.isConnected();
		if (!connected && showMessage) {
			Toast.makeText(instance, R.string.brak_polaczenia, Toast.LENGTH_LONG).show();
		}
		return connected;
	}
}
