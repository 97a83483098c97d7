/*
 * Drives the note screens under Robolectric as a user would. ActivityWithActionBar is opened with
 * intent extras that choose a notebook list, a note or a subnote; views are clicked, typed into
 * and touched, and results are read back from the content provider as strings. Data is seeded
 * directly through the model classes. The controller field holds the most recently opened screen,
 * which pause, recreate and pick act on. Each click and open is followed by layout, which idles
 * the main looper and lays out the window so list rows exist and posted work has run.
 */
package com.brilevio.paperback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brilevio.paperback.PaperbackContract.AttachmentContract;
import com.brilevio.paperback.PaperbackContract.NoteContract;
import com.brilevio.paperback.PaperbackContract.TodoContract;
import com.brilevio.paperback.billing.BillingManager;
import com.brilevio.paperback.common.AddToNewNotebookTask;
import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.ChecklistItem;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The note jobs, each done on the note screens as the user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteScreensTest {

    /**
     * open replaces this controller, so pause and recreate act only on the last screen opened.
     */
    private ActivityController<ActivityWithActionBar> controller;

    @After
    public void resetBilling() {
        // Billing state is static and one test sets it to 1, so resetting it after each test keeps
        // it from reaching the others.
        BillingManager.setStateForTest(0);
    }

    @Test
    public void createNoteAndSubnoteDiscardingAnEmptyNote() {
        int f = folder("Work");
        // Type 1 opens the notebook's card list.
        ActivityWithActionBar book = open(1, f, 0, 0);
        click(book, R.id.add_note_button);
        // The add button starts a new note screen, next takes that intent and open launches it.
        ActivityWithActionBar note = open(next(book));
        type(note, R.id.create_note_title, "Shopping");
        int id = ((NoteFragment) note.getCurrentFragment()).getNoteId();
        // The title is saved while typing, before any pause.
        assertEquals("Shopping", value(id, "name"));

        click(note, R.id.add_subnote_button);
        ActivityWithActionBar sub = open(next(note));
        type(sub, R.id.note_text, "milk");
        // Pausing saves the subnote text, which is then read from the parent's subnotes.
        controller.pause();
        assertEquals(Arrays.asList("milk"), column(NoteContract.SUBNOTES_URI, id, "description"));

        // A new note left with nothing typed is dropped on pause: its screen finishes, and the
        // notebook still lists only Shopping.
        click(book, R.id.add_note_button);
        ActivityWithActionBar empty = open(next(book));
        controller.pause();
        assertTrue(empty.isFinishing());
        assertEquals(Arrays.asList("Shopping"), column(NoteContract.NOTES_FOLDER_URI, f, "name"));
    }

    @Test
    public void editTitleAndTextShowsOnTheCard() {
        int f = folder("Work");
        int id = note(f, 0, "Old", "");
        // Type 2 opens a note by id inside its notebook.
        ActivityWithActionBar note = open(2, f, id, 0);
        type(note, R.id.create_note_title, "Groceries");
        type(note, R.id.note_text, "milk and eggs");
        assertEquals("Groceries", value(id, "name"));
        assertEquals("milk and eggs", value(id, "description"));
        // note() set modified to 1000, so the edit must have raised it.
        assertTrue(Long.parseLong(value(id, "modified")) > 1000);

        // Showing the card again writes nothing.
        String version = value(id, "version");
        ((BaseAdapter) list(note).getAdapter()).notifyDataSetChanged();
        layout(note);
        ((BaseAdapter) list(note).getAdapter()).notifyDataSetChanged();
        layout(note);
        // The version read before the two redraws must be unchanged.
        assertEquals(version, value(id, "version"));

        // A fresh notebook list shows the edited title and text, with the first card at child 1.
        View card = list(open(1, f, 0, 0)).getChildAt(1);
        assertEquals("Groceries", text(card, R.id.note_title));
        assertEquals("milk and eggs", text(card, R.id.note_text));
    }

    @Test
    public void checklist() {
        int f = folder("Work");
        int id = note(f, 0, "List", "milk\neggs");
        ActivityWithActionBar note = open(2, f, id, 0);
        // Turning the note into a checklist makes one item per line of text and empties the
        // description.
        click(note, R.id.note_checkbox_button);
        assertEquals(Arrays.asList("milk", "eggs"), todos(id));
        assertEquals("", value(id, "description"));

        // A newline typed into an item splits it, and the text after the newline becomes a new
        // item right below; milk, eggs becomes milk, bread, eggs.
        todoText(note, 0).setText("milk\nbread");
        assertEquals(Arrays.asList("milk", "bread", "eggs"), todos(id));
        todoItem(note, 2).findViewById(R.id.todo_checkbox).performClick();
        // States come in item order, and only the ticked third item, eggs, is 1.
        assertEquals(Arrays.asList("0", "0", "1"), column(TodoContract.TODO_NOTE_URI, id, "state"));

        // Up moves the focused item, eggs, above bread.
        todoText(note, 2).requestFocus();
        click(note, R.id.up_button);
        assertEquals(Arrays.asList("milk", "eggs", "bread"), todos(id));
        // Enter in the moved item puts the new item right below it.
        todoText(note, 1).setText("eggs\nham");
        assertEquals(Arrays.asList("milk", "eggs", "ham", "bread"), todos(id));
        todoText(note, 0).requestFocus();
        click(note, R.id.down_button);
        // Down moves the focused milk below eggs.
        assertEquals(Arrays.asList("eggs", "milk", "ham", "bread"), todos(id));
        todoText(note, 3).requestFocus();
        // Delete removes the focused fourth item, bread.
        click(note, R.id.delete_todo_button);
        assertEquals(Arrays.asList("eggs", "milk", "ham"), todos(id));

        // Clear unticks every item.
        click(note, R.id.clear_checkbox_button);
        assertEquals(Arrays.asList("0", "0", "0"), column(TodoContract.TODO_NOTE_URI, id, "state"));
        click(note, R.id.note_hide_checkbox_button);
        // Hiding the checklist joins the items back into the description, one per line, and
        // removes the items.
        assertEquals("eggs\nmilk\nham", value(id, "description"));
        assertEquals(0, todos(id).size());
    }

    @Test
    public void stickerPickedOnTheExpandedCard() {
        int f = folder("Work");
        int id = note(f, 0, "Trip", "");
        ActivityWithActionBar book = open(1, f, 0, 0);
        McDragSortListView list = list(book);
        // A long press without moving expands the card, which shows its sticker row.
        press(list, 1, 1, true);
        layout(book);
        ViewGroup icons = list.getChildAt(1).findViewById(R.id.note_icon_list);
        View third = icons.getChildAt(2);
        // Down and up on the third sticker tap it, and the third one, at index 2, is stored as
        // icon 3.
        touch(icons, MotionEvent.ACTION_DOWN, third.getLeft() + 5, third.getTop() + 5);
        touch(icons, MotionEvent.ACTION_UP, third.getLeft() + 5, third.getTop() + 5);
        layout(book);
        assertEquals("3", value(id, "icon"));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.note_icon).getVisibility());
        // The sticker shows both on the card and on the note screen.
        assertEquals(View.VISIBLE, page(open(2, f, id, 0)).findViewById(R.id.note_icon).getVisibility());
    }

    @Test
    public void aStickerTakesTheCardsIconSize() {
        int f = folder("Work");
        NoteData trip = new NoteData(f);
        trip.setIcon(3);
        trip.insert(true);
        View icon = list(open(1, f, 0, 0)).getChildAt(1).findViewById(R.id.note_icon);
        // The sticker is 32 dp square, which is 32 pixels at density 1.0.
        int side = Math.round(32 * icon.getResources().getDisplayMetrics().density);
        assertEquals(side, icon.getWidth());
        assertEquals(side, icon.getHeight());
    }

    @Test
    public void clearReminderInTheCardAsksFirst() {
        int f = folder("Work");
        int id = note(f, 0, "Call", "");
        // Sets a reminder one hour, 3,600,000 ms, from now.
        new NoteData(Paperback.getInstance(), id, false).setReminder(System.currentTimeMillis() + 3600000, null);
        ActivityWithActionBar note = open(2, f, id, 0);
        click(note, R.id.in_note_clear_reminder_button);
        // Clearing asks first: the delete layout replaces the main one.
        assertEquals(View.VISIBLE, page(note).findViewById(R.id.in_note_remind_layout_delete).getVisibility());
        assertEquals(View.GONE, page(note).findViewById(R.id.in_note_remind_layout_main).getVisibility());
        click(note, R.id.in_note_clear_reminder_confirm);
        // The reminder becomes 0 only after confirming.
        assertEquals("0", value(id, "reminder"));
    }

    @Test
    public void subnotesListedAndOpened() {
        int f = folder("Work");
        int id = note(f, 0, "Parent", "");
        note(f, id, "Child A", "");
        int b = note(f, id, "Child B", "");
        ActivityWithActionBar note = open(2, f, id, 0);
        McDragSortListView list = list(note);
        // Subnotes are listed under the note in the order they were made, starting at child 1.
        assertEquals("Child A", text(list.getChildAt(1), R.id.note_title));
        assertEquals("Child B", text(list.getChildAt(2), R.id.note_title));
        // A short tap without a hold opens the subnote and passes its id in the subnote extra.
        press(list, 2, 2, false);
        Intent intent = next(note);
        assertEquals(b, intent.getIntExtra("subnote", 0));
        ActivityWithActionBar sub = open(intent);
        // The subnote screen's title bar shows the parent's name in upper case.
        assertEquals("PARENT", ((TextView) sub.findViewById(R.id.actionbar_center_title)).getText().toString());
        assertEquals("Child B", text(page(sub), R.id.create_note_title));
    }

    @Test
    public void theNoteTakesATapAgainAfterASubnoteCardCollapses() {
        int f = folder("Work");
        int id = note(f, 0, "Parent", "");
        note(f, id, "Child", "");
        ActivityWithActionBar note = open(2, f, id, 0);
        // The first long press expands the subnote card, and the second collapses it.
        press(list(note), 1, 1, true);
        layout(note);
        press(list(note), 1, 1, false);
        layout(note);
        View title = page(note).findViewById(R.id.create_note_title);
        touch(title, MotionEvent.ACTION_DOWN, 5, 5);
        touch(title, MotionEvent.ACTION_UP, 5, 5);
        // After that, a tap on the title must still give it focus.
        assertTrue(title.isFocused());
    }

    @Test
    public void reorderNotesAndSubnotesByDrag() {
        int f = folder("Work");
        int a = note(f, 0, "A", "");
        note(f, 0, "B", "");
        note(f, 0, "C", "");
        // Holding on row 3, C, and moving to the top quarter of row 1, A, drops C above A.
        press(list(open(1, f, 0, 0)), 3, 1, true);
        assertEquals(Arrays.asList("C", "A", "B"), column(NoteContract.NOTES_FOLDER_URI, f, "name"));

        note(f, a, "S1", "");
        note(f, a, "S2", "");
        note(f, a, "S3", "");
        // Dragging S1 on row 1 to the top quarter of row 3 gives S2, S1, S3.
        press(list(open(2, f, a, 0)), 1, 3, true);
        assertEquals(Arrays.asList("S2", "S1", "S3"), column(NoteContract.SUBNOTES_URI, a, "name"));
        // The positions after the move are expected as 0.5, 1 and 1.5.
        assertEquals(Arrays.asList("0.5", "1", "1.5"), column(NoteContract.SUBNOTES_URI, a, "position"));
    }

    @Test
    public void swipingOnClosesTheDialogOfThePageLeft() {
        int f = folder("Work");
        int id = note(f, 0, "A", "");
        note(f, 0, "B", "");
        ActivityWithActionBar note = open(2, f, id, 0);
        View left = page(note);
        // The delete button opens a confirm dialog on the first page.
        click(note, R.id.note_delete_button);
        assertEquals(View.VISIBLE, left.findViewById(R.id.dialog_delete).getVisibility());
        ((ViewPager) note.findViewById(R.id.container)).setCurrentItem(1, false);
        // Moving to the second page must close the dialog left open on the first.
        layout(note);
        assertEquals(View.GONE, left.findViewById(R.id.dialog_delete).getVisibility());
    }

    @Test
    public void backOnANoteScreenRecreatedByARotation() {
        int f = folder("Work");
        open(2, f, note(f, 0, "Trip", ""), 0);
        // recreate destroys the screen and builds a new one, as a rotation does, and back must
        // still finish it.
        controller.recreate();
        layout(controller.get());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void deleteNoteWithSubnotesItemsAndPhotos() {
        int f = folder("Work");
        int id = note(f, 0, "Old", "");
        int sub = note(f, id, "Sub", "");
        // The note is given a checklist item and a photo record so the delete has something to
        // remove.
        new ChecklistItem("x", id).insert();
        new Attachment(id, "photo.jpg").insertRecord();
        ActivityWithActionBar note = open(2, f, id, 0);
        click(note, R.id.note_delete_button);
        click(note, R.id.dialog_delete_ok);
        assertTrue(note.isFinishing());
        // Delete marks the note and its subnote deleted instead of removing their rows, and it
        // removes the note's items and photo records.
        assertEquals("1", value(id, "deleted"));
        assertEquals("1", value(sub, "deleted"));
        assertEquals(0, todos(id).size());
        assertEquals(0, column(AttachmentContract.ATTACHMENTS_NOTE_URI, id, "_id").size());
        assertEquals(3, list(open(1, f, 0, 0)).getAdapter().getCount());
    }

    @Test
    public void moveToNotebookUnderNoteAndToNewNotebook() throws Exception {
        int home = folder("Home");
        int work = folder("Work");
        folder("Trips");
        int plan = note(home, 0, "Plan", "");
        int step = note(home, plan, "Step", "");
        int projects = note(work, 0, "Projects", "");

        // In the move tree, row 2 is Work here, and row 0 starts a new notebook.
        ExpandableListView tree = moveDialog(open(2, home, plan, 0));
        pick(tree, 2);
        assertEquals(Arrays.asList("Projects", "Plan"), column(NoteContract.NOTES_FOLDER_URI, work, "name"));
        // The subnote moves along and keeps Plan as its parent.
        assertEquals(String.valueOf(plan), value(step, "parent_id"));

        tree = moveDialog(open(2, work, plan, 0));
        // Expanding Work lists its notes under it, so row 3 is Projects.
        tree.expandGroup(2);
        layout(controller.get());
        pick(tree, 3);
        assertEquals(String.valueOf(projects), value(plan, "parent_id"));
        // Moving under Projects makes Plan a subnote, and Step gets Projects as its parent too.
        assertEquals(String.valueOf(projects), value(step, "parent_id"));

        // A new notebook past the three-notebook limit needs Plus.
        BillingManager.setStateForTest(1);
        // Type 3 opens Plan as a subnote of Projects.
        tree = moveDialog(open(3, work, plan, projects));
        pick(tree, 0);
        ActivityWithActionBar from = controller.get();
        // Picking a new notebook starts AddToNewNotebookTask, which asks the notebook editor for a
        // result.
        AddToNewNotebookTask task = Robolectric.buildActivity(AddToNewNotebookTask.class, next(from)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult edit = shadowOf(task).getNextStartedActivityForResult();
        NotebookEditActivity editor = Robolectric.buildActivity(NotebookEditActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.create_notebook_title)).setText("Ideas");
        editor.findViewById(R.id.cs_activity_save_button).performClick();
        // The editor's result is handed back to the task by hand, since the two activities are
        // driven separately.
        shadowOf(task).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The editor returns the new notebook's id in the id extra, and Plan is then that
        // notebook's first card.
        int ideas = shadowOf(editor).getResultIntent().getIntExtra("id", 0);
        assertEquals("Plan", text(list(open(1, ideas, 0, 0)).getChildAt(1), R.id.note_title));
    }

    @Test
    public void conflictCardKeepsBothOrOne() throws Exception {
        int f = folder("Work");
        int id = note(f, 0, "Mine", "");
        // Makes a conflict copy named Theirs, linked to the note.
        conflict(id, "Theirs");
        ActivityWithActionBar note = open(2, f, id, 0);
        assertEquals(View.VISIBLE, page(note).findViewById(R.id.conflict_frame).getVisibility());
        // rate_no keeps both notes: the frame hides, both names remain and neither keeps an
        // alternative link.
        click(note, R.id.rate_no_button);
        layout(note);
        assertEquals(View.GONE, page(note).findViewById(R.id.conflict_frame).getVisibility());
        List<String> names = column(NoteContract.NOTES_FOLDER_URI, f, "name");
        Collections.sort(names);
        assertEquals(Arrays.asList("Mine", "Theirs"), names);
        assertEquals(Arrays.asList(null, null), column(NoteContract.NOTES_FOLDER_URI, f, "alternative"));

        String global = value(id, "global_id");
        // A second conflict makes a copy named Newer.
        int copy = conflict(id, "Newer");
        // rate_yes on the copy's screen leaves Newer and Theirs in the notebook, while the note id
        // still reports its original global id.
        click(open(2, f, copy, 0), R.id.rate_yes_button);
        names = column(NoteContract.NOTES_FOLDER_URI, f, "name");
        Collections.sort(names);
        assertEquals(Arrays.asList("Newer", "Theirs"), names);
        assertEquals(global, value(id, "global_id"));
    }

    /** Makes a conflict copy of the note as the sync service does when a pulled change meets a local one. */
    private static int conflict(int id, String remoteName) throws Exception {
        // The copy reads the pulled JSON, which is the local note with the remote name, then is
        // given back its own global id. The two notes then point at each other through
        // setAlternative, with the copy flagged true.
        NoteData local = new NoteData(Paperback.getInstance(), id, false);
        JSONObject pulled = local.toJson().put("name", remoteName);
        NoteData copy = new NoteData(0);
        // The global id the new copy starts with is kept aside so that it survives readJson,
        // whatever the pulled JSON holds.
        String own = copy.getGlobalId();
        copy.readJson(pulled);
        copy.setGlobalId(own);
        copy.resetSaved();
        copy.setAlternative(local.getGlobalId(), true);
        copy.save(Paperback.getInstance(), true);
        local.setAlternative(copy.getGlobalId(), false);
        local.save(Paperback.getInstance(), true);
        return copy.getId();
    }

    private ExpandableListView moveDialog(ActivityWithActionBar a) throws InterruptedException {
        // The move dialog can appear after a delay, so this polls up to 100 rounds of 20 ms with
        // layout before returning the tree.
        click(a, R.id.note_move_button);
        for (int i = 0; i < 100 && page(a).findViewById(R.id.dialog_move).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            layout(a);
        }
        return page(a).findViewById(R.id.notes_tree);
    }

    private void pick(ExpandableListView tree, int position) {
        // Clicks the row at the given position as the list would, then confirms with OK and idles
        // so the move completes.
        tree.performItemClick(tree.getChildAt(position), position, tree.getItemIdAtPosition(position));
        click(controller.get(), R.id.dialog_move_ok);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int folder(String name) {
        // Saves a folder and returns its row id.
        Folder folder = new Folder();
        folder.setName(name);
        folder.save(Paperback.getInstance(), false);
        return folder.getRowId();
    }

    private static int note(int folder, int parent, String name, String text) {
        // A parent id above 0 makes a subnote, and modified is set to 1000 so later edits can be
        // seen to raise it.
        NoteData note = parent > 0 ? new NoteData(folder, parent) : new NoteData(folder);
        note.setName(name);
        note.setDescription(text);
        note.setModified(1000);
        return note.insert(true);
    }

    private ActivityWithActionBar open(int type, int folder, int note, int parent) {
        Intent intent = new Intent().putExtra("fragment", type).putExtra("edit", folder);
        // For type 3, the note extra holds the parent and subnote holds the note itself; otherwise
        // note holds the note.
        return open(type == 3 ? intent.putExtra("note", parent).putExtra("subnote", note) : intent.putExtra("note", note));
    }

    private ActivityWithActionBar open(Intent intent) {
        // Setting the class lets Robolectric build ActivityWithActionBar with these extras.
        intent.setClass(Paperback.getInstance(), ActivityWithActionBar.class);
        controller = Robolectric.buildActivity(ActivityWithActionBar.class, intent).setup();
        layout(controller.get());
        return controller.get();
    }

    private static Intent next(ActivityWithActionBar a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void layout(ActivityWithActionBar a) {
        // Idles before and after measuring at 1080x1920 so posted work runs and list views create
        // their rows.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(ActivityWithActionBar a) {
        // Lookups go through the view of the fragment the screen currently shows, not the whole
        // window.
        return a.getCurrentFragment().getView();
    }

    private static McDragSortListView list(ActivityWithActionBar a) {
        return page(a).findViewById(R.id.notes_view);
    }

    private static void click(ActivityWithActionBar a, int id) {
        page(a).findViewById(id).performClick();
        layout(a);
    }

    private static void type(ActivityWithActionBar a, int id, String text) {
        ((EditText) page(a).findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View todoItem(ActivityWithActionBar a, int index) {
        return ((ViewGroup) page(a).findViewById(R.id.todo_list)).getChildAt(index);
    }

    private static EditText todoText(ActivityWithActionBar a, int index) {
        return todoItem(a, index).findViewById(R.id.todo_text);
    }

    /**
     * A finger down on one row, held past a long press or not, moved to the top quarter of another
     * row (or not at all when to is from) and lifted.
     */
    private static void press(McDragSortListView list, int from, int to, boolean hold) {
        // The touch starts 10 px in from the row's left edge, halfway down the row, shifted by the
        // list's scroll.
        View a = list.getChildAt(from);
        View b = list.getChildAt(to);
        float x = a.getLeft() + 10;
        touch(list, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f - list.getScrollY());
        // Advancing the clock 1000 ms passes the long-press delay, which starts a drag, while 0
        // gives a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 0));
        // The target is a quarter of the way down row to; a row top of 200, height 100 and no
        // scroll gives y 225.
        float y = b.getTop() + b.getHeight() / 4f - list.getScrollY();
        if (to != from) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        // Without a move, the finger lifts where it went down.
        touch(list, MotionEvent.ACTION_UP, x, to != from ? y : a.getTop() + a.getHeight() / 2f - list.getScrollY());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, float x, float y) {
        // Each event has down time 0 and the current uptime, and it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<String> todos(int note) {
        return column(TodoContract.TODO_NOTE_URI, note, "description");
    }

    private static List<String> column(Uri uri, int id, String column) {
        // The id is appended to the URI, and values are read as strings in the provider's row
        // order.
        Cursor c = Paperback.getInstance().getContentResolver().query(ContentUris.withAppendedId(uri, id), null, null, null, null);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return values;
    }

    private static String value(int note, String column) {
        return column(NoteContract.NOTES_URI, note, column).get(0);
    }
}
