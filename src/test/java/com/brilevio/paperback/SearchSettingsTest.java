/*
 * Tests the search dialog and its results screen, then rows of the settings list, under
 * Robolectric. open() records every controller in a static list so the @After hook can pause the
 * screens still running; ShareReceiveTest reuses these helpers and that hook. A flow moves between
 * screens by reading the intent a screen started from its shadow and opening that intent as the
 * next screen. Settings rows are read by building their views from the adapter, and dialogs are
 * captured through ShadowAlertDialog after a tap.
 */
package com.brilevio.paperback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilevio.paperback.mclistview.McDragSortListView;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Search and its results screen; the settings rows. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {

    /**
     * Static, so ShareReceiveTest's screens opened through open() land here too; cleared after
     * each test.
     */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens left resumed would stay registered as sync listeners for later tests. */
    @After
    public void pauseScreens() {
        for (ActivityController<?> c : opened) {
            // Screens already finishing are skipped; every other one is paused, but not stopped or
            // destroyed.
            if (!c.get().isFinishing()) c.pause();
        }
        opened.clear();
    }

    static void idle() throws InterruptedException {
        // Ten rounds of idling with 20 ms sleeps, about 200 ms in all, give work running off the
        // main thread time to post results that the next round then runs.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws InterruptedException {
        // setup drives the activity through create, start, post-create and resume and makes it
        // visible. The controller is recorded before idling, so the hook pauses it even if idling
        // throws.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c;
    }

    static ActivityWithActionBar screen(int fragment, int folder) throws InterruptedException {
        // fragment picks the screen and edit carries the folder id.
        return open(ActivityWithActionBar.class, new Intent(Paperback.getInstance(), ActivityWithActionBar.class)
                .putExtra("fragment", fragment).putExtra("edit", folder)).get();
    }

    static Folder folder(String name, String pin) {
        Folder f = new Folder();
        f.setName(name);
        if (pin != null) f.setPin(pin);
        f.save(Paperback.getInstance(), false);
        return f;
    }

    static NoteData note(int folder, int parent, String name, String text, long modified) {
        // parent 0 makes a top-level note, and a note id makes it a subnote of that note; modified
        // sets the time the results order depends on.
        NoteData n = new NoteData(folder, parent);
        n.setName(name);
        n.setDescription(text);
        n.setModified(modified);
        n.insert(true);
        return n;
    }

    static String snackbar(Activity activity) {
        View v = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is showing.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    static List<Integer> results(ActivityWithActionBar screen) {
        SearchResultsAdapter adapter = (SearchResultsAdapter) ((McDragSortListView) screen.findViewById(R.id.notes_view)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        // Reads items 0 to count minus 4. With four matches and a count of seven, rows 1 to 4 read
        // items 0 to 3. A count of three or less gives an empty list.
        for (int row = 1; row < adapter.getCount() - 2; row++) ids.add(adapter.getItem(row - 1).getId());
        return ids;
    }

    @Test
    public void searchListsMatchingNotesAndOpensTheTappedOne() throws Exception {
        Folder work = folder("Work", null);
        int locked = folder("Secret", "1234").getRowId();
        // Four Work notes match alpha in the name, the text or a checklist item, case ignored.
        // Beta has no match, the Secret note sits in a locked folder and Alpha gone is destroyed,
        // so none of those three may appear.
        NoteData named = note(work.getRowId(), 0, "Alpha plan", "x", 3000);
        NoteData text = note(work.getRowId(), 0, "Other", "about ALPHA", 2000);
        NoteData list = note(work.getRowId(), 0, "List", "milk\nbuy alpha", 1000);
        list.setTodo(true);
        // Sub is a child of Other, so the results must list a subnote alongside top-level notes.
        NoteData sub = note(work.getRowId(), text.getId(), "Sub alpha", "", 4000);
        note(work.getRowId(), 0, "Beta", "nothing", 5000);
        note(locked, 0, "Alpha secret", "", 6000);
        NoteData.destroy(note(work.getRowId(), 0, "Alpha gone", "", 7000).getId(), true);

        ActivityWithActionBar notebook = screen(1, work.getRowId());
        notebook.findViewById(R.id.search_note_button).performClick();
        idle();
        ((EditText) notebook.findViewById(R.id.dialog_search_text)).setText("alpha");
        notebook.findViewById(R.id.dialog_search_button).performClick();
        // The dialog does not show results itself; it starts a new screen with fragment 4 and the
        // query.
        Intent query = shadowOf(notebook).getNextStartedActivity();
        assertEquals(4, query.getIntExtra("fragment", 0));

        ActivityController<ActivityWithActionBar> results = open(ActivityWithActionBar.class, query);
        // Recreating checks that the query and results survive a configuration change.
        results.recreate();
        idle();
        ActivityWithActionBar screen = results.get();
        assertEquals("RESULTS FOR \"ALPHA\"", ((TextView) screen.findViewById(R.id.actionbar_center_title)).getText().toString());
        // Turning the list into a checklist was its latest edit.
        assertEquals(List.of(list.getId(), sub.getId(), named.getId(), text.getId()), results(screen));

        McDragSortListView view = screen.findViewById(R.id.notes_view);
        // Position 2 holds Sub, item 1. Tapping it opens fragment 3 on its parent note Other, and
        // that screen then shows Sub itself.
        view.performItemClick(null, 2, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(3, opened.getIntExtra("fragment", 0));
        assertEquals(text.getId(), opened.getIntExtra("note", 0));
        assertEquals(work.getRowId(), opened.getIntExtra("edit", 0));
        assertEquals(sub.getId(), ((NoteFragment) open(ActivityWithActionBar.class, opened).get().getCurrentFragment()).getNoteId());
        // Position 3 holds a top-level note, which opens directly with fragment 2.
        view.performItemClick(null, 3, 0);
        opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, opened.getIntExtra("fragment", 0));
        assertEquals(named.getId(), opened.getIntExtra("note", 0));
        assertEquals(work.getRowId(), opened.getIntExtra("edit", 0));

        // A query with no match leaves no result rows.
        assertEquals(List.of(), results(open(ActivityWithActionBar.class, new Intent(query).putExtra("query", "zzz")).get()));
    }

    static ActivityController<ActivityWithActionBar> openSettings() throws InterruptedException {
        // Opens a notebook for a new folder and follows its settings button to the settings
        // screen.
        ActivityWithActionBar notebook = screen(1, folder("Work", null).getRowId());
        notebook.findViewById(R.id.settings_button).performClick();
        return open(ActivityWithActionBar.class, shadowOf(notebook).getNextStartedActivity());
    }

    static String row(ActivityWithActionBar settings, int position) {
        McDragSortListView list = settings.findViewById(R.id.settings_view);
        // Builds the row view straight from the adapter, so rows off screen can be read too; title
        // and text are joined with " | ".
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.setting_title)).getText() + " | " + ((TextView) v.findViewById(R.id.setting_text)).getText();
    }

    static AlertDialog tap(ActivityWithActionBar settings, int position) throws InterruptedException {
        // Resetting first makes a null return mean the tap opened no dialog.
        ShadowAlertDialog.reset();
        ((McDragSortListView) settings.findViewById(R.id.settings_view)).performItemClick(null, position, 0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(AlertDialog dialog, int item) throws InterruptedException {
        // Clicks a dialog list item by index, then lets the choice take effect.
        shadowOf(dialog).clickOnItem(item);
        idle();
    }

    @Test
    public void settingsRowsStoreOrderBackupAndLanguage() throws Exception {
        ActivityWithActionBar settings = openSettings().get();
        SharedPreferences prefs = settings.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("VERSION | 1.1.0-beta3", row(settings, 8));

        // Row 0 is the new notes order; item 0 stores false, and the row text follows the choice.
        choose(tap(settings, 0), 0);
        assertEquals(false, prefs.getBoolean("NEW_NOTES_ORDER", true));
        assertEquals("NEW NOTES ORDER | New notes are added at the top.", row(settings, 0));

        // Photo backup is set on its own first. Choosing item 1 for note backup then turns photos
        // to Wi-Fi only as well, and the photo row no longer opens a dialog.
        choose(tap(settings, 6), 0);
        assertEquals(false, prefs.getBoolean("PHOTOS_OVER_WIFI_ONLY", true));
        choose(tap(settings, 5), 1);
        assertTrue(prefs.getBoolean("NOTES_OVER_WIFI_ONLY", false));
        assertTrue(prefs.getBoolean("PHOTOS_OVER_WIFI_ONLY", false));
        assertEquals("BACK UP PHOTOS | Over Wi-Fi only", row(settings, 6));
        assertNull(tap(settings, 6));

        // Row 1 is the language; item 1 stores es and leaves a restart dialog.
        choose(tap(settings, 1), 1);
        assertEquals("es", prefs.getString("LANGUAGE", null));
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the restart starts MainActivity with CLEAR_TOP set. Opening it checks that
        // dates and strings now come from the es resources.
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity restarted = open(MainActivity.class, main).get();
        NoteData note = new NoteData(0);
        note.setModified(1584266400000L); // 15 March 2020
        // The message argument prints the formatted text if the check fails.
        assertTrue(note.formatModified(restarted), note.formatModified(restarted).contains("marzo"));
        assertEquals("Ajustes", restarted.getString(R.string.settings));
    }

    @Test
    public void settingsImportPlusPromoAndFeedback() throws Exception {
        ActivityWithActionBar settings = openSettings().get();
        tap(settings, 2);
        // Row 2 starts the import screen for a result, with RETRY set.
        ShadowActivity.IntentForResult imp = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(80, imp.requestCode);
        assertEquals(LaunchActivity.class.getName(), imp.intent.getComponent().getClassName());
        assertTrue(imp.intent.getBooleanExtra("RETRY", false));
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, 81, 82};
        String[] texts = {"Import finished", "Import canceled", "No app to import notes from", "Import failed"};
        // Each result code is delivered in turn and must show its own snackbar: OK, canceled, then
        // the app's own codes 81 and 82.
        for (int i = 0; i < codes.length; i++) {
            shadowOf(settings).receiveResult(imp.intent, codes[i], null);
            idle();
            assertEquals(texts[i], snackbar(settings));
        }

        assertEquals("PAPERBACK PLUS | Tap to upgrade", row(settings, 3));
        // In row 3's dialog, item 0 leaves the row unchanged. Item 1 first demands an account,
        // then starts sign-in for a result.
        choose(tap(settings, 3), 0);
        assertEquals("PAPERBACK PLUS | Tap to upgrade", row(settings, 3));
        choose(tap(settings, 3), 1);
        assertEquals("Sign in to your Google account first", snackbar(settings));
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idle();
        // Once signed in, item 1 opens the promo dialog. Confirming it empty reports by snackbar,
        // and confirming an unknown code reports by toast.
        choose(tap(settings, 3), 1);
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("No such promo code", snackbar(settings));
        choose(tap(settings, 3), 1);
        promo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) promo.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText("FREE");
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("No such promo code", ShadowToast.getTextOfLatestToast());
        assertEquals("PAPERBACK PLUS | Tap to upgrade", row(settings, 3));

        tap(settings, 7);
        // Row 7 starts a chooser whose wrapped intent is an email; its body names the account
        // type.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Account: FREE"));
        // With checkActivities on, the shadow refuses an activity intent that nothing resolves, so
        // the second tap shows the no-email snackbar.
        shadowOf(settings.getApplication()).checkActivities(true);
        tap(settings, 7);
        assertEquals("No email app is installed", snackbar(settings));
    }

    @Test
    public void signInSwitchesTheDatabaseAndReopensTheMainScreen() throws Exception {
        ActivityController<ActivityWithActionBar> controller = openSettings();
        ActivityWithActionBar settings = controller.get();
        assertEquals("SIGN IN | Sign in to back up your notes", row(settings, 4));
        tap(settings, 4);
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        // Row 4 starts sign-in for a result. Returning an account name switches the app to that
        // user's data, where the folder made by openSettings is absent.
        assertEquals(2001, signIn.requestCode);
        shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idle();
        assertEquals("SIGN OUT | Signed in as user@example.com", row(settings, 4));
        assertEquals("user@example.com", Paperback.getCurrentUser());
        assertEquals(0, Folder.countFolders(settings));

        // Stopping the screen after the switch starts MainActivity. Resuming and tapping row 4
        // again signs out, and the earlier data with its one folder is back.
        controller.pause().stop();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        controller.start().resume();
        tap(settings, 4);
        assertEquals("SIGN IN | Sign in to back up your notes", row(settings, 4));
        assertNull(Paperback.getCurrentUser());
        assertEquals(1, Folder.countFolders(settings));
    }
}
