package com.brilevio.paperback;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.brilevio.paperback.PaperbackContract.AttachmentContract;
import com.brilevio.paperback.PaperbackContract.FolderContract;
import com.brilevio.paperback.PaperbackContract.NoteContract;
import com.brilevio.paperback.PaperbackContract.TodoContract;

import com.google.android.gms.common.util.DefaultClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Every operation goes through the static dbHelper, so onCreate or initDatabase must have run
 * before any call; a later initDatabase switches all instances to another database file.
 */
public class NoteProvider extends ContentProvider {
    // Database
    private static final UriMatcher uriMatcher;
    /**
     * Projection maps for SQLiteQueryBuilder, one per table, each mapping a column name to itself;
     * with a map set, a null projection selects every mapped column, and a projection may only
     * name columns listed here.
     */
    private static final HashMap<String, String> folderColumns;
    private static final HashMap<String, String> noteColumns;
    private static final HashMap<String, String> todoColumns;
    private static final HashMap<String, String> attachmentColumns;
    /**
     * Static, so it is shared by every provider instance in the process; onCreate and initDatabase
     * each overwrite it with a new helper.
     */
    private static NoteDatabaseHelper dbHelper;

    /**
     * Stamps values with a new version unless the caller passed the no_version_inc marker key,
     * then updates the whole Attachments table, one row by _id, or every row of one note. Example:
     * if the highest attachment version is 41, each updated row gets version 42. values is changed
     * in place, so the caller's object afterwards holds the added version or has lost the marker.
     */
    private int updateAttachments(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The maximum is taken over the whole table, not only the rows being updated, so versions
        // keep rising across all attachments.
        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Attachments", null);

        // no_version_inc is a control key, not a column; it is removed before db.update, which
        // would otherwise try to write it to a column that does not exist.
        if(!values.containsKey("no_version_inc"))
        {
            values.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        }
        else
        {
            values.remove("no_version_inc");
        }

        // The cursor is closed on both branches, including when the marker means its value goes
        // unused.
        maxVersion.close();

        int count;
        switch (uriMatcher.match(uri))
        {
            case 18: // attachments
                count = db.update("Attachments", values, where, whereArgs);
                break;

            // The path id is ANDed in front of the caller's selection, which is wrapped in
            // parentheses so an OR inside it cannot widen the match beyond this row; example: id 7
            // with where "type=?" gives "_id=7 AND (type=?)", and whereArgs still bind the
            // caller's placeholders.
            case 19: // attachments/#
                where = "_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");

                count = db.update("Attachments", values, where, whereArgs);

                break;
            // Filters on note_id rather than _id, so every attachment of the note in the path is
            // updated.
            case 20: // attachments/note/#
                where = "note_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");

                count = db.update("Attachments", values, where, whereArgs);

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * Collects the ids of the affected folders, removes or marks their notes through delete(),
     * then removes or marks the folder rows. For folders/# the id comes from the path; for folders
     * every row matching the caller's selection is listed first, because the notes have to be
     * handled while the folder rows still match. With markForDeletion the folders get deleted=1
     * through update(), which also gives them new versions.
     */
    private int deleteFolders(Uri uri, String where, String[] whereArgs, boolean markForDeletion)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ArrayList<Integer> folderIds = new ArrayList<>();

        switch (uriMatcher.match(uri))
        {
            case 2: // folders/#
            case 26: // mark/folders/#
                // parseId returns a long; it is narrowed to int to match the ids read from cursors
                // in the other branch.
                folderIds.add((int)ContentUris.parseId(uri));
                where = "_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 1: // folders
            case 25: // mark/folders
                // Find all the folders matching the selection
                Cursor c = db.query("Folders", new String[] {"_id"},
                        where, whereArgs, null, null, null);

                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // runs zero times and no notes are touched.
                c.moveToFirst();
                while(!c.isAfterLast())
                {
                    folderIds.add(c.getInt(0));
                    c.moveToNext();
                }
                c.close();
                break;
        }

        for(int id : folderIds)
        {
            delete(ContentUris.withAppendedId(markForDeletion ? NoteContract.MARK_ALL_NOTES_FOLDER_URI : NoteContract.ALL_NOTES_FOLDER_URI, id), null, null);
        }

