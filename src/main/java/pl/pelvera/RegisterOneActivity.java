/*
 * First step of account registration. It validates name, phone, e-mail, password and the consent
 * button, then sends the trimmed values in a Bundle to RegisterTwoActivity. Every check runs, all
 * failures are marked at once, and the form scrolls to the top if any check failed. The static map
 * Application.registerErrors ties this step to later ones: it is emptied before step two starts
 * and again in onPause, and on resume its entries are shown on the fields that match their keys.
 * If a user is logged in when this screen resumes, it closes itself.
 */
package pl.pelvera;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.RadioButton;

public class RegisterOneActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  ScrollView svContainer;
  
  private EditText etFirstName, etLastName, etPhone, etEmail, etLogin, etPassword;
  private RadioButton rbAccept;
  private Button bNextStep;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register_one);
    
    getSupportActionBar().setTitle(R.string.rejestracja);
    getSupportActionBar().setSubtitle(R.string.krok1);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    svContainer = (ScrollView) findViewById(R.id.svContainer);
    
    etFirstName = (EditText) findViewById(R.id.etFirstName);
    etLastName = (EditText) findViewById(R.id.etLastName);
    etPhone = (EditText) findViewById(R.id.etPhone);
    etEmail = (EditText) findViewById(R.id.etEmail);
    etLogin = (EditText) findViewById(R.id.etLogin);
    etPassword = (EditText) findViewById(R.id.etPassword);
    
    rbAccept = (RadioButton) findViewById(R.id.rbAccept);
    
    // LinkMovementMethod makes the links in the HTML consent text clickable. The listener keeps
    // the error mark in step with the checked state.
    rbAccept.setMovementMethod(LinkMovementMethod.getInstance());
    rbAccept.setText(Html.fromHtml(getResources().getString(R.string.wyrazam_zgode)));
    rbAccept.setOnCheckedChangeListener(this);
    
    bNextStep = (Button) findViewById(R.id.bNextStep);
    bNextStep.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    switch(view.getId()) {
    
      case R.id.bNextStep:
        // All checks run even after one fails, so the user sees every problem in one pass.
        boolean error = false;
        
        etFirstName.setError(null);
        etLastName.setError(null);
        etPhone.setError(null);
        etEmail.setError(null);
        etLogin.setError(null);
        etPassword.setError(null);
        rbAccept.setError(null);
        
        String vFirstName = etFirstName.getText().toString().trim();
        String vLastName = etLastName.getText().toString().trim();
        String vPhone = etPhone.getText().toString().trim();
        String vEmail = etEmail.getText().toString().trim();
        String vPassword = etPassword.getText().toString().trim();
        boolean vAccept = rbAccept.isChecked();
        
        // The login field is overwritten with the e-mail, so the login always equals the trimmed
        // e-mail. Its empty check therefore fails exactly when the e-mail check does.
        etLogin.setText(vEmail);
        String vLogin = etLogin.getText().toString().trim();
        
        String emptyField = getResources().getString(R.string.puste_pole);
        
        if (vFirstName.equalsIgnoreCase("")) {
          etFirstName.setError(emptyField);
          error = true;
        }
        
        if (vLastName.equalsIgnoreCase("")) {
          etLastName.setError(emptyField);
          error = true;
        }
        
        if (vPhone.equalsIgnoreCase("")) {
          etPhone.setError(emptyField);
          error = true;
        } else if (!Application.checkPhoneNumber(vPhone)) {
          etPhone.setError(getResources().getString(R.string.niepoprawny_telefon));
          error = true;
        }
        
        if (vEmail.equalsIgnoreCase("")) {
          etEmail.setError(emptyField);
          error = true;
        } else if (!Application.checkEmail(vEmail)) {
          etEmail.setError(getResources().getString(R.string.niepoprawny_email));
          error = true;
        }
        
        if (vPassword.equalsIgnoreCase("")) {
          etPassword.setError(emptyField);
          error = true;
        }
        
        if (vLogin.equalsIgnoreCase("")) {
          etLogin.setError(emptyField);
          error = true;
        }
        
        if (!vAccept) {
          // An empty but non-null message marks the button as in error without any text; null
          // clears the mark.
          rbAccept.setError("");
          error = true;
        }
        
        if (!error) { 
          // The shared error map is reset before step two starts, so errors from an earlier round
          // do not reappear on return.
          Application.registerErrors = new HashMap<String, String>();
          Intent registerIntent = new Intent(getApplicationContext(), RegisterTwoActivity.class);
          Bundle registerInfo = new Bundle();
          registerInfo.putString("first_name", vFirstName);
          registerInfo.putString("last_name", vLastName);
          registerInfo.putString("phone", vPhone);
          registerInfo.putString("email", vEmail);
          registerInfo.putString("login", vLogin);
          registerInfo.putString("password", vPassword);
          registerInfo.putBoolean("accept", vAccept);
          registerIntent.putExtras(registerInfo);
          startActivity(registerIntent);
        } else {
          svContainer.pageScroll(View.FOCUS_UP);
        }
      break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch(buttonView.getId()) {
      case R.id.rbAccept:
        if (isChecked) {
          rbAccept.setError(null);
        } else {
          rbAccept.setError("");
        }
      break;
    }
  }

  @Override
  protected void onResume() {
    // Entries are matched to fields by key, and unknown keys are skipped. For example, a map
    // holding email mapped to a message puts that message on the e-mail field and then scrolls the
    // form to the top.
    if (!Application.registerErrors.isEmpty()) {
      Iterator it = Application.registerErrors.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry pairs = (Map.Entry) it.next();
        String pairKey = (String) pairs.getKey();
        String pairValue = (String) pairs.getValue();
        if (pairKey.equals("first_name")) {
          etFirstName.setError(pairValue);
        } else if (pairKey.equals("last_name")) {
          etLastName.setError(pairValue);
        } else if (pairKey.equals("phone")) {
          etPhone.setError(pairValue);
        } else if (pairKey.equals("email")) {
          etEmail.setError(pairValue);
        } else if (pairKey.equals("login")) {
          etLogin.setError(pairValue);
        } else if (pairKey.equals("password")) {
          etPassword.setError(pairValue);
        }
      }
      svContainer.pageScroll(View.FOCUS_UP);
    }
    super.onResume();
    // If a login happened while this screen was in the background, returning to it closes the
    // screen instead of showing the form again.
    if (Application.getUserLogged()) {
      finish();
    }
  }

  @Override
  protected void onPause() {
    // Clearing the map on pause means errors are shown at most once. They are applied on the next
    // resume and dropped when the screen leaves the foreground.
    Application.registerErrors = new HashMap<String, String>();
    super.onPause();
  }
  
}
