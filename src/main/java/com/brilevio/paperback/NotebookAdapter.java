/*
 * Backs the notebook list. It loads every folder from the content provider, plus up to four
 * top-note titles per folder, and renders a create card, one card per folder and a spacer. One
 * list position can be expanded: that card shows its action drawer and the other cards hide their
 * dimmed frames, while collapse undoes this and both refresh the list. With three or more folders
 * the constructor asks BillingManager to verify a promotion, and onBillingState stores the reply
 * in sortMode, which drives the create card's icon and progress bar. Delete, edit and open go
 * through handleNotebookAction, which sends folders with a four-character PIN to
 * NotebookLockActivity first.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brilevio.paperback.billing.BillingManager;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.util.ImageLoader;
import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.view.PaperbackButton;
import com.brilevio.paperback.view.PaperbackDialogFragment;
import com.brilevio.paperback.view.PaperbackTextView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Positions are offset by one: position 0 is the create card and folder i sits at position i + 1;
 * getCount adds two to the folder count, the last row being an empty spacer.
 */
public class NotebookAdapter extends ArrayAdapter<Folder> implements BillingManager.BillingStateListener {
    /**
     * View holder for the create card, kept in its tag so its child views are looked up once.
     */
    static class CreateCardViews {
        PaperbackTextView plusText;
        View dimmedFrame;
        View progressBar;
    }
    
    /**
     * View holder for a folder card, kept in the view's tag; topNoteViews has three slots, so at
     * most three top notes show even when four are loaded.
     */
    static class NotebookCardViews {
        PaperbackTextView name;
        PaperbackTextView mostFrequentNote;
        final PaperbackTextView[] topNoteViews = new PaperbackTextView[3];

        LinearLayout coloredFrame;
        LinearLayout longClickDrawer;
        FrameLayout dimmedFrame;
        PaperbackButton deleteButton;
        PaperbackButton editButton;
    }
    
    /**
     * loadNotebooks runs before this.activity is set, so it relies on its parameter. With three
     * folders getCount returns 5, and 5 - 2 = 3 passes the check, so verifyPromo gets the
     * signed-in email or null; the activity must be a MainActivity for the cast.
     */
    public NotebookAdapter(Activity activity) {
        super(activity, R.layout.notebook_card);
        loadNotebooks(activity);
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        dimmer = new ImageLoader(activity);

        if (getCount() - 2 >= 3) {
            GoogleSignInAccount signInAccount = ((MainActivity) activity).getSignInAccount();
            BillingManager.verifyPromo(this.activity, this, false,
                    signInAccount != null ? signInAccount.getEmail() : null);
        }
    }
    
    /**
     * position is a folder index for getItem, not a list position. After the delete the whole list
     * and the top-note map are rebuilt from the provider, and clear comes first because
     * loadNotebooks only appends.
     */
    private void deleteNotebookAt(int position) {
        Folder deletedFolder = getItem(position);
        deletedFolder.delete(true);
        
        clear();
        loadNotebooks(activity);
        notifyDataSetChanged();
    }
    
