/*
 * Adapts the notes of one folder to a multi-column list that has rows besides the notes: a
 * zero-size spacer at position 0, an optional rate card at position 2, a bottom-controls
 * placeholder at count - 2, and a last row passed to NoteCardBuilder. All of these are counted in
 * getCount. loadNotes reads notes from the content provider and only appends. expandedPosition
 * records the expanded card, and collapsing uses the card listener's footer, so setCardListener
 * must run before collapseCard.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.util.ImageLoader;
import com.brilevio.paperback.view.NoteCardBuilder;
import com.brilevio.paperback.view.RateCard;

import java.util.HashMap;

public class NotesAdapter extends ArrayAdapter<NoteData> {

    private int folderId;
    protected Activity activity;
    protected LayoutInflater inflater;
    protected HashMap<String, Bitmap> bitmapCache;
    protected McDragSortListView listView;
    protected ActivityWithActionBar.ActionBarHost cardListener;
    private ImageLoader imageLoader;
    /**
     * True only when the last loaded folder has notes and RateCard reports state 1; it is
     * recomputed on each loadNotes.
     */
    private boolean showAddColumn = false;

    /**
     * -1 means no card is expanded; any other value is the list position of the expanded card.
     */
    protected int expandedPosition = -1;



    /**
     * Uses folder 0 and loads nothing; SearchResultsAdapter uses this and fills itself.
     */
    public NotesAdapter(Activity activity) {
        super(activity, R.layout.note_card);
        init(activity, 0, false);
    }

    public NotesAdapter(Activity activity, int folderId) {
        super(activity, R.layout.note_card);
        init(activity, folderId, true);
    }

    /**
     * When deferLoad is true, the initial load is skipped.
     */
    public NotesAdapter(Activity activity, int folderId, boolean deferLoad) {
        super(activity, R.layout.note_card);
        init(activity, folderId, !deferLoad);
    }

    public void collapseCard() {
        expandedPosition = -1;
        if(listView != null) { listView.setExpandedMode(false); }
        // cardListener is read without a null check, so it must be set before a card is collapsed.
        View footer = cardListener.getFooterView();
        if(footer != null) {
            ((ActivityWithActionBar) activity).showView(footer, 1);
        }
        notifyDataSetChanged();
    }

    public void expandCard(int position) {
        expandedPosition = position;
        if (listView != null) { listView.setExpandedMode(true); }
        notifyDataSetChanged();
    }

    public void loadNotes(Activity activity){
        // Reads this folder's preview rows by appending folderId to the folder URI.
        Cursor c = activity.getContentResolver().query(
                ContentUris.withAppendedId(PaperbackContract.NoteContract.PREVIEW_NOTES_FOLDER_URI, folderId),
                null,
                null,
                null,
                null);

        if(c == null){
            throw new NullPointerException("Notes Adapter request for notes returned null cursor.");
        }

        // For example, an empty folder never gets the rate card, so its count is 3.
        showAddColumn = c.getCount() > 0 && RateCard.getRateState() == 1;

        c.moveToFirst();

        while (!c.isAfterLast()) {
            add(new NoteData(c));
            c.move(1);
        }
        c.close();
    }


    public void init(Activity a, int folderId, boolean load){
        this.folderId = folderId;
        if(load) {
            // loadNotes uses the passed activity, so loading works even before the fields below
            // are set.
            loadNotes(a);
        }
        activity = a;
        inflater = LayoutInflater.from(a);
        bitmapCache = new HashMap<String, Bitmap>();
        imageLoader = new ImageLoader(a);
    }

    public void setCardListener(ActivityWithActionBar.ActionBarHost listener) {
        this.cardListener = listener;
    }

    public void setListView(McDragSortListView listView) {
        this.listView = listView;
    }

    public HashMap<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /**
     * The count without the rate card row: the notes plus the three fixed rows.
     */
    public int getBaseCount() {
        return super.getCount() + 3;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public NotebookFragment getFragment() {
        return cardListener instanceof NotebookFragment ? (NotebookFragment) cardListener : null;
    }

    public boolean isExpanded() {
        return expandedPosition != -1;
    }

    public boolean hasExtraColumn(){
        return showAddColumn;
    }

    @Override
    public int getCount() {
        return super.getCount() + 3 + (showAddColumn ? 1 : 0);
    }

    /**
     * Example: 2 notes and a rate card give a count of 6. Position 0 is the spacer, 1 the first
     * note, 2 the rate card, 3 the second note, 4 the placeholder, and 5 goes to NoteCardBuilder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position == 0) {
            // The spacer is created anew on each call, and convertView is not reused for it.
            View spacer = new View(activity);
            spacer.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            return spacer;
        }
        if(showAddColumn && position == 2){
            return RateCard.createRateCard(activity, this, inflater, parent, folderId, expandedPosition);
        }
        if(position == getCount() - 2) {
            return inflater.inflate(R.layout.bottom_controls_placeholder, parent, false);
        }

        return NoteCardBuilder.createNoteCard(position, convertView, parent, activity, inflater, expandedPosition, this);
    }
}
