/*
 * Represents one checklist entry stored as a row in the app's content provider and exchanged with
 * a sync peer as JSON. An object is built from scratch with a fresh random global id, from a
 * cursor row, or by global id, which loads the matching row or stores a new one. `insert` creates
 * the row and reads back its `_id` and position, and `save` writes every column to that row,
 * inserting first when no row id is known yet. `setChecked` and `saveText` write single columns to
 * the provider at once, while the setters change only memory. For JSON, the parent is carried as
 * the note's global id and is mapped to and from the local note row id through `NoteData`.
 */
package com.brilevio.paperback.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract;

import org.joda.time.DateTime;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistItem implements SyncItem {
    /**
     * Local `_id` of the provider row; zero means no stored row, which `isDeleted` reports and
     * which makes `save` insert first.
     */
    private int id;
    private String description;
    /**
     * Local row id of the parent note; zero means no parent, and it becomes an empty `parent_id`
     * in JSON.
     */
    private int parentId;
    /**
     * One for checked and zero for unchecked as written by `setChecked`, though `isChecked` treats
     * any positive value as checked.
     */
    private int state;
    private double position;
    /**
     * Non-zero marks the row as in the trash; such rows load without their content columns.
     */
    private int deleted;
    private long modified;
    private long created;
    private int version;
    private String globalId;
    /**
     * Global id of another item that `fetch` loads; `remote` holds the matching flag as 1 or 0.
     */
    private String alternative;
    private int remote;

    /**
     * The row id stays zero and nothing is stored until `insert`, `persist` or `save` runs.
     */
    public ChecklistItem(String description, int parentId) {
        this.description = description;
        this.parentId = parentId;
        this.globalId = UUID.randomUUID().toString();
    }

    public ChecklistItem(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * If no row has this global id, a new row is stored with that id and default content, and
     * `insert` fills in the id and position.
     */
    public ChecklistItem(final Context context, String globalId) {
        ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(PaperbackContract.TodoContract.FULL_TODO_URI, null, "global_id = ?", new String[] {globalId}, null);

        if (cursor == null) {
            throw new NullPointerException("Todo request returned null cursor.");
        }

        // On an empty cursor, `isAfterLast` is true after `moveToFirst`, which selects the insert
        // branch.
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            loadFromCursor(cursor);
        } else {
            this.globalId = globalId;
            insert();
        }

        cursor.close();
    }

    private void loadFromCursor(Cursor cursor) {
        if (cursor.isAfterLast()) {
            throw new IllegalArgumentException("Illegal cursor supplied to NoteData constructor");
        }

        version = cursor.getInt(cursor.getColumnIndex("version"));
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        globalId = cursor.getString(cursor.getColumnIndex("global_id"));

        // For a trashed row, only version, id, global id and the deleted flag are loaded, and the
        // other fields keep their defaults. A null deleted column counts as not trashed.
        if (!cursor.isNull(cursor.getColumnIndex("deleted"))) {
            deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            if (deleted != 0) {
                return;
            }
        }

        description = cursor.getString(cursor.getColumnIndex("description"));
        position = cursor.getDouble(cursor.getColumnIndex("position"));
        modified = cursor.getLong(cursor.getColumnIndex("modified"));

        // A stored value of zero, a negative one, or one in the future is
        // replaced by the current time.
        if (modified <= 0 || modified > DateTime.now().getMillis()) {
            modified = DateTime.now().getMillis();
        }

        created = cursor.getLong(cursor.getColumnIndex("created"));

        // A row without a global id gets a random one, which is written back at once through the
        // application's resolver so that the row keeps that key.
        if (globalId == null || globalId.isEmpty()) {
            final ContentResolver resolver = Paperback.getInstance().getContentResolver();
            final ContentValues val = new ContentValues();
            globalId = UUID.randomUUID().toString();
            val.put("global_id", globalId);
            Uri updateUri = ContentUris.withAppendedId(PaperbackContract.TodoContract.TODO_URI, id);
            resolver.update(updateUri, val, null, null);
        }

        parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));

        state = cursor.getInt(cursor.getColumnIndex("state"));
        remote = cursor.getInt(cursor.getColumnIndex("remote"));
        alternative = cursor.getString(cursor.getColumnIndex("alternative"));
    }
    
    public static int getVersionState(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(PaperbackContract.SyncContract.SYNC_TODO_URI, null, null, null, null);

        if (cursor == null || !cursor.moveToFirst() || cursor.isAfterLast() || cursor.getColumnCount() != 1) {
            throw new IllegalStateException("Incorrect cursor from todo version state request.");
        }

        int version = cursor.getInt(0);
        cursor.close();

        return version;
    }

    @Override
    public SyncItem fetch(Context context) {
        // Loads the item whose global id equals `alternative`, storing a new row with that id if
        // none exists.
        return new ChecklistItem(context, this.alternative);
    }
	
    @Override
    public void save(Context context, boolean noVersionInc) {
        // With no row id, the method inserts first so the update below has a row to target. With
        // `noVersionInc`, it also sends a `no_version_inc` flag and the in-memory version.
        if (id == 0) insert();
        final ContentValues val = new ContentValues();

        final ContentResolver resolver = context.getContentResolver();

        val.put("state", state);
        val.put("description", description);
        val.put("modified", modified);
        val.put("parent_id", parentId);
        val.put("position", position);
        val.put("deleted", deleted);

        if (noVersionInc) {
            val.put("no_version_inc", 1);
            val.put("version", version);
        }

        val.put("created", created);
        val.put("global_id", globalId);
        val.put("alternative", alternative);
        val.put("remote", remote);

        Uri updateUri = ContentUris.withAppendedId(PaperbackContract.TodoContract.TODO_URI, id);
        resolver.update(updateUri, val, null, null);
    }

    /**
     * The parameter is a boxed `Long`, so passing null throws `NullPointerException` on unboxing.
     */
    public void setModified(Long modified) {
        this.modified = modified;
    }

    @Override
    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }
	
    @Override
    public void setAlternative(String alternative, boolean remote) {
        this.alternative = alternative;
        this.remote = remote ? 1 : 0;
    }

    public void delete(boolean permanent) {
        final ContentResolver resolver = Paperback.getInstance().getContentResolver();
        Uri deleteUri = ContentUris.withAppendedId(permanent ? PaperbackContract.TodoContract.MARK_TODO_URI : PaperbackContract.TodoContract.TODO_URI, this.id);

        resolver.delete(deleteUri, null, null);
    }

    @Override
    public boolean isRemote() {
        return remote != 0;
    }

    @Override
    public boolean isInTrash() {
        return deleted != 0;
    }

    /**
     * True when no stored row stands behind this object.
     */
    @Override
    public boolean isDeleted() {
        return id == 0;
    }

    /**
     * Clears the deleted flag of the row and returns it reloaded with all its data.
     */
    @Override
    public SyncItem restore(Context context) {
        ContentValues values = new ContentValues();
        values.put("deleted", 0);
        // The row is reloaded by global id because a trashed load skipped the content columns.
        context.getContentResolver().update(ContentUris.withAppendedId(PaperbackContract.TodoContract.TODO_URI, id), values, null, null);
        return new ChecklistItem(context, globalId);
    }

    /**
     * Forgets the stored row, so that the next save stores this object as a new one.
     */
    @Override
    public void resetSaved() {
        id = 0;
    }

    /**
     * Returns true when the deleted flags agree and, for an item that is not trashed, the
     * description and state also agree; position, parent and times are not compared. For example,
     * if both sides are trashed, the result is true whatever the descriptions are. A missing or
     * mistyped key gives false.
     */
    @Override
    public boolean matchesJson(JSONObject json) {
        boolean updateContent = false;

        try {
            // The XOR is true when exactly one side is flagged as deleted.
            updateContent |= ((deleted != 0) ^ (json.getInt("deleted") != 0));

            if (!updateContent && deleted == 0) {
                updateContent |= !TextUtils.equals(description, json.getString("description"));
                updateContent = updateContent || !(state == json.getInt("state"));
            }

            return !updateContent;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public void persist() {
        // This always inserts a new row, even when a row id is already set.
        insert();
    }
	
    /**
     * Writes the description and a new modified value to the row at once; setText
     * changes only memory.
     */
    public void saveText(String description) {
        this.description = description;

        final ContentResolver resolver = Paperback.getInstance().getContentResolver();
        final ContentValues val = new ContentValues();
        val.put("description", this.description);

        // `modified` is set to the current time before it is copied into the update values, so
        // memory and the row agree.
        setModified(new DateTime().getMillis());

        val.put("modified", modified);

        Uri updateUri = ContentUris.withAppendedId(PaperbackContract.TodoContract.TODO_URI, this.id);
        resolver.update(updateUri, val, null, null);
    }

    /**
     * Writes only the state and a fresh `modified` value to the row with this id.
     */
    public void setChecked(boolean state) {
        this.state = state ? 1 : 0;

        final ContentResolver resolver = Paperback.getInstance().getContentResolver();
        final ContentValues val = new ContentValues();
        val.put("state", this.state);

        setModified(new DateTime().getMillis());

        val.put("modified", modified);

        Uri updateUri = ContentUris.withAppendedId(PaperbackContract.TodoContract.TODO_URI, this.id);
        resolver.update(updateUri, val, null, null);
    }

    /**
     * Global id, deleted flag and version are always read, and content only when the entry is not
     * trashed. Nothing is written to the provider. The method returns false on the first missing
     * or mistyped key, and fields read before that point stay overwritten.
     */
    @Override
    public boolean readJson(JSONObject json) {
        try {
            globalId = json.getString("global_id");
            deleted = json.getInt("deleted");
			
            if (deleted == 0) {
                description = json.getString("description");
				
                // The JSON parent is the note's global id; it is turned into the local note row
                // id, and an empty value gives 0.
                String parentGlobalId = json.getString("parent_id");
				
                if (!TextUtils.isEmpty(parentGlobalId)) {
                    parentId = new NoteData(Paperback.getInstance(), parentGlobalId).getId();
                } else {
                    parentId = 0;
                }
				
                position = json.getDouble("position");
				
                created = json.getLong("created");
                modified = json.getLong("modified");
				
                state = json.getInt("state");
            }

            this.version = json.getInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * Uses the same keys that `readJson` reads. A null description becomes an empty string.
     * Returns null if any put fails.
     */
    @Override
    public JSONObject toJson() {
        JSONObject todo = new JSONObject();

        try {
            todo.put("global_id", globalId);
            todo.put("deleted", deleted);
            todo.put("description", description != null ? description : "");
            // A positive parent id is replaced by that note's global id, and zero or a negative
            // value gives an empty string.
            todo.put("parent_id", (parentId > 0) ? new NoteData(Paperback.getInstance(), parentId, false).getGlobalId() : "");
            todo.put("position", position);
            todo.put("created", created);
            todo.put("modified", modified);
            todo.put("state", state);
            todo.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return todo;
    }
	
    public void setText(String description) {
        this.description = description;
    }
	
    @Override
    public boolean hasAlternative() {
        return !TextUtils.isEmpty(alternative);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getGlobalId() {
        return globalId;
    }

    public String getText() {
        return description;
    }

    public boolean isChecked() {
        // Any positive state counts as checked.
        return state > 0; 
    }
	
    /**
     * Inserts only state, description, modified, parent id and global id; position and _id are then
     * read back from the provider's new row.
     */
    public void insert() {
        final ContentValues val = new ContentValues();

        final ContentResolver resolver = Paperback.getInstance().getContentResolver();

        val.put("state", state);
        val.put("description", description);
        val.put("modified", modified);
        val.put("parent_id", parentId);
        val.put("global_id", globalId);

        // The insert URI carries the parent id, so the provider receives the parent both in the
        // path and in the values.
        Uri insertUri = ContentUris.withAppendedId(PaperbackContract.TodoContract.TODO_NOTE_URI, parentId);
        Uri uri = resolver.insert(insertUri, val);

        if (uri == null) {
            throw new NullPointerException("Couldn't save todo.");
        }

        Cursor cursor = resolver.query(uri, null, null, null, null);

        if (cursor == null) {
            throw new NullPointerException("Couldn't query todo after saving.");
        }

        // If the queried row is missing, `id` and `position` keep their previous values.
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            this.position = cursor.getDouble(cursor.getColumnIndex("position"));
            this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        cursor.close();
    }
	
    @Override
    public String toString() {
        // Returns the JSON text produced by `toJson`.
        return toJson().toString();
    }
}
