/*
 * Shows the notes of one notebook in a drag-sortable multi-column list, and switches between that
 * list, an empty placeholder and a locked placeholder. onCreate builds the Folder and a
 * NotesAdapter. onCreateView wires the list, the drop and click listeners and the bottom buttons.
 * Each onResume reloads the notes and picks the state from the notebook's pin and its note count.
 * A drop reorders the adapter and gives the moved note a position value between its new
 * neighbours. Locked actions go through NotebookLockActivity with request code 1004 or 1005,
 * started from the activity, so the activity receives the result.
 */
package com.brilevio.paperback;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.common.ShareHelper;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.tasks.SearchDialogTask;
import com.brilevio.paperback.anim.OverlayBarsListener;
import com.brilevio.paperback.view.PaperbackButton;
import com.brilevio.paperback.view.PaperbackTextView;

public class NotebookFragment extends Fragment implements McDragSortListView.DropListener, com.huewu.pla.lib.internal.PLA_AdapterView.OnItemClickListener,
        ActivityWithActionBar.ActionBarHost, ActivityWithActionBar.Refreshable {

    private McDragSortListView listView;
    private NotesAdapter adapter;
    /**
     * The notebook shown here. It is set by withSettings or restored from saved state in onCreate,
     * and it is read for its pin, colour and row id.
     */
    private Folder settings;
    private RelativeLayout parentLayout;
    /**
     * Kept from onCreateView so the search button can hand it to SearchDialogTask.
     */
    LayoutInflater inflater;

    private PaperbackTextView specialActionsText;
    private PaperbackTextView specialActionsHint;
    private RelativeLayout specialActionsLayout;
    private ImageView specialActionsImage;
    private PaperbackButton addNoteButton;

    private View rootView;
    private View bottomControls;

    /**
     * Puts each of the three card separator views on a software layer through LayerCompat.
     */
    private void addSeparators(View v) {
        LayerCompat.setSoftwareLayer(v.findViewById(R.id.note_card_separator_1));
        LayerCompat.setSoftwareLayer(v.findViewById(R.id.note_card_separator_2));
        LayerCompat.setSoftwareLayer(v.findViewById(R.id.note_card_separator_3));
    }

    /**
     * State 0 shows the note list, state 1 the empty placeholder, and any other value the locked
     * placeholder; in both placeholder states the list is hidden. The placeholder views are looked
     * up on first use, so rootView must already exist.
     */
    private void updateEmptyState(int state) {
        if(specialActionsLayout == null) {
            initSpecialActions();
        }

        if(state == 0) {
            addNoteButton.setText(R.string.action_note);
            addNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ActivityWithActionBar) getActivity()).openNote(0);
                    AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Add note clicked", "FROM_NOTEBOOK", 1);
                }
            });
            specialActionsLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

        } else if( state == 1 ){
            addNoteButton.setText(R.string.action_note);
            addNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ActivityWithActionBar) getActivity()).openNote(0);
                    AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Add note clicked", "FROM_NOTEBOOK", 1);
                }
            });
            specialActionsText.setText(R.string.empty_placeholder);
            specialActionsHint.setText(R.string.empty_placeholder_hint);
            specialActionsImage.setImageResource(R.drawable.ic_empty_notebook);
            // Tapping anywhere on the empty placeholder also starts a new note, just like the
            // button.
            specialActionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ActivityWithActionBar) getActivity()).openNote(0);
                }
            });
            specialActionsLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

        } else {
            // In the locked state, both the button and the placeholder open the lock screen with
            // request code 1004 instead of creating a note.
            addNoteButton.setText(R.string.action_unlock);
            addNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchNotebookLock(1004);
                }
            });
            specialActionsText.setText(R.string.locked_placeholder);
            specialActionsHint.setText(R.string.locked_placeholder_hint);
            specialActionsImage.setImageResource(R.drawable.ic_locked_notebook);
            specialActionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchNotebookLock(1004);
                }
            });
            specialActionsLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the notebook's colour, pin and row id to the lock screen. Because it is started from
     * the activity, the activity's onActivityResult, not this fragment's, receives the request
     * code.
     */
    private void launchNotebookLock(int requestCode){
        Intent intent = new Intent(getActivity(), NotebookLockActivity.class);
        intent.putExtra("color", settings.getColor());
        intent.putExtra("pin", settings.getPin());
        intent.putExtra("input", 3);
        intent.putExtra("edit", settings.getRowId());
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Looks up the placeholder views once and applies typeface 1: normal style for the title and
     * italic for the hint.
     */
    private void initSpecialActions() {
        specialActionsText = ((PaperbackTextView) rootView.findViewById(R.id.specialActionsText))
                .applyTypeface(1, Typeface.NORMAL);
        specialActionsHint = ((PaperbackTextView) rootView.findViewById(R.id.specialActionsHint))
                .applyTypeface(1, Typeface.ITALIC);
        specialActionsLayout = rootView.findViewById(R.id.specialActionsLayout);
        specialActionsImage = rootView.findViewById(R.id.specialActionsImage);
        addNoteButton = rootView.findViewById(R.id.add_note_button);
    }

    @Override
    public void onPause() {
        // Paired with addListener in onResume, so sync callbacks reach this fragment only while it
        // is resumed.
        PaperbackSyncService.removeListener(this);
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_notebook, container, false);
        parentLayout = rootView.findViewById(R.id.parentLayout);
        // The dialog layouts are added into parentLayout, which setupButtons later passes to
        // SearchDialogTask together with rootView.
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_delete, parentLayout, false));
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_search, parentLayout, false));
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_remid_step1, parentLayout, false));
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_remind_step2, parentLayout, false));
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_move, parentLayout, false));
        addSeparators(rootView);
        listView = (McDragSortListView) rootView.findViewById(R.id.notes_view);
        bottomControls = rootView.findViewById(R.id.bottom_controls);
        // The adapter is created in onCreate, from withSettings or, on a recreated fragment, from the
        // saved folder id.
        listView.setAdapter(adapter);
        // The adapter keeps the list and this fragment so it can toggle expanded mode and find the
        // footer when collapsing a card.
        adapter.setListView(listView);
        adapter.setCardListener(this);
        listView.setDropListener(this);
        listView.setOnItemClickListener(this);
        setupOverlayListener();
        ((ActivityWithActionBar)getActivity()).setupActionBar();
        setupButtons(rootView);
        return rootView;
    }

    /**
     * An expand gesture only expands the card at from. Otherwise from and to are list positions,
     * which are mapped to note indexes by skipping the leading spacer and, when present, the rate
     * card at position 2.
     */
    @Override
    public void onDrop(int from, int to, boolean insertAfter) {
        if (listView.isExpandGesture()) {
            adapter.expandCard(from);
            return;
        }

        // With a rate card at position 2, positions above 2 move down by one so the mapping below
        // matches a list without it; for example, position 3 becomes 2, which is note index 1.
        if(adapter.hasExtraColumn()){
            if(from > 2){
                from -= 1;
            }
            if(to > 2){
                to -= 1;
            }
        }

        NoteData note = adapter.getItem(from - 1);
        adapter.remove(note);

        // After the removal, notes past from have moved up one slot, hence to - 2 for a downward
        // move. Example without a rate card: with notes A B C D E F at positions 1 to 6, dragging
        // C (3) onto E (5) removes index 2 and inserts at 3, giving A B D C E F. Dragging E (5)
        // onto C (3) inserts at 2, giving A B E C D F. In both cases the note lands just before
        // the target card.
        if(from < to) {
            adapter.insert(note, to - 2);
        } else {
            adapter.insert(note, to - 1);
        }

        adapter.notifyDataSetChanged();

        int position = adapter.getPosition(note);
        Log.d("TEMP POSITION", "ID:" + note.getId());
        Log.d("TEMP POSITION", "POS:" + position);
        // A lone note has no neighbour to be placed by and keeps its position value.
        if(position == 0 && adapter.getCount() == 4 + (adapter.hasExtraColumn() ? 1 : 0)) {
            return;
        }
        // Position values are doubles, so a moved note fits between its neighbours without
        // renumbering the others. A note moved to the first slot takes half of the next value, so
        // a next value of 1.0 gives 0.5.
        if(position == 0) {
            note.setPosition(adapter.getItem(1).getPosition() / 2.0);
            Log.d("TEMP POSITION", "POS NEW:" + adapter.getItem(1).getPosition() / 2.0);
        } else if (position == adapter.getCount() - 4 - (adapter.hasExtraColumn() ? 1 : 0)){
            note.setPosition(adapter.getItem(position - 1).getPosition() + 1.0);
            Log.d("TEMP POSITION", "POS NEW:" + (adapter.getItem(position - 1).getPosition() + 1.0));
        } else {
            note.setPosition((adapter.getItem(position - 1).getPosition() + adapter.getItem(position + 1).getPosition()) / 2.0);
            Log.d("TEMP POSITION", "POS NEW:" + (adapter.getItem(position - 1).getPosition() + adapter.getItem(position + 1).getPosition()) / 2.0);
        }
    }

    /**
     * While a card is expanded, any click collapses it. Otherwise the rate card at position 2 is
     * ignored, positions 1 through count minus 3 open a note, and the spacer and trailing rows do
     * nothing. Example with a rate card: position 3 opens note index 3 - 1 - 1 = 1.
     */
    @Override
    public void onItemClick(com.huewu.pla.lib.internal.PLA_AdapterView<?> adapterView, View view, int position, long id) {
        if(!adapter.isExpanded()) {
            if (adapter.hasExtraColumn() && position == 2) {
                return;
            }

            if(position > 0 && position < adapter.getCount() - 2 ) {

                ((ActivityWithActionBar) getActivity()).openNote(adapter.getItem(position - 1 - (adapter.hasExtraColumn() && position > 2 ? 1 : 0)).getId());
            }
        } else {
            adapter.collapseCard();
        }
    }

    @Override
    public void onResume() {
        // Cleared first because loadNotes only appends.
        adapter.clear();
        adapter.loadNotes(this.getActivity());
        PaperbackSyncService.addListener(this);
        listView.reloadAdapter(adapter, 1);
        adapter.notifyDataSetChanged();
        // A notebook with a non-empty pin stays locked unless it is the one the activity reports
        // as unlocked.
        if(settings.getPin() != null && !settings.getPin().isEmpty() && settings.getRowId() != ((ActivityWithActionBar) getActivity()).getUnlockedNotebookId()){
            updateEmptyState(2);
        } else {
            // The adapter adds three fixed rows to the notes, so one note gives a count of 4.
            // Anything lower means the notebook has no notes, and an empty folder never gets the
            // rate card.
            if(adapter.getCount() < 4 + (adapter.hasExtraColumn() ? 1 : 0)){
                updateEmptyState(1);
            } else {
                updateEmptyState(0);
            }
        }


        super.onResume();
    }

    public void setupButtons(View rootView) {
        rootView.findViewById(R.id.share_note_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A notebook with a pin is shared only after the lock screen, under request code
                // 1005.
                if(settings.getPin() != null && !settings.getPin().isEmpty()){
                    launchNotebookLock(1005);
                } else {
                    ShareHelper.shareNotebook(settings.getRowId(), (ActivityWithActionBar) getActivity());
                }
            }
        });

        rootView.findViewById(R.id.search_note_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search dialog uses the layouts added to parentLayout in onCreateView, and
                // each tap creates a new task.
                new SearchDialogTask().execute(new SearchDialogTask.SearchDialogArgs(rootView, parentLayout, inflater, getActivity()));
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Search menu opened", "FROM_NOTEBOOK", 1);
            }
        });

        rootView.findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityWithActionBar) getActivity()).openSettings();
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Settings accessed", "FROM_NOTEBOOK", 1);
            }
        });
    }

    /**
     * Must be called before the fragment is attached; onCreate reads settings. A fragment the
     * system recreates gets its folder back from the saved state instead.
     */
    public NotebookFragment withSettings(int folderId) {
        // Uses the application instance rather than getActivity(), which returns null before the
        // fragment is attached.
        this.settings = new Folder(Paperback.getInstance(), folderId);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When withSettings was not called, the row id comes from the "edit" key that
        // onSaveInstanceState stores.
        if (settings == null)
            withSettings(savedInstanceState.getInt("edit"));
        // This constructor loads the notes at once, and onResume then clears and reloads them.
        adapter = new NotesAdapter(getActivity(), this.settings.getRowId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("edit", settings.getRowId());
    }

    @Override
    public void onRefresh() {
        // ArrayAdapter's clear and add notify the list by default, so no explicit
        // notifyDataSetChanged call is made here.
        adapter.clear();
        adapter.loadNotes(getActivity());
    }

    @Override
    public View getCoordinatorView() {
        return rootView;
    }

    @Override
    public View getFooterView() {
        return bottomControls;
    }

    /**
     * Returns true when it collapsed an expanded card, and false when nothing was open.
     */
    @Override
    public boolean hasOpenDialog() {
        if(adapter.isExpanded()) {
            adapter.collapseCard();
            return true;
        }
        return false;
    }

    public Folder getSettings() {
        return settings;
    }

    /**
     * Hands the list an OverlayBarsListener built on the bottom controls, the same view held in
     * bottomControls.
     */
    public void setupOverlayListener() {
        View footer = rootView.findViewById(R.id.bottom_controls);
        OverlayBarsListener positionListener  = new OverlayBarsListener(footer, 1);
        listView.setOverlayBarsHidingListener(positionListener);
    }
}
