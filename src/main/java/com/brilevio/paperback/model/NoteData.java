/*
 * Holds one note row from the app's content provider and writes it back, either as a whole through
 * save and insert or field by field through the write-through setters (setPosition, setReminder,
 * setTodo). Every loading constructor funnels through loadFromCursor, which also repairs missing
 * global ids, future timestamps and expired one-off reminders in the stored row. For sync, toJson
 * and readJson swap local folder and parent row ids for global ids and back, and matchesJson
 * compares a note with its JSON form. Checklist mode moves the description into ChecklistItem rows
 * and joins them back when switched off. The static destroy removes a note, starting attachment
 * tasks for it and its subnotes before handing all their ids to a cleanup task.
 */
package com.brilevio.paperback.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.brilevio.paperback.NotePhotosAdapter;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract.AttachmentContract;
import com.brilevio.paperback.PaperbackContract.NoteContract;
import com.brilevio.paperback.PaperbackContract.SyncContract;
import com.brilevio.paperback.PaperbackContract.TodoContract;
import com.brilevio.paperback.tasks.NoteCleanupTask;

import org.joda.time.Duration;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id of 0 marks an object with no stored row, so save, insert and destroySubnotes branch on it.
 */
public class NoteData implements SyncItem {
    private int id, folderId, icon, modifications, attachCount, todo, parentId, version, remote;
    /**
     * Timestamps are epoch milliseconds from Joda-Time; lastEdit is reset to 0 on every load, so
     * the first counted edit after loading is always stale.
     */
    private long created, modified, lastEdit, reminder;
    /**
     * Sort key among siblings; insert places a new note 100 past the last one, or at half of the
     * first one's value.
     */
    private double position;
    private ArrayList<ChecklistItem> todos;
    /**
     * alternative holds the global id of another note, which fetch loads.
     */
    private String name, description, filename, repeat, alternative, globalId;
    private int deleted;

    /**
     * Builds an unsaved note (id 0) with created, modified and lastEdit set to now, one
     * modification and a fresh random global id; nothing reaches the provider until insert, save
     * or persist runs.
     */
    public NoteData(int folderId) {
        id = 0;
        name = "";
        description = "";

        this.folderId = folderId;
        modified = org.joda.time.DateTime.now().getMillis();
        created = modified;
        modifications = 1;
        lastEdit = created;
        icon = 0;
        globalId = UUID.randomUUID().toString();
    }

    /**
     * Same as the folder constructor but also sets parentId, so a later insert positions the note
     * among that parent's subnotes instead of the folder's notes.
     */
    public NoteData(int folderId, int parentId) {
        id = 0;
        name = "";
        description = "";

        this.folderId = folderId;
        modified = org.joda.time.DateTime.now().getMillis();
        created = modified;
        modifications = 1;
        lastEdit = created;
        icon = 0;
        this.parentId = parentId;
        globalId = UUID.randomUUID().toString();
    }

    /**
     * Loads a note by row id, with preview choosing the preview URI; if no row is found,
     * loadFromCursor closes the cursor and throws IllegalArgumentException.
     */
    public NoteData(Context context, int id, boolean preview) {
        ContentResolver resolver = context.getContentResolver();
        Cursor notesCursor = resolver.query(ContentUris.withAppendedId(preview ? NoteContract.PREVIEW_NOTES_URI
                : NoteContract.NOTES_URI, id), null, null, null, null);
        if (notesCursor == null)
            throw new NullPointerException("NoteData() query by id returned null cursor.");

        // The result of moveToFirst is ignored because loadFromCursor checks isAfterLast itself.
        notesCursor.moveToFirst();
        loadFromCursor(notesCursor);
        notesCursor.close();
    }

    /**
     * Loads a note by global id; when none is stored, it inserts a bare row under that global id,
     * with folder 0, no parent and an empty name, so callers always get a usable row id.
     */
    public NoteData(Context context, String globalId) {
        ContentResolver resolver = context.getContentResolver();
        Cursor notesCursor = resolver.query(NoteContract.FULL_NOTES_URI, null, "global_id = ?",
                new String[] { globalId }, null);
        if (notesCursor == null)
            throw new NullPointerException("NoteData() query by id returned null cursor.");

        notesCursor.moveToFirst();
        if (!notesCursor.isAfterLast()) {
            loadFromCursor(notesCursor);
        } else {
            // Set before insert so that the new row carries the requested global id rather than a
            // random one.
            this.globalId = globalId;
            insert(true);
        }
        notesCursor.close();
    }

