package com.brilevio.paperback.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brilevio.paperback.PaperbackContract.TodoContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves one checklist item of a note within the stored order, so that a reload shows the items
 * in the order the list has in memory.
 */
public class TodoReorder {

    /**
     * The indexes count the note's live items in stored order; the item at fromIndex ends at
     * toIndex and every item's position is rewritten in steps of 100.
     */
    public static void reorder(int fromIndex, int toIndex, Context context, int noteId) {
        ContentResolver resolver = context.getContentResolver();
        List<Long> ids = new ArrayList<>();
        // The indexes must match the order in which this query returns the note's items.
        Cursor c = resolver.query(ContentUris.withAppendedId(TodoContract.TODO_NOTE_URI, noteId),
                new String[]{"_id"}, null, null, null);
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();

        // Remove, then insert. With items a b c d, moving 3 to 1 gives a d b c, stored as 100,
        // 200, 300, 400. An index out of range throws.
        ids.add(toIndex, ids.remove(fromIndex));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("position", 100 * (i + 1));
            resolver.update(ContentUris.withAppendedId(TodoContract.TODO_URI, ids.get(i)), values, null, null);
        }
    }
}
