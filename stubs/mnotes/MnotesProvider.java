/*
 * Stand-in for the content providers of the two older note apps, which cannot be had here (authorities
 * com.brilevio.mnotes.MnotesProvider and com.brilevio.mnotes.free.MnotesFreeProvider; the app's package is
 * the authority less its last part). It serves the tables folders (_id, name, created, modified, color),
 * notes (_id, folder_id, parent_id, name, created, modified, icon) and attachments (_id, note_id, filename)
 * from the rows inserted into it, held in an in-memory database. An attachment inserted with a "data"
 * value has those bytes written as its file in the app's folder on external storage
 * (<external storage>/<app package>/<filename>), where the old app keeps its photos. Tests register
 * one instance per authority (Robolectric.buildContentProvider(MnotesProvider.class).create(authority)).
 */
package mnotes;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MnotesProvider extends ContentProvider {

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, name TEXT, created INTEGER, modified INTEGER, color INTEGER)");
        database.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, folder_id INTEGER, parent_id INTEGER, name TEXT, created INTEGER, modified INTEGER, icon INTEGER)");
        database.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY, note_id INTEGER, filename TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        byte[] data = values.getAsByteArray("data");
        if (data != null) {
            values.remove("data");
            String authority = uri.getAuthority();
            File folder = new File(Environment.getExternalStorageDirectory(), authority.substring(0, authority.lastIndexOf('.')));
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder, values.getAsString("filename")))) {
                out.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return ContentUris.withAppendedId(uri, database.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!Arrays.asList("folders", "notes", "attachments").contains(table)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return table;
    }
}
