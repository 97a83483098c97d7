/*
 * Drives the app's notebook features through Robolectric the way a user would. Each test seeds
 * folders and notes straight into storage and starts real activities through controllers. It
 * replays taps, long presses, drags and swipes as MotionEvents on the main looper. What the
 * screens show is read back by flattening visible TextViews into a "|"-joined string, and what
 * storage holds by listing provider rows' names. Screens that return a result, such as the lock
 * screen and the editor, are started by hand from the host's recorded intent, and their result is
 * handed back through answer.
 */
package com.brilevio.paperback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilevio.paperback.billing.BillingManager;
import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.model.Attachment;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;
import com.brilevio.paperback.view.RateCard;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import syncserver.SyncServer;

/** The notebook jobs as the user does them from the main grid and the notebook screens. */
@RunWith(RobolectricTestRunner.class)
public class NotebooksTest {

    /**
     * Controllers created by start, in start order; JUnit builds a new test instance per test, so
     * the list holds only the current test's screens.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void reset() {
        // Paused screens leave the sync service's static listener list.
        for (ActivityController<?> c : started) {
            // A finishing activity, such as a lock screen that already set its result, is skipped;
            // only live screens are paused.
            if (!c.get().isFinishing()) c.pause();
        }
        // Billing state 0 is the unpaid state in which three notebooks lock the create card; one
        // test switches to 1, so it is put back here.
        BillingManager.setStateForTest(0);
        // Drops the clock offset the rate-card test sets, so later tests see system time again.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void gridShowsTheCreateCardThenEachNotebookAndReloadsOnResume() {
        // Color index 2 renders as paperback_blue, as the card check below expects.
        int work = folder("WORK", 2, null);
        // An empty name is shown as NO TITLE on its card.
        folder("", 3, null);
        note(work, "first");
        note(work, "second");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // Row 0 is always the create card, so notebooks start at row 1 in their stored order.
        assertEquals("+|New notebook|", texts(row(main, 0)));
        // The card shows its name, then its notes' names with the newest first, in the case the
        // card renders them.
        assertEquals("WORK|second|FIRST|", texts(row(main, 1)));
        assertColor(R.color.paperback_blue, row(main, 1));
        assertEquals("NO TITLE|", texts(row(main, 2)));

        // A notebook saved after the grid was built shows only after the pause and resume reload,
        // with idle running the posted load.
        folder("LATER", 1, null);
        main.pause().resume();
        idle();
        assertEquals("LATER|", texts(row(main, 3)));
    }

    /** A card's most edited note is a live one, even when a deleted note was edited more lately. */
    @Test
    public void aDeletedNoteIsNotShownAsItsNotebooksMostEditedNote() {
        int work = folder("WORK", 2, null);
        NoteData kept = new NoteData(work);
        kept.setName("kept");
        // The kept note was modified an hour ago and the deleted one a minute ago, so plain
        // recency alone would pick the deleted one.
        kept.setModified(System.currentTimeMillis() - 3600000L);
        kept.insert(true);
        NoteData gone = new NoteData(work);
        gone.setName("gone");
        gone.setModified(System.currentTimeMillis() - 60000L);
        // insert returns the new row id, which is handed straight to destroy.
        NoteData.destroy(gone.insert(true), true);
        assertEquals("WORK|kept|", texts(row(start(MainActivity.class, null), 1)));
    }

