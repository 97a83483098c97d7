/*
 * Backs the move-note dialog as an expandable list. Its groups are a leading "new notebook" row
 * followed by every folder, and its children are each folder's notes. The constructor loads a
 * snapshot of folders and notes from the content provider. showMoveDialog wires the list and the
 * dialog's buttons and records the picked row in the adapter's selection. On confirm it passes the
 * resulting folder and parent ids to moveNote, which writes the change and recurses over subnotes.
 * The selection key's prefix, "folder" or "note", tells which id space its value belongs to.
 */
package com.brilevio.paperback.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brilevio.paperback.ActivityWithActionBar;
import com.brilevio.paperback.ContentReceiveDialog;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract;
import com.brilevio.paperback.R;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.compat.ResourceCompat;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.q.Sticker;
import com.brilevio.paperback.view.PaperbackTextView;
import com.brilevio.paperback.view.ResizableImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesTreeAdapter extends BaseExpandableListAdapter {

	/**
	 * Folders in cursor order; list index i is shown at group position i + 1, because group 0 is
	 * the new-notebook row.
	 */
	private ArrayList<Folder> folders;
	/**
	 * Notes of each folder keyed by folder row id; every folder in folders has an entry here,
	 * possibly an empty list.
	 */
	private HashMap<Integer, ArrayList<NoteData>> notesByFolder;

	/**
	 * Current choice as (kind, id): "folder" with a folder row id (0 for the new-notebook row), or
	 * "note"/"note-warned" with a note id; null when nothing is chosen.
	 */
	private Pair<String, Integer> selection;
	private Context context;
	/**
	 * Id of the note being moved; its own row is greyed and unselectable so it cannot be picked as
	 * its own parent.
	 */
	private int currentNoteId;

	/**
	 * Runs one folders query and then one notes query per folder; the data is not reloaded
	 * afterwards, so the list reflects the state at construction.
	 */
	public NotesTreeAdapter(Context context, int currentNoteId) {
		super();

		this.currentNoteId = currentNoteId;
		this.context = context;

		ContentResolver resolver = context.getContentResolver();

		folders = new ArrayList<Folder>();
		notesByFolder = new HashMap<Integer, ArrayList<NoteData>>();

		// retrieve folders
		Cursor folderCursor = resolver.query(PaperbackContract.FolderContract.FOLDERS_URI, null, null, null, null);
		// A null cursor is treated as fatal rather than shown as an empty list.
		if (folderCursor == null) {
			throw new NullPointerException("Folders query returned null cursor in NotesTreeAdapter");
		}

		folderCursor.moveToFirst();
		while (!folderCursor.isAfterLast()) {
			Folder folder = new Folder(folderCursor);
			folders.add(folder);
			// Registered before the notes query so even a folder without notes gets an empty list,
			// which getChildrenCount and getChild rely on.
			notesByFolder.put(folder.getRowId(), new ArrayList<NoteData>());

			// retrieve notes for each folder
			final Uri folderNotesUri = ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_FOLDER_URI, folder.getRowId());
			Cursor noteCursor = resolver.query(folderNotesUri, null, null, null, null);
			if (noteCursor == null) {
				throw new NullPointerException("NotesTreeAdapter notes request returned null cursor.");
			}

			noteCursor.moveToFirst();
			while (!noteCursor.isAfterLast()) {
				NoteData note = new NoteData(noteCursor);
				notesByFolder.get(folder.getRowId()).add(note);
				noteCursor.moveToNext();
			}

			noteCursor.close();
			folderCursor.moveToNext();
		}
		folderCursor.close();
	}

	/**
	 * Moves note to folder with id equal to folderId together with its subnotes. A folderId of 0 starts adding the note to a new notebook.
	 * 
	 * @param activity
	 *            host activity
	 * @param note
	 *            note to be moved
	 * @param folderId
	 *            id of a folder that note will be moved to
	 * @param parentId
	 *            id of the new parent note, or 0 if the note becomes a main note
	 * @param subnotes
	 *            array of note's subnotes. This notes will be moved to new folder too. Null when moving a subnote.
	 * @param resolver
	 *            of activity's application. Can be received by activity.getContentResolver()
	 */
	public static void moveNote(final Activity activity, final NoteData note, final int folderId, final int parentId, final ArrayList<NoteData> subnotes,
                                ContentResolver resolver) {
		// Zero is the id of the new-notebook row; a negative folderId matches neither branch and
		// changes nothing.
		if (folderId == 0) { // we need to add note to a new notebook
			if (activity instanceof ContentReceiveDialog) {
				((ContentReceiveDialog) activity).onMoveToNewNotebook();
			}

			// The note and subnotes are handed over through configure before the activity starts,
			// so the move is completed there rather than here.
			AddToNewNotebookTask.configure(activity, note, subnotes, resolver);
			activity.startActivity(new Intent(activity, AddToNewNotebookTask.class));

		} else if (folderId > 0) { // we are moving to an existing notebook
			note.setModified(new org.joda.time.DateTime().getMillis());

			// prepare database operation
			ContentValues values = new ContentValues();
			Uri updateUri = PaperbackContract.NoteContract.NOTES_URI;

			// Every move stamps the modification time; a stale note additionally gets its
			// last-edit time set and its modification counter bumped.
			long modified = new org.joda.time.DateTime().getMillis();
			values.put("modified", modified);
			if(note.isStale()) {
				note.setLastEdit(modified);

				note.incrementModifications();
				values.put("modifications", note.getModifications());
			}

			// The in-memory note is updated first because the folder_id and parent_id values
			// written below are read back from it.
			note.setFolderId(folderId);
			note.setParentId(parentId);

			// only the main note gets a new position
			if (subnotes != null) {
                SharedPreferences prefs = Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // Defaults to true, which places the moved note above all its siblings.
                boolean topNew = prefs.getBoolean("NEW_NOTES_ORDER", true);

				Uri positionUri;
				String sortOrder;
				// With a parent, the siblings are that parent's subnotes; otherwise they are the
				// top-level notes of the target folder.
				if (parentId != 0) {
					positionUri = ContentUris.withAppendedId(PaperbackContract.NoteContract.SUBNOTES_URI, parentId);
					sortOrder = "position" + (topNew ? " DESC" : " ASC")
							+ " LIMIT 1";
				} else {
					positionUri = ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_FOLDER_URI, folderId);
					sortOrder = "position" + (topNew ? " DESC" : " ASC")
							+ " LIMIT 1";
				}

				// The LIMIT 1 appended to the sort order returns only the extreme sibling: the
				// highest position when new notes go on top, the lowest otherwise.
				Cursor lastItemCursor = resolver.query(positionUri, null, null, null, sortOrder);
				if (lastItemCursor == null) {
					throw new NullPointerException("NotesTreeAdapter received null cursor on updateNote().");
				}

				// Example: with no siblings the note gets 100; a highest sibling at 350 gives 450
				// on top; a lowest sibling at 100 gives 50 at the bottom.
				double position = 100;
				lastItemCursor.moveToFirst();
				if (!lastItemCursor.isAfterLast()) {
					position = lastItemCursor.getDouble(lastItemCursor.getColumnIndex("position"));

					if (topNew) {
						// above the highest position
						position += 100.0;
					} else {
						// below the lowest position
                        position /= 2;
					}
				}
				lastItemCursor.close();

				values.put("position", position);
			}
			values.put("folder_id", note.getFolderId());
			values.put("parent_id", note.getParentId());
			// here we choose where should the note be moved
			resolver.update(updateUri, values, "_id = ?", new String[] { String
					.valueOf(note.getId()) });

			// update all subnotes
			if (subnotes != null) {
				// get correct parent id
				int cleanParentId;
				// If the note becomes a main note its subnotes stay under it; if it becomes a
				// subnote, its subnotes are re-parented to the same new parent, keeping nesting
				// one level deep. Example: moving note 5 with subnote 9 under note 3 leaves 9 with
				// parent 3.
				if (parentId == 0) {
					cleanParentId = note.getId();
				} else {
					cleanParentId = parentId;
				}

				for (int i = 0; i < subnotes.size(); ++i) {
					// Passing null subnotes stops the recursion after one level and skips
					// repositioning of each subnote.
					moveNote(activity, subnotes.get(i), folderId, cleanParentId, null, resolver);
				}
			}
		}
	}

	/**
	 * host must contain the tree, separator, ok, cancel and dialog_move views; source becomes the
	 * analytics action of the move event.
	 */
	public static void showMoveDialog(final Activity activity, final NoteData note, final View host,
			final boolean finishActivity, final String source) {
		// Created once and reused: shown when OK is pressed with nothing chosen, cancelled when a
		// group is clicked or the dialog is cancelled.
		final Toast toast = Toast.makeText(activity, activity.getString(R.string.alert_move_place_not_chosen),
				Toast.LENGTH_SHORT);

		// check if note has subnotes
		final ArrayList<NoteData> subnotes = new ArrayList<NoteData>();

		final ContentResolver resolver = activity.getContentResolver();
		final Cursor subCursor = resolver.query(
				ContentUris.withAppendedId(PaperbackContract.NoteContract.SUBNOTES_URI, note.getId()), null, null,
				null, null);
		if (subCursor == null) {
			throw new NullPointerException("setMoveMenu() subnotes request returned null cursor.");
		}

		subCursor.moveToFirst();
		while (!subCursor.isAfterLast()) {
			subnotes.add(new NoteData(subCursor));
			subCursor.move(1);
		}
		subCursor.close();

		// initialize tree adapter
		final ExpandableListView notesTree = (ExpandableListView) host.findViewById(R.id.notes_tree);
		LayerCompat.setSoftwareLayer(host.findViewById(R.id.dialog_move_separator_0));

		// Passing the moved note's id makes its own row unselectable.
		final NotesTreeAdapter adapter = new NotesTreeAdapter(activity, note.getId());
		notesTree.setAdapter(adapter);

		// set listeners
		notesTree.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				toast.cancel();
				// The group id is the folder row id, or 0 for the new-notebook row, so the same
				// value later selects moveNote's new-notebook branch.
				adapter.setSelection("folder", (int) id);
				// Returning true for an already expanded group consumes the click so it stays
				// open; a collapsed group returns false and falls through to the default expand.
				return parent.isGroupExpanded(groupPosition);
			}
		});

		notesTree.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			// Remembers the open group so that expanding another one collapses it, keeping at most
			// one folder open.
			private int lastExpanded = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if (lastExpanded != -1 && lastExpanded != groupPosition) {
                    notesTree.collapseGroup(lastExpanded);
				}
				lastExpanded = groupPosition;
			}

		});

		notesTree.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The "-warned" suffix makes getChildView show a warning on the chosen row when
				// the moved note has subnotes; both forms still start with "note".
				String type = "note";
				if (subnotes.size() > 0) {
					type += "-warned";
				}
				adapter.setSelection(type, (int) id);
				return false;
			}

		});

		// buttons
		host.findViewById(R.id.dialog_move_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toast.cancel();
				View table = host.findViewById(R.id.dialog_move);

				// In the action-bar activity the dialog is only hidden; in the share-receiving
				// dialog the whole activity ends.
				if (activity instanceof ActivityWithActionBar) {
					((ActivityWithActionBar) activity).hideView(table, 0);
				} else if (activity instanceof ContentReceiveDialog) {
					note.destroySubnotes(false);
					activity.finish();
				}
			}
		});

		host.findViewById(R.id.dialog_move_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Pair<String, Integer> selection = adapter.getSelection();

				if (selection != null) {

					// A folder choice gives that folder with no parent; a note choice makes that
					// note the parent and reads its stored folder as the target.
					int parentId = 0;
					int folderId = 0;
					if (selection.first.startsWith("folder")) {
						folderId = selection.second;
						parentId = 0;
					} else if (selection.first.startsWith("note")) {
						parentId = selection.second;
						NoteData parentNote = new NoteData(activity, selection.second, false);
						folderId = parentNote.getFolderId();
					} else {
						throw new IllegalArgumentException("Problem with key of selection pair! It can't be + <"
								+ selection.first + ">");
					}

					View dialogTable = host.findViewById(R.id.dialog_move);
					// Clearing resets the radio buttons, and a second OK press without a new pick
					// then shows the toast instead of moving again.
					adapter.clearSelection();
					moveNote(activity, note, folderId, parentId, subnotes, resolver);

					// The label follows the resolved ids: any parent means a subnote, otherwise a
					// positive folder means a main note, and folder 0 means a new notebook.
					String analyticsEventLabel = "SAVED_TO_NEW_NOTEBOOK";
					if (parentId != 0) {
						analyticsEventLabel = "SAVED_AS_SUBNOTE";
					} else if (folderId > 0) {
						analyticsEventLabel = "SAVED_AS_NOTE";
					}
					AnalyticsTracker.trackEvent(activity, "Share/Move", source, analyticsEventLabel, 1);

					// The confirmation toast appears only in the receiving dialog and only for an
					// existing folder, since the new-notebook path continues in another activity.
					if (activity instanceof ActivityWithActionBar) {
						((ActivityWithActionBar) activity).hideView(dialogTable, 0);
					} else if (activity instanceof ContentReceiveDialog && folderId != 0) {
						Toast.makeText(activity, activity.getString(R.string.save_confirmation), Toast.LENGTH_SHORT)
								.show();
					}

					// When the activity stays open, the current fragment is refreshed so the moved
					// note appears in its new place.
					if (finishActivity) {
						activity.finish();
					} else if (activity instanceof ActivityWithActionBar) {
						Fragment list = ((ActivityWithActionBar) activity).getCurrentFragment();
						if (list instanceof ActivityWithActionBar.ActionBarHost) {
							((ActivityWithActionBar.Refreshable) list).onRefresh();
						}
					}
				} else {
					toast.show();
				}
			}
		});
	}

	/**
	 * Both selection setters notify the list so every visible row redraws its radio button and
	 * warning.
	 */
	public void clearSelection() {
		this.selection = null;
		notifyDataSetChanged();
	}

	public void setSelection(String type, int id) {
		this.selection = new Pair<String, Integer>(type, id);
		notifyDataSetChanged();
	}

	/**
	 * May be null; the OK handler treats null as nothing chosen.
	 */
	public Pair<String, Integer> getSelection() {
		return this.selection;
	}

	/**
	 * Group 0, the new-notebook row, has no children, so it yields null here, and 0 from
	 * getChildId and getChildrenCount.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object result = null;
		if (groupPosition > 0) {
			result = notesByFolder.get(folders.get(groupPosition - 1).getRowId()).get(childPosition);
		}
		return result;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long result = 0;
		if (groupPosition > 0) {
			result = notesByFolder.get(folders.get(groupPosition - 1).getRowId()).get(childPosition).getId();
		}
		return result;
	}

	/**
	 * Rows are recycled through ViewHolder tags, so each call resets every attribute it uses,
	 * since a recycled view keeps what the previous row set.
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.dialog_move_row, parent, false);
			
			holder = new ViewHolder();
			holder.placeholder = convertView.findViewById(R.id.move_placeholder);
			holder.icon = (ResizableImageView) convertView.findViewById(R.id.move_icon);
			holder.title = ((PaperbackTextView) convertView.findViewById(R.id.move_title)).applyTypeface(0, Typeface.BOLD);
			holder.selected = (RadioButton) convertView.findViewById(R.id.move_selected);
			holder.separator = convertView.findViewById(R.id.move_separator_0);
			LayerCompat.setSoftwareLayer(holder.separator);
			holder.warning = ((PaperbackTextView) convertView.findViewById(R.id.move_warning)).applyTypeface(1, Typeface.NORMAL);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Group 0 never reaches here because it reports no children.
		NoteData note = notesByFolder.get(folders.get(groupPosition - 1).getRowId()).get(childPosition);
		holder.placeholder.setVisibility(View.VISIBLE);
		
		holder.icon.setCircular(false);
		// Icon ids above 0 map to a sticker drawable; otherwise the icon is made INVISIBLE, which
		// keeps its space in the row.
		if (note.getIcon() > 0) {
			holder.icon.setImageResource(Sticker.getDrawableResId(note.getIcon()));
			int padding = context.getResources().getDimensionPixelSize(R.dimen.card_control_elements_margin);
			holder.icon.setPadding(0, padding, 0, padding);

			holder.icon.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
		}

		// The moved note itself is drawn grey without a radio button; isChildSelectable also
		// blocks picking it.
		if (notesByFolder.get(folders.get(groupPosition-1).getRowId()).get(childPosition).getId() != this.currentNoteId) {
			holder.title.setTextColor(ResourceCompat.getColor(context ,android.R.color.black));
			holder.selected.setVisibility(View.VISIBLE);
		} else {
			holder.title.setTextColor(ResourceCompat.getColor( context ,R.color.paperback_timestamp));
			holder.selected.setVisibility(View.INVISIBLE);
		}

		holder.title.applyTypeface(1, Typeface.NORMAL).setText(note.nameOrDefault(context.getString(R.string.no_title)));
		
		holder.warning.setVisibility(View.GONE);
		// Checked only for a note choice with this row's id; a folder choice with an equal number
		// does not match because the prefix differs.
		if(selection != null && selection.first.startsWith("note") && selection.second.intValue() == note.getId()) {
			holder.selected.setChecked(true);
			if(selection.first.contains("warned")) {
				holder.warning.setVisibility(View.VISIBLE);
			}
		} else {
			holder.selected.setChecked(false);
		}
		
		// The separator is dropped only under the very last child of the last group.
		if(groupPosition == getGroupCount() - 1 && childPosition == getChildrenCount(groupPosition) - 1 ) {
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int result = 0;
		if (groupPosition > 0) {
			result = notesByFolder.get(folders.get(groupPosition - 1).getRowId()).size();
		}
		return result;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (groupPosition > 0) {
			return folders.get(groupPosition - 1);
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		// One extra group for the new-notebook row at position 0.
		return folders.size() + 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		long result = 0;
		if (groupPosition > 0) {
			result = folders.get(groupPosition - 1).getRowId();
		}
		return result;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.dialog_move_row, parent, false);
			
			holder = new ViewHolder();
			holder.placeholder = convertView.findViewById(R.id.move_placeholder);
			holder.icon = (ResizableImageView) convertView.findViewById(R.id.move_icon);
			holder.title = ((PaperbackTextView) convertView.findViewById(R.id.move_title)).applyTypeface(0, Typeface.BOLD);
			holder.selected = (RadioButton) convertView.findViewById(R.id.move_selected);
			holder.separator = convertView.findViewById(R.id.move_separator_0);
			LayerCompat.setSoftwareLayer(holder.separator);
			holder.warning = ((PaperbackTextView) convertView.findViewById(R.id.move_warning)).applyTypeface(1, Typeface.NORMAL);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Folder folder = null;
		if (groupPosition > 0) {
			folder = folders.get(groupPosition - 1);
		}
		
		holder.placeholder.setVisibility(View.GONE);
		
		holder.icon.setCircular(true);
		holder.icon.setVisibility(View.VISIBLE);
		holder.icon.setPadding(0, 0, 0, 0);
		// Folders show a circle in their notebook color; the new-notebook row uses black and a
		// fixed label instead of a folder name.
		holder.icon.setBackgroundResource(folder != null ? NotebookColor.getColorResId(folder.getColor()) : android.R.color.black);
		holder.title.applyTypeface(0, Typeface.BOLD).setText((folder != null ? folder.nameOrDefault(context.getString(R.string.no_title)) :
        		context.getResources().getString(R.string.action_new_notepad_single_line)).toUpperCase());
		
		holder.title.setTextColor(ResourceCompat.getColor(context, android.R.color.black));
		
		holder.warning.setVisibility(View.GONE);
		
		// The new-notebook row matches a folder selection whose id is 0.
		int folderId = folder != null ? folder.getRowId() : 0;
		if(selection != null && selection.first.startsWith("folder") && selection.second.equals(folderId) ) {
			holder.selected.setChecked(true);
		} else {
			holder.selected.setChecked(false);
		}
		
		// The last group loses its separator only while collapsed; when expanded its children
		// follow and the last child hides it instead.
		if(groupPosition == getGroupCount() - 1 && !isExpanded) {
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are database row ids, which stay the same across redraws.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Called only for real child rows, which exist only in groups above 0.
		int noteId = notesByFolder.get(folders.get(groupPosition-1).getRowId()).get(childPosition).getId();
		return (noteId != this.currentNoteId);
	}
	
	private static class ViewHolder {
		View placeholder;
		ResizableImageView icon;
		PaperbackTextView title;
		RadioButton selected;
		View separator;
		PaperbackTextView warning;
	}
}