    /**
     * The caller owns the cursor and must have it positioned on a row; it is only closed here on
     * the error path in loadFromCursor.
     */
    public NoteData(Cursor notesCursor) {
        loadFromCursor(notesCursor);
    }

    /**
     * Splits the description into one inserted ChecklistItem per line, tied to this.id. For
     * example, " a\n\n\nb " trims to "a\n\n\nb", collapses to "a\nb" and yields items "a" and "b";
     * an empty description still yields one item with empty text.
     */
    private ArrayList<ChecklistItem> toTodoList() {
        ArrayList<ChecklistItem> todoArray = new ArrayList<>();
        ChecklistItem item;
        String todoText = description.trim();

        // Runs of blank lines collapse to one break so empty lines between entries do not become
        // empty items.
        todoText = todoText.replaceAll("(\n){2,}", "\n");

        while (todoText.contains("\n")) {
            item = new ChecklistItem(todoText.substring(0, todoText.indexOf("\n")), this.id);
            item.insert();
            todoArray.add(item);
            todoText = todoText.substring(todoText.indexOf("\n") + 1);
        }
        item = new ChecklistItem(todoText, this.id);
        item.insert();
        todoArray.add(item);

        return todoArray;
    }

    private String joinTodos() {
        String result = "";
        for (int i = 0; i < todos.size(); i++) {
            result += todos.get(i).getText();
            if (i < todos.size() - 1)
                result += "\n";
        }
        return result;
    }

    /**
     * Gathers the note id plus every subnote id from SUBNOTES_URI, passes each attachment of all
     * of them to NotePhotosAdapter.loadAttachmentTasks, deletes the note row through the trash or
     * the plain URI, then starts NoteCleanupTask with the gathered ids.
     */
    public static void destroy(int id, boolean toTrash) {
        ContentResolver resolver = Paperback.getInstance().getContentResolver();
        Cursor subnotesCursor = resolver.query(ContentUris.withAppendedId(NoteContract.SUBNOTES_URI, id),
                null, null, null, null);
        if (subnotesCursor == null)
            throw new NullPointerException("NoteData.destroy() subnotes request returned null cursor.");
        subnotesCursor.moveToFirst();

        ArrayList<Integer> noteIds = new ArrayList<Integer>();
        // The note itself comes first in the list, so the cleanup task covers it along with its
        // subnotes.
        noteIds.add(id);

        Cursor attachmentCursor = resolver.query(ContentUris.withAppendedId(AttachmentContract.ATTACHMENTS_NOTE_URI,
                id), null, null, null, null);
        if (attachmentCursor == null)
            throw new NullPointerException("Attachments cursor is null on notebook deleting.");
        attachmentCursor.moveToFirst();
        while (!attachmentCursor.isAfterLast()) {
            NotePhotosAdapter.loadAttachmentTasks(new Attachment(attachmentCursor), null);
            attachmentCursor.moveToNext();
        }
        attachmentCursor.close();

        // For each subnote, its id is recorded first and then read back as the last list element
        // to query that subnote's attachments.
        while (!subnotesCursor.isAfterLast()) {
            noteIds.add(subnotesCursor.getInt(subnotesCursor.getColumnIndex("_id")));
            Cursor attachCursor = resolver.query(
                    ContentUris.withAppendedId(AttachmentContract.ATTACHMENTS_NOTE_URI,
                            noteIds.get(noteIds.size() - 1)), null, null, null, null);
            if (attachCursor == null)
                throw new NullPointerException("Attachments cursor is null on notebook deleting.");
            attachCursor.moveToFirst();
            while (!attachCursor.isAfterLast()) {
                NotePhotosAdapter.loadAttachmentTasks(new Attachment(attachCursor), null);
                attachCursor.moveToNext();
            }
            attachCursor.close();

            subnotesCursor.move(1);
        }
        subnotesCursor.close();
        // All queries run before this delete, so they see the note and its subnotes while the rows
        // are still present.
        resolver.delete(ContentUris.withAppendedId(toTrash ? NoteContract.MARK_NOTES_URI : NoteContract.NOTES_URI,
                id), null, null);

        new NoteCleanupTask().execute(noteIds);
    }