    /**
     * position is a folder index. Confirming records an analytics event and runs action 1002
     * through handleNotebookAction, so a folder with a four-character PIN still goes through the
     * lock screen first.
     */
    private void showDeleteDialog(final int position) {
        PaperbackDialogFragment dialogFragment = new PaperbackDialogFragment();
        dialogFragment.setTitleResId(R.string.alert_delete_notebook);
        dialogFragment.setPositiveTextResId(R.string.action_delete);
        dialogFragment.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(activity, "Dialogs", "Notebook delete dialog",
                        "CONFIRM_PRESSED", 1);
                
                handleNotebookAction(position, 1002);
                notifyDataSetChanged();
            }
        });
        dialogFragment.show(activity.getFragmentManager(), "dialog");

        AnalyticsTracker.trackEvent(activity, "Dialogs", "Notebook delete dialog",
                "DIALOG_SEEN", 1);
    }
    
    /**
     * -1 is the value isExpanded treats as no expanded card; listView may still be null if
     * setListView was never called.
     */
    public void collapse() {
        expandedPosition = -1;
        if (listView != null)
            listView.setExpandedMode(false);
        notifyDataSetChanged();
    }
    
    @Override
    public void onBillingState(int error) {
        // Errors 1 and 2 give sortMode 1 and any other value gives 2, while 0 remains the state
        // before any reply. With three or more folders, getView then shows a progress bar for 0,
        // the img_lock text for 2, and for 1 the img_add text with the dimmed frame shown.
        sortMode = error == 1 || error == 2 ? 1 : 2;
        notifyDataSetChanged();
    }
    
    public void handleNotebookAction(int position, int which) {
        // A new Folder is built from the row id, and only a PIN of exactly four characters counts.
        // In that case NotebookLockActivity is started for a result, with which as the request
        // code, and the action itself is not run in this method. Otherwise 1002 deletes the
        // folder, 1003 edits it and 1004 opens it through MainActivity, and any other code does
        // nothing.
        Folder folder = new Folder(activity, getItem(position).getRowId());
        String pinNumber = folder.getPin();
        if (pinNumber != null && pinNumber.length() == 4) {
            Intent lockIntent = new Intent(activity, NotebookLockActivity.class);
            lockIntent.putExtra("color", folder.getColor());
            lockIntent.putExtra("pin", pinNumber);
            lockIntent.putExtra("input", 3);
            lockIntent.putExtra("edit", folder.getRowId());
            activity.startActivityForResult(lockIntent, which);
        } else {
            switch (which) {
            case 1002:
                deleteNotebookAt(position);
                break;
                
            case 1003:
                ((MainActivity) activity).editNotebook(getItem(position).getRowId());
                break;
                
            case 1004:
                ((MainActivity) activity).openNotebook(getItem(position).getRowId());
                break;
            }
        }
    }
    
    /**
     * Appends to the adapter instead of replacing its items, so callers that already hold folders
     * clear first; topNotes, by contrast, is replaced on each call. A null cursor from either
     * query throws.
     */
    public void loadNotebooks(Activity activity) {
        HashMap<Integer, Integer> frequentNoteIds = new HashMap<>();
        Uri uri = PaperbackContract.FolderContract.FOLDERS_URI;
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);

        if (cursor == null)
            throw new NullPointerException("Folders query from NotebookAdapter returned null cursor.");

        // Fetch the folders
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.move(1)) {
            // Each folder's frequent_id is stored by folder id so that the top-note pass can skip
            // that note.
            frequentNoteIds.put(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("frequent_id")));
            add(new Folder(cursor));
        }
        
        cursor.close();
        
        // Fetch top notes
        cursor = resolver.query(PaperbackContract.NoteContract.TOP_NOTES_URI, null, null, null, null);

        if (cursor == null)
            throw new NullPointerException("Top notes query from NotebookAdapter returned null cursor.");

        // Top-note rows carry the folder id in _id and are grouped in cursor order, with an empty
        // or null name shown as the no_title string. For example, six rows for one folder, one of
        // them its frequent note, keep the first four of the other five.
        cursor.moveToFirst();
        topNotes = new HashMap<>();
        
        while (!cursor.isAfterLast()) {
            Integer folderId = cursor.getInt(cursor.getColumnIndex("_id"));
            if (!topNotes.containsKey(folderId))
                topNotes.put(folderId, new ArrayList<String>());
            
            // Folders keep at most 4 top notes, not counting their most frequent note
            if (!(topNotes.get(folderId).size() >= 4) &&
                    cursor.getInt(cursor.getColumnIndex("note_id")) != frequentNoteIds.get(folderId)) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                topNotes.get(folderId).add((name == null || name.isEmpty()) ? activity.getString(R.string.no_title) : name);
            }
            cursor.move(1);
        }
        
        cursor.close();
    }
    
    /**
     * Without a list view, expand and collapse still update expandedPosition but skip
     * setExpandedMode.
     */
    public void setListView(McDragSortListView listView) {
        this.listView = listView;
    }
    
    public int getSortMode() {
        return sortMode;
    }
    
    /**
     * getView compares this value with the list position, so the card for folder i is expanded by
     * passing i + 1.
     */
    public void expand(int position) {
        expandedPosition = position;
        if (listView != null)
            listView.setExpandedMode(true);
        notifyDataSetChanged();
    }
    
    /**
     * With folders whose row ids are 4, 9 and 12, getCount is 5 and indexes 0 to 2 are checked; id
     * 9 gives index 1, and an id that isn't there throws IllegalArgumentException.
     */
    public void deleteNotebookById(int id) {
        int index = -1;
        // All getCount() - 2 folders are searched.
        for (int i = 0; i < getCount() - 2; i++) {
            if (getItem(i).getRowId() == id) {
                index = i;
                break;
            }
        }

        if (index < 0)
            throw new IllegalArgumentException("No notebook with id == " + id + " found.");

        deleteNotebookAt(index);
    }
    
    public boolean isExpanded() {
        return expandedPosition != -1;
    }

    /**
     * Folder row id to the titles shown on that folder's card.
     */
    private HashMap<Integer, ArrayList<String>> topNotes;
    protected McDragSortListView listView;
    private Activity activity;
    private final LayoutInflater inflater;
    /**
     * Inflated once; every position 0 returns this same view and ignores convertView.
     */
    private View createCardView;

    /**
     * List position of the expanded card, or -1 when none is expanded.
     */
    private int expandedPosition = -1;
    /**
     * Stays 0 until onBillingState sets it to 1 or 2.
     */
    private int sortMode = 0;
    private ImageLoader dimmer;

    @Override
    public int getCount() {
        return super.getCount() + 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View notebookView;

        // "Create notebook" button
        if (position == 0) {
            CreateCardViews createCardViews = new CreateCardViews();
            if (createCardView == null) {
                createCardView = inflater.inflate(R.layout.create_notebook_card, parent, false);
                createCardViews.plusText = ((PaperbackTextView) createCardView.findViewById(R.id.new_notebook_plus_text))
                                         .applyTypeface(0, Typeface.BOLD);

                ((PaperbackTextView) createCardView.findViewById(R.id.new_notebook_text))
                        .applyTypeface(0, Typeface.BOLD).applyUppercase();
                createCardViews.dimmedFrame = createCardView.findViewById(R.id.notebook_dimmed_frame);
                createCardViews.progressBar = createCardView.findViewById(R.id.progress_bar);
                createCardView.setTag(createCardViews);
            } else {
                createCardViews = (CreateCardViews) createCardView.getTag();
            }

            // The same three-folder test the constructor uses before verifying the promotion.
            boolean exceedsLimit = getCount() - 2 >= 3;
            // Set correct icon and text
            createCardViews.plusText.setText(exceedsLimit && sortMode == 2 ?
                           activity.getString(R.string.img_lock) : activity.getString(R.string.img_add));

            // With any card expanded, or while the promotion reply is still pending with three or
            // more folders, the dimmed frame is hidden; only the pending case shows the progress
            // bar.
            if (expandedPosition != -1 || (exceedsLimit && sortMode == 0)) {
                createCardViews.dimmedFrame.setVisibility(View.INVISIBLE);
                dimmer.onFrameHidden(createCardViews.dimmedFrame);
                if (exceedsLimit && sortMode == 0)
                    createCardViews.progressBar.setVisibility(View.VISIBLE);
                else
                    createCardViews.progressBar.setVisibility(View.GONE);
            } else {
                createCardViews.dimmedFrame.setVisibility(View.VISIBLE);
                dimmer.onFrameShown(createCardViews.dimmedFrame);
                createCardViews.progressBar.setVisibility(View.GONE);
            }
            
            notebookView = createCardView;
        } else if (position == getCount() - 1) {
            // The extra last row, one past the final folder, is an empty spacer.
            notebookView = new View(activity);
            notebookView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        } else {
            NotebookCardViews notebookCardViews;

            // A recycled view is reused only if it has notebook_base_frame; the zero-size spacer
            // view has none, so a card is inflated in its place.
            if (convertView == null || convertView.findViewById(R.id.notebook_base_frame) == null) {
                notebookView = inflater.inflate(R.layout.notebook_card, parent, false);

                notebookCardViews = new NotebookCardViews();
                notebookCardViews.name = ((PaperbackTextView) notebookView.findViewById(R.id.notebook_name))
                                         .applyTypeface(0, Typeface.BOLD);
                notebookCardViews.mostFrequentNote = ((PaperbackTextView) notebookView.findViewById(R.id.most_frequent_note))
                                                      .applyTypeface(1, Typeface.NORMAL);
                notebookCardViews.topNoteViews[0] = ((PaperbackTextView) notebookView.findViewById(R.id.top_note_1))
                                                     .applyTypeface(0, Typeface.NORMAL);
                notebookCardViews.topNoteViews[1] = ((PaperbackTextView) notebookView.findViewById(R.id.top_note_2))
                                                     .applyTypeface(0, Typeface.NORMAL);
                notebookCardViews.topNoteViews[2] = ((PaperbackTextView) notebookView.findViewById(R.id.top_note_3))
                                                     .applyTypeface(0, Typeface.NORMAL);
                notebookCardViews.coloredFrame = notebookView.findViewById(R.id.notebook_colored_frame);
                notebookCardViews.longClickDrawer = notebookView.findViewById(R.id.notebook_long_click_drawer);
                notebookCardViews.dimmedFrame = notebookView.findViewById(R.id.notebook_dimmed_frame);
                notebookCardViews.deleteButton = notebookView.findViewById(R.id.delete_notebook_button);
                notebookCardViews.editButton = notebookView.findViewById(R.id.notebook_edit_button);

                notebookView.setTag(notebookCardViews);
            } else {
                notebookCardViews = (NotebookCardViews) convertView.getTag();
                notebookView = convertView;
            }

            // List position p shows folder p - 1, so position 1 shows the first folder.
            final int folderIndex = position - 1;
            notebookCardViews.coloredFrame.setBackgroundResource(NotebookColor.getColorResId(getItem(folderIndex).getColor()));
            notebookCardViews.name.setText(getItem(folderIndex).nameOrDefault(getContext().getString(R.string.no_title)).toUpperCase());

            if (getItem(folderIndex).getFrequentGroup() != null) {
                notebookCardViews.mostFrequentNote.setVisibility(View.VISIBLE);
                notebookCardViews.mostFrequentNote.setText(
                        getItem(folderIndex).frequentOrDefault(getContext().getString(R.string.no_title)));
            } else {
                notebookCardViews.mostFrequentNote.setVisibility(View.GONE);
            }

            // A recycled card still shows the previous folder's notes, so all three slots are
            // hidden before the current list is applied.
            for (int i = 0; i < notebookCardViews.topNoteViews.length; i++) {
                notebookCardViews.topNoteViews[i].setVisibility(View.GONE);
            }

            // null when the folder had no top-note rows, which leaves all three slots hidden.
            ArrayList<String> topNotesList = topNotes.get(getItem(folderIndex).getRowId());

            if (topNotesList != null) {
                for (int i = 0; i < topNotesList.size() && i < notebookCardViews.topNoteViews.length; i++) {
                    notebookCardViews.topNoteViews[i].setVisibility(View.VISIBLE);
                    notebookCardViews.topNoteViews[i].setText(topNotesList.get(i).toUpperCase());
                }
            }
            
            // The expanded card shows its action drawer, the others are dimmed
            if (position == expandedPosition) {
                notebookCardViews.longClickDrawer.setVisibility(View.VISIBLE);
            } else {
                notebookCardViews.longClickDrawer.setVisibility(View.GONE);
                // When another card is expanded this card's dimmed frame is hidden, and when none
                // is expanded it is shown.
                if (expandedPosition != -1) {
                    notebookCardViews.dimmedFrame.setVisibility(View.INVISIBLE);
                    dimmer.onFrameHidden(notebookCardViews.dimmedFrame);
                } else {
                    notebookCardViews.dimmedFrame.setVisibility(View.VISIBLE);
                    dimmer.onFrameShown(notebookCardViews.dimmedFrame);
                }
            }
            
            // Notebook's click actions
            notebookCardViews.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsing first resets expandedPosition before the dialog opens.
                    collapse();
                    // folderIndex is captured per bind; a reload before the click can point it
                    // at a different folder.
                    showDeleteDialog(folderIndex);
                }
            });
            
            notebookCardViews.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapse();
                    // The edit action also passes the PIN check in handleNotebookAction.
                    handleNotebookAction(folderIndex, 1003);
                }
            });
        }
        
        return notebookView;
    }
}