    @Test
    public void theGridReloadsWhenASyncPullBringsANotebook() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        HttpServer server = SyncServer.start(0);
        try {
            // The URL keeps %s for the request path; commit writes synchronously so the sync
            // service reads it at once.
            Paperback.getInstance().getSharedPreferences("settings", 0).edit()
                    .putString("SYNC_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/%s").commit();
            // As the sign-in answer reaches the app (the stand-in keeps it for the app it last saw).
            GoogleSignIn.getLastSignedInAccount(Paperback.getInstance());
            GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "nb@example.com"));
            // The current user selects per-user files, named from the user as the database and
            // "<user>.sync" preference names below show.
            Paperback.setCurrentUser("nb@example.com");
            folder("SHARED", 5, null);
            ActivityController<MainActivity> main = start(MainActivity.class, null);
            // This first sync pushes SHARED to the server.
            sync(main.get());
            // Polls up to 500 rounds of 20 ms, about 10 seconds, until the per-user sync counter
            // "folders" is nonzero; each round idles the looper because HTTP answers arrive there.
            for (int i = 0; i < 500 && Paperback.getInstance().getSharedPreferences("nb@example.com.sync", 0).getInt("folders", 0) == 0; i++) {
                idle();
                Thread.sleep(20);
            }
            // The same account on a fresh install: an empty database and no sync counters.
            main.pause();
            Paperback.setCurrentUser(null);
            Paperback.getInstance().deleteDatabase("nb@example.com.paperback.db");
            Paperback.getInstance().getSharedPreferences("nb@example.com.sync", 0).edit().clear().commit();
            Paperback.setCurrentUser("nb@example.com");
            main.resume();
            idle();
            // Only the create card is left, proving the local notebook is gone.
            assertEquals(1, grid(main).getChildCount());

            sync(main.get());
            // Same 10-second poll, now waiting until a second card appears after the pull.
            for (int i = 0; i < 500 && grid(main).getChildCount() < 2; i++) {
                idle();
                Thread.sleep(20);
            }
            assertEquals("SHARED|", texts(row(main, 1)));
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void theCreateCardMakesANotebook() {
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        tap(grid(main), 0);
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // The create card starts the editor for a result with request code 1001.
        assertEquals(1001, request.requestCode);
        // Robolectric only records the started intent, so the editor is started here from that
        // intent.
        Activity edit = start(NotebookEditActivity.class, request.intent).get();
        ((EditText) edit.findViewById(R.id.create_notebook_title)).setText("Travel");
        edit.findViewById(R.id.color_picker_blue).performClick();
        edit.findViewById(R.id.cs_activity_save_button).performClick();

        // A newly created notebook returns result code 200 with its row id under "id".
        assertEquals(200, shadowOf(edit).getResultCode());
        Folder saved = new Folder(edit, shadowOf(edit).getResultIntent().getIntExtra("id", 0));
        // The title is stored upper-cased: "Travel" becomes "TRAVEL".
        assertEquals("TRAVEL", saved.getName());
        main.pause().resume();
        idle();
        assertEquals("TRAVEL|", texts(row(main, 1)));
        assertColor(R.color.paperback_blue, row(main, 1));
    }

    @Test
    public void aLongPressedCardEditsItsNotebookAlsoAfterTheEditScreenIsRecreated() {
        int id = folder("OLD", 0, null);
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // A long press puts the card in edit mode, where it shows Edit and Delete.
        longPress(grid(main), 1);
        assertEquals("OLD|Edit|Delete|", texts(row(main, 1)));
        row(main, 1).findViewById(R.id.notebook_edit_button).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // The edit screen gets the notebook's row id under "edit".
        assertEquals(id, next.getIntExtra("edit", 0));

        ActivityController<NotebookEditActivity> edit = start(NotebookEditActivity.class, next);
        assertEquals("OLD", ((EditText) edit.get().findViewById(R.id.create_notebook_title)).getText().toString());
        edit.get().findViewById(R.id.color_picker_green).performClick();
        // Recreating between the color pick and the title edit checks that the green choice
        // survives, as the final color check confirms.
        edit.recreate();
        ((EditText) edit.get().findViewById(R.id.create_notebook_title)).setText("New name");
        edit.get().findViewById(R.id.cs_activity_save_button).performClick();
        // Saving an existing notebook returns RESULT_OK rather than the 200 of a new one.
        assertEquals(Activity.RESULT_OK, shadowOf(edit.get()).getResultCode());

        main.pause().resume();
        idle();
        assertEquals("NEW NAME|", texts(row(main, 1)));
        assertColor(R.color.paperback_green, row(main, 1));
    }

    @Test
    public void deletingAConfirmedNotebookTakesItsNotesAndPhotos() throws Exception {
        // With storage marked mounted, getExternalStorageDir yields a folder the photo can be
        // written in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int id = folder("GONE", 0, null);
        folder("STAYS", 1, null);
        int noteId = note(id, "note");
        // The photo lives under "." plus the note id, the same relative path the attachment row
        // stores.
        File photo = new File(Paperback.getInstance().getExternalStorageDir(), "." + noteId + "/p.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        new Attachment(noteId, "." + noteId + "/p.jpg").insertRecord();

        ActivityController<MainActivity> main = start(MainActivity.class, null);
        longPress(grid(main), 1);
        row(main, 1).findViewById(R.id.delete_notebook_button).performClick();
        // idle lets the confirm dialog appear before its positive button is clicked.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        idle();

        // Two children remain: the create card and STAYS.
        assertEquals(2, grid(main).getChildCount());
        assertEquals("STAYS|", texts(row(main, 1)));
        // NOTES_FOLDER_URI with the folder id appended lists that folder's notes; an empty string
        // means none are left.
        assertEquals("", names(ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_FOLDER_URI, id)));
        assertEquals("", names(PaperbackContract.AttachmentContract.ATTACHMENTS_URI));
        // The file is removed outside the looper this test drives, so real time is polled for up
        // to about 10 seconds.
        for (int i = 0; i < 500 && photo.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(!photo.exists());
    }

    @Test
    public void draggingACardStoresTheOrderTheGridThenShows() {
        folder("A", 0, null);
        folder("B", 1, null);
        folder("C", 2, null);
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // Dropping C, row 3, onto row 1 moves it to the front, giving C, B, A.
        drag(grid(main), 3, 1);

        assertEquals("C|", texts(row(main, 1)));
        assertEquals("B|", texts(row(main, 2)));
        assertEquals("A|", texts(row(main, 3)));
        // Provider order is the stored order, so "CBA" shows the drag was saved, not just drawn.
        assertEquals("CBA", names(PaperbackContract.FolderContract.FOLDERS_URI));
    }

    @Test
    public void anOpenedNotebookShowsItsNotesSwipesToTheNextAndItsButtonsWork() throws Exception {
        // Colors 2, 3 and 4 map to blue, red and pink; only GAMMA has a PIN.
        int a = folder("ALPHA", 2, null);
        folder("BETA", 3, null);
        folder("GAMMA", 4, "1234");
        note(a, "milk");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        tap(grid(main), 1);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // Extra "fragment" 1 selects the notebook page of ActivityWithActionBar.
        assertEquals(1, open.getIntExtra("fragment", 0));
        ActivityController<ActivityWithActionBar> controller = start(ActivityWithActionBar.class, open);
        ActivityWithActionBar notebook = controller.get();
        assertTitleAndTheme(notebook, "ALPHA", R.color.paperback_blue);
        assertTrue(texts(page(notebook)).startsWith("milk|"));

        // A left swipe moves to the next notebook in grid order; title and theme color follow the
        // page.
        swipeLeft(notebook.findViewById(R.id.container));
        assertTitleAndTheme(notebook, "BETA", R.color.paperback_red);
        assertTrue(texts(page(notebook)).startsWith("This notebook is empty|"));
        swipeLeft(notebook.findViewById(R.id.container));
        assertTitleAndTheme(notebook, "GAMMA", R.color.paperback_pink);
        assertTrue(texts(page(notebook)).startsWith("This notebook is locked|"));
        // On the locked page, the add button asks for the PIN first.
        page(notebook).findViewById(R.id.add_note_button).performClick();
        Activity lock = lockScreen(notebook);
        type(lock, "1234");
        answer(notebook, lock);
        // After unlocking, the pause and resume reload makes the page show empty instead of
        // locked.
        controller.pause().resume();
        idle();
        assertTrue(texts(page(notebook)).startsWith("This notebook is empty|"));
        // Two right swipes return from GAMMA to ALPHA.
        swipeRight(notebook.findViewById(R.id.container));
        swipeRight(notebook.findViewById(R.id.container));
        assertTitleAndTheme(notebook, "ALPHA", R.color.paperback_blue);

        page(notebook).findViewById(R.id.add_note_button).performClick();
        Intent add = shadowOf(notebook).getNextStartedActivity();
        assertEquals(2, add.getIntExtra("fragment", 0));
        // The default -1 tells a missing "note" extra apart from the expected 0.
        assertEquals(0, add.getIntExtra("note", -1));
        overflow(notebook, R.id.share_note_button);
        // Sharing goes through a chooser, so the share intent itself sits in EXTRA_INTENT.
        Intent share = shadowOf(notebook).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("milk"));
        overflow(notebook, R.id.settings_button);
        // Settings opens through fragment 5.
        assertEquals(5, shadowOf(notebook).getNextStartedActivity().getIntExtra("fragment", 0));
        overflow(notebook, R.id.search_note_button);
        // The dialog is built by a background task: wait for it in real time.
        for (int i = 0; i < 500 && (page(notebook).findViewById(R.id.dialog_search) == null
                || page(notebook).findViewById(R.id.dialog_search).getVisibility() != View.VISIBLE); i++) {
            // Sleeping before idling gives the background task time to post the dialog before the
            // looper runs.
            Thread.sleep(20);
            idle();
        }
        ((EditText) page(notebook).findViewById(R.id.dialog_search_text)).setText("milk");
        page(notebook).findViewById(R.id.dialog_search_button).performClick();
        // The search text is passed on as "query".
        assertEquals("milk", shadowOf(notebook).getNextStartedActivity().getStringExtra("query"));
    }

    @Test
    public void anOpenedNotebookShowsItsNotesAgainAfterItIsRecreated() {
        int id = folder("KEPT", 0, null);
        note(id, "milk");
        // The notebook page is opened directly from fragment 1 and the folder id, without the
        // grid.
        ActivityController<ActivityWithActionBar> notebook = start(ActivityWithActionBar.class,
                new Intent().putExtra("fragment", 1).putExtra("edit", id));
        // After recreation, idle runs the reload so the notes are listed again.
        notebook.recreate();
        idle();
        assertTrue(texts(page(notebook.get())).contains("milk"));
    }

    @Test
    public void aNoteDraggedToTheLastSlotGoesLast() {
        int id = folder("LIST", 0, null);
        note(id, "a");
        note(id, "b");
        note(id, "c");
        ActivityWithActionBar notebook = start(ActivityWithActionBar.class,
                new Intent().putExtra("fragment", 1).putExtra("edit", id)).get();
        ViewGroup list = page(notebook).findViewById(R.id.notes_view);
        // Notes start at child 1 here, so child 4 is the slot after the third note; "a" moves from
        // first to last, giving "bca".
        drag(list, 1, 4);

        assertEquals("bca", names(ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_FOLDER_URI, id)));
    }

    @Test
    public void aLoneNoteDraggedBelowItselfStays() {
        int id = folder("ONE", 0, null);
        note(id, "only");
        ActivityWithActionBar notebook = start(ActivityWithActionBar.class,
                new Intent().putExtra("fragment", 1).putExtra("edit", id)).get();
        // Child 2 is the slot below the only note, and the order must stay "only".
        drag(page(notebook).findViewById(R.id.notes_view), 1, 2);

        assertEquals("only", names(ContentUris.withAppendedId(PaperbackContract.NoteContract.NOTES_FOLDER_URI, id)));
    }

    @Test
    public void aPinIsTypedConfirmedRetypedOnMismatchAndRemoved() {
        int id = folder("SAFE", 1, null);
        NotebookEditActivity edit = start(NotebookEditActivity.class, new Intent().putExtra("edit", id)).get();
        edit.findViewById(R.id.create_notebook_lock_button).performClick();
        Activity lock = lockScreen(edit);
        // The second entry differs from the first, so the screen stays open and asks for the PIN
        // again.
        type(lock, "1234");
        type(lock, "1235");
        assertTrue(!lock.isFinishing());
        // Two matching entries make the lock screen finish with the PIN.
        type(lock, "5678");
        type(lock, "5678");
        answer(edit, lock);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.create_notebook_lock_exists).getVisibility());
        edit.findViewById(R.id.cs_activity_save_button).performClick();
        // The PIN is stored only by the save button and is read back through a fresh Folder.
        assertEquals("5678", new Folder(edit, id).getPin());

        edit = start(NotebookEditActivity.class, new Intent().putExtra("edit", id)).get();
        // Removing the lock and saving leaves the notebook with no PIN, so getPin returns null.
        edit.findViewById(R.id.create_notebook_delete_lock).performClick();
        edit.findViewById(R.id.cs_activity_save_button).performClick();
        assertNull(new Folder(edit, id).getPin());
    }

    @Test
    public void aPartOfAPinFieldIsShownMaskedAsTheWholeField() {
        int id = folder("SAFE", 1, null);
        NotebookEditActivity edit = start(NotebookEditActivity.class, new Intent().putExtra("edit", id)).get();
        edit.findViewById(R.id.create_notebook_lock_button).performClick();
        Activity lock = lockScreen(edit);
        type(lock, "1");
        // getLayout().getText() reads the text as drawn, after any transformation, not the digit
        // stored in the field.
        CharSequence shown = ((TextView) lock.findViewById(R.id.pin_0)).getLayout().getText();
        // The first drawn character must equal the first character of img_star.
        assertEquals(lock.getString(R.string.img_star).charAt(0), shown.subSequence(0, 1).charAt(0));
    }

    @Test
    public void aLockedNotebookAsksForItsPinBeforeOpeningEditingSharingAndDeleting() {
        int id = folder("LOCKED", 3, "1234");
        note(id, "secret");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        tap(grid(main), 1);
        Activity lock = lockScreen(main.get());
        type(lock, "9999");
        // A wrong PIN cancels the lock screen, and no notebook is opened.
        assertEquals(Activity.RESULT_CANCELED, answer(main.get(), lock));
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        tap(grid(main), 1);
        lock = lockScreen(main.get());
        type(lock, "1234");
        answer(main.get(), lock);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(id, open.getIntExtra("edit", 0));

        ActivityWithActionBar notebook = start(ActivityWithActionBar.class, open).get();
        assertTrue(texts(page(notebook)).startsWith("secret|"));
        // A note of it opens as a secured screen; coming back from it is no sign-in result.
        tap(page(notebook).findViewById(R.id.notes_view), 1);
        ShadowActivity.IntentForResult note = shadowOf(notebook).getNextStartedActivityForResult();
        // The note screen's RESULT_CANCELED with no data must not be taken as a sign-in answer.
        shadowOf(notebook).receiveResult(note.intent, Activity.RESULT_CANCELED, null);
        idle();
        // Searches the whole window for the play_not_available text to be sure no such message
        // appeared.
        assertFalse(texts(notebook.getWindow().getDecorView()).contains(notebook.getString(R.string.play_not_available)));
        overflow(notebook, R.id.share_note_button);
        lock = lockScreen(notebook);
        type(lock, "1234");
        answer(notebook, lock);
        // Sharing after the PIN opens a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(notebook).getNextStartedActivity().getAction());

        longPress(grid(main), 1);
        row(main, 1).findViewById(R.id.notebook_edit_button).performClick();
        lock = lockScreen(main.get());
        type(lock, "1234");
        answer(main.get(), lock);
        assertEquals(NotebookEditActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        longPress(grid(main), 1);
        row(main, 1).findViewById(R.id.delete_notebook_button).performClick();
        idle();
        // Deleting asks for confirmation first and only then for the PIN.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        lock = lockScreen(main.get());
        type(lock, "1234");
        answer(main.get(), lock);
        // With its only notebook deleted, the grid keeps just the create card, and the store
        // counts zero folders.
        assertEquals(1, grid(main).getChildCount());
        assertEquals(0, Folder.countFolders(main.get()));
    }

    @Test
    public void unpaidThreeNotebooksLockTheCreateCardUntilPlusIsBought() {
        folder("A", 0, null);
        folder("B", 1, null);
        folder("C", 2, null);
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // With three notebooks and no purchase, the create card shows a different symbol in place
        // of "+".
        assertEquals("\u2612|New notebook|", texts(row(main, 0)));
        tap(grid(main), 0);
        // The dialog's positive button still leaves the card locked, and a second tap starts
        // nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("\u2612|New notebook|", texts(row(main, 0)));
        tap(grid(main), 0);
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Billing state 1 unlocks the card once resume reloads the grid.
        BillingManager.setStateForTest(1);
        main.pause().resume();
        idle();
        assertEquals("+|New notebook|", texts(row(main, 0)));
        tap(grid(main), 0);
        Activity edit = start(NotebookEditActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
        edit.findViewById(R.id.cs_activity_save_button).performClick();
        // The save makes a fourth notebook, past the unpaid limit.
        assertEquals(4, Folder.countFolders(edit));
    }

    @Test
    public void theRateCardComesBackAfterLaterAndGoesForGoodAfterNo() {
        folder("A", 0, null);
        folder("B", 1, null);
        // The third notebook made in the edit screen turns the rate card on.
        start(NotebookEditActivity.class, new Intent()).get().findViewById(R.id.cs_activity_save_button).performClick();
        int id = folder("NOTES", 2, null);
        note(id, "one");
        ActivityController<ActivityWithActionBar> notebook = start(ActivityWithActionBar.class,
                new Intent().putExtra("fragment", 1).putExtra("edit", id));
        // "Later" hides the card at once.
        page(notebook.get()).findViewById(R.id.rate_later_button).performClick();
        idle();
        assertNull(page(notebook.get()).findViewById(R.id.rate_later_button));

        // The offset is measured from system time, so 8 days later the card shows again after a
        // reload.
        DateTimeUtils.setCurrentMillisOffset(Duration.ofDays(8).toMillis());
        notebook.pause().resume();
        idle();
        page(notebook.get()).findViewById(R.id.rate_no_button).performClick();
        idle();
        assertNull(page(notebook.get()).findViewById(R.id.rate_no_button));
        // Setting 30 days replaces the 8-day offset rather than adding to it; after "No" the card
        // stays gone.
        DateTimeUtils.setCurrentMillisOffset(Duration.ofDays(30).toMillis());
        notebook.pause().resume();
        idle();
        assertNull(page(notebook.get()).findViewById(R.id.rate_no_button));
    }

    @Test
    public void theRateCardsYesOpensTheStoreOrSaysItIsNotAvailable() {
        // Rate state 1 shows the card without the three-notebook setup.
        RateCard.saveRateState(1);
        int id = folder("NOTES", 2, null);
        note(id, "one");
        ActivityWithActionBar notebook = start(ActivityWithActionBar.class,
                new Intent().putExtra("fragment", 1).putExtra("edit", id)).get();
        // With activity checks on, starting an intent nothing resolves fails, so the app reports
        // the store as unavailable and keeps state 1.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page(notebook).findViewById(R.id.rate_yes_button).performClick();
        idle();
        assertTrue(texts(notebook.findViewById(R.id.coordinatorLayout)).contains("Play Store is not available"));
        assertEquals(1, RateCard.getRateState());

        // With checks off, the market intent starts, the state moves to 2 and the card is hidden.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        page(notebook).findViewById(R.id.rate_yes_button).performClick();
        idle();
        assertEquals("market://details?id=com.brilevio.paperback",
                shadowOf(notebook).getNextStartedActivity().getDataString());
        assertEquals(2, RateCard.getRateState());
        assertNull(page(notebook).findViewById(R.id.rate_yes_button));
    }

    /**
     * setup runs the activity through create, start and resume; idle then runs whatever work those
     * steps posted.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        idle();
        return c;
    }

    /** Runs the sync a stopping screen starts (the HTTP answers arrive later, on the main looper). */
    private static void sync(Activity activity) {
        // startSync only records a service start on the shadow; that intent is then run by hand on
        // the test thread through handleIntent.
        PaperbackSyncService.startSync(activity);
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildIntentService(PaperbackSyncService.class, intent).create().handleIntent();
    }

    /**
     * Writes the folder straight to storage and returns its row id; a null pin leaves the PIN
     * unset.
     */
    private static int folder(String name, int color, String pin) {
        Folder f = new Folder();
        f.setName(name);
        f.setColor(color);
        if (pin != null) f.setPin(pin);
        f.saveWithoutVersion(Paperback.getInstance());
        return f.getRowId();
    }

    /**
     * insert returns the new note's row id.
     */
    private static int note(int folderId, String name) {
        NoteData n = new NoteData(folderId);
        n.setName(name);
        return n.insert(true);
    }

    /** The names (file names for attachments) of the rows the provider lists, in its order. */
    private static String names(android.net.Uri uri) {
        // A null projection and selection list every row the provider returns for the URI.
        Cursor c = Paperback.getInstance().getContentResolver().query(uri, null, null, null, null);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) names.append(c.getString(Math.max(c.getColumnIndex("name"), c.getColumnIndex("filename"))));
        c.close();
        return names.toString();
    }

    private static ViewGroup grid(ActivityController<MainActivity> main) {
        return main.get().findViewById(R.id.grid_view);
    }

    private static View row(ActivityController<MainActivity> main, int i) {
        // Row 0 is the create card; notebook cards follow from row 1.
        return grid(main).getChildAt(i);
    }

    private static View page(ActivityWithActionBar a) {
        // The root view of the fragment now shown, which changes as the pager swipes.
        return ((Fragment) a.getCurrentFragment()).getView();
    }

    private static void assertColor(int colorRes, View card) {
        ColorDrawable frame = (ColorDrawable) card.findViewById(R.id.notebook_colored_frame).getBackground();
        // Compares the card frame's color with the resolved color resource, not with a resource
        // id.
        assertEquals(Paperback.getInstance().getColor(colorRes), frame.getColor());
    }

    private static void assertTitleAndTheme(ActivityWithActionBar a, String title, int colorRes) {
        assertEquals(title, ((TextView) a.findViewById(R.id.actionbar_center_title)).getText().toString());
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the final color int, not a reference to it.
        a.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        assertEquals(a.getColor(colorRes), value.data);
    }

    private static void overflow(ActivityWithActionBar a, int button) {
        // The overflow buttons live in the page view, so the page is searched after opening the
        // menu.
        a.findViewById(R.id.overflow).performClick();
        idle();
        page(a).findViewById(button).performClick();
        idle();
    }

    /** The lock screen the host just asked for, started. */
    private Activity lockScreen(Activity host) {
        // Takes the host's last started intent, so it must run right after the step that asked for
        // the lock.
        return start(NotebookLockActivity.class, shadowOf(host).getNextStartedActivity()).get();
    }

    /** Hands the finished lock screen's result to its host; returns the result code. */
    private static int answer(Activity host, Activity lock) {
        // The request must be taken from the host before the result is fed back; the assertion
        // checks that the lock screen called finish.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertTrue(lock.isFinishing());
        shadowOf(host).receiveResult(request.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        // idle runs whatever the host posts after handling the result.
        idle();
        return shadowOf(lock).getResultCode();
    }

    /** Types on the keyboard into the PIN field a touch on the fields focuses. */
    private static void type(Activity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            // Touching pin_0 at (1, 1) focuses the entry field, whose focused EditText then gets
            // the digit.
            touch(lock.findViewById(R.id.pin_0), MotionEvent.ACTION_DOWN, 0, 1, 1);
            ((EditText) lock.getWindow().getDecorView().findFocus()).append(String.valueOf(digit));
            // Idling after each digit lets the lock screen react to it, for example checking a
            // full four-digit PIN.
            idle();
        }
    }

    private static void idle() {
        // Runs every task due on the main looper now, without moving the clock to delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, long after, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime is now and eventTime is now plus after, with metaState 0.
        MotionEvent e = MotionEvent.obtain(now, now + after, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(ViewGroup list, int row) {
        View v = list.getChildAt(row);
        // Touches 10 px inside the row's top-left corner; getLeft and getTop are relative to the
        // list, the same frame the list's touch events use.
        touch(list, MotionEvent.ACTION_DOWN, 0, v.getLeft() + 10, v.getTop() + 10);
        touch(list, MotionEvent.ACTION_UP, 0, v.getLeft() + 10, v.getTop() + 10);
        idle();
    }

    private static void longPress(ViewGroup list, int row) {
        drag(list, row, row);
    }

    /** Long-presses a row and lets it go over the top of another (or in place). */
    private static void drag(ViewGroup list, int row, int onto) {
        View v = list.getChildAt(row), target = list.getChildAt(onto);
        touch(list, MotionEvent.ACTION_DOWN, 0, v.getLeft() + 10, v.getTop() + 10);
        // Moves the looper clock 50 ms past the long-press timeout so the long press fires before
        // any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // The drop point is 5 px into the target's top; when row equals onto it stays in place,
        // which is how longPress works.
        touch(list, MotionEvent.ACTION_MOVE, 0, target.getLeft() + 10, target.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, 0, target.getLeft() + 10, target.getTop() + 5);
        idle();
    }

    private static void swipeLeft(View pager) {
        // From 90% to 10% of the width moves to the next page.
        swipe(pager, 0.9f, 0.1f);
    }

    private static void swipeRight(View pager) {
        // From 10% to 90% of the width moves back one page.
        swipe(pager, 0.1f, 0.9f);
    }

    private static void swipe(View pager, float from, float to) {
        float y = pager.getHeight() / 2f;
        for (int i = 0; i <= 10; i++) {
            // Eleven events, 20 ms apart over 200 ms: a down, nine moves and an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x moves one tenth of the span per step; for a width of 1000 going from 0.9 to 0.1,
            // that is 900, 820 and so on down to 100.
            touch(pager, action, i * 20, pager.getWidth() * (from + (to - from) * i / 10f), y);
        }
        // One second of looper time lets the page settle and its listeners run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A depth-first walk that skips invisible or gone views with their children and stops at any
     * TextView; a card with name WORK and two notes gives "WORK|second|FIRST|".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