    /**
     * Fills the fields from the cursor's current row and throws IllegalArgumentException after
     * closing the cursor when it is past the end. A trashed row stops after version, id, global id
     * and deleted, leaving the other fields at their defaults, which toJson tolerates by writing
     * empty strings.
     */
    private void loadFromCursor(Cursor notesCursor) {
        if (notesCursor.isAfterLast()) {
            notesCursor.close();
            throw new IllegalArgumentException("Illegal cursor supplied to NoteData constructor");
        }

        version = notesCursor.getInt(notesCursor.getColumnIndex("version"));
        id = notesCursor.getInt(notesCursor.getColumnIndex("_id"));
        globalId = notesCursor.getString(notesCursor.getColumnIndex("global_id"));

        if (!notesCursor.isNull(notesCursor.getColumnIndex("deleted"))) {
            deleted = notesCursor.getInt(notesCursor.getColumnIndex("deleted"));
            if (deleted != 0)
                return;
        }

        name = notesCursor.getString(notesCursor.getColumnIndex("name"));
        description = notesCursor.getString(notesCursor.getColumnIndex("description"));
        folderId = notesCursor.getInt(notesCursor.getColumnIndex("folder_id"));
        position = notesCursor.getDouble(notesCursor.getColumnIndex("position"));
        modified = notesCursor.getLong(notesCursor.getColumnIndex("modified"));

        // A zero, negative or future modified time is replaced by now; a row stored with 0
        // therefore loads with the current time.
        if (modified <= 0 || modified > org.joda.time.DateTime.now().getMillis())
            modified = org.joda.time.DateTime.now().getMillis();

        modifications = notesCursor.getInt(notesCursor.getColumnIndex("modifications"));
        lastEdit = 0;
        todo = notesCursor.getInt(notesCursor.getColumnIndex("todo"));

        if (hasTodos()) {
            Cursor todoCursor = Paperback.getInstance().getContentResolver().query(
                    ContentUris.withAppendedId(TodoContract.TODO_NOTE_URI, id), null, null, null, null);
            if (todoCursor == null)
                throw new NullPointerException("Todo cursor is null in NoteData constructor.");
            todoCursor.moveToFirst();

            todos = new ArrayList<ChecklistItem>();
            while (!todoCursor.isAfterLast()) {
                todos.add(new ChecklistItem(todoCursor));
                todoCursor.move(1);
            }
            todoCursor.close();
        }

        created = notesCursor.getLong(notesCursor.getColumnIndex("created"));
        if (!notesCursor.isNull(notesCursor.getColumnIndex("parent_id")))
            parentId = notesCursor.getInt(notesCursor.getColumnIndex("parent_id"));
        if (!notesCursor.isNull(notesCursor.getColumnIndex("icon")))
            icon = notesCursor.getInt(notesCursor.getColumnIndex("icon"));
        // filename and attachcount are read only when the cursor has those columns, so cursors
        // without them leave null and 0.
        if (notesCursor.getColumnIndex("filename") != -1
                && !notesCursor.isNull(notesCursor.getColumnIndex("filename")))
            filename = notesCursor.getString(notesCursor.getColumnIndex("filename"));
        if (notesCursor.getColumnIndex("attachcount") != -1
                && !notesCursor.isNull(notesCursor.getColumnIndex("attachcount")))
            attachCount = notesCursor.getInt(notesCursor.getColumnIndex("attachcount"));
        reminder = notesCursor.getLong(notesCursor.getColumnIndex("reminder"));
        repeat = notesCursor.getString(notesCursor.getColumnIndex("repeat"));

        // A row stored without a global id gets a random UUID, written back at once so sync can
        // address it on later loads too.
        if (globalId == null || globalId.isEmpty()) {
            ContentResolver resolver = Paperback.getInstance().getContentResolver();
            ContentValues values = new ContentValues();

            globalId = UUID.randomUUID().toString();

            values.put("global_id", globalId);
            resolver.update(ContentUris.withAppendedId(NoteContract.NOTES_URI, id), values, null, null);
        }

        // A past reminder with no repeat rule is cleared in memory and in the row, while a
        // repeating one is kept; id is already loaded here, so clearReminder updates the right
        // row.
        if (reminder > 0 && reminder < org.joda.time.DateTime.now().getMillis() && TextUtils.isEmpty(repeat)) clearReminder();

        alternative = notesCursor.getString(notesCursor.getColumnIndex("alternative"));
        remote = notesCursor.getInt(notesCursor.getColumnIndex("remote"));
    }