        // Marking goes through update() on the folders URI rather than db.update, so updateFolder
        // assigns a fresh version and the marked rows show up in new/folders/# results.
        if(markForDeletion)
        {
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);
            return update(FolderContract.FOLDERS_URI, cv, where, whereArgs);
        }
        else
        {
            // A hard delete returns only the count of folder rows removed; the notes deleted above
            // are not included.
            return db.delete("Folders", where, whereArgs);
        }
    }

    private int deleteNotes(Uri uri, String where, String[] whereArgs, boolean markForDeletion)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c;
        ArrayList<Integer> noteIds = new ArrayList<Integer>();

        switch (uriMatcher.match(uri))
        {
            case 13: // all/notes/folder/#
            case 27: // mark/all/notes/folder/#
                // The id list is built from the folder id alone; the caller's selection is added
                // to where afterwards and narrows only the final delete or mark.
                c = db.query("Notes", new String[] {"_id"},
                        "folder_id = ?",
                        new String[] { String.valueOf(ContentUris.parseId(uri))},
                        null, null, null);
                // An empty folder yields an empty list, so no child deletes run, and the final
                // statement then matches nothing.
                c.moveToFirst();
                while(!c.isAfterLast())
                {
                    noteIds.add(c.getInt(0));
                    c.moveToNext();
                }
                c.close();

                where = "folder_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
            case 8: // notes/#
            case 28: // mark/notes/#
                // The note itself and its subnotes
                where = "(_id=" + ContentUris.parseId(uri) + " OR "
                        + "parent_id=" + ContentUris.parseId(uri) + ")"
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                // Example: for notes/12 with no selection, where becomes "(_id=12 OR
                // parent_id=12)", so note 12 and its direct subnotes are listed, and the same
                // where is reused for the final delete or mark.
                c = db.query("Notes", new String[] {"_id"},
                        where, whereArgs, null, null, null);
                c.moveToFirst();
                while(!c.isAfterLast())
                {
                    noteIds.add(c.getInt(0));
                    c.moveToNext();
                }
                c.close();
                break;
        }
        for(int id : noteIds)
        {
            delete(ContentUris.withAppendedId(markForDeletion ? AttachmentContract.MARK_ATTACHMENTS_NOTE_URI : AttachmentContract.ATTACHMENTS_NOTE_URI, id), null, null);
            delete(ContentUris.withAppendedId(markForDeletion ? TodoContract.MARK_TODO_NOTE_URI : TodoContract.TODO_NOTE_URI, id), null, null);
        }

        // Marked notes go through update() on the notes URI so updateNote gives them a fresh
        // version.
        if(markForDeletion)
        {
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);
            return update(NoteContract.NOTES_URI, cv, where, whereArgs);
        }
        else
        {
            return db.delete("Notes", where, whereArgs);
        }
    }

    /**
     * Inserts one attachment, working on a copy so the caller's ContentValues stays as passed.
     * note_id and filename are required and SQLException is thrown without them; created, position
     * and global_id get defaults when absent, and version is always set from the table maximum.
     * Returns the attachments URI with the new row id appended.
     */
    private Uri insertAttachment(Uri uri, ContentValues values)
    {
        // Make sure that the passed in ContentValues is not null
        // and that it's mutable
        ContentValues cv = (values != null)? new ContentValues(values) : new ContentValues();


        // Check to see if the attachment has a note id, if not throw an exception
        if(!cv.containsKey("note_id"))
        {
            throw new SQLException("Failed to insert row, note ID is needed " + uri);
        }

        // Check to see if the attachment has a filename, if not throw an exception
        if(!cv.containsKey("filename"))
        {
            throw new SQLException("Failed to insert row, filename is needed " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Find the last attachment position for this note if it does not exist
        double pos = 100;
        // The new attachment goes 100 past the highest position among this note's attachments;
        // example: existing positions 100.0 and 200.0 give 300.0.
        Cursor c = db.rawQuery("SELECT MAX(position) as maxPos FROM Attachments WHERE note_id = "
                + cv.getAsInteger("note_id"), null);
        if (c.moveToFirst() && !c.isAfterLast())
        {
            pos = 100 + c.getDouble(0);
        }
        c.close();

        // Any version in values is overwritten; inserts always take one past the table-wide
        // maximum, whatever note the attachment belongs to.
        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Attachments", null);
        cv.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        maxVersion.close();

        // created is the DefaultClock time in milliseconds; a value supplied by the caller is
        // kept.
        if (!cv.containsKey("created"))
        {
            // Set the created time
            cv.put("created", DefaultClock.getInstance().currentTimeMillis());
        }

        // A caller-supplied position wins over the computed one, which is still queried
        // beforehand.
        if (!cv.containsKey("position"))
        {
            // Set the position for the new attachment
            cv.put("position", pos);
        }

        // A row without a global_id gets a fresh random one; one the caller supplies is kept.
        if (TextUtils.isEmpty(cv.getAsString("global_id")))
            cv.put("global_id", UUID.randomUUID().toString());

        // No nullColumnHack is needed because cv always holds at least note_id, filename and the
        // defaults set above.
        long rowId = db.insert("Attachments", null, cv);

        // If the insert succeeded, the row ID exists.
        if(rowId > 0)
        {
            // The result is built on the attachments collection URI, not on the uri passed in.
            return ContentUris.withAppendedId(AttachmentContract.ATTACHMENTS_URI, rowId);
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throw an exception.
        throw new SQLException("Failed to insert row into " + uri);

    }

    /**
     * Follows the same version rule as updateAttachments, including removal of the no_version_inc
     * marker from the caller's values. Only folders and folders/# are accepted; folders applies
     * the caller's selection unchanged, so an empty selection updates every folder row.
     */
    private int updateFolder(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Folders", null);

        if(!values.containsKey("no_version_inc"))
        {
            values.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        }
        else
        {
            values.remove("no_version_inc");
        }

        maxVersion.close();

        int count;
        switch (uriMatcher.match(uri))
        {
            case 1: // folders
                count = db.update("Folders", values, where, whereArgs);
                break;
            // Example: folders/3 with where "pin=?" updates rows matching "_id=3 AND (pin=?)".
            case 2: // folders/#
                where = "_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = db.update("Folders", values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * Inserts a folder after all existing folders, working on a copy of values. name is required;
     * position and global_id are filled in when absent, and version always becomes one past the
     * highest folder version.
     */
    private Uri insertFolder(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Find the last folder position if it does not exist
        double pos = 100;
        // Folder positions form one sequence over the whole table; example: a highest position of
        // 500.0 gives 600.0 to the new folder.
        Cursor c = db.rawQuery("SELECT MAX(position) as maxPos FROM Folders", null);
        if(c.moveToFirst() && !c.isAfterLast())
        {
            pos = 100 + c.getDouble(0);
        }
        c.close();

        // Make sure that the passed in ContentValues is not null
        // and that it's mutable
        ContentValues cv = (values != null)? new ContentValues(values) : new ContentValues();

        // A version in the caller's values is replaced, never kept.
        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Folders", null);
        cv.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        maxVersion.close();

        // The check comes after the two read queries, so a missing name fails before anything is
        // written.
        if(!cv.containsKey("name")) {
            throw new SQLException("Failed to insert row, folder name is needed " + uri);
        }

        // Set the position for the new folder
        if(!cv.containsKey("position"))
        {
            cv.put("position", pos);
        }

        // Same global_id rule as attachments: an empty or missing value is replaced by a random
        // UUID string, a non-empty one is kept.
        if (TextUtils.isEmpty(cv.getAsString("global_id")))
            cv.put("global_id", UUID.randomUUID().toString());

        // name is the nullColumnHack column; since name is required above, cv is never empty here
        // anyway.
        long rowId = db.insert("Folders", "name", cv);

        // If the insert succeeded, the row ID exists.
        if(rowId > 0)
        {
            return ContentUris.withAppendedId(FolderContract.FOLDERS_URI, rowId);
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throw an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Same version and marker handling as the other update helpers, for the notes table; notes
     * applies the caller's selection to the whole table, and notes/# limits it to one _id.
     */
    private int updateNote(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Notes", null);

        if(!values.containsKey("no_version_inc"))
        {
            // Updating one note still reads the maximum over all notes, so a note's version jumps
            // past every other note's version.
            values.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        }
        else
        {
            values.remove("no_version_inc");
        }

        maxVersion.close();

        int count;
        switch (uriMatcher.match(uri))
        {
            case 5: // notes
                count = db.update("Notes", values, where, whereArgs);
                break;
            // The id from the path is ANDed ahead of the parenthesised caller selection, as in the
            // other single-row routes.
            case 8: // notes/#
                where = "_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = db.update("Notes", values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    private Uri insertNote(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Note timestamps use the system clock, while attachments and the folder query use DefaultClock.
        // Created and modified both default to the same instant.
        Long now = System.currentTimeMillis();

        // Both timestamps are filled independently, so a caller may supply created and let
        // modified default, or the other way round.
        if(!values.containsKey("created")) {
            values.put("created", now);
        }

        if(!values.containsKey("modified")) {
            values.put("modified", now);
        }

        // The required-key checks come after the timestamps are added, so when they throw, values
        // already carries created and modified.
        if(!values.containsKey("name")) {
            throw new SQLException("Failed to insert row, note name is needed " + uri);
        }

        if(!values.containsKey("folder_id")) {
            throw new SQLException("Failed to insert row, folder ID is needed " + uri);
        }

        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Notes", null);
        // Example: with 41 as the highest note version, the new note gets 42, overwriting any
        // version the caller passed.
        values.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        maxVersion.close();

        // A note without a global_id receives a new random one; one passed in is kept.
        if (TextUtils.isEmpty(values.getAsString("global_id")))
            values.put("global_id", UUID.randomUUID().toString());

        // name is the nullColumnHack column, which the check above guarantees is present.
        long rowId = db.insert("Notes", "name", values);

        // If the insert succeeded, the row ID exists.
        if(rowId > 0)
        {
            // The result URI uses the notes collection URI plus the new row id.
            return ContentUris.withAppendedId(NoteContract.NOTES_URI, rowId);
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throw an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }


    private int updateTodo(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Todo", null);

        if(!values.containsKey("no_version_inc"))
        {
            values.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        }
        else
        {
            values.remove("no_version_inc");
        }

        maxVersion.close();

        int count;
        switch (uriMatcher.match(uri))
        {
            case 16: // todo/#
                where = "_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");

                count = db.update("Todo", values, where, whereArgs);
                break;

            case 17: // todo/note/#
                where = "parent_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");

                count = db.update("Todo", values, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    private Uri insertTodo(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Long now = System.currentTimeMillis();

        if(!values.containsKey("created"))
        {
            values.put("created", now);
        }

        if(!values.containsKey("modified"))
        {
            values.put("modified", now);
        }

        if(!values.containsKey("position"))
        {
            // Set the position for the new todo item
            double pos = 100;
            Cursor c = db.rawQuery("SELECT MAX(position) as maxPos FROM Todo WHERE parent_id = "
                    + ContentUris.parseId(uri), null);
            if(c.moveToFirst() && !c.isAfterLast())
            {
                pos = 100 + c.getDouble(0);
            }
            c.close();
            values.put("position", pos);
        }

        Cursor maxVersion = db.rawQuery("SELECT MAX(version) as maxVersion FROM Todo", null);
        values.put("version", (maxVersion.moveToFirst() && !maxVersion.isAfterLast()) ? maxVersion.getInt(0) + 1 : 1);
        maxVersion.close();

        // A new item starts with state 0 unless the caller sets one.
        if(!values.containsKey("state"))
        {
            values.put("state", 0);
        }

        if (TextUtils.isEmpty(values.getAsString("global_id")))
            values.put("global_id", UUID.randomUUID().toString());

        // _id is the nullColumnHack column; values is never empty at this point because of the
        // defaults added above.
        long rowId = db.insert("Todo", "_id", values);

        // If the insert succeeded, the row ID exists.
        if(rowId > 0)
        {
            return ContentUris.withAppendedId(TodoContract.TODO_URI, rowId);
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throw an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Replaces the shared helper with one whose file name is databaseName followed by
     * ".paperback.db", or just "paperback.db" for an empty or null name; example: "user1" opens
     * "user1.paperback.db". Because dbHelper is static, every provider instance uses the new file
     * from then on.
     */
    public static void initDatabase(String databaseName)
    {
        dbHelper = new NoteDatabaseHelper(Paperback.getInstance(),
                databaseName);
    }

    /**
     * Deletes item(s) specified by the Uri
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv;
        Uri baseUri;
        int count;

        switch (uriMatcher.match(uri))
        {
            case 1: // folders
            case 2: // folders/#
                count = deleteFolders(uri, where, whereArgs, false);
                break;
            case 25: // mark/folders
            case 26: // mark/folders/#
                count = deleteFolders(uri, where, whereArgs, true);
                break;
            case 42: // clean/folders
                // The "clean" routes hard-delete only rows that are already marked deleted, and
                // they ignore any selection. The row holding the table's highest version stays, so
                // new versions keep counting up from the last synced counter.
                count = db.delete("Folders", "deleted= 1 AND version < (SELECT MAX(version) FROM Folders)", null);
                break;

            // The notes collection itself has no delete route and throws; only one note or one
            // folder's notes can be deleted.
            case 8: // notes/#
                count = deleteNotes(uri, where, whereArgs, false);
                break;
            case 13: // all/notes/folder/#
                count = deleteNotes(uri, where, whereArgs, false);
                break;
            case 27: // mark/all/notes/folder/#
            case 28: // mark/notes/#
                count = deleteNotes(uri, where, whereArgs, true);
                break;
            case 43: // clean/notes
                count = db.delete("Notes", "deleted= 1 AND version < (SELECT MAX(version) FROM Notes)", null);
                break;

            case 16: // todo/#
                count = db.delete("Todo", "_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case 17: // todo/note/#
                count = db.delete("Todo", "parent_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case 32: // mark/todo/#
                cv = new ContentValues();
                cv.put("deleted", 1);
                baseUri = TodoContract.TODO_URI;
                return update(ContentUris.withAppendedId(baseUri, ContentUris.parseId(uri)),
                        cv, where, whereArgs);
            case 33: // mark/todo/note/#
                cv = new ContentValues();
                cv.put("deleted", 1);
                baseUri = TodoContract.TODO_NOTE_URI;
                return update(ContentUris.withAppendedId(baseUri, ContentUris.parseId(uri)),
                        cv, where, whereArgs);
            case 45: // clean/todo
                count = db.delete("Todo", "deleted= 1 AND version < (SELECT MAX(version) FROM Todo)", null);
                break;

            // Applies the caller's selection to the whole Attachments table; an empty selection
            // removes every attachment.
            case 18: // attachments
                count = db.delete("Attachments", where, whereArgs);
                break;
            case 19: // attachments/#
                where = "_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                count = db.delete("Attachments", where, whereArgs);
                break;
            case 31: // mark/attachments/#
                cv = new ContentValues();
                cv.put("deleted", 1);
                baseUri = AttachmentContract.ATTACHMENTS_URI;
                return update(ContentUris.withAppendedId(baseUri, ContentUris.parseId(uri)),
                        cv, where, whereArgs);
            // Removes every attachment of the note in the path; this is the route deleteNotes
            // reaches for hard deletes.
            case 20: // attachments/note/#
                where = "note_id=" + ContentUris.parseId(uri)
                        + (!TextUtils.isEmpty(where) ? " AND(" + where + ")" : "");
                count = db.delete("Attachments", where, whereArgs);

                break;
            case 29: // mark/attachments/note/#
                cv = new ContentValues();
                cv.put("deleted", 1);
                baseUri = AttachmentContract.ATTACHMENTS_NOTE_URI;
                return update(ContentUris.withAppendedId(baseUri, ContentUris.parseId(uri)),
                        cv, where, whereArgs);
            // mark/attachments applies the caller's selection to the whole table through the
            // attachments update route.
            case 30: // mark/attachments
                cv = new ContentValues();
                cv.put("deleted", 1);
                baseUri = AttachmentContract.ATTACHMENTS_URI;
                return update(baseUri, cv, where, whereArgs);
            // Same purge rule as the other clean routes: only marked rows below the table's
            // highest version go.
            case 44: // clean/attachments
                count = db.delete("Attachments", "deleted= 1 AND version < (SELECT MAX(version) FROM Attachments)", null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * Returns the content-provider-style MIME types for the various types accepted by database
     */
    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
            case 8: // notes/#
                return NoteContract.CONTENT_ITEM_TYPE;

            case 2: // folders/#
                return FolderContract.CONTENT_ITEM_TYPE;

            case 1: // folders
            case 4:
                return FolderContract.CONTENT_TYPE;

            case 19: // attachments/#
                return AttachmentContract.CONTENT_ITEM_TYPE;

            case 20: // attachments/note/#
                return AttachmentContract.CONTENT_TYPE;

            case 18: // attachments
                return AttachmentContract.CONTENT_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Adds new item to the database
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        switch (uriMatcher.match(uri))
        {
            case 17: // todo/note/#
                return insertTodo(uri, values);

            case 18: // attachments
                return insertAttachment(uri, values);

            case 5: // notes
                return insertNote(uri, values);

            case 1: // folders
                return insertFolder(uri, values);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Initializes the content provider when it is created
     */
    @Override
    public boolean onCreate()
    {
        // Opens the database named after the value getCurrentUser() returns; SQLiteOpenHelper does
        // not open the file until the first getWritableDatabase call. Returning true reports that
        // the provider started.
        dbHelper = new NoteDatabaseHelper(getContext(), Paperback.getCurrentUser());

        return true;
    }

    /**
     * Returns a cursor to the entry specified by the Uri
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Each route either configures the SQLiteQueryBuilder, setting runRawQuery to false, or
        // builds one SQL string for rawQuery. Builder routes combine their appendWhere text with
        // the caller's selection and default the order to position ASC; raw routes ignore
        // projection and sortOrder and pass selectionArgs as bind arguments.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Taken once, so every place the folders query needs the current time uses the same
        // instant and all weights are computed against it.
        String currentTime = String.valueOf(DefaultClock.getInstance().currentTimeMillis());
        String query = null;
        boolean runRawQuery = true;

        switch (uriMatcher.match(uri))
        {
            // TABLE SPECIFIC QUERIES

            case 5: // notes
                qb.setTables("Notes");
                qb.setProjectionMap(noteColumns);
                // notes hides rows marked deleted; notes/# below applies no such filter, so a
                // marked note can still be read by its id.
                qb.appendWhere("deleted=0");
                runRawQuery = false;
                break;

            case 8: // notes/#
                qb.setTables("Notes");
                qb.setProjectionMap(noteColumns);
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                runRawQuery = false;
                break;

            case 9: // notes/folder/#
                qb.setTables("Notes");
                qb.setProjectionMap(noteColumns);
                qb.appendWhere("folder_id=" + ContentUris.parseId(uri));
                // Top-level notes only: parent_id 0 and NULL both mean the note has no parent.
                qb.appendWhere(" AND (parent_id = 0 OR parent_id IS NULL)");
                qb.appendWhere(" AND deleted=0");
                runRawQuery = false;

                if (sortOrder == null)
                {
                    sortOrder = "position ASC";
                }

                break;

            // Unlike notes/folder/#, subnotes are included and no default order is set here, so
            // the position ASC fallback applies.
            case 13: // all/notes/folder/#
                qb.setTables("Notes");
                qb.setProjectionMap(noteColumns);
                qb.appendWhere("folder_id=" + ContentUris.parseId(uri));
                qb.appendWhere(" AND deleted=0");
                runRawQuery = false;
                break;

            case 10: // subnotes/note/#
                qb.setTables("Notes");
                qb.setProjectionMap(noteColumns);
                // Lists the direct children of the note in the path, skipping marked ones.
                qb.appendWhere("parent_id=" + ContentUris.parseId(uri));
                qb.appendWhere(" AND deleted=0");
                runRawQuery = false;

                if (sortOrder == null)
                {
                    sortOrder = "position ASC";
                }

                break;

            // Preview rows for the folder's top-level notes: subquery A counts each note's
            // non-deleted attachments and picks the highest attachment _id, and the second join
            // pulls that attachment's file name and on_cloud value. Notes without attachments come
            // back with NULLs in those columns from the LEFT JOINs.
            case 6: // preview/notes/folder/#
                query = String.format("SELECT N._id, N.name, N.description, N.modifications, N.folder_id, N.parent_id, N.position, N.created, N.modified, N.icon, N.todo, N.reminder, N.repeat, N.global_id, N.version, N.alternative, N.remote, N.deleted, A.attach_id, A.attachcount, AA.fileName, AA.on_cloud FROM Notes N LEFT JOIN (SELECT MAX(_id) attach_id, COUNT(fileName) attachcount, note_id FROM Attachments WHERE deleted = 0 GROUP BY (note_id)) A ON N._id = A.note_Id LEFT JOIN Attachments AA ON AA._id = A.attach_id WHERE N.folder_id = %s AND (N.parent_id = 0 or N.parent_id is null) AND N.deleted = 0 ORDER BY N.position",
                        ContentUris.parseId(uri));
                break;

            // The same preview columns for the direct subnotes of one note, ordered by position.
            case 7: // preview/subnotes/note/#
                query = String.format("SELECT N._id, N.name, N.description, N.modifications, N.folder_id, N.parent_id, N.position, N.created, N.modified, N.icon, N.todo, N.reminder, N.repeat, N.global_id, N.version, N.alternative, N.remote, N.deleted, A.attach_id, A.attachcount, AA.fileName, AA.on_cloud FROM Notes N LEFT JOIN (SELECT MAX(_id) attach_id, COUNT(fileName) attachcount, note_id FROM Attachments WHERE deleted = 0 GROUP BY (note_id)) A ON N._id = A.note_Id LEFT JOIN Attachments AA ON AA._id = A.attach_id WHERE N.parent_id = %s AND N.deleted = 0 ORDER BY N.position",
                        ContentUris.parseId(uri));
                break;

            // selection is pasted into the WHERE, so it must be valid SQL over the aliases N, F, A
            // and AA, and its ? placeholders bind to selectionArgs through rawQuery; a null
            // selection produces WHERE (null), which matches no rows. Results are newest-modified
            // first and add F.pin from the note's folder.
            case 11: // preview/notes
                query = "SELECT N._id, N.name, N.description, N.modifications, N.folder_id, N.parent_id, N.position, N.created, N.modified, N.icon, N.todo, N.reminder, N.repeat, N.global_id, N.version, N.alternative, N.remote, N.deleted, A.attach_id, A.attachcount, AA.fileName, AA.on_cloud, F.pin FROM Notes N LEFT JOIN Folders F ON F._id = N.folder_id LEFT JOIN (SELECT MAX(_id) attach_id, COUNT(fileName) attachcount, note_id FROM Attachments WHERE deleted = 0 GROUP BY (note_id)) A ON N._id = A.note_Id LEFT JOIN Attachments AA ON AA._id = A.attach_id WHERE ("
                        + selection + ") AND N.deleted = 0 ORDER BY N.modified DESC";
                break;

            // Single-note preview; unlike the other previews it does not exclude a note marked
            // deleted, and the caller's selection is optional.
            case 12: // preview/notes/#
                // As in the other previews, the count and file name leave out deleted attachments.
                query = "SELECT N._id, N.name, N.description, N.modifications, N.folder_id, N.parent_id, N.position, N.created, N.modified, N.icon, N.todo, N.reminder, N.repeat, N.global_id, N.version, N.alternative, N.remote, N.deleted, A.attach_id, A.attachcount, AA.fileName, AA.on_cloud, F.pin FROM Notes N LEFT JOIN Folders F ON F._id = N.folder_id LEFT JOIN (SELECT MAX(_id) attach_id, COUNT(fileName) attachcount, note_id FROM Attachments WHERE deleted = 0 GROUP BY (note_id)) A ON N._id = A.note_Id LEFT JOIN Attachments AA ON AA._id = A.attach_id WHERE N._id = "
                        + ContentUris.parseId(uri)
                        + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")")
                        + " ORDER BY N.modified DESC";
                break;

            // Up to four top-level, non-deleted notes per non-deleted folder, each row giving the
            // folder id, note name and note id, ordered by folder position and then note position.
            case 14: // notes/top
                query = "SELECT f._id, n.name, n._id as note_id FROM Folders f LEFT JOIN Notes n ON n.folder_id = f._id WHERE n._id IN (SELECT nn._id FROM Notes nn WHERE f._id = nn.folder_id AND nn.deleted = 0 AND (nn.parent_id = 0 or nn.parent_id is null) ORDER BY nn.position ASC LIMIT 4) AND f.deleted = 0 ORDER BY f.position ASC, n.position ASC";
                break;

            case 15: // todo
                qb.setTables("Todo");
                qb.setProjectionMap(todoColumns);
                qb.appendWhere("deleted=0");
                runRawQuery = false;
                break;

            case 16: // todo/#
                qb.setTables("Todo");
                qb.setProjectionMap(todoColumns);
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                runRawQuery = false;
                break;

            case 17: // todo/note/#
                qb.setTables("Todo");
                qb.setProjectionMap(todoColumns);
                // Items of one note, skipping marked ones, in position order unless the caller
                // sets another order.
                qb.appendWhere("parent_id=" + ContentUris.parseId(uri));
                qb.appendWhere(" AND deleted=0");
                runRawQuery = false;
                if(sortOrder == null)
                {
                    sortOrder = "position ASC";
                }
                break;

            // Weight is modifications divided by hours since the last modification: 6
            // modifications on a note modified 3 hours (10800000 ms) ago give 6/3 = 2. Notes whose
            // weight equals their folder's maximum are joined in, and GROUP BY ff._id keeps one
            // row per folder; folders with no eligible note come back with NULL frequent and
            // frequent_id.
            case 1: // folders
                // Folders together with the most frequently modified top-level note of each
                query = "select ff._id, ff.name, ff.position, ff.color, ff.pin, ff.global_id, ff.version, ff.modified, ff.created, ff.alternative, ff.remote, ff.deleted, aa.name frequent, aa._id frequent_id from folders ff left join (select a.name, a.parent_id, a._id, b.folder_id, b.weight, modifications/(("
                        + currentTime
                        + " - modified)/3600000.0) from notes a inner join (select folder_id, max(modifications/(("
                        + currentTime
                        + " - modified)/3600000.0)) weight from Notes where (parent_id = 0 or parent_id is null) and deleted = 0 group by folder_id) b on modifications/(("
                        + currentTime
                        + " - modified)/3600000.0) = b.weight and a.folder_id = b.folder_id) aa on ff._id = aa.folder_id where ff.deleted = 0 group by ff._id order by ff.position asc";
                break;

            case 2: // folders/#
                qb.setTables("Folders");
                qb.setProjectionMap(folderColumns);
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                runRawQuery = false;
                break;

            // Returns one row with the number of folders not marked deleted.
            case 3: // count/folders
                query = "SELECT COUNT(*) FROM Folders WHERE deleted = 0";
                break;

            case 18: // attachments
                qb.setTables("Attachments");
                qb.setProjectionMap(attachmentColumns);
                qb.appendWhere("deleted=0");
                runRawQuery = false;
                break;

            case 19: // attachments/#
                qb.setTables("Attachments");
                qb.setProjectionMap(attachmentColumns);
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                runRawQuery = false;
                break;

            case 20: // attachments/note/#
                qb.setTables("Attachments");
                qb.setProjectionMap(attachmentColumns);
                qb.appendWhere("note_id=" + ContentUris.parseId(uri));
                qb.appendWhere(" AND deleted=0");
                runRawQuery = false;
                if (sortOrder == null)
                {
                    sortOrder = "position ASC";
                }
                break;

            // VERSION SPECIFIC QUERIES

            case 21: // sync/folders
                // The sync routes each return one row holding the highest version among rows whose
                // alternative is NULL or empty; an empty table gives NULL.
                query = "SELECT MAX(version) FROM Folders WHERE alternative IS NULL OR alternative = ''";
                break;

            case 22: // sync/notes
                query = "SELECT MAX(version) FROM Notes WHERE alternative IS NULL OR alternative = ''";
                break;

            case 23: // sync/todo
                query = "SELECT MAX(version) FROM Todo WHERE alternative IS NULL OR alternative = ''";
                break;

            case 24: // sync/attachments
                query = "SELECT MAX(version) FROM Attachments WHERE alternative IS NULL OR alternative = ''";
                break;

            // Rows with a version above the number in the path and a NULL or empty alternative;
            // deleted rows are not filtered out, so marked deletions come back too. Example:
            // new/folders/42 returns folders with version 43 and up.
            case 34: // new/folders/#
                qb.setTables("Folders");
                qb.setProjectionMap(folderColumns);
                qb.appendWhere("version"
                        + ">" + ContentUris.parseId(uri) + " AND (" + "alternative"
                        + " IS NULL OR " + "alternative" + " = '')");
                runRawQuery = false;
                break;

            // Same version filter for notes; subnotes and marked notes are included.
            case 35: // new/notes/#
                qb.setTables("Notes");
                qb.setProjectionMap(noteColumns);
                qb.appendWhere("version"
                        + ">" + ContentUris.parseId(uri) + " AND (" + "alternative"
                        + " IS NULL OR " + "alternative" + " = '')");
                runRawQuery = false;
                break;

            case 36: // new/todo/#
                qb.setTables("Todo");
                qb.setProjectionMap(todoColumns);
                qb.appendWhere("version"
                        + ">" + ContentUris.parseId(uri) + " AND (" + "alternative"
                        + " IS NULL OR " + "alternative" + " = '')");
                runRawQuery = false;
                break;

            case 37: // new/attachments/#
                qb.setTables("Attachments");
                qb.setProjectionMap(attachmentColumns);
                qb.appendWhere("version"
                        + ">" + ContentUris.parseId(uri) + " AND (" + "alternative"
                        + " IS NULL OR " + "alternative" + " = '')");
                runRawQuery = false;
                break;

            // The full routes return every row of the table, including rows marked deleted and
            // rows with an alternative set, in position order unless the caller sets another.
            case 38: // full/folders
                qb.setTables("Folders");
                qb.setProjectionMap(folderColumns);
                runRawQuery = false;
                break;

            case 39: // full/notes
                qb.setTables("Notes");
                qb.setProjectionMap(noteColumns);
                runRawQuery = false;
                break;

            case 40: // full/attachments
                qb.setTables("Attachments");
                qb.setProjectionMap(attachmentColumns);
                runRawQuery = false;
                break;

            case 41: // full/todo
                qb.setTables("Todo");
                qb.setProjectionMap(todoColumns);
                runRawQuery = false;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Queries also open the writable database, so a first query may create or upgrade the
        // schema.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c;

        if (runRawQuery)
        {
            c = db.rawQuery(query, selectionArgs);
        }
        else
        {
            // Covers every builder route whose sortOrder is still null or empty, including those
            // that never set a default above.
            if (sortOrder == null || sortOrder.equals(""))
            {
                sortOrder = "position ASC";
            }

            // SQLiteQueryBuilder ANDs the appended where text with the caller's selection, so a
            // selection can narrow but not widen the route's filter.
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        return c;
    }

    /**
     * Updates an item specified by the Uri
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        switch (uriMatcher.match(uri))
        {
            case 16: // todo/#
                return updateTodo(uri, values, where, whereArgs);

            case 17: // todo/note/#
                return updateTodo(uri, values, where, whereArgs);

            case 18: // attachments
                return updateAttachments(uri, values, where, whereArgs);

            case 19: // attachments/#
                return updateAttachments(uri, values, where, whereArgs);

            case 20: // attachments/note/#
                return updateAttachments(uri, values, where, whereArgs);

            case 5: // notes
                return updateNote(uri, values, where, whereArgs);

            case 8: // notes/#
                return updateNote(uri, values, where, whereArgs);

            case 2: // folders/#
                return updateFolder(uri, values, where, whereArgs);

            case 1: // folders
                return updateFolder(uri, values, where, whereArgs);
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Internal helper class for managing the database back-end
     */
    private static class NoteDatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Raising this makes SQLiteOpenHelper run onUpgrade on existing files, while new files go
         * through onCreate, which must therefore always build the newest schema directly.
         */
        private static final int DATABASE_VERSION = 3;

        public NoteDatabaseHelper(Context context, String username)
        {
            // The file name is the username plus a dot in front of "paperback.db", or just
            // "paperback.db" when username is empty or null, so each user gets a separate file.
            super(context,
                    ((!TextUtils.isEmpty(username)) ? username + "." : "") + "paperback.db",
                    null,
                    DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // onCreate builds the full version-3 schema at once, with the sync columns and
            // on_cloud already present, so onUpgrade never runs on a newly created file.
            db.execSQL("CREATE TABLE Folders (_id INTEGER PRIMARY KEY,global_id TEXT,name TEXT,position REAL,created INTEGER,modified INTEGER,color INTEGER,pin TEXT,version INTEGER DEFAULT 1,deleted INTEGER DEFAULT 0,alternative TEXT,remote INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE Notes (_id INTEGER PRIMARY KEY,global_id TEXT,name TEXT,description TEXT,folder_id INTEGER,parent_id INTEGER,position REAL,created INTEGER,modified INTEGER,modifications INTEGER,icon INTEGER,todo INTEGER,reminder INTEGER,repeat TEXT,version INTEGER DEFAULT 1,deleted INTEGER DEFAULT 0,alternative TEXT,remote INTEGER DEFAULT 0, FOREIGN KEY (parent_id) REFERENCES Notes (_id ) ON DELETE CASCADE, FOREIGN KEY (folder_id) REFERENCES Folders (_id ) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE Todo (_id INTEGER PRIMARY KEY,global_id TEXT,description TEXT,parent_id INTEGER,position REAL,created INTEGER,modified INTEGER,state INTEGER,version INTEGER DEFAULT 1,deleted INTEGER DEFAULT 0,alternative TEXT,remote INTEGER DEFAULT 0, FOREIGN KEY (parent_id) REFERENCES Notes (_id ) ON DELETE CASCADE);");
            db.execSQL("CREATE TABLE Attachments (_id INTEGER PRIMARY KEY,global_id TEXT,note_id INTEGER,position REAL,filename TEXT,thumbnail TEXT,type TEXT,created INTEGER,version INTEGER DEFAULT 1,deleted INTEGER DEFAULT 0,alternative TEXT,remote INTEGER DEFAULT 0,on_cloud TEXT, FOREIGN KEY (note_id) REFERENCES Notes (_id)  ON DELETE CASCADE);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The steps are separate ifs, not else-ifs, so a version-1 database receives both the
            // sync columns and on_cloud in one upgrade.
            if(oldVersion < 2)
            {
                // Existing rows pick up version 1 and deleted 0 from the column defaults, while
                // global_id and alternative stay NULL.
                db.execSQL("ALTER TABLE Folders ADD COLUMN version INTEGER DEFAULT 1;");
                db.execSQL("ALTER TABLE Folders ADD COLUMN deleted INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Folders ADD COLUMN global_id TEXT;");
                db.execSQL("ALTER TABLE Folders ADD COLUMN remote INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Folders ADD COLUMN alternative TEXT;");

                db.execSQL("ALTER TABLE Notes ADD COLUMN version INTEGER DEFAULT 1;");
                db.execSQL("ALTER TABLE Notes ADD COLUMN deleted INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Notes ADD COLUMN global_id TEXT;");
                db.execSQL("ALTER TABLE Notes ADD COLUMN remote INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Notes ADD COLUMN alternative TEXT;");

                db.execSQL("ALTER TABLE Attachments ADD COLUMN version INTEGER DEFAULT 1;");
                db.execSQL("ALTER TABLE Attachments ADD COLUMN deleted INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Attachments ADD COLUMN global_id TEXT;");
                db.execSQL("ALTER TABLE Attachments ADD COLUMN remote INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Attachments ADD COLUMN alternative TEXT;");

                db.execSQL("ALTER TABLE Todo ADD COLUMN version INTEGER DEFAULT 1;");
                db.execSQL("ALTER TABLE Todo ADD COLUMN deleted INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Todo ADD COLUMN global_id TEXT;");
                db.execSQL("ALTER TABLE Todo ADD COLUMN remote INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Todo ADD COLUMN alternative TEXT;");
            }

            if(oldVersion < 3)
            {
                // on_cloud is the column the preview queries read from the joined attachment row.
                db.execSQL("ALTER TABLE Attachments ADD COLUMN on_cloud TEXT;");
            }

        }
    }

    /**
     * Runs when the class loads, before any provider instance exists, and calls getInstance() for
     * the authority, so that call must already work at that point. The numbers registered below
     * are the codes every switch in this class matches on.
     */
    static
    {
        // Create and initialize folders projection map
        folderColumns = new HashMap<>();
        // Identity mappings matching the Folders columns created in NoteDatabaseHelper.onCreate.
        folderColumns.put("_id", "_id");
        folderColumns.put("name", "name");
        folderColumns.put("position", "position");
        folderColumns.put("created", "created");
        folderColumns.put("modified", "modified");
        folderColumns.put("color", "color");
        folderColumns.put("pin", "pin");
        folderColumns.put("version", "version");
        folderColumns.put("global_id", "global_id");
        folderColumns.put("deleted", "deleted");
        folderColumns.put("alternative", "alternative");
        folderColumns.put("remote", "remote");

        // Create and initialize notes projection map
        noteColumns = new HashMap<>();
        // Identity mappings for the Notes columns; a projection naming a column outside this map
        // is rejected by the query builder.
        noteColumns.put("_id", "_id");
        noteColumns.put("name", "name");
        noteColumns.put("description", "description");
        noteColumns.put("folder_id", "folder_id");
        noteColumns.put("parent_id", "parent_id");
        noteColumns.put("icon", "icon");
        noteColumns.put("todo", "todo");
        noteColumns.put("position", "position");
        noteColumns.put("created", "created");
        noteColumns.put("modified", "modified");
        noteColumns.put("modifications", "modifications");
        noteColumns.put("reminder", "reminder");
        noteColumns.put("repeat", "repeat");
        noteColumns.put("version", "version");
        noteColumns.put("global_id", "global_id");
        noteColumns.put("deleted", "deleted");
        noteColumns.put("alternative", "alternative");
        noteColumns.put("remote", "remote");

        // Create and initialize attachments projection map
        attachmentColumns = new HashMap<>();
        // Includes on_cloud, the column added by the version-3 upgrade.
        attachmentColumns.put("_id", "_id");
        attachmentColumns.put("note_id", "note_id");
        attachmentColumns.put("position", "position");
        attachmentColumns.put("filename", "filename");
        attachmentColumns.put("thumbnail", "thumbnail");
        attachmentColumns.put("type", "type");
        attachmentColumns.put("created", "created");
        attachmentColumns.put("version", "version");
        attachmentColumns.put("global_id", "global_id");
        attachmentColumns.put("deleted", "deleted");
        attachmentColumns.put("alternative", "alternative");
        attachmentColumns.put("remote", "remote");
        attachmentColumns.put("on_cloud", "on_cloud");

        // Create and initialize todo projection map
        todoColumns = new HashMap<>();
        todoColumns.put("_id", "_id");
        todoColumns.put("description", "description");
        todoColumns.put("parent_id", "parent_id");
        todoColumns.put("state", "state");
        todoColumns.put("position", "position");
        todoColumns.put("created", "created");
        todoColumns.put("modified", "modified");
        todoColumns.put("version", "version");
        todoColumns.put("global_id", "global_id");
        todoColumns.put("deleted", "deleted");
        todoColumns.put("alternative", "alternative");
        todoColumns.put("remote", "remote");

        // Create and initialize URI matcher
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Every pattern shares one authority; # matches a numeric path segment, which parseId
        // later reads back from the last segment.
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "folders", 1);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "folders/#", 2);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "count/folders", 3);

        // Note routes cover plain notes, previews, per-folder and per-parent lists, and the
        // top-notes summary.
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "notes", 5);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "preview/notes/folder/#", 6);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "preview/subnotes/note/#", 7);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "notes/#", 8);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "notes/folder/#", 9);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "subnotes/note/#", 10);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "preview/notes", 11);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "preview/notes/#", 12);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "all/notes/folder/#", 13);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "notes/top", 14);

        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "todo", 15);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "todo/#", 16);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "todo/note/#", 17);

        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "attachments", 18);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "attachments/#", 19);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "attachments/note/#", 20);

        // The sync routes are read-only and answer only in query().
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "sync/folders", 21);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "sync/notes", 22);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "sync/todo", 23);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "sync/attachments", 24);

        // The mark routes answer only in delete(), where they set deleted=1 instead of removing
        // rows.
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/folders", 25);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/folders/#", 26);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/all/notes/folder/#", 27);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/notes/#", 28);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/attachments/note/#", 29);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/attachments", 30);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/attachments/#", 31);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/todo/#", 32);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "mark/todo/note/#", 33);

        // The new routes carry a version number as their id segment, not a row id.
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "new/folders/#", 34);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "new/notes/#", 35);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "new/todo/#", 36);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "new/attachments/#", 37);

        // The full routes return every row of one table, marked ones included.
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "full/folders", 38);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "full/notes", 39);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "full/attachments", 40);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "full/todo", 41);

        // The clean routes answer only in delete(), purging rows already marked deleted.
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "clean/folders", 42);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "clean/notes", 43);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "clean/attachments", 44);
        uriMatcher.addURI(Paperback.getInstance().getProviderAuthority(), "clean/todo", 45);
    }
}
