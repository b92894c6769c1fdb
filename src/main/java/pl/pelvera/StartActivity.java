package pl.pelvera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;

/**
 * Start screen of a user who is not logged in: leads to logging in or registering.
 */
public class StartActivity extends Activity implements View.OnClickListener {

	private Button bLogin, bRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		bLogin = (Button) findViewById(R.id.bLogin);
		bRegister = (Button) findViewById(R.id.bRegister);

		bLogin.setOnClickListener(this);
		bRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener; any other id does nothing.
		switch (v.getId()) {
		case R.id.bLogin:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.bRegister:
			startActivity(new Intent(this, RegisterOneActivity.class));
			break;
		}
	}

	/**
	 * Checked on every resume rather than once, because logging in or registering happens in
	 * screens started above this one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Once the user is logged in, this screen is no longer needed
		if (Application.getUserLogged()) {
			finish();
		}
	}
}
