/*
 * Checks the plain-text share intents built for a note and for a notebook, including the PIN step
 * before a locked notebook is shared. Also checks the dialog that saves text shared from another
 * app into an existing or a new notebook. Helpers and the @After hook come from
 * SearchSettingsTest, so screens opened here land in its static list and are paused after each
 * test. Results are read from chooser intents, from activity results passed between shadows by
 * hand, and from the notes content provider.
 */
package com.brilevio.paperback;

import static com.brilevio.paperback.SearchSettingsTest.folder;
import static com.brilevio.paperback.SearchSettingsTest.idle;
import static com.brilevio.paperback.SearchSettingsTest.note;
import static com.brilevio.paperback.SearchSettingsTest.open;
import static com.brilevio.paperback.SearchSettingsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.brilevio.paperback.common.AddToNewNotebookTask;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Share a note, share a notebook, save text shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiveTest {

    @After
    public void pauseScreens() {
        // The list this clears is static, so a fresh instance serves.
        new SearchSettingsTest().pauseScreens();
    }

    static Intent sent(Activity activity, String chooserTitle) {
        // Unwraps the chooser the screen started and checks that it wraps a plain-text SEND.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(chooserTitle, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    static NoteData shoppingList(int folder) {
        // A two-item checklist whose second item is checked, plus one subnote; both share tests
        // expect all three in their text.
        NoteData list = note(folder, 0, "Shopping", "milk\neggs", 1000);
        list.setTodo(true);
        list.getTodos().get(1).setChecked(true);
        note(folder, list.getId(), "Sub", "sub text", 2000);
        return list;
    }

    @Test
    public void shareNoteSendsTitleItemsAndSubnotes() throws Exception {
        Folder work = folder("Work", null);
        NoteData list = shoppingList(work.getRowId());
        ActivityWithActionBar noteScreen = open(ActivityWithActionBar.class, new Intent(Paperback.getInstance(), ActivityWithActionBar.class)
                .putExtra("fragment", 2).putExtra("edit", work.getRowId()).putExtra("note", list.getId())).get();
        noteScreen.findViewById(R.id.share_note_button).performClick();
        Intent send = sent(noteScreen, "Share note");
        assertEquals("Shopping", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Unchecked items start with "- " and checked ones with "+ ". Two blank lines follow, then
        // the subnote with a "* " prefix and its text.
        assertEquals("- milk\n+ eggs\n\n\n* Sub\nsub text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareNotebookSendsAllNotesAndAsksForThePinWhenLocked() throws Exception {
        Folder work = folder("Work", null);
        shoppingList(work.getRowId());
        ActivityWithActionBar notebook = screen(1, work.getRowId());
        notebook.findViewById(R.id.share_note_button).performClick();
        Intent send = sent(notebook, "Share notebook");
        assertEquals("Work", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // In a notebook, notes are headed "* " and subnotes "** ", and each note's block ends with
        // a blank line.
        assertEquals("* Shopping\n- milk\n+ eggs\n\n\n** Sub\nsub text\n\n", send.getStringExtra(Intent.EXTRA_TEXT));

        Folder secret = folder("Secret", "1234");
        note(secret.getRowId(), 0, "Hidden", "h text", 1000);
        ActivityWithActionBar locked = screen(1, secret.getRowId());
        locked.findViewById(R.id.share_note_button).performClick();
        // For a locked notebook, sharing first asks for the PIN through the lock screen, started
        // for a result.
        ShadowActivity.IntentForResult lock = shadowOf(locked).getNextStartedActivityForResult();
        assertEquals(1005, lock.requestCode);
        Activity pin = open(NotebookLockActivity.class, lock.intent).get();
        ((EditText) pin.findViewById(R.id.pin_0)).append("1");
        ((EditText) pin.findViewById(R.id.pin_0)).append("2");
        ((EditText) pin.findViewById(R.id.pin_1)).append("3");
        ((EditText) pin.findViewById(R.id.pin_2)).append("4");
        // Typing the last digit sets RESULT_OK with no further tap; the result is then handed back
        // to the notebook by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(locked).receiveResult(lock.intent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        idle();
        // Only after the PIN is accepted is the chooser started, and it holds the hidden note.
        assertEquals("* Hidden\nh text\n\n", sent(locked, "Share notebook").getStringExtra(Intent.EXTRA_TEXT));
    }

    static ActivityController<ContentReceiveDialog> receive(String subject) throws InterruptedException {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, "shared words");
        // Checks that the manifest routes a plain-text SEND to this dialog as the first match. The
        // dialog is then opened and its move panel must be showing.
        assertEquals(ContentReceiveDialog.class.getName(), Paperback.getInstance().getPackageManager()
                .queryIntentActivities(share, 0).get(0).activityInfo.name);
        ActivityController<ContentReceiveDialog> dialog = open(ContentReceiveDialog.class, share);
        assertTrue(dialog.get().findViewById(R.id.dialog_move).isShown());
        return dialog;
    }

    static void pick(ContentReceiveDialog dialog, int group) throws InterruptedException {
        ExpandableListView tree = dialog.findViewById(R.id.notes_tree);
        // The item id is read from the list, so the click reports the same id a real tap would.
        tree.performItemClick(null, group, tree.getItemIdAtPosition(group));
        dialog.findViewById(R.id.dialog_move_ok).performClick();
        idle();
    }

    static String notes(Uri uri) {
        StringBuilder names = new StringBuilder();
        // Orders by _id and joins the note names, each followed by ";".
        try (Cursor c = Paperback.getInstance().getContentResolver().query(uri, null, null, null, "_id")) {
            while (c.moveToNext()) names.append(c.getString(c.getColumnIndex("name"))).append(';');
        }
        return names.toString();
    }

    @Test
    public void sharedTextBecomesANoteInTheChosenNotebook() throws Exception {
        Folder work = folder("Work", null);
        // Recreating checks that the shared text survives a configuration change.
        ContentReceiveDialog dialog = receive("A link").recreate().get();
        idle();
        // With one folder saved, the tree has two groups; group 1 is Work.
        assertEquals(2, ((ExpandableListView) dialog.findViewById(R.id.notes_tree)).getExpandableListAdapter().getGroupCount());
        pick(dialog, 1);
        assertTrue(dialog.isFinishing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        try (Cursor c = Paperback.getInstance().getContentResolver().query(
                ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_FOLDER_URI, work.getRowId()), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("A link", c.getString(c.getColumnIndex("name")));
            assertEquals("shared words", c.getString(c.getColumnIndex("description")));
        }

        ContentReceiveDialog canceled = receive("Dropped").get();
        // Back cancels, so nothing is saved and only the first note exists.
        canceled.onBackPressed();
        idle();
        assertTrue(canceled.isFinishing());
        assertEquals("A link;", notes(PaperbackContract.NoteContract.NOTES_URI));

        ContentReceiveDialog toNew = receive("Fresh").get();
        // Group 0 starts a task that opens the notebook editor for a result. The editor's save
        // result is fed back to the task, which then stores the note in the new notebook.
        pick(toNew, 0);
        Intent task = shadowOf(toNew).getNextStartedActivity();
        Activity add = open(AddToNewNotebookTask.class, task).get();
        ShadowActivity.IntentForResult edit = shadowOf(add).getNextStartedActivityForResult();
        Activity editor = open(NotebookEditActivity.class, edit.intent).get();
        ((EditText) editor.findViewById(R.id.create_notebook_title)).setText("Links");
        editor.findViewById(R.id.cs_activity_save_button).performClick();
        shadowOf(add).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        int links = shadowOf(editor).getResultIntent().getIntExtra("id", 0);
        // The new notebook's name is stored upper-cased.
        assertEquals("LINKS", new Folder(Paperback.getInstance(), links).getName());
        assertEquals("Fresh;", notes(ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_FOLDER_URI, links)));
    }
}
