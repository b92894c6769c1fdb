/*
 * Displays one saved note and offers edit and delete actions. The note is read from the database
 * by the integer id in the launching intent's extras. Editing starts NotesEditActivity for result
 * with request code 1; when that returns RESULT_OK, this screen also returns RESULT_OK and closes,
 * so it never shows stale text. Deleting asks for confirmation, removes the row and likewise
 * returns RESULT_OK. A banner rotator fragment is placed in its own container whether or not a
 * note was found.
 */
package pl.pelvera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;

import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Notes;
import pl.pelvera.fragments.BannerRotatorFragment;

public class NoteDetailsActivity extends Activity {
  
  DBHandler dbHandler;
  Bundle noteData;
  SimpleDateFormat dateFormat;
  ActionBar actionBar;
  /**
   * Id of the shown note, kept so that the menu actions edit or delete the same row that was
   * loaded.
   */
  int id;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_note_details);
    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.notatki);
    
    dbHandler = new DBHandler(getApplicationContext());
    noteData = getIntent().getExtras();

    // When the extras bundle is empty, nothing is loaded and the text views keep their layout
    // defaults. The banner is still added below.
    if (!noteData.isEmpty()) {
      this.id = noteData.getInt("id");
      Notes note = dbHandler.getNote(id);
      if (note != null) {
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String title = note.getTitle();
        String fieldName = note.getFieldName();
        String description = note.getDescription();
        long time = note.getTime();
        Date d = new Date(time);
        
        // An empty field name is shown as a dash so that the row is not left blank.
        if (fieldName.equalsIgnoreCase("")) fieldName = "-";
        
        final TextView tvDate = (TextView) findViewById(R.id.tvDate);
        final TextView tvFieldName = (TextView) findViewById(R.id.tvFieldName);
        final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        final TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
        
        tvDate.setText(dateFormat.format(d));
        tvFieldName.setText(fieldName);
        tvTitle.setText(title);
        tvDescription.setText(description);
        
        // An untitled note shows the "no title" string as the action bar subtitle and, in italics
        // through an HTML i tag, in the title view. This replaces the plain text set just above.
        if (title.equalsIgnoreCase("")) {
          actionBar.setSubtitle(getResources().getString(R.string.brak_tytulu));
          title = "<i>" + getResources().getString(R.string.brak_tytulu) + "</i>";
          tvTitle.setText(Html.fromHtml(title));
        }
        else {
          actionBar.setSubtitle(title);
          tvTitle.setText(title);
        }
      }
    }
    
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
    .replace(R.id.bannerContainer, new BannerRotatorFragment())
    .commit();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.note_details_actions, menu);
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.editNote:
      Bundle noteInfo = new Bundle();
      noteInfo.putInt("id", id);
      Intent notesEditActivity = new Intent(getSupportApplication(), NotesEditActivity.class);
      notesEditActivity.putExtras(noteInfo);
      // Request code 1 is the value onActivityResult checks before closing this screen after a
      // successful edit.
      startActivityForResult(notesEditActivity, 1);
      break;
      
    case R.id.removeNote:
      new AlertDialog.Builder(this)
      .setTitle(R.string.usun_notatke)
      .setMessage(R.string.czy_usunac_notatke)
      .setPositiveButton(R.string.tak, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Runs only for the positive button. The negative button has a null listener, so it just
          // dismisses the dialog and keeps the note.
          dbHandler.deleteNote(id);
          setResult(RESULT_OK);
          finish();
        }
      })
      .setNegativeButton(R.string.nie, null).show();
      break;
      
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
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if ((requestCode == 1) && (resultCode == RESULT_OK)) {
      setResult(RESULT_OK);
      finish();
    }
  }
  
}
