/*
 * Shows one note as a drag-sortable list of cards and wires the note screen's menus, add buttons
 * and dialogs to the hosting ActivityWithActionBar. A NoteCardAdapter is built either by
 * initAdapter or initAdapterWithParent before the fragment is created, or else in onCreate. It is
 * then bound to the list in onCreateView and reloaded from the content provider on each onResume.
 * Drops either expand a card or reorder the cards and write each card's new position back through
 * the ContentResolver, and item clicks open subnotes. keepOpen links the add-subnote and leave
 * paths to onPause, which otherwise finishes the activity when the adapter discards an empty note.
 */
package com.brilevio.paperback;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.common.AttachController;
import com.brilevio.paperback.common.ShareHelper;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.anim.OverlayBarsListener;
import com.brilevio.paperback.notif.PaperbackNotificationLauncher;
import com.brilevio.paperback.tasks.MoveDialogTask;
import com.brilevio.paperback.tasks.SearchDialogTask;
import com.brilevio.paperback.view.PaperbackTextView;

/**
 * Serves as drop, item-click and input-state listener for its own list, and as the action bar host
 * and refresh target for the activity; it also registers itself with the sync service while
 * resumed.
 */
public class NoteFragment extends Fragment implements McDragSortListView.DropListener,
        com.huewu.pla.lib.internal.PLA_AdapterView.OnItemClickListener, McDragSortListView.OnInputStateChangedListener,
        ActivityWithActionBar.ActionBarHost, ActivityWithActionBar.Refreshable {

    /**
     * The card list; it is created in onCreateView and used by onDrop, onFocus and onResume, so
     * these need the view to exist.
     */
    private McDragSortListView notesView;
    private NoteCardAdapter adapter;
    /**
     * Zero means the id is not yet known; each path that builds the adapter replaces a zero with
     * the id of the adapter's note.
     */
    private int noteId = 0;
    /**
     * Stays zero unless initAdapterWithParent sets it; onCreate and the delete dialog text both
     * branch on it.
     */
    private int parentNoteId = 0;
    private int folderId = 0;
    private LayoutInflater inflater;
    private View todoDialog;
    private View rootView;
    /**
     * When true, the next onPause neither discards the note nor finishes the activity; onResume
     * sets it back to false.
     */
    private boolean keepOpen = false;
    private RelativeLayout parentLayout;

    private void setupCheckboxButtons(View rootLayout) {
        final LinearLayout checkedBox = (LinearLayout) rootLayout.findViewById(R.id.note_checkbox_layout_set);
        final LinearLayout uncheckedBox = (LinearLayout) rootLayout.findViewById(R.id.note_checkbox_layout_unset);

        rootLayout.findViewById(R.id.note_checkbox_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.getNote().setTodo(true);
                uncheckedBox.setVisibility(LinearLayout.GONE);
                checkedBox.setVisibility(LinearLayout.VISIBLE);
                adapter.notifyDataSetChanged();
                ((ActivityWithActionBar)getActivity()).hideOverflowMenu();
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Show checkboxes clicked", "FROM_NOTE_MENU", 1L);
            }

        });

        rootLayout.findViewById(R.id.note_hide_checkbox_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.getNote().setTodo(false);
                uncheckedBox.setVisibility(LinearLayout.VISIBLE);
                checkedBox.setVisibility(LinearLayout.GONE);
                adapter.notifyDataSetChanged();
                ((ActivityWithActionBar)getActivity()).hideOverflowMenu();
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Hide checkboxes clicked", "FROM_NOTE_MENU", 1L);
            }

        });

        rootLayout.findViewById(R.id.clear_checkbox_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.clearTodoChecks();
                ((ActivityWithActionBar)getActivity()).hideOverflowMenu();
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Clear checkboxes clicked", "FROM_NOTE_MENU", 1L);
            }

        });

        // Sets the starting state of the two rows from the stored note, so the menu matches the
        // note before either button is pressed.
        uncheckedBox.setVisibility(adapter.getNote().hasTodos() ? View.GONE : View.VISIBLE);
        checkedBox.setVisibility(adapter.getNote().hasTodos() ? View.VISIBLE : View.GONE);
    }

	@Override
	public void onPause() {
		PaperbackSyncService.removeListener(this);
		// The sync listener is removed before the finish check, so it is removed whether or not
		// the activity finishes. The activity finishes only when keepOpen is false, a note is
		// loaded and discardIfEmpty() returns true. Because of the && order, discardIfEmpty()
		// is not called when keepOpen is set or the note is null.
		if(!keepOpen && adapter.getNote() != null && adapter.discardIfEmpty()) {
			getActivity().finish();
		}
		super.onPause();
	}	

	/**
	 * Expects the adapter to exist already, because onCreate builds it when no init method has
	 * run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_note, container, false);
		notesView = (McDragSortListView) rootView.findViewById(R.id.notes_view);
		bottomControls = rootView.findViewById(R.id.bottom_controls);
        todoDialog = rootView.findViewById(R.id.dialog_todo);
        parentLayout = (RelativeLayout) rootView.findViewById(R.id.parentLayout);
        // Inflate top-level hidden layouts.
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_delete, parentLayout, false));
        // Adds the search, two reminder-step and move dialog layouts to parentLayout next to the
        // delete dialog; the task classes and reminder binding receive parentLayout to work with
        // these views.
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_search, parentLayout, false));
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_remid_step1, parentLayout, false));
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_remind_step2, parentLayout, false));
        parentLayout.addView(inflater.inflate(R.layout.common_dialog_move, parentLayout, false));
		setupAddButtons(rootView);
		setupNoteMenu(rootView);
        ((ActivityWithActionBar)getActivity()).setupActionBar();
		setSeparators(rootView);

        // Only a note with a parent id above zero gets the subnote-only button layout.
        if(adapter.getNote().getParentId() > 0) {
			adjustSubnoteButton(rootView);
		}

		// The adapter keeps a reference to the list and to this fragment as its card listener, so
		// the list is passed to it before the listeners are set.
		notesView.setAdapter(adapter);
		adapter.setListView(notesView);
		adapter.setCardListener(this);
        notesView.setAdapterAndMode(adapter, 1);
		notesView.setDropListener(this);
		notesView.setOnItemClickListener(this);
		notesView.setOnInputStateChangedListener(this);
        setupOverlayHiding();

		return rootView;
	}

    /**
     * Returns this so the call can be chained after construction; because adapter is then
     * non-null, onCreate keeps this adapter rather than building one.
     */
    public NoteFragment initAdapter(ActivityWithActionBar content, int folderId, int noteId) {
        this.noteId = noteId;
        this.folderId = folderId;
        adapter = new NoteCardAdapter(content, folderId, this.noteId);
        if (this.noteId == 0)
            this.noteId = adapter.getNote().getId();

        return this;
    }

    /**
     * Like initAdapter, but parentNoteId is kept, so a fragment later rebuilt in onCreate uses the
     * four-argument adapter and the delete dialog speaks of a subnote.
     */
    public NoteFragment initAdapterWithParent(ActivityWithActionBar content, int folderId, int noteId, int parentNoteId) {
        this.noteId = noteId;
        this.parentNoteId = parentNoteId;
        this.folderId = folderId;
        adapter = new NoteCardAdapter(content, folderId, this.noteId, this.parentNoteId);
        if (this.noteId == 0)
            this.noteId = adapter.getNote().getId();

        return this;
    }

    /**
     * Called when a drag ends; oldPos and newPos are list positions, not adapter indexes.
     */
    @Override
	public void onDrop(int oldPos, int newPos, boolean insertAfter) {
		// On the expand gesture (a long press released in place) the drop only expands the card at
		// oldPos, and nothing is reordered or stored.
		if(notesView.isExpandGesture()) {
			adapter.expandCard(oldPos);
		} else {
			// Card position is equal to listview position decreased by one.
			NoteData notePiece = adapter.getItem(oldPos-1);
			// Removing first shifts every later card down by one, so a downward move inserts one
			// index lower: dragging from list position 2 to 5 takes adapter item 1 and inserts it
			// at index 3, while dragging from 5 to 2 takes item 4 and inserts it at index 1.
			adapter.remove(notePiece);
            if(oldPos < newPos)
			    adapter.insert(notePiece, newPos-2);
            else
                adapter.insert(notePiece, newPos-1);
			adapter.notifyDataSetChanged();
            // Every reordered card is written back, not just the moved one, so the stored order
            // matches the list.
            Uri uri = PaperbackContract.NoteContract.NOTES_URI;
            ContentResolver resolver = getActivity().getContentResolver();
            // Store the new order of the items.
            for(int i=0; i<adapter.getCount()-3; i++) {
                ContentValues cv = new ContentValues();
                // Positions go up in steps of half starting at 0.5, so the first getCount()-3
                // adapter items store 0.5, 1.0, 1.5 and so on in list order.
                cv.put("position", 0.5*(i+1));
                resolver.update(uri, cv, "_id = " + adapter.getItem(i).getId(), null);
            }
		}
	}

    public void setTodoButtons(View.OnClickListener upClick,
                               View.OnClickListener downClick, View.OnClickListener deleteClick) {
        ((ActivityWithActionBar)getActivity()).showView(todoDialog, 0);
        todoDialog.findViewById(R.id.up_button).setOnClickListener(upClick);
        todoDialog.findViewById(R.id.down_button).setOnClickListener(downClick);
        todoDialog.findViewById(R.id.delete_todo_button).setOnClickListener(deleteClick);
    }

	@Override
	public void onItemClick(com.huewu.pla.lib.internal.PLA_AdapterView<?> parent, View view, int position,
			long id) {
        // List position 0 and the last two positions are not note cards and open nothing. While a
        // card is expanded, any click collapses it instead of opening a subnote.
        if(!adapter.isExpanded() && position > 0 && position < adapter.getCount()-2) {
            ((ActivityWithActionBar)getActivity()).openSubnote(adapter.getItem(position-1).getId(),adapter.getNote().getId());
        } else if (adapter.isExpanded()) {
            adapter.collapseCard();
        }
	}

	/**
	 * Reloads the cards from storage on each resume, so edits made in a subnote or through sync
	 * show up when returning to the note.
	 */
	@Override
	public void onResume() {
        adapter.clear();
        adapter.loadNotes(getActivity());
        PaperbackSyncService.addListener(this);
        notesView.setAdapterAndMode(adapter, 1);
        adapter.notifyDataSetChanged();
		// Clears any keepOpen set by the add-subnote button or keepOpenOnStop, so a later pause
		// can again discard an empty note.
		keepOpen = false;
		super.onResume();
	}

    /**
     * Puts the three card separators on software layers through LayerCompat.
     */
    public void setSeparators(View rootView) {
        LayerCompat.setSoftwareLayer(rootView.findViewById(R.id.note_card_separator_1));
        LayerCompat.setSoftwareLayer(rootView.findViewById(R.id.note_card_separator_2));
        LayerCompat.setSoftwareLayer(rootView.findViewById(R.id.note_card_separator_3));
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance uses the saved note id under the "edit" key that onSaveInstanceState
		// writes.
		if(savedInstanceState != null)
			noteId = savedInstanceState.getInt("edit");
        // Builds the adapter only when neither init method has run. The presence of a parent id
        // chooses the constructor, and a zero note id is replaced with the id of the adapter's
        // note.
        if(adapter == null) {
            adapter = parentNoteId == 0 ? new NoteCardAdapter((ActivityWithActionBar) getActivity(), folderId, noteId) :
                    new NoteCardAdapter((ActivityWithActionBar) getActivity(), folderId, noteId, parentNoteId);
            if (noteId == 0)
                noteId = adapter.getNote().getId();
        }
		// Restores which photo page was shown, read back from the "shown_photo" key.
		if(savedInstanceState != null) {
			adapter.setPageIndex(savedInstanceState.getInt("shown_photo"));
		}

		// Opening the note cancels any notification posted for it.
		PaperbackNotificationLauncher.cancelNotification(noteId);
	}

    /**
     * Used inside a subnote: it hides the add-note button and its separator and stretches the
     * add-subnote button with a weight of 1.5 and side margins.
     */
    public void adjustSubnoteButton(View rootLayout) {
        rootLayout.findViewById(R.id.add_note_button).setVisibility(View.GONE);
        rootLayout.findViewById(R.id.note_vertical_separator_0).setVisibility(View.GONE);
        View add = rootLayout.findViewById(R.id.add_subnote_button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f);
        int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.card_control_elements_margin);
        params.setMargins(margin, 0, margin, 0);
        add.setLayoutParams(params);
    }

	/**
	 * Reloads the cards without re-binding the list adapter or calling notifyDataSetChanged,
	 * unlike onResume.
	 */
	@Override
	public void onRefresh() {
        adapter.clear();
        adapter.loadNotes(getActivity());
	}
	
	public void setupAddButtons(final View rootLayout) {
		rootLayout.findViewById(R.id.add_note_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Add note clicked", "FROM_NOTE_INSIDE", 1L);
				getActivity().finish();
				// Open new note after finish.
				((ActivityWithActionBar)getActivity()).openNote(0);
			}
		});
		
		// A new subnote is always attached to a top-level note. From a top-level note the parent
		// is this note and the activity stays open with keepOpen set. From a subnote the parent is
		// shared, so the new note becomes a sibling, and the current activity finishes.
		rootLayout.findViewById(R.id.add_subnote_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Add subnote clicked", "FROM_NOTE_INSIDE", 1L);
                int parentId = adapter.getNote().getParentId() == 0 ? noteId : adapter.getNote().getParentId();
                if(adapter.getNote().getParentId() == 0) {
					keepOpen = true;
				} else {
					getActivity().finish();
				}
                ((ActivityWithActionBar)getActivity()).openSubnote(0, parentId);
			}
		});
	
		// Each click creates a new AttachController for this note and registers it as the
		// activity's result listener, so the activity's results reach the newest controller.
		rootLayout.findViewById(R.id.add_image_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Add image clicked", "FROM_NOTE_INSIDE", 1L);
				AttachController attachController = new AttachController(noteId, (ContentHost) getActivity());
				((ActivityWithActionBar)getActivity()).setResultListener(attachController);
				attachController.bindDialogButtons(getActivity(), NoteFragment.this, rootLayout);
			}
		});
	}
	
	/**
	 * Saves the two values that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("edit", noteId);
		outState.putInt("shown_photo", adapter.getPageIndex());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Binds the overflow menu actions. Delete, checkbox, share, search, settings and move are set
	 * up here, and the reminder buttons are wired through PaperbackNotificationLauncher.
	 */
	public void setupNoteMenu(final View rootLayout) {
		rootLayout.findViewById(R.id.note_delete_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inflate delete dialog
                View deleteDialog;
                // Restore delete dialog if it is missing.
                if((deleteDialog = rootLayout.findViewById(R.id.dialog_delete)) == null) {
                    // Re-adds the delete dialog to parentLayout and then sets up the action bar
                    // again before the dialog is shown.
                    parentLayout.addView(inflater.inflate(R.layout.common_dialog_delete, parentLayout, false));
                    deleteDialog = rootLayout.findViewById(R.id.dialog_delete);
                    ((ActivityWithActionBar) getActivity()).setupActionBar();
                }
                ((ActivityWithActionBar)getActivity()).hideOverflowMenu();
                ((ActivityWithActionBar)getActivity()).showView(deleteDialog, 0);

				// Fill dialog texts
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Delete button clicked", "FROM_NOTE_MENU", 1L);
				((PaperbackTextView) deleteDialog.findViewById(R.id.dialog_delete_text))
                        .applyTypeface(0, Typeface.BOLD)
                        .applyUppercase()
						.setText(parentNoteId > 0 ? R.string.alert_delete_subnote : R.string.alert_delete_note);
				LayerCompat.setSoftwareLayer(deleteDialog.findViewById(R.id.dialog_delete_separator_0));
				
                AnalyticsTracker.trackEvent(getActivity(), "Dialogs", "Note delete dialog", "DIALOG_SEEN", 1L);
				final View deleteDialogRef = deleteDialog;
				// Attach cancel listener.
				deleteDialog.findViewById(R.id.dialog_delete_cancel).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
                        ((ActivityWithActionBar) getActivity()).hideView(deleteDialogRef, 0);
					}
				});
				// Attach ok listener.
				deleteDialog.findViewById(R.id.dialog_delete_ok).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Remove the note from database.
						AnalyticsTracker.trackEvent(getActivity(), "Dialogs", "Note delete dialog",
								"CONFIRM_PRESSED", 1L);
                        // Deletes by the fragment's noteId rather than the adapter's note, and
                        // then closes the screen.
                        NoteData.destroy(noteId, true);
						getActivity().finish();
					}
				});
			}
		});
		
		rootLayout.findViewById(R.id.share_note_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShareHelper.shareNote(adapter.getNote(), getActivity(), "FROM_NOTE_MENU");
			}
		});
		
		rootLayout.findViewById(R.id.search_note_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Open up search box.
				new SearchDialogTask().execute(new SearchDialogTask.SearchDialogArgs(rootLayout, parentLayout, inflater, getActivity()));
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Search menu opened", "FROM_NOTE_MENU", 1L);
			}
		});

		rootLayout.findViewById(R.id.settings_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Settings accessed", "FROM_NOTE_MENU", 1L);
				((ActivityWithActionBar)getActivity()).openSettings();
			}
		});

		setupCheckboxButtons(rootLayout);

		rootLayout.findViewById(R.id.note_move_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The move and search dialogs run as tasks that receive the layouts and inflater
				// they need to place their views.
				new MoveDialogTask().execute(new MoveDialogTask.MoveParams(rootLayout, parentLayout, inflater,
                        adapter.getNote(), true, getActivity(), null));
                AnalyticsTracker.trackEvent(getActivity(), "Buttons", "Move button clicked",
						"FROM_NOTE_MENU", 1L);
			}
		});
		
		PaperbackNotificationLauncher.bindReminderButtons(parentLayout, inflater, rootLayout,
				rootLayout, (ActivityWithActionBar)getActivity(), adapter.getNote(), adapter,
				"FROM_NOTE_MENU");
	}

    /**
     * Assigned in onCreateView and returned by getFooterView.
     */
    private View bottomControls;
	
	@Override
	public View getCoordinatorView() {
		return rootView;
	}

	@Override
	public View getFooterView() {
		return bottomControls;
	}

	/**
	 * Acts only when this fragment is the activity's current one: it asks the first card and then
	 * the list to bring the same fixed rectangle on screen.
	 */
	@Override
	public void onFocus() {
		if(equals(((ActivityWithActionBar)getActivity()).getCurrentFragment()))
        {
            notesView.getChildAt(0).requestRectangleOnScreen(new Rect(0, 100, 200, 200), true);
            notesView.requestRectangleOnScreen(new Rect(0, 100, 200, 200), true);
        }
	}

	@Override
	public void onBlur() {
		if(equals(((ActivityWithActionBar)getActivity()).getCurrentFragment())) {
            ((ActivityWithActionBar)getActivity()).hideView(todoDialog,
					0);
		}
	}

	/**
	 * Lets the activity treat an expanded card as an open dialog. It returns true after collapsing
	 * the card and false when nothing was expanded.
	 */
	@Override
	public boolean hasOpenDialog() {
        if(adapter.isExpanded()) {
            adapter.collapseCard();
            return true;
        }
		return false;
	}

	public int getNoteId() {
		return noteId;
	}

    public View getTodoView() {
        return todoDialog;
    }

    /**
     * Does nothing when the adapter has no pager adapter.
     */
    public void notifyPagerChanged() {
        PagerAdapter pa = adapter.getPagerAdapter();
        if(pa != null) {
            pa.notifyDataSetChanged();
        }
    }

	/**
	 * Stops the next onPause from discarding the note or finishing the activity, and tells the
	 * activity it is leaving.
	 */
	public void keepOpenOnStop() {
		keepOpen = true;
		((ActivityWithActionBar)getActivity()).setLeaving(true);
	}

    /**
     * Hands the list a listener that hides or shows the bottom controls view as the list reports
     * changes.
     */
    public void setupOverlayHiding() {
        View background = rootView.findViewById(R.id.bottom_controls);
        OverlayBarsListener overlayListener = new OverlayBarsListener(background, 1);
        notesView.setOverlayBarsHidingListener(overlayListener);
    }
}
