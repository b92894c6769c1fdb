/*
 * Edits an existing note. The id from the intent extras selects the row, and its title, field name
 * and description prefill the form that the add screen also uses. Pressing the button writes the
 * edited text back through DBHandler.editNote under the same id. On save the activity returns
 * RESULT_OK and finishes, which NoteDetailsActivity uses to close itself as well. The banner
 * rotator fragment is always added, and up and back finish without saving.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;

import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Notes;
import pl.pelvera.fragments.BannerRotatorFragment;

public class NotesEditActivity extends Activity implements View.OnClickListener {
  
  EditText etTitle, etFieldName, etDescription;
  Button bAddEdit;
  Bundle noteData;
  ActionBar actionBar;
  /**
   * Row id read from the extras in onCreate and reused by onClick to target the update.
   */
  int id;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notes_add_edit);
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.notatki);
    actionBar.setSubtitle(R.string.edytuj_notatke);
    
    noteData = getIntent().getExtras();
    if (!noteData.isEmpty()) {
      id = noteData.getInt("id");
      DBHandler dbHandler = new DBHandler(getApplicationContext());
      Notes note = dbHandler.getNote(id);
      // The fields and the button listener are wired only when the note exists. With a missing
      // note the button has no listener, so pressing it saves nothing.
      if (note != null) {
        String title = note.getTitle();
        String fieldName = note.getFieldName();
        String description = note.getDescription();
        
        etTitle = (EditText) findViewById(R.id.etTitle);
        etFieldName = (EditText) findViewById(R.id.etFieldName);
        etDescription = (EditText) findViewById(R.id.etDescription);
        
        etTitle.setText(title);
        etFieldName.setText(fieldName);
        etDescription.setText(description);
                
        bAddEdit = (Button) findViewById(R.id.bAddEdit);
        bAddEdit.setText(R.string.aktualizuj_notatke);
        bAddEdit.setOnClickListener(this);
      }
    }
    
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
        // No time value is passed to editNote, unlike the add screen, which stamps the creation
        // time.
        dbHandler.editNote(id, title, fieldName, description);
        setResult(RESULT_OK);
        finish();
        break;
    }
  }
  
  
}
