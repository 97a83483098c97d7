/*
 * Holds one notebook row and moves it between the folders content provider, the in-memory fields
 * and the sync JSON form. Objects come from a row ID, from a cursor row, from a global ID lookup
 * that inserts an empty notebook when none matches, or from the no-argument constructor, which has
 * rowId 0 until its first save. save inserts when rowId is 0 and updates otherwise, stamping
 * modified each time. delete walks the notebook's notes and their attachments before removing the
 * row. JSON exchange skips the content fields of notebooks marked deleted.
 */
package com.brilevio.paperback.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brilevio.paperback.NotePhotosAdapter;
import com.brilevio.paperback.Paperback;
import com.brilevio.paperback.PaperbackContract;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.tasks.NoteCleanupTask;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Folder implements SyncItem
{
    private int version;
    /**
     * 0 until the first insert; save branches on it and isDeleted reports it.
     */
    private int rowId;
    private String name;
    private int color;
    private double position;
    private long created;
    private long modified;
    /**
     * setPin and getPin both accept only a four-character value, but readJson and loadFromCursor
     * store any string here.
     */
    private String pin;
    private int deleted;
    /**
     * Filled only from cursors that carry a frequent column; otherwise it stays null.
     */
    private String frequentGroup;
    private String globalId;
    /**
     * Global ID of another notebook that fetch loads; remote is 1 when setAlternative marks it as
     * cloud.
     */
    private String alternativePath;
    private int remote;

    /**
     * A new notebook has an empty name, the magenta color value and a fresh global ID; created
     * stays 0, so the first save uses the save time.
     */
    public Folder()
    {
        name = "";
        color = NotebookColor.MAGENTA.getValue();
        globalId = UUID.randomUUID().toString();
    }

    public Folder(Context context, int id)
    {
        final ContentResolver resolver = context.getContentResolver();
        // Selects the row by appending id to the folders URI; when no row matches, loadFromCursor
        // closes the cursor and throws IllegalArgumentException.
        Cursor folderCursor = resolver.query(ContentUris.withAppendedId(PaperbackContract.FolderContract.FOLDERS_URI, id), null, null, null, null);

        if (folderCursor == null)
        {
            throw new NullPointerException("Folder request returned null cursor.");
        }

        folderCursor.moveToFirst();
        loadFromCursor(folderCursor);
        folderCursor.close();
    }

    public Folder(Context context, String globalId)
    {
        final ContentResolver resolver = context.getContentResolver();
        Cursor folderCursor = resolver.query(PaperbackContract.FolderContract.FULL_FOLDERS_URI, null, "global_id = ?", new String[]{globalId}, null);

        if (folderCursor == null)
        {
            throw new NullPointerException("Folder request returned null cursor.");
        }

        folderCursor.moveToFirst();

        // With no match, a row is inserted that holds only this global ID, with null name and pin,
        // color 0, and created equal to the save time.
        if (!folderCursor.isAfterLast())
        {
            loadFromCursor(folderCursor);
        }
        else
        {
            this.globalId = globalId;
            saveWithoutVersion(context);
        }

        folderCursor.close();
    }

    public Folder(Cursor folderCursor)
    {
        loadFromCursor(folderCursor);
    }

    /**
     * Fills the fields from the current row; deleted notebooks return early and keep the default
     * name, color and timestamps.
     */
    private void loadFromCursor(Cursor folderCursor)
    {
        if (!folderCursor.isAfterLast())
        {
            version = folderCursor.getInt(folderCursor.getColumnIndex("version"));

            rowId = folderCursor.getInt(folderCursor.getColumnIndex("_id"));
            globalId = folderCursor.getString(folderCursor.getColumnIndex("global_id"));

            // Deleted notebook - only version, row ID and global ID are loaded
            if (!folderCursor.isNull(folderCursor.getColumnIndex("deleted")))
            {
                deleted = folderCursor.getInt(folderCursor.getColumnIndex("deleted"));
                // A null deleted column skips this check, so such a row loads in full.
                if (deleted != 0)
                {
                    return;
                }
            }

            name = folderCursor.getString(folderCursor.getColumnIndex("name"));
            position = folderCursor.getDouble(folderCursor.getColumnIndex("position"));
            created = folderCursor.getLong(folderCursor.getColumnIndex("created"));
            modified = folderCursor.getLong(folderCursor.getColumnIndex("modified"));
            color = folderCursor.getInt(folderCursor.getColumnIndex("color"));
            pin = folderCursor.getString(folderCursor.getColumnIndex("pin"));

            // A row without a global ID gets a new UUID, stored at once through the resolver of
            // Paperback.getInstance(), since no Context is passed in.
            if (globalId == null || globalId.isEmpty())
            {
                final ContentResolver resolver = Paperback.getInstance().getContentResolver();

                ContentValues updateValues = new ContentValues();
                globalId = UUID.randomUUID().toString();
                updateValues.put("global_id", globalId);

                resolver.update(ContentUris.withAppendedId(PaperbackContract.FolderContract.FOLDERS_URI, rowId), updateValues, null, null);
            }

            // getColumnIndex gives -1 when the query did not select frequent, and frequentGroup
            // then stays null.
            int frequentColumnIndex = folderCursor.getColumnIndex("frequent");
            if (frequentColumnIndex >= 0)
            {
                frequentGroup = folderCursor.getString(frequentColumnIndex);
            }

            alternativePath = folderCursor.getString(folderCursor.getColumnIndex("alternative"));
            remote = folderCursor.getInt(folderCursor.getColumnIndex("remote"));
        }
        else
        {
            // The caller's cursor is closed before the throw, so it must not be used after this
            // exception.
            folderCursor.close();
            throw new IllegalArgumentException("Illegal cursor supplied to FolderData constructor");
        }
    }

    /**
     * Returns the first column of the count query's first row; a null or empty cursor throws.
     */
    public static int countFolders(Context context)
    {
        final ContentResolver resolver = context.getContentResolver();
        Cursor countCursor = resolver.query(PaperbackContract.FolderContract.COUNT_FOLDERS_URI, null, null, null, null);

        if (countCursor == null)
        {
            throw new NullPointerException("Folder count request returned null cursor.");
        }

        countCursor.moveToFirst();

        if (countCursor.isAfterLast())
        {
            countCursor.close();
            throw new IllegalStateException("Folder count request returned empty cursor.");
        }

        int count = countCursor.getInt(0);
        countCursor.close();
        return count;
    }

    /**
     * The sync folders query must give one row with exactly one column; a null cursor, no row or
     * another column count throws IllegalStateException.
     */
    public static int getVersionState(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(PaperbackContract.SyncContract.SYNC_FOLDERS_URI, null, null, null, null);

        if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast() && cursor.getColumnCount() == 1) {
            int version = cursor.getInt(0);
            cursor.close();
            return version;
        } else {
            throw new IllegalStateException("Incorrect cursor from folder version state request.");
        }
    }

    @Override
    public SyncItem fetch(Context context) {
        // Loads, or inserts when missing, the notebook whose global ID equals alternativePath.
        return new Folder(context, alternativePath);
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setCreated(long created)
    {
        this.created = created;
    }

    @Override
    public void save(Context context, boolean keepVersion) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        values.put("pin", pin);
        values.put("global_id", globalId);
        values.put("deleted", deleted);

        // modified is stamped on every save, so a value set through setModified lasts only until
        // the next save.
        modified = org.joda.time.DateTime.now().getMillis();
        values.put("modified", modified);
        values.put("alternative", alternativePath);
        values.put("remote", remote);

        // position is sent only on update; the insert branch does not include it.
        if (rowId > 0)
        {
            values.put("position", position);
            // keepVersion applies only to updates; an insert never sends version or
            // no_version_inc.
            if (keepVersion) {
                values.put("version", version);
                values.put("no_version_inc", 1);
            }
            resolver.update(ContentUris.withAppendedId(PaperbackContract.FolderContract.FOLDERS_URI, rowId), values, null, null);
        }
        else
        {
            // Example: a new Folder with created 0 saved at time T gets created = modified = T,
            // while a value set through setCreated is kept.
            if (created == 0)
            {
                created = modified;
            }
            values.put("created", created);
            Uri folderInsert = resolver.insert(PaperbackContract.FolderContract.FOLDERS_URI, values);
            // Later saves use the row ID parsed from the returned URI to update instead of insert.
            rowId = (int) ContentUris.parseId(folderInsert);
        }
    }

    @Override
    public void setGlobalId(String value) {
        globalId = value;
    }

    @Override
    public void setAlternative(String value, boolean isCloud) {
        alternativePath = value;
        remote = isCloud ? 1 : 0;
    }

    /**
     * Before the notebook row is removed, every attachment of every note in it is loaded and
     * passed to NotePhotosAdapter.loadAttachmentTasks with null, and all note IDs go to one
     * NoteCleanupTask.
     */
    public void delete(boolean sync)
    {
        ContentResolver resolver = Paperback.getInstance().getContentResolver();
        // Notes are queried by this object's rowId, so it must have been saved or loaded first.
        Cursor notesCursor = resolver.query(ContentUris.withAppendedId(PaperbackContract.NoteContract.ALL_NOTES_FOLDER_URI, rowId), null, null, null, null);
        if (notesCursor == null)
        {
            throw new NullPointerException("Notes cursor is null on notebook deleting.");
        }

        notesCursor.moveToFirst();

        // Note IDs are gathered so that one task receives them all after the loops finish.
        ArrayList<Integer> noteIds = new ArrayList<>();

        while (!notesCursor.isAfterLast())
        {
            int noteId = notesCursor.getInt(notesCursor.getColumnIndex("_id"));
            noteIds.add(noteId);

            Cursor attachmentCursor = resolver.query(ContentUris.withAppendedId(PaperbackContract.AttachmentContract.ATTACHMENTS_NOTE_URI, noteId), null, null, null, null);
            if (attachmentCursor == null)
            {
                throw new NullPointerException("Attachments cursor is null on notebook deleting.");
            }

            attachmentCursor.moveToFirst();

            while (!attachmentCursor.isAfterLast())
            {
                Attachment attachment = new Attachment(attachmentCursor);
                NotePhotosAdapter.loadAttachmentTasks(attachment, null);
                attachmentCursor.moveToNext();
            }

            attachmentCursor.close();

            notesCursor.moveToNext();
        }

        notesCursor.close();

        // The cleanup is started with the collected IDs before the notebook row itself is deleted.
        new NoteCleanupTask().execute(noteIds);
        // With sync true the delete goes through MARK_FOLDERS_URI, otherwise through FOLDERS_URI;
        // both target this rowId.
        resolver.delete(ContentUris.withAppendedId(sync ? PaperbackContract.FolderContract.MARK_FOLDERS_URI : PaperbackContract.FolderContract.FOLDERS_URI, rowId), null, null);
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
        return rowId == 0;
    }

    /**
     * Clears the deleted flag of the row and returns it reloaded with all its data.
     */
    @Override
    public SyncItem restore(Context context) {
        ContentValues values = new ContentValues();
        values.put("deleted", 0);
        context.getContentResolver().update(ContentUris.withAppendedId(PaperbackContract.FolderContract.FOLDERS_URI, rowId), values, null, null);
        return new Folder(context, globalId);
    }

    /**
     * Forgets the stored row, so that the next save stores this object as a new one.
     */
    @Override
    public void resetSaved() {
        rowId = 0;
    }

    @Override
    public boolean matchesJson(JSONObject data) {
        try {
            boolean notDeletedLocal = deleted == 0;
            boolean notDeletedRemote = data.getInt("deleted") == 0;
            if (notDeletedLocal ^ notDeletedRemote) {
                return false;
            }
            if (deleted != 0) {
                return true;
            }
            // getName turns a null local name into an empty string, so it matches a remote empty
            // name.
            if (!getName().equals(data.getString("name"))) {
                return false;
            }
            if (color != data.getInt("color")) {
                return false;
            }

            // Pins are compared by emptiness first: a local null and a remote empty string match,
            // while a local 1234 and a remote empty string do not. When both are set, the strings
            // must be equal.
            boolean pinRemote = TextUtils.isEmpty(data.getString("pin"));
            boolean pinLocal = TextUtils.isEmpty(pin);
            if (pinLocal ^ pinRemote) {
                return false;
            }
            if (!pinLocal && !pin.equals(data.getString("pin"))) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String frequentOrDefault(String defaultText)
    {
        // A null or empty group gives defaultText.
        if (frequentGroup == null || frequentGroup.isEmpty())
        {
            return defaultText;
        }
        return frequentGroup;
    }

    @Override
    public void persist() {
        // Uses the Paperback.getInstance() context and never keeps the version.
        saveWithoutVersion(Paperback.getInstance());
    }

    public void setModified(long modified)
    {
        this.modified = modified;
    }

    public void saveWithoutVersion(Context context) {
        save(context, false);
    }

    @Override
    public boolean readJson(JSONObject data) {
        // A missing key returns false after any earlier fields have already been overwritten;
        // deleted notebooks read only global_id, deleted and version.
        try {
            globalId = data.getString("global_id");
            deleted = data.getInt("deleted");
            if (deleted == 0) {
                name = data.getString("name");
                position = data.getDouble("position");
                created = data.getLong("created");
                modified = data.getLong("modified");
                color = data.getInt("color");
                // The pin is stored as sent, without the four-character check that setPin applies.
                pin = data.getString("pin");
            }
            version = data.getInt("version");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String nameOrDefault(String defaultText)
    {
        // A null or empty name gives defaultText.
        if (name == null || name.isEmpty())
        {
            return defaultText;
        }
        return name;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("global_id", globalId);
            json.put("deleted", deleted);
            // Null name and pin are sent as empty strings, which a receiving readJson stores as an
            // empty name and an empty pin that getPin reports as null.
            json.put("name", name != null ? name : "");
            json.put("position", position);
            json.put("created", created);
            json.put("modified", modified);
            json.put("color", color);
            json.put("pin", pin != null ? pin : "");
            json.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean hasAlternative() {
        return !TextUtils.isEmpty(alternativePath);
    }

    @Override
    public int getVersion() {
        return version;
    }

    public void setPin(String pin)
    {
        // Keeps only four-character pins: 1234 is stored, while 123 clears the pin to null. A null
        // argument throws NullPointerException.
        this.pin = pin.length() == 4 ? pin : null;
    }

    @Override
    public String getGlobalId() {
        return globalId;
    }

    public void clearPin()
    {
        this.pin = null;
    }

    public int getColor()
    {
        return color;
    }

    public String getFrequentGroup()
    {
        return frequentGroup;
    }

    public int getRowId()
    {
        return rowId;
    }

    public String getName()
    {
        return name == null ? "" : name;
    }

    public String getPin()
    {
        // Any stored pin that is not four characters long is reported as no pin.
        return (pin == null || pin.length() != 4) ? null : pin;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