    /**
     * Returns the single integer from the sync-notes query, and throws IllegalStateException
     * unless the cursor is non-null with at least one row and exactly one column.
     */
    public static int getVersionState(Context context) {
        Cursor syncCursor = context.getContentResolver().query(SyncContract.SYNC_NOTES_URI, null, null, null, null);
        int result;

        if (syncCursor == null || !syncCursor.moveToFirst() || syncCursor.isAfterLast()
                || syncCursor.getColumnCount() != 1)
            throw new IllegalStateException("Incorrect cursor from note version state request.");
        result = syncCursor.getInt(0);
        syncCursor.close();

        return result;
    }

    /**
     * Does nothing when no items are loaded; otherwise it deletes every item of this note by note
     * id, to trash or permanently, and drops the list.
     */
    private void deleteTodos(boolean toTrash) {
        if (todos == null) return;

        Paperback.getInstance().getContentResolver().delete(
                ContentUris.withAppendedId(toTrash ? TodoContract.MARK_TODO_NOTE_URI
                        : TodoContract.TODO_NOTE_URI, id), null, null);

        todos = null;
    }

    @Override
    public SyncItem fetch(Context context) {
        return new NoteData(context, alternative);
    }

    /**
     * Formats with long date and short time in the activity's locale, capping the value at now;
     * returns null when modified is 0 or negative.
     */
    public String formatModified(Activity activity) {
        if (modified > 0)
            return org.joda.time.format.DateTimeFormat.forStyle("LS").withLocale(activity
                    .getResources().getConfiguration().locale).print(modified < org.joda.time.DateTime.now().getMillis() ?
                    modified : org.joda.time.DateTime.now().getMillis());
        return null;
    }

    /**
     * Unlike the plain setters, this writes the new position straight to the stored row.
     */
    public void setPosition(double position) {
        this.position = position;

        ContentValues values = new ContentValues();
        ContentResolver resolver = Paperback.getInstance().getContentResolver();

        values.put("position", position);
        resolver.update(ContentUris.withAppendedId(NoteContract.NOTES_URI, id), values, null, null);
    }

