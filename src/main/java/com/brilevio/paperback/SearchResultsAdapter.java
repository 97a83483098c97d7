package com.brilevio.paperback;

import android.app.Activity;
import android.database.Cursor;

import com.brilevio.paperback.model.NoteData;

public class SearchResultsAdapter extends NotesAdapter {

    public SearchResultsAdapter(Activity activity, String keyword) {
        // Starts with folder 0 and no load; the results come from loadSearchResults.
        super(activity);
        loadSearchResults(activity, keyword);
    }

    public void loadSearchResults(Activity activity, String keyword){
        // The same pattern fills all three ? placeholders and is bound as an argument rather than
        // spliced into the SQL.
        keyword = keyword.toUpperCase();
        Cursor c = activity.getContentResolver().query(
                PaperbackContract.NoteContract.PREVIEW_NOTES_URI,
                null,
                "(F.pin IS NULL OR F.pin= '') AND " +
                "(UPPER(N.name) LIKE ? OR N.todo = 0 AND UPPER(N.description) LIKE ?" +
                " OR N.todo <> 0 AND N._id IN (SELECT DISTINCT TD.parent_id FROM Todo TD WHERE UPPER(TD.description) LIKE ?))",
                new String[]{"%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"},
                null);

        if(c == null){
            throw new NullPointerException("Search returned null cursor.");
        }

        c.moveToFirst();

        while (!c.isAfterLast()) {
            add(new NoteData(c));
            c.move(1);
        }
        c.close();
    }

    @Override
    public boolean isExpanded() {
        return expandedPosition != -1;
    }

    @Override
    public boolean hasExtraColumn() {
        return false;
    }

    @Override
    public int getCount() {
        return super.getBaseCount();
    }
}
