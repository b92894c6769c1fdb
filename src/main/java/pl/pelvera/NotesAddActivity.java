/*
 * Collects a new note's title, field name and description, stamps the note with the current time
 * and stores it through DBHandler. The form layout is the same one the edit screen uses, so the
 * single button is relabelled here and handled in onClick. After the insert, the activity returns
 * RESULT_OK and finishes so the caller can refresh. A banner rotator fragment fills the banner
 * container. Both the up button and back simply finish without saving.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import java.util.Date;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;

import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Notes;
import pl.pelvera.fragments.BannerRotatorFragment;

public class NotesAddActivity extends Activity implements View.OnClickListener {
  
  EditText etTitle, etFieldName, etDescription;
  Button bAddEdit;
  ActionBar actionBar;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notes_add_edit);
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.notatki);
    actionBar.setSubtitle(R.string.dodaj_notatke);
    
    etTitle = (EditText) findViewById(R.id.etTitle);
    etFieldName = (EditText) findViewById(R.id.etFieldName);
    etDescription = (EditText) findViewById(R.id.etDescription);
    bAddEdit = (Button) findViewById(R.id.bAddEdit);
    // The layout is shared with NotesEditActivity, so the button text is set here to the save
    // label.
    bAddEdit.setText(R.string.zapisz_notatke);
    bAddEdit.setOnClickListener(this);
    
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
    .replace(R.id.bannerContainer, new BannerRotatorFragment())
    .commit();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      onBackPressed();
      break;
      
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @SuppressLint("NewApi")
  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.bAddEdit:
        DBHandler dbHandler = new DBHandler(getApplicationContext());
        String title = etTitle.getText().toString();
        String fieldName = etFieldName.getText().toString();
        String description = etDescription.getText().toString();
        
        // The creation time is taken when the button is pressed, in milliseconds since the epoch.
        // Empty fields are stored as empty strings without any check.
        Date d = new Date();
        long time = d.getTime();
        
        Notes newNote = new Notes(title, fieldName, description, time);
        
        dbHandler.addNote(newNote);
        setResult(RESULT_OK);
        finish();
        break;
    }
  }
  
  
}
