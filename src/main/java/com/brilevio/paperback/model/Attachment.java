/*
 * Holds one note attachment row and keeps it in step with the attachments content provider and
 * with the sync JSON form. An object comes from a cursor row, from a global ID lookup that inserts
 * a new row when none matches, or from the two-argument constructor, which stores nothing at
 * first. rowId 0 marks an object with no stored row; save inserts first in that case and then
 * writes every column. JSON exchange swaps the local note row ID for the note's global ID in both
 * directions, and items marked deleted carry only global ID, deleted flag and version.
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

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements SyncItem
{
    /**
     * Provider row ID; 0 means no row is stored, which isDeleted reports and save uses to insert
     * first.
     */
    private int rowId;
    private int noteId;
    private String filename;
    private long created;
    private int deleted;
    private int version;
    private double position;
    private String globalId;
    /**
     * Global ID of another attachment that fetch loads; remote is 1 when setAlternative marks it
     * as cloud and 0 otherwise.
     */
    private String alternativePath;
    private int remote;
    /**
     * Stored as on_cloud in rows and JSON; hasCloudPath tests it for null or empty.
     */
    private String cloudPath;

    public Attachment(int noteId, String filename)
    {
        this.noteId = noteId;
        this.filename = filename;
        // A new attachment has no row ID until insertRecord, persist or save runs.
        this.created = org.joda.time.DateTime.now().getMillis();
        // Only a starting value: insertRecord overwrites it with whatever the stored row holds.
        this.globalId = UUID.randomUUID().toString();
    }

    /**
     * Reads the cursor's current row without closing the cursor; a cursor after its last row
     * throws IllegalArgumentException.
     */
    public Attachment(Cursor attachmentCursor)
    {
        loadFromCursor(attachmentCursor);
    }

    public Attachment(Context context, String globalId)
    {
        final ContentResolver resolver = context.getContentResolver();
        // Only the first row of the result is used, even if several rows share the global ID.
        Cursor attachmentCursor = resolver.query(PaperbackContract.AttachmentContract.FULL_ATTACHMENTS_URI, null, "global_id = ?", new String[]{globalId}, null);

        if (attachmentCursor == null)
        {
            throw new NullPointerException("Todo request returned null cursor.");
        }

        attachmentCursor.moveToFirst();

        // moveToFirst on an empty result leaves the cursor after last, which selects the insert
        // branch.
        if (!attachmentCursor.isAfterLast())
        {
            loadFromCursor(attachmentCursor);
        }
        else
        {
            // Only the global ID is set, so the new row gets note ID 0, a null filename, created 0
            // and deleted 0.
            this.globalId = globalId;
            insertRecord();
        }

        attachmentCursor.close();
    }

    public static String filenameFromCursor(Cursor attachmentCursor) {
        return attachmentCursor.getString(attachmentCursor.getColumnIndex("filename"));
    }

    /**
     * The sync attachments query must give one row with exactly one column; a null cursor, no row
     * or another column count throws IllegalStateException.
     */
    public static int getVersionState(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(PaperbackContract.SyncContract.SYNC_ATTACHMENTS_URI, null, null, null, null);

        if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast() && cursor.getColumnCount() == 1) {
            int version = cursor.getInt(0);
            cursor.close();
            return version;
        } else {
            throw new IllegalStateException("Incorrect cursor from attachment version state request.");
        }
    }

    /**
     * Columns are looked up by name, so the cursor's projection must include every column read
     * here.
     */
    private void loadFromCursor(Cursor attachmentCursor)
    {
        if (!attachmentCursor.isAfterLast())
        {
            version = attachmentCursor.getInt(attachmentCursor.getColumnIndex("version"));

            rowId = attachmentCursor.getInt(attachmentCursor.getColumnIndex("_id"));
            globalId = attachmentCursor.getString(attachmentCursor.getColumnIndex("global_id"));

            // Deleted attachment - only version, row ID and global ID are loaded
            if (!attachmentCursor.isNull(attachmentCursor.getColumnIndex("deleted")))
            {
                deleted = attachmentCursor.getInt(attachmentCursor.getColumnIndex("deleted"));
                // A null deleted column skips this check, so such a row loads in full as if
                // deleted were 0.
                if (deleted != 0)
                {
                    return;
                }
            }

            noteId = attachmentCursor.getInt(attachmentCursor.getColumnIndex("note_id"));
            filename = attachmentCursor.getString(attachmentCursor.getColumnIndex("filename"));
            created = attachmentCursor.getLong(attachmentCursor.getColumnIndex("created"));

            position = attachmentCursor.getDouble(attachmentCursor.getColumnIndex("position"));

            // A row stored without a global ID gets a fresh UUID, written back at once so later
            // loads see the same ID; this relies on rowId having been read above.
            if (globalId == null || globalId.isEmpty())
            {
                final ContentResolver resolver = Paperback.getInstance().getContentResolver();

                ContentValues updateValues = new ContentValues();
                globalId = UUID.randomUUID().toString();
                updateValues.put("global_id", globalId);

                resolver.update(ContentUris.withAppendedId(PaperbackContract.AttachmentContract.ATTACHMENTS_URI, rowId), updateValues, null, null);
            }

            // These three stay null or 0 for deleted rows, since the early return skips them.
            alternativePath = attachmentCursor.getString(attachmentCursor.getColumnIndex("alternative"));
            remote = attachmentCursor.getInt(attachmentCursor.getColumnIndex("remote"));
            cloudPath = attachmentCursor.getString(attachmentCursor.getColumnIndex("on_cloud"));
        }
        else
        {
            throw new IllegalArgumentException("Illegal cursor supplied to NoteData constructor");
        }
    }

    @Override
    public SyncItem fetch(Context context) {
        // Loads, or inserts when missing, the attachment whose global ID equals alternativePath.
        return new Attachment(context, alternativePath);
    }

    @Override
    public void save(Context context, boolean keepVersion) {
        // Example: a fresh object with rowId 0 is first inserted with five columns and gets a row
        // ID, say 12; the update below then writes all nine columns to row 12.
        if (rowId == 0) insertRecord();
        final ContentValues values = new ContentValues();

        values.put("note_id", noteId);
        values.put("filename", filename);
        values.put("created", created);
        values.put("global_id", globalId);
        values.put("deleted", deleted);
        values.put("position", position);
        values.put("alternative", alternativePath);
        values.put("remote", remote);
        values.put("on_cloud", cloudPath);

        // Only with keepVersion are the in-memory version and the no_version_inc flag sent;
        // otherwise neither column is part of the update.
        if (keepVersion) {
            values.put("no_version_inc", 1);
            values.put("version", version);
        }
        context.getContentResolver().update(ContentUris.withAppendedId(PaperbackContract.AttachmentContract.ATTACHMENTS_URI, rowId), values, null, null);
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
        context.getContentResolver().update(ContentUris.withAppendedId(PaperbackContract.AttachmentContract.ATTACHMENTS_URI, rowId), values, null, null);
        // Reloads by global ID; if no row has that ID, the constructor inserts one.
        return new Attachment(context, globalId);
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
            boolean localNotDeleted = deleted == 0;
            boolean remoteNotDeleted = data.getInt("deleted") == 0;
            if (localNotDeleted ^ remoteNotDeleted) {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void persist() {
        // Each call inserts a new row, whether or not one is already stored.
        insertRecord();
    }

    public void setCloudPath(String value) {
        cloudPath = value;
    }

    @Override
    public boolean readJson(JSONObject data) {
        // A missing key returns false, but fields read before it keep their new values.
        try {
            globalId = data.getString("global_id");
            deleted = data.getInt("deleted");
            // For a deleted item only global_id, deleted and version are read; the other fields
            // keep their old values.
            if (deleted == 0) {
                position = data.getDouble("position");
                String noteIdString = data.getString("note_id");
                // note_id holds a note's global ID; the ID of a NoteData built from it becomes the
                // local noteId, and an empty string gives 0.
                noteId = TextUtils.isEmpty(noteIdString) ? 0 : new NoteData(Paperback.getInstance(), noteIdString).getId();
                filename = data.getString("filename");
                created = data.getLong("created");
                // on_cloud is optional; when it is absent, cloudPath is set to null.
                cloudPath = data.has("on_cloud") ? data.getString("on_cloud") : null;
            }
            version = data.getInt("version");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public JSONObject toJson() {
        // Returns null if any put fails.
        JSONObject json = new JSONObject();
        try {
            json.put("global_id", globalId);
            json.put("deleted", deleted);
            json.put("position", position);
            // Sends the note's global ID, or an empty string when noteId is 0 or less, which
            // readJson maps back to 0.
            json.put("note_id", noteId > 0 ? new NoteData(Paperback.getInstance(), noteId, false).getGlobalId() : "");
            json.put("filename", filename != null ? filename : "");
            json.put("created", created);
            json.put("version", version);
            // A null cloudPath makes put drop the on_cloud key, which readJson then reads as null.
            json.put("on_cloud", cloudPath);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public boolean hasAlternative() {
        return !TextUtils.isEmpty(alternativePath);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getGlobalId() {
        return globalId;
    }

    public boolean hasCloudPath() {
        return !TextUtils.isEmpty(cloudPath);
    }

    public int getRowId() {
        return rowId;
    }

    public String getFilename()
    {
        return filename;
    }

    public int getNoteId()
    {
        return noteId;
    }

    /**
     * Inserts only note, filename, created, global ID and deleted flag; alternative, remote flag
     * and cloud path need a later save to be stored.
     */
    public void insertRecord()
    {
        ContentValues values = new ContentValues();

        values.put("note_id", noteId);
        values.put("filename", filename);
        values.put("created", created);
        values.put("global_id", globalId);
        values.put("deleted", deleted);

        ContentResolver resolver = Paperback.getInstance().getContentResolver();
        Uri insertUri = resolver.insert(PaperbackContract.AttachmentContract.ATTACHMENTS_URI, values);

        // A null URI means the provider stored nothing, and rowId keeps its old value.
        if (insertUri == null)
        {
            throw new NullPointerException("Insertion of attachment returned null URI.");
        }

        rowId = (int) ContentUris.parseId(insertUri);

        // The provider sets the position and replaces the global ID; both are read back.
        Cursor row = resolver.query(ContentUris.withAppendedId(PaperbackContract.AttachmentContract.ATTACHMENTS_URI, rowId), null, null, null, null);
        // If the read-back finds no row, position and global ID keep their in-memory values.
        if (row != null && row.moveToFirst()) {
            position = row.getDouble(row.getColumnIndex("position"));
            globalId = row.getString(row.getColumnIndex("global_id"));
        }
        if (row != null) row.close();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