    /**
     * Changes only the in-memory count; neither save nor insert stores attachCount.
     */
    public void addAttachCount(int count) {
        attachCount += count;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * Updates both fields in memory and writes reminder and repeat to the stored row at once.
     */
    public void setReminder(long reminder, String repeat) {
        this.reminder = reminder;
        this.repeat = repeat;
        ContentValues values = new ContentValues();
        ContentResolver resolver = Paperback.getInstance().getContentResolver();

        values.put("reminder", this.reminder);
        values.put("repeat", this.repeat);
        resolver.update(ContentUris.withAppendedId(NoteContract.NOTES_URI, id), values, null, null);
    }

    @Override
    public void save(Context context, boolean pull) {
        if (id == 0) insert(true);
        ContentValues values = new ContentValues();
        ContentResolver resolver = context.getContentResolver();

        values.put("folder_id", folderId);
        values.put("description", description);
        values.put("icon", icon);
        values.put("modified", modified);
        values.put("modifications", modifications);
        values.put("created", created);
        values.put("position", position);
        values.put("name", name);
        values.put("parent_id", parentId);
        values.put("todo", todo);
        values.put("reminder", reminder);
        values.put("repeat", repeat);
        values.put("global_id", globalId);
        values.put("deleted", deleted);
        values.put("alternative", alternative);
        values.put("remote", remote);
        if (pull) {
            values.put("version", version);
            values.put("no_version_inc", 1);
        }

        resolver.update(ContentUris.withAppendedId(NoteContract.NOTES_URI, id), values, null, null);
    }

    @Override
    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    @Override
    public void setAlternative(String alternative, boolean remote) {
        // Kept in memory only; the next save stores both values.
        this.alternative = alternative;
        this.remote = remote ? 1 : 0;
    }

    /**
     * Calls destroy on this note's own id, which deletes the note row and gathers its subnotes; an
     * unsaved note with id 0 is left alone.
     */
    public void destroySubnotes(boolean toTrash) {
        if (id != 0) destroy(id, toTrash);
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
        context.getContentResolver().update(ContentUris.withAppendedId(NoteContract.NOTES_URI, id), values, null, null);
        return new NoteData(context, globalId);
    }

    /**
     * Forgets the stored row, so that the next save stores this object as a new one.
     */
    @Override
    public void resetSaved() {
        id = 0;
    }

    @Override
    public boolean matchesJson(JSONObject json) {
        try {
            if ((deleted != 0) != (json.getInt("deleted") != 0)) return false;
            if (deleted != 0) return true;

            // The repeat checks treat null and empty as equal: the XOR requires both to be empty
            // or both set, so null against "" matches, while "a" against "b" fails the final
            // equals.
            if (getName().equals(json.getString("name"))
                    && TextUtils.equals(description, json.getString("description"))
                    && (icon == json.getInt("icon"))
                    && (todo != 0) == (json.getInt("todo") != 0)
                    && reminder == json.getLong("reminder")
                    && !(TextUtils.isEmpty(repeat) ^ TextUtils.isEmpty(json.getString("repeat")))
                    && (TextUtils.isEmpty(repeat) || repeat.equals(json.getString("repeat")))) {
                String parentGlobalId = json.getString("parent_id"),
                        folderGlobalId = json.getString("folder_id");
                // Resolving the parent goes through the global-id constructor, which inserts a
                // bare row when that parent is not stored yet; an empty global id means folder or
                // parent 0.
                if (folderId == (!TextUtils.isEmpty(folderGlobalId) ? new Folder(Paperback.getInstance(), folderGlobalId).getRowId() : 0) &&
                        parentId == (!TextUtils.isEmpty(parentGlobalId) ? new NoteData(Paperback.getInstance(),
                                parentGlobalId).getId() : 0))
                    return true;
            }
        } catch (JSONException|IllegalArgumentException exc) {
            exc.printStackTrace();
        }

        return false;
    }

    /* Insert note and store generated id as its own id */
    public int insert(boolean persistent) {
        ContentValues values = new ContentValues();
        ContentResolver resolver = Paperback.getInstance().getContentResolver();

        if (id == 0) {
            // Subnotes are ranked among their parent's subnotes and other notes within their
            // folder; the LIMIT rides on the sort order string so only the extreme row comes back.
            Cursor positionCursor =
                    resolver.query(parentId > 0 ? ContentUris.withAppendedId(NoteContract.SUBNOTES_URI, parentId)
                                    : ContentUris.withAppendedId(NoteContract.NOTES_FOLDER_URI, folderId), null, null,
                            null, "position" + (persistent ? " DESC" : " ASC") + " LIMIT 1");

            if (positionCursor == null)
                throw new NullPointerException("NoteData.save() position request returned null cursor.");

            positionCursor.moveToFirst();
            if (!positionCursor.isAfterLast()) {
                position = positionCursor.getDouble(positionCursor.getColumnIndex("position"));
                if (persistent) {
                    position += 100.0;
                } else {
                    position /= 2;
                }
            } else {
                position = 100.0;
            }

            positionCursor.close();
        }

        values.put("folder_id", getFolderId());
        values.put("description", getDescription());
        values.put("icon", getIcon());
        values.put("modified", getModified());
        values.put("modifications", getModifications());
        values.put("created", getCreated());
        values.put("position", position);
        values.put("name", getName());
        values.put("parent_id", getParentId());
        values.put("todo", todo);
        values.put("global_id", globalId);

        // The row id is parsed from the URI returned by the insert and becomes this object's id.
        id = (int) ContentUris.parseId(resolver.insert(NoteContract.NOTES_URI, values));
        return id;
    }

    /**
     * Looks up the attachment row whose filename matches this note's filename; returns null when
     * there is no filename, the cursor is null or no row matches.
     */
    public Attachment getAttachment(Context context) {
        if (TextUtils.isEmpty(filename))
            return null;

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(AttachmentContract.FULL_ATTACHMENTS_URI, null,
                "filename = ?", new String[] { filename }, null);

        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                Attachment result = new Attachment(cursor);
                cursor.close();
                return result;
            } else
                cursor.close();
        }

