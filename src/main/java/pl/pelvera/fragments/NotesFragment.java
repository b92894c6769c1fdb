/*
 * Lists saved notes in a table with three sortable headers, and opens screens to add or edit a
 * note. getNotes rebuilds the whole table from the database for a sort key and underlines the
 * active header with a caret. It runs when the view is created, when a header is tapped, and when
 * an add or edit screen returns RESULT_OK for request code 1. A banner rotator fragment is placed
 * in the banner container as a child fragment.
 */
package pl.pelvera.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

import pl.pelvera.NoteDetailsActivity;
import pl.pelvera.NotesAddActivity;
import pl.pelvera.R;
import pl.pelvera.database.DBHandler;
import pl.pelvera.database.Notes;

public class NotesFragment extends Fragment implements View.OnClickListener {

    ActionBar actionBar;
    LayoutInflater layoutInflater;

    DBHandler dbHandler;

    TableLayout tlNotesContainer;

    TextView tvSortTitle;
    TextView tvSortFieldName;
    TextView tvSortDate;

    /**
     * Current sort key: "title", "field_name" or "time" (the default). It is kept across header
     * taps and reused when the table reloads after an add or edit.
     */
    String sortKey = "time";

    /**
     * Built once here and reused for the date column of every row.
     */
    SimpleDateFormat dateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        setHasOptionsMenu(true);

        dbHandler = new DBHandler(getSupportApplication());

        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;

        View rootView = inflater.inflate(R.layout.fragment_notes, container, false);

        tvSortTitle = (TextView) rootView.findViewById(R.id.tvSortTitle);
        tvSortFieldName = (TextView) rootView.findViewById(R.id.tvSortFieldName);
        tvSortDate = (TextView) rootView.findViewById(R.id.tvSortDate);

        tvSortTitle.setOnClickListener(this);
        tvSortFieldName.setOnClickListener(this);
        tvSortDate.setOnClickListener(this);

        tlNotesContainer = (TableLayout) rootView.findViewById(R.id.tlNotesContainer);

        // The header views must be found before this call, because getNotes writes their labels.
        getNotes(sortKey);

        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment bannerRotatorFragment = new BannerRotatorFragment();

        // replace swaps out any banner already in the container, so recreating the view does not
        // stack banners.
        fragmentManager
                .beginTransaction()
                .replace(R.id.bannerContainer, bannerRotatorFragment)
                .commit();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notes_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;

        switch (item.getItemId()) {
            case R.id.addNote:
                Intent addNoteIntent = new Intent(getSupportActivity(), NotesAddActivity.class);
                // Request code 1 is shared with the edit screen, so onActivityResult reloads the
                // table after either one.
                startActivityForResult(addNoteIntent, 1);
                break;
            default:
                done = super.onOptionsItemSelected(item);
        }

        return done;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return reloads the table. A cancelled screen leaves the table as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getNotes(sortKey);
        }
    }

    /**
     * Resets the header labels, then clears and refills the table. The == checks match the string
     * constants this class passes in. Any other key updates no header but still goes to the
     * database query.
     */
    private void getNotes(String sort) {
        String strTytul = getResources().getString(R.string.tytul);
        String strNazwaPola = getResources().getString(R.string.nazwa_pola);
        String strData = getResources().getString(R.string.data);

        if (sort == "title") {
            // &#94; is the HTML entity for a caret, shown after the underlined active header.
            tvSortTitle.setText(Html.fromHtml("<u>" + strTytul + " &#94;</u>"));
            tvSortFieldName.setText(strNazwaPola);
            tvSortDate.setText(strData);
        } else if (sort == "field_name") {
            tvSortTitle.setText(strTytul);
            tvSortFieldName.setText(Html.fromHtml("<u>" + strNazwaPola + " &#94;</u>"));
            tvSortDate.setText(strData);
        } else if (sort == "time") {
            tvSortTitle.setText(strTytul);
            tvSortFieldName.setText(strNazwaPola);
            tvSortDate.setText(Html.fromHtml("<u>" + strData + " &#94;</u>"));
        }

        tlNotesContainer.removeAllViews();

        ArrayList<Notes> notes = dbHandler.getNotes(sort);

        if (notes != null && notes.size() > 0) {
            // lp is the 1-based running number shown in the first column, so the third row reads
            // "3.".
            int lp = 1;

            int id;
            String title;
            String fieldName;

            long time;

            Date date;

            for (Notes note : notes) {
                id = note.getId();
                title = note.getTitle();
                fieldName = note.getFieldName();
                time = note.getTime();

                date = new Date(time);

                TableRow row = (TableRow) layoutInflater.inflate(R.layout.notes_row);

                // The note id is stored on the row's tag so the shared click listener knows which
                // note to open.
                row.setTag(id);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int noteId = (Integer) view.getTag();

                        Bundle bundle = new Bundle();
                        bundle.putInt("id", noteId);

                        Intent editNoteIntent = new Intent(getSupportApplication(), NoteDetailsActivity.class);
                        editNoteIntent.putExtras(bundle);

                        startActivityForResult(editNoteIntent, 1);
                    }
                });

                TextView tvLp = (TextView) row.findViewById(R.id.tvLp);
                TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
                TextView tvFieldName = (TextView) row.findViewById(R.id.tvFieldName);
                TextView tvDate = (TextView) row.findViewById(R.id.tvDate);

                // An empty title or field name is shown as a dash.
                if (title.equalsIgnoreCase("")) {
                    title = "-";
                }

                if (fieldName.equalsIgnoreCase("")) {
                    fieldName = "-";
                }

                tvLp.setText(String.valueOf(lp) + ".");
                tvTitle.setText(title);
                tvFieldName.setText(fieldName);
                tvDate.setText(dateFormat.format(date));

                tlNotesContainer.addView(row);

                lp++;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Any header tap sets the key and reloads the table. Tapping the active header reloads it
        // in the same order.
        switch (view.getId()) {
            case R.id.tvSortTitle:
                sortKey = "title";
                break;
            case R.id.tvSortFieldName:
                sortKey = "field_name";
                break;
            case R.id.tvSortDate:
                sortKey = "time";
                break;
            default:
                break;
        }

        getNotes(sortKey);
    }
}