        return null;
    }

    /**
     * Returns def when the name is null or empty.
     */
    public String nameOrDefault(String def) {
        return getName().isEmpty() ? def : name;
    }

    /* Save note as persistent (last) */
    @Override
    public void persist() {
        insert(true);
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setLastEdit(long lastEdit) {
        this.lastEdit = lastEdit;
    }

    @Override
    public boolean readJson(JSONObject json) {
        try {
            globalId = json.getString("global_id");
            deleted = json.getInt("deleted");
            if (deleted == 0) {
                name = json.getString("name");
                description = json.getString("description");
                String folderGlobalId = json.getString("folder_id");
                folderId = !TextUtils.isEmpty(folderGlobalId) ? new Folder(Paperback.getInstance(),
                        folderGlobalId).getRowId() : 0;
                String parentGlobalId = json.getString("parent_id");
                parentId = !TextUtils.isEmpty(parentGlobalId) ?
                        new NoteData(Paperback.getInstance(), parentGlobalId).getId() : 0;
                position = json.getDouble("position");
                created = json.getLong("created");
                modified = json.getLong("modified");
                modifications = json.getInt("modifications");
                icon = json.getInt("icon");
                todo = json.getInt("todo");
                reminder = json.getLong("reminder");
                repeat = json.getString("repeat");
            }
            version = json.getInt("version");
            return true;
        } catch (JSONException exc) {
            exc.printStackTrace();
            return false;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("global_id", globalId);
            json.put("deleted", deleted);
            json.put("name", name != null ? name : "");
            json.put("description", description != null ? description : "");
            json.put("folder_id", folderId > 0 ?
                    new Folder(Paperback.getInstance(), folderId).getGlobalId() : "");
            json.put("parent_id", parentId > 0 ?
                    new NoteData(Paperback.getInstance(), parentId, false).getGlobalId() : "");
            json.put("position", position);
            json.put("created", created);
            json.put("modified", modified);
            json.put("modifications", modifications);
            json.put("icon", icon);
            json.put("todo", todo);
            json.put("reminder", reminder);
            json.put("repeat", repeat != null ? repeat : "");
            json.put("version", version);
        } catch (JSONException exc) {
            exc.printStackTrace();
            return null;
        }
        return json;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Switches checklist mode and writes the flag, modified time and description to the row at
     * once. Turning it on splits the description into items and clears it; turning it off joins
     * the items back and deletes them permanently.
     */
    public void setTodo(boolean todo) {
        this.todo = todo ? 1 : 0;

        ContentResolver resolver = Paperback.getInstance().getContentResolver();
        ContentValues values = new ContentValues();

        values.put("todo", this.todo);
        setModified(new org.joda.time.DateTime().getMillis());
        values.put("modified", org.joda.time.DateTime.now().getMillis());
        // The modification counter grows only when the last edit is older than ten
        // minutes, so rapid edits count once.
        if (isStale()) {
            setLastEdit(new org.joda.time.DateTime().getMillis());
            incrementModifications();
            values.put("modifications", getModifications());
        }

        if (todo) {
            this.todos = toTodoList();
            description = "";
        } else {
            description = joinTodos();
            deleteTodos(false);
        }
        values.put("description", description);

        resolver.update(ContentUris.withAppendedId(NoteContract.NOTES_URI, getId()), values, null, null);
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * With lastEdit 5 minutes ago this gives false and with 11 minutes it gives true; a lastEdit
     * of 0 is always stale.
     */
    public boolean isStale() {
        // Stale when more time has passed since lastEdit than ten minutes.
        return (Duration.standardMinutes(10).getMillis() < new org.joda.time.DateTime().getMillis() - lastEdit);
    }

    public void clearReminder() {
        setReminder(0, null);
    }

    public int getAttachCount() {
        return attachCount;
    }

    public long getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public int getModifications() {
        return modifications;
    }

    public long getModified() {
        return modified;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public int getParentId() {
        return parentId;
    }

    public double getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public String getRepeat() {
        return repeat;
    }

    public long getReminder() {
        return reminder;
    }

    /**
     * Null for a note that is not in checklist mode.
     */
    public ArrayList<ChecklistItem> getTodos() {
        return todos;
    }

    public void incrementModifications() {
        modifications++;
    }

    /**
     * A note is empty when it has no name, icon, description or attachments, and at most one
     * checklist item with empty text. A root note must also have no subnotes, which costs a
     * provider query, while a subnote skips that query.
     */
    public boolean isEmpty() {
        if (getName().isEmpty() && getIcon() == 0 && (getDescription() == null || getDescription().equals(""))
                && (todos == null || todos.size() == 0 || (todos.size() == 1 && todos.get(0).getText().equals("")))
                && getAttachCount() == 0) {
            if (getParentId() == 0) { // Root note
                Cursor subnotesCursor = Paperback.getInstance().getContentResolver().query(
                        ContentUris.withAppendedId(NoteContract.SUBNOTES_URI, id), null,
                        null, null, null);

                if (subnotesCursor == null)
                    throw new NullPointerException("NoteData.isEmpty() subnotes request returned null cursor.");

                int count = subnotesCursor.getCount();
                subnotesCursor.close();
                return count <= 0;
            }
            return true;
        }
        return false;
    }

    public boolean hasTodos() {
        return todo > 0;
    }
}
